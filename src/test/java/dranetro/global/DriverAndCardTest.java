/*
 * Robolectric tests that fetch a driver's details and the card-registration page through
 * background HTTP tasks. Each test then builds the activity that MainActivity was asked to start,
 * using the recorded intent, and checks what it shows. driver() launches the fetch, waits until an
 * intent is pending, and consumes that intent so the next call must wait for a new one. The state
 * these tests touch is static, in Global_vars and the activities, and tearDown closes it after
 * each test.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dranetro.global.data.GetHTTPCardRegistration;
import dranetro.global.data.GetHTTPDriverInfoMap;
import dranetro.global.data.Global_vars;

/** Driver info from the map, card registration. */
@RunWith(RobolectricTestRunner.class)
public class DriverAndCardTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * Runs GetHTTPDriverInfoMap for the call on the thread pool and polls until MainActivity has a
	 * pending start. getNextStartedActivity then removes that intent, so a second call, as for
	 * "103", waits for its own intent.
	 */
	static DriverInfoDialog driver(MainActivity main, String call) throws Exception {
		new GetHTTPDriverInfoMap(call).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(DriverInfoDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void driverInfoShowsDriverCarPhotosAndCall() throws Exception {
		MainActivity main = App.main(null, null);
		// driver() only peeks for a pending start, so an intent left over from App.main would end
		// the wait at once with the wrong activity.
		shadowOf(main).clearNextStartedActivities();
		DriverInfoDialog dialog = driver(main, "102");
		assertEquals("Олег Сидоренко", ((TextView) dialog.findViewById(R.id.driver_name)).getText().toString());
		assertEquals("чёрный Skoda Octavia [ВЕ5678ВВ]", ((TextView) dialog.findViewById(R.id.auto_info)).getText().toString());
		ImageView photo = dialog.findViewById(R.id.image_of_driver), car = dialog.findViewById(R.id.image_car_driver);
		// The two images begin as the driver and taxi placeholders and count as loaded once
		// neither one is a placeholder.
		App.waitFor(() -> !App.placeholder(photo, R.drawable.driver) && !App.placeholder(car, R.drawable.taxi));
		dialog.findViewById(R.id.call_driver).performClick();
		Intent dial = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The plus sign of the phone number appears percent-encoded as %2B in the tel: data
		// string.
		assertEquals("tel:%2B380671234567", dial.getDataString());

		// a driver without a phone has no call button
		assertEquals(View.GONE, driver(main, "103").findViewById(R.id.call_driver).getVisibility());

		// Points the next request at port 1 on loopback; the test expects that request to end in
		// the e_time_out toast.
		Global_vars.s_ip_address = "127.0.0.1:1";
		new GetHTTPDriverInfoMap("102").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		App.waitFor(() -> main.getString(R.string.e_time_out).equals(App.toast()));
	}

	@Test
	public void cardRegistrationOpensTheServersPageAndSkipCloses() throws Exception {
		MainActivity main = App.main(null, null);
		shadowOf(main).clearNextStartedActivities();
		new GetHTTPCardRegistration().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The page address travels as the reg_url extra, and the WebView in CardEnterActivity is
		// expected to load that same address.
		assertEquals("http://127.0.0.1/taxi/card.html", intent.getStringExtra("reg_url"));
		CardEnterActivity card = Robolectric.buildActivity(CardEnterActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1/taxi/card.html", shadowOf((WebView) card.findViewById(R.id.webView)).getLastLoadedUrl());
		// The test passes null as the clicked view, and skipping is expected to finish the
		// activity.
		card.onSkipClick(null);
		assertTrue(card.isFinishing());
	}
}
