package dranetro.global;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dranetro.global.data.Global_vars;

/** Test helper: the stub server, the app's shared state, and waiting for its tasks. */
final class App {
	static final File LOG = new File("target/stub.log");
	static ActivityController<MainActivity> controller;

	/** Brings the stand-in server up on port 80 of this machine, once for the whole run. */
	static void stubUp() throws Exception {
		if (open()) return;
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TaxiStub.java", "80", "stubs/taxi_data.txt")
				.redirectErrorStream(true).redirectOutput(LOG).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		for (int i = 0; i < 300 && !open(); i++) Thread.sleep(100);
	}

	static boolean open() {
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String newPhone() {
		return "38050" + (1000000 + new Random().nextInt(8999999));
	}

	/** The code the stub "sent by SMS" to the phone (its console, kept in target/stub.log). */
	static String sms(String phone) throws Exception {
		String code = null;
		for (String line : Files.readAllLines(LOG.toPath(), StandardCharsets.UTF_8))
			if (line.startsWith("SMS to " + phone + ": ")) code = line.substring(line.length() - 4);
		return code;
	}

	static String log() {
		try {
			return new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	static String get(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/taxi/get_taxi.php?" + query).openConnection();
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Registers a phone with the stub directly and returns its code. */
	static String register(String phone) throws Exception {
		stubUp();
		get("step=0&id_taxi=1&phone=" + phone + "&code=");
		String code = sms(phone);
		get("step=1&id_taxi=1&phone=" + phone + "&code=" + code + "&referrer=");
		return code;
	}

	/** Shared state back to a fresh start, the app pointed at the stub. */
	static void reset() throws Exception {
		stubUp();
		Global_vars.s_ip_address = "127.0.0.1";
		Global_vars.url_step = 0;
		Global_vars.url_city = Global_vars.url_street = Global_vars.url_home = Global_vars.url_entrance = "";
		Global_vars.url_message = Global_vars.url_car_type = Global_vars.url_advanced = Global_vars.url_price = Global_vars.url_country = "";
		Global_vars.lat = Global_vars.lon = Global_vars.end_lat = Global_vars.end_lon = 0;
		Global_vars.add_lat = Global_vars.add_lon = null;
		Global_vars.id_order = Global_vars.call = Global_vars.phone_driver = null;
		Global_vars.s_phone = Global_vars.s_code = Global_vars.current_city = Global_vars.link = "";
		Global_vars.map_type = 0;
		Global_vars.car_types = null;
		Global_vars.car_types_only = null;
		Global_vars.adress_list = null;
		Global_vars.cars_position = null;
		Global_vars.enter_end_address = "t";
		Global_vars.dist_coef = "1";
		Global_vars.show_calls = "t";
		Global_vars.map_or_manual_entry = Global_vars.is_advanced = false;
		MainActivity.firstTime = true;
		MainActivity.status = 0;
		MainActivity.inform = 0;
		MainActivity.update_info = MainActivity.auto_address_found = MainActivity.orderHistoryIsEditable = false;
		MainActivity.getStreetListFirstTime = true;
		MainActivity.roadOverlay = null;
		MainActivity.coords_precision = 0;
		ShadowToast.reset();
	}

	/** MainActivity with both permissions granted; with a phone, its saved setup is written first. */
	static MainActivity main(String phone, String code) throws Exception {
		reset();
		return start(phone, code);
	}

	/** MainActivity started on the shared state as it is. */
	static MainActivity start(String phone, String code) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		if (phone != null) write(Global_vars.f_setup, phone + "|" + code + "|");
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** A registered customer's returning start: step -2 has answered with the taxi's settings. */
	static MainActivity registeredMain() throws Exception {
		String phone = newPhone();
		MainActivity main = main(phone, register(phone));
		waitFor(() -> Global_vars.url_step == 2 && Global_vars.car_types != null);
		return main;
	}

	static void write(String file, String text) throws Exception {
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
	}

	static void fix(MainActivity main, double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(LocationManager.class)).simulateLocation(loc);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	static void waitFor(BooleanSupplier condition) throws Exception {
		waitFor(10, condition);
	}

	static void waitFor(int seconds, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < seconds * 40; i++) {
			idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Whether the view still shows the resource picture (a downloaded photo replaces it). */
	static boolean placeholder(ImageView view, int resource) {
		return view.getDrawable().getConstantState() == view.getResources().getDrawable(resource).getConstantState();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static List<Toast> toasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
	}

	/** Ends the activity; an order it left open is cancelled, so its car is free for the next test. */
	static void close() throws Exception {
		if (Global_vars.id_order != null && !Global_vars.id_order.equals("")) get("step=11&id_taxi=1&id_order=" + Global_vars.id_order);
		Global_vars.url_step = 0;
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
	}
}
