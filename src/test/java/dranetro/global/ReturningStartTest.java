/*
 * Starts MainActivity with a saved phone and code and checks what its step -2 request leaves in
 * the static fields of Global_vars and MainActivity. order places a real order through step 2 and
 * returns its id. RateTest uses order too, to get a ride it can finish and rate.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dranetro.global.data.Global_vars;

/** A saved setup sends step -2; settings arrive, a blocked phone is told so, an active order is restored or the last ride rated. */
@RunWith(RobolectricTestRunner.class)
public class ReturningStartTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	static String order(String phone, String code) throws Exception {
		// home, entrance, x and y each hold two values joined by %7C (|). TaxiStub.newOrder pairs
		// x[i] with y[i] into route points and takes the first pair as the pickup.
		String answer = App.get("step=2&id_taxi=1&phone=" + phone + "&code=" + code + "&country=&city=&street=%D0%A1%D0%BE%D0%B1%D0%BE%D1%80%D0%BD%D0%B0%D1%8F%7C%D0%9C%D0%BE%D1%81%D0%BA%D0%BE%D0%B2%D1%81%D0%BA%D0%B0%D1%8F"
				+ "&home=5%7C7&entrance=%7C&advanced=&message=&x=46.9731%7C46.9695&y=31.9946%7C31.9919&car_type=1&price_type=0&price=0");
		// Keeps just the digits of id_order. If the answer has no id_order, the whole answer comes
		// back unchanged.
		return answer.replaceAll(".*\"id_order\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void settingsArriveWithStepMinus2() throws Exception {
		// Set to 2 first, so reading 0 afterwards proves the start overwrote it.
		Global_vars.map_type = 2;
		MainActivity main = App.registeredMain();
		assertEquals(0, Global_vars.map_type);
		assertEquals("Эконом", MainActivity.spinner.getSelectedItem());
		assertEquals(3, MainActivity.spinner.getCount());
		assertEquals("t", App.read(Global_vars.f_taxi_setup));
		assertEquals(View.GONE, MainActivity.llOrderStatus.getVisibility());
		assertEquals(main.getString(R.string.t_no_order), MainActivity.orderStatus.getText().toString());
	}

	@Test
	public void blackListedPhoneIsToldSo() throws Exception {
		// the stand-in's data file names this phone as blocked
		String phone = "380990000001";
		MainActivity main = App.main(phone, App.register(phone));
		// TaxiStub.settingsJson sends black_list in the same answer as car_types, so the dialog is
		// checked once car_types is set.
		App.waitFor(() -> Global_vars.car_types != null);
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals(main.getString(R.string.t_black_list_info), dialog.getTitle().toString());
		assertEquals(main.getString(R.string.t_black_list_message), dialog.getMessage().toString());
	}

	@Test
	public void serverUnreachableLeavesNoDialog() throws Exception {
		App.reset();
		// Nothing listens on port 1, so the request fails and the time-out toast follows.
		Global_vars.s_ip_address = "127.0.0.1:1";
		MainActivity main = App.start("380501234567", "1234");
		App.waitFor(() -> main.getString(R.string.e_time_out).equals(App.toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void activeOrderIsRestored() throws Exception {
		String phone = App.newPhone(), code = App.register(phone);
		String id = order(phone, code);
		MainActivity main = App.main(phone, code);
		// The order is still at status 0 and so active, which makes step -2 return it with its id.
		App.waitFor(() -> Global_vars.url_step == 3);
		assertEquals(id, Global_vars.id_order);
		assertEquals(1, MainActivity.mTabHost.getCurrentTab());
		assertEquals(View.VISIBLE, MainActivity.llOrderStatus.getVisibility());
		assertEquals(main.getString(R.string.t_car_search), MainActivity.orderStatus.getText().toString());
	}

	@Test
	public void unratedLastRideOpensRating() throws Exception {
		String phone = App.newPhone(), code = App.register(phone);
		String id = order(phone, code);
		for (int i = 0; i < 4; i++) App.get("step=3&id_taxi=1&id_order=" + id);
		MainActivity main = App.main(phone, code);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(RateRideActivity.class.getName(), rate.getComponent().getClassName());
		assertEquals("true", rate.getStringExtra("last_ride"));
		assertEquals(id, rate.getStringExtra("id_order"));
		// distance is filled only when the order reaches status 6, from its two route points, so a
		// positive value shows the finished ride was handed on.
		assertTrue(Integer.parseInt(rate.getStringExtra("distance")) > 0);
		assertEquals(2, Global_vars.url_step);
	}
}
