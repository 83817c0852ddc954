/*
 * Opens EnterAddressActivity for the main address (ID_ADDRESS 0) and then for the first stop (1).
 * Each time it picks a street, presses back and reads what was saved into Global_vars and
 * MainActivity. pick clicks the street's position in the static streets list, so that list and the
 * adapter must share one order.
 */
package dranetro.global;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dranetro.global.data.Global_vars;

/** Street entry from the server's list (cached to a file), back saves it to the form. */
@RunWith(RobolectricTestRunner.class)
public class StreetEntryTest {
	@After
	public void tearDown() throws Exception {
		App.close();
	}

	static EnterAddressActivity open(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterAddressActivity.class).putExtra("ID_ADDRESS", id);
		return Robolectric.buildActivity(EnterAddressActivity.class, intent).setup().get();
	}

	static void pick(String street) {
		ListView list = EnterAddressActivity.streetList;
		list.performItemClick(null, EnterAddressActivity.streets.indexOf(street), 0);
	}

	@Test
	public void streetListFromServerThenFileAndBackSavesTheAddress() throws Exception {
		MainActivity main = App.main(null, null);
		EnterAddressActivity enter = open(0);
		// The list arrives asynchronously. Six is the number of street names the file check below
		// lists.
		App.waitFor(() -> EnterAddressActivity.streetList.getAdapter() != null && EnterAddressActivity.streetList.getAdapter().getCount() == 6);
		assertEquals("Соборная", EnterAddressActivity.streetList.getAdapter().getItem(0));
		assertEquals("Соборная\nАдмиральская\nМосковская\nНаваринская\nБольшая Морская\nПушкинская\n", App.read(Global_vars.f_streets));
		pick("Наваринская");
		assertEquals("Наваринская", EnterAddressActivity.street.getText().toString());
		EnterAddressActivity.home.setText("15");
		EnterAddressActivity.entrance.setText("2");
		enter.onBackPressed();
		assertEquals("Наваринская", Global_vars.url_street);
		assertEquals("15", Global_vars.url_home);
		assertEquals("2", Global_vars.url_entrance);
		// Street, house, then the entrance after П.
		assertEquals("Наваринская, 15, П2", MainActivity.btn_enter_address.getText().toString());

		// the stop row, with the list now read from the file
		Global_vars.s_ip_address = "127.0.0.1:1";
		main.findViewById(R.id.buttonAddAddress).performClick();
		enter = open(1);
		assertEquals(6, EnterAddressActivity.streetList.getAdapter().getCount());
		pick("Пушкинская");
		EnterAddressActivity.home.setText("25");
		enter.onBackPressed();
		assertEquals("Пушкинская", MainActivity.Addresses[0][0]);
		assertEquals("25", MainActivity.Addresses[0][1]);
		// No entrance was typed, so the label ends after the house.
		assertEquals("Пушкинская, 25", MainActivity.AddressButtons[0].getText().toString());
	}
}
