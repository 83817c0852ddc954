package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranetro.global.data.Global_vars;

/** The route and the car type give a price estimate; another car type recalculates it. */
@RunWith(RobolectricTestRunner.class)
public class PriceTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	static int price() {
		String text = MainActivity.price.getText().toString();
		assertTrue(text, text.matches("\\d+ грн"));
		return Integer.parseInt(text.split(" ")[0]);
	}

	@Test
	public void carTypeChangeRecalculatesThePrice() throws Exception {
		MainActivity main = App.registeredMain();
		Global_vars.lat = 46.9731;
		Global_vars.lon = 31.9946;
		Global_vars.end_lat = 46.9653;
		Global_vars.end_lon = 31.9928;
		// the first selection the spinner reports is its own setup, then the user's
		for (int position = 1; position <= 2; position++) {
			MainActivity.spinner.setSelection(position);
			App.idle();
		}
		App.waitFor(() -> MainActivity.buttonOrder.isEnabled() && !Global_vars.url_price.equals(""));
		assertEquals("3", Global_vars.url_car_type);
		assertEquals(View.VISIBLE, MainActivity.price.getVisibility());
		int universal = price();
		assertEquals(String.valueOf(universal), Global_vars.url_price);

		Global_vars.url_price = "";
		MainActivity.spinner.setSelection(0);
		App.idle();
		App.waitFor(() -> !Global_vars.url_price.equals(""));
		assertEquals("1", Global_vars.url_car_type);
		assertTrue(price() < universal);

		// a server that takes the request and never answers: after 20 s the estimate gives up
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Global_vars.s_ip_address = "127.0.0.1:" + silent.getLocalPort();
			MainActivity.spinner.setSelection(1);
			App.idle();
			assertFalse(MainActivity.buttonOrder.isEnabled());
			App.waitFor(30, () -> MainActivity.buttonOrder.isEnabled());
			assertEquals(main.getString(R.string.e_time_out), App.toast());
		}
	}
}
