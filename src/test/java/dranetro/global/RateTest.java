/*
 * Builds RateRideActivity straight from an Intent holding the ride as string extras, through open,
 * and compares the shown strings that text reads back. The first test finishes a real order first,
 * so the rating it sends can be matched in the server's log and in the next step -2 answer. The
 * second test checks only the unit conversions.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rating screen shows the ride and sends stars and a comment. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	static RateRideActivity open(String id, String distance, String downtime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateRideActivity.class)
				.putExtra("last_ride", "true").putExtra("address", "Соборная - Николаев, Московская")
				.putExtra("distance", distance).putExtra("downtime", downtime).putExtra("price", "43")
				.putExtra("driver_fio", "Олег Сидоренко").putExtra("driver_image_url", "null")
				.putExtra("car_info", "чёрный Skoda Octavia\n[ВЕ5678ВВ]").putExtra("car_image_url", "null").putExtra("id_order", id);
		return Robolectric.buildActivity(RateRideActivity.class, intent).setup().get();
	}

	static String text(RateRideActivity rate, int id) {
		return ((TextView) rate.findViewById(id)).getText().toString();
	}

	@Test
	public void rideIsShownAndRatingSent() throws Exception {
		String phone = App.newPhone(), code = App.register(phone);
		String id = ReturningStartTest.order(phone, code);
		// Each step=3 request makes TaxiStub.pollOrder move the order one stage, so four take it
		// from 0 through 2, 3 and 5 to 6, which records it as the phone's unrated last ride.
		for (int i = 0; i < 4; i++) App.get("step=3&id_taxi=1&id_order=" + id);
		App.main(null, null);
		RateRideActivity rate = open(id, "1346", "194");
		// Worked values: 1346 metres shows as 1.3 km, and 194 seconds shows as 03:14.
		assertEquals("1.3", text(rate, R.id.distance_fact));
		assertEquals("03:14", text(rate, R.id.downtime));
		assertEquals("43", text(rate, R.id.price));
		assertEquals("СТОИМОСТЬ, ГРН", text(rate, R.id.text_price));
		assertEquals("Олег Сидоренко", text(rate, R.id.driver_name));
		assertEquals(rate.getString(R.string.t_rate_last_ride), text(rate, R.id.rate_ride));

		rate.findViewById(R.id.star4).performClick();
		assertEquals(4, RateRideActivity.rate);
		rate.findViewById(R.id.button_add_comment).performClick();
		assertEquals(View.VISIBLE, rate.findViewById(R.id.editComment).getVisibility());
		((EditText) rate.findViewById(R.id.editComment)).setText("Спасибо");
		rate.rateRide(null);
		assertTrue(rate.isFinishing());
		App.waitFor(() -> App.log().contains("Order " + id + " rated 4: Спасибо"));
		// rate_order removed the ride from lastRide, so step -2 now reports need_rate 0.
		assertTrue(App.get("step=-2&id_taxi=1&phone=" + phone + "&code=" + code).contains("\"need_rate\":\"0\""));
		// the next rating starts with no stars
		open(id, "1346", "194");
		// rate is static and outlives the screen, so reopening the screen must reset the 4 set
		// above.
		assertEquals(0, RateRideActivity.rate);
	}

	@Test
	public void downtimeIsMinutesAndSecondsAndDistanceKilometres() throws Exception {
		App.main(null, null);
		RateRideActivity rate = open("", "50", "0");
		// 50 metres shows as 0.1, not 0.0, so the kilometres are rounded rather than cut off.
		assertEquals("0.1", text(rate, R.id.distance_fact));
		assertEquals("00:00", text(rate, R.id.downtime));
		assertEquals("00:05", rate.getDownTimeFormat("5"));
		assertEquals("01:15", rate.getDownTimeFormat("75"));
		assertEquals("10:00", rate.getDownTimeFormat("600"));
		// Minutes are not carried into hours: 6000 seconds is 100 minutes.
		assertEquals("100:00", rate.getDownTimeFormat("6000"));
	}
}
