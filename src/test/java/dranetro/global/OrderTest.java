/*
 * Tests MainActivity's order flow against the taxi server that App.get also calls directly. It
 * covers form checks, server error answers, saving the pickup to history, following the order
 * through the steps the server reports, and cancelling. order() fills the pickup and destination
 * in Global_vars and MainActivity.Addresses, as the form would, then presses the order button. The
 * tests then wait on url_step and inform as polling updates them. url_step reaches 3 once the
 * order is placed and 4 while the car is at the pickup. It falls back to 2 once there is no active
 * order.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dranetro.global.data.Global_vars;

/** Placing an order and its errors, following it, cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	/**
	 * Each test sets this before calling order(), which finds its buttons through it.
	 */
	MainActivity main;

	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/** Pickup and destination filled as the order form does, then the order button. */
	void order(String street) {
		Global_vars.url_street = street;
		Global_vars.url_home = "5";
		Global_vars.lat = 46.9731;
		Global_vars.lon = 31.9946;
		// Addresses is created by the add-address button when null. After that, row 0, column 0
		// holds the destination street.
		if (MainActivity.Addresses == null) main.findViewById(R.id.buttonAddAddress).performClick();
		MainActivity.Addresses[0][0] = "Московская";
		Global_vars.end_lat = 46.9695;
		Global_vars.end_lon = 31.9919;
		main.findViewById(R.id.buttonOrder).performClick();
	}

	String orderStatus() {
		return MainActivity.orderStatus.getText().toString();
	}

	@Test
	public void orderIsSavedSentFollowedToTheEndAndRated() throws Exception {
		main = App.registeredMain();
		order("Соборная");
		App.waitFor(() -> Global_vars.url_step == 3);
		// The history line saved for this order has an empty city, zero coordinates and flag 0.
		assertEquals("|Соборная|5||0.0|0.0|0|0|", App.read(Global_vars.f_favorites));
		assertEquals(1, MainActivity.mTabHost.getCurrentTab());
		assertEquals(main.getString(R.string.t_car_search), orderStatus());
		assertEquals(View.VISIBLE, MainActivity.llOrderStatus.getVisibility());
		// inform 1 goes with the car search; 2 means a car was assigned, and 3 that it is at the
		// pickup.
		assertEquals(1, MainActivity.inform);

		// the app polls every 5 s: search, car assigned, car on position, customer on board, finished
		App.waitFor(() -> MainActivity.inform == 2);
		// the nearest free car: its driver and car as the server knows them
		JSONObject car = new JSONObject(App.get("get_driver_info_map=1&id_taxi=1&call=" + Global_vars.call));
		assertEquals(car.getString("name"), MainActivity.orderDriverName.getText().toString());
		String auto = car.getString("color") + " " + car.getString("auto");
		assertEquals(auto + "\n[" + car.getString("gos_number") + "]", orderStatus());
		// The time reads t_in, a space, HH:MM, a period and a space.
		assertTrue(MainActivity.orderTime.getText().toString().matches(main.getString(R.string.t_in) + " \\d\\d:\\d\\d\\. "));
		assertEquals(View.VISIBLE, MainActivity.buttonDriverPhone.getVisibility());
		assertEquals(car.getString("phone"), Global_vars.phone_driver);
		// the photos from the server replace the placeholders
		App.waitFor(() -> !App.placeholder(MainActivity.imageOfDriver, R.drawable.driver) && !App.placeholder(MainActivity.imageCarDriver, R.drawable.taxi));

		App.waitFor(() -> Global_vars.url_step == 4);
		assertEquals(3, MainActivity.inform);
		assertTrue(orderStatus().startsWith(main.getString(R.string.t_car_on_pos) + " " + auto));

		// the customer is in the car: the order block and driver info are hidden, polling goes on
		App.waitFor(() -> MainActivity.llOrderStatus.getVisibility() == View.GONE);
		assertEquals(View.GONE, MainActivity.llOrderStatusDriverInfo.getVisibility());
		assertEquals(4, Global_vars.url_step);
		assertNull(shadowOf(main).peekNextStartedActivity());

		// Back at step 2 the ride is over: RateRideActivity gets last_ride "false" and the route
		// as "pickup - city, destination", and id_order becomes "".
		App.waitFor(() -> Global_vars.url_step == 2);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(RateRideActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals("false", rate.getStringExtra("last_ride"));
		assertEquals("Соборная - Николаев, Московская", rate.getStringExtra("address"));
		assertEquals("", Global_vars.id_order);
	}

	@Test
	public void cancelDialogCancelsTheOrder() throws Exception {
		main = App.registeredMain();
		order("Соборная");
		App.waitFor(() -> Global_vars.url_step == 3);
		// an answer that is no JSON (an empty 404 page) is shown, and the progress dialog goes
		Global_vars.s_ip_address = "127.0.0.1/none";
		main.btn_cancel_Click(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> App.toast() != null && App.toast().startsWith("org.json.JSONException"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Global_vars.s_ip_address = "127.0.0.1";
		main.btn_cancel_Click(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A cancel that succeeds sets url_step 2, id_order null (not "" as after a finished ride)
		// and inform 5.
		App.waitFor(() -> Global_vars.url_step == 2);
		assertNull(Global_vars.id_order);
		assertEquals(View.GONE, MainActivity.llOrderStatus.getVisibility());
		assertEquals(5, MainActivity.inform);
	}

	@Test
	public void noFreeCarIsShown() throws Exception {
		// two other customers take the free cars
		String[] taken = new String[2];
		// Each other customer registers with a new phone, places an order through
		// ReturningStartTest.order, and is sent step=3 with id_taxi=1.
		for (int i = 0; i < 2; i++) {
			String phone = App.newPhone();
			taken[i] = ReturningStartTest.order(phone, App.register(phone));
			App.get("step=3&id_taxi=1&id_order=" + taken[i]);
		}
		try {
			main = App.registeredMain();
			order("Соборная");
			// inform 4 shows t_no_car. url_step returns to 2 and the call id is cleared.
			App.waitFor(() -> MainActivity.inform == 4);
			assertEquals(main.getString(R.string.t_no_car), orderStatus());
			assertEquals(2, Global_vars.url_step);
			assertNull(Global_vars.call);
		} finally {
			// step=11 is sent for both orders whether or not the assertions passed.
			for (String id : taken) App.get("step=11&id_taxi=1&id_order=" + id);
		}
	}

	@Test
	public void formChecksAndServerErrorsAreShown() throws Exception {
		main = App.registeredMain();
		// With nothing filled in, the pickup check fails first. Once a street is set, the missing
		// destination is reported.
		main.findViewById(R.id.buttonOrder).performClick();
		assertEquals(main.getString(R.string.b_enter_first_address), App.toast());
		Global_vars.url_street = "Соборная";
		main.findViewById(R.id.buttonOrder).performClick();
		assertEquals(main.getString(R.string.b_enter_address), App.toast());

		// Each wrong field gets its own server error toast. The field is reset afterwards, so the
		// next case has only one fault.
		Global_vars.url_country = "Польша";
		order("Соборная");
		App.waitFor(() -> main.getString(R.string.er_country_error).equals(App.toast()));
		Global_vars.url_country = "";
		Global_vars.url_city = "Киев";
		order("Соборная");
		App.waitFor(() -> main.getString(R.string.er_city_error).equals(App.toast()));
		Global_vars.url_city = "";
		order("Xyz");
		App.waitFor(() -> main.getString(R.string.er_street_error).equals(App.toast()));
		String[][] types = Global_vars.car_types;
		// Car type 9 is expected to get er_order_error; the real list is put back afterwards.
		Global_vars.car_types = new String[][] {{"9", "Лимузин"}};
		order("Соборная");
		App.waitFor(() -> main.getString(R.string.er_order_error).equals(App.toast()));
		Global_vars.car_types = types;

		order("Соборная");
		App.waitFor(() -> Global_vars.url_step == 3);
		// A second order while one is active only shows the t_have_active_order dialog.
		order("Соборная");
		assertEquals(main.getString(R.string.t_have_active_order), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// the app forgets its order: the server's limit answers
		Global_vars.id_order = null;
		Global_vars.url_step = 2;
		order("Соборная");
		App.waitFor(() -> main.getString(R.string.er_limit_error).equals(App.toast()));

		// With s_code "0000" the app opens SetupActivity and sets url_step to 0.
		Global_vars.s_code = "0000";
		shadowOf(main).clearNextStartedActivities();
		order("Соборная");
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, Global_vars.url_step);
	}
}
