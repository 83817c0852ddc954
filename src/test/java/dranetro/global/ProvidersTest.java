/*
 * Runs the same flow for map types 0, 2 and 5, each with a fresh MainActivity that is closed at
 * the end of its pass. A fix is fed in, the city is found, and get-taxi fills street and house.
 * GettingAddressCoordinates then geocodes three stops into Global_vars.add_lat and add_lon. These
 * arrays grow as stops with higher ids arrive.
 */
package dranetro.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranetro.global.data.GettingAddressCoordinates;
import dranetro.global.data.Global_vars;

/** Each geocoder (0 Yandex, 2 Google, 5 Nominatim and the taxi server) for the city, the address and stops. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	/**
	 * Geocodes the text for the address id, then waits until add_lat has the expected length and a
	 * non-zero value at the slot. Slot = id - 2: id 3 fills slot 1 of 2, id 4 slot 2 of 3, id 2
	 * slot 0.
	 */
	static void stop(MainActivity main, int id, String input, int length, int index, double lat) throws Exception {
		new GettingAddressCoordinates(main, id, input).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		App.waitFor(() -> Global_vars.add_lat != null && Global_vars.add_lat.length == length && Global_vars.add_lat[index] != 0);
		assertEquals(lat, Global_vars.add_lat[index], 1e-6);
	}

	@Test
	public void everyGeocoderFindsCityAddressAndGrowsStops() throws Exception {
		for (int type : new int[] {0, 2, 5}) {
			MainActivity main = App.main(null, null);
			Global_vars.map_type = type;
			App.fix(main, 46.9731, 31.9946);
			App.waitFor(() -> Global_vars.current_city.equals("Николаев"));
			main.btn_get_taxi_Click(null);
			App.waitFor(() -> MainActivity.auto_address_found);
			assertEquals("Соборная", Global_vars.url_street);
			assertEquals("5", Global_vars.url_home);

			// Clears the marker and the four address rows, so each pass starts with no stops.
			EditLocationActivity.startMarker = null;
			MainActivity.Addresses = new String[][] {{"", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""}};
			// a first stop sizes the arrays to its id, a later one grows them, an earlier one fills its slot
			stop(main, 3, "Соборная+5", 2, 1, 46.9731);
			assertEquals(0, Global_vars.add_lat[0], 0);
			stop(main, 4, "Московская+7", 3, 2, 46.9695);
			stop(main, 2, "Наваринская+15", 3, 0, 46.9681);
			// Longitudes by slot: Наваринская, Соборная, then Московская.
			assertArrayEquals(new double[] {31.9988, 31.9946, 31.9919}, Global_vars.add_lon, 1e-6);
			// Closing here lets the next pass's App.main start from fresh state.
			App.close();
		}
	}
}
