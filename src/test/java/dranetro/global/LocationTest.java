/*
 * Tests how MainActivity reacts to position fixes fed through App.fix. A fix stores the
 * coordinates, sets status 2 with the t_get_taxi text, and centres the map on the first fix only;
 * the city is found in the background. Switching GPS off and on returns status to 1. The get-taxi
 * button is then checked in each status: 1 shows a wait toast, 2 reverse-geocodes the fix into the
 * order form, and 0 opens the location settings.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranetro.global.data.Global_vars;

/** Location, finding the customer's address. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	@Test
	public void fixSetsPositionCentresOnceAndFindsCity() throws Exception {
		MainActivity main = App.main(null, null);
		// The activity is made visible and tab 1 chosen before the first fix, so the map is on
		// screen when it is centred.
		App.controller.visible();
		MainActivity.mTabHost.setCurrentTab(1);
		App.idle();
		App.fix(main, 46.9731, 31.9946);
		assertEquals(46.9731, Global_vars.lat, 1e-9);
		assertEquals(2, MainActivity.status);
		assertEquals(main.getString(R.string.t_get_taxi), MainActivity.textStatus.getText().toString());
		assertEquals(46.9731, MainActivity.myOpenMapView.getMapCenter().getLatitude(), 1e-3);
		App.waitFor(() -> Global_vars.current_city.equals("Николаев"));
		App.fix(main, 46.9600, 31.9800);
		assertEquals(46.96, Global_vars.lat, 1e-9);
		// The second fix updates lat to 46.96, but the map centre stays at 46.9731, within 1e-3.
		assertEquals(46.9731, MainActivity.myOpenMapView.getMapCenter().getLatitude(), 1e-3);

		LocationManager lm = (LocationManager) main.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Turning GPS off and on again is expected to bring status back to 1 with the
		// t_find_location text.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		App.idle();
		assertEquals(1, MainActivity.status);
		assertEquals(main.getString(R.string.t_find_location), MainActivity.textStatus.getText().toString());
	}

	@Test
	public void getTaxiWaitsForFixThenFillsTheOrderForm() throws Exception {
		MainActivity main = App.main(null, null);
		// Forces status 1, as if there were no fix yet.
		MainActivity.status = 1;
		main.btn_get_taxi_Click(null);
		assertEquals(main.getString(R.string.t_please_wait), App.toast());

		App.fix(main, 46.9731, 31.9946);
		main.btn_get_taxi_Click(null);
		App.waitFor(() -> MainActivity.auto_address_found);
		assertEquals("Соборная", Global_vars.url_street);
		assertEquals("5", Global_vars.url_home);
		assertEquals("Соборная, 5", MainActivity.btn_enter_address.getText().toString());
		assertEquals("Николаев", MainActivity.textCity.getText().toString());
		assertEquals(5, MainActivity.coords_precision);
		assertEquals(3, MainActivity.mTabHost.getCurrentTab());

		// Status 0 sends the user to the system location settings instead.
		MainActivity.status = 0;
		main.btn_get_taxi_Click(null);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}
