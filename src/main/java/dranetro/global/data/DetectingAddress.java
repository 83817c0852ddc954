/*
 * Reverse-geocodes the coordinates stored for one address slot and writes the street and house
 * back into the edit screen and the main order form. onPreExecute copies the slot's coordinates on
 * the UI thread, doInBackground asks PlacesAutocomplete.geocode for one match, and onPostExecute
 * fills the fields.
 */
package dranetro.global.data;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import dranetro.global.EditLocationActivity;
import dranetro.global.MainActivity;
import dranetro.global.R;

/**
 * Адрес по центру карты EditLocationActivity после её сдвига: координаты, которые onScroll
 * записал для этого адреса, переводятся в улицу и дом.
 */
public class DetectingAddress extends AsyncTask<Void, Void, ArrayList<String[]>> {
	int id_address;
	double lat, lon;

	public DetectingAddress(Context context, int id_address) {
		this.id_address = id_address;
	}

	@Override
	protected void onPreExecute() {
		// Slot 0 is the pickup point, slot 1 the destination, and from 2 on the extra stops, so
		// slot 3 reads add_lat[1] and add_lon[1].
		if (id_address == 0) {
			lat = Global_vars.lat;
			lon = Global_vars.lon;
		} else if (id_address == 1) {
			lat = Global_vars.end_lat;
			lon = Global_vars.end_lon;
		} else {
			lat = Global_vars.add_lat[id_address - 2];
			lon = Global_vars.add_lon[id_address - 2];
		}
	}

	@Override
	protected ArrayList<String[]> doInBackground(Void... params) {
		return PlacesAutocomplete.geocode(null, lat, lon, 1);
	}

	@Override
	protected void onPostExecute(ArrayList<String[]> found) {
		// текст пишет программа, поиск не запускаем
		EditLocationActivity.was_scrolled = true;
		if (found.isEmpty()) {
			EditLocationActivity.btn_confirm.setText(R.string.t_address_no_finded);
		} else {
			String street = found.get(0)[2], home = found.get(0)[3];
			String text = home.equals("") ? street : street + ", " + home;
			EditLocationActivity.btn_confirm.setText(text);
			EditLocationActivity.detected_address = true;
			if (id_address == 0) {
				Global_vars.url_street = street;
				Global_vars.url_home = home;
				MainActivity.btn_enter_address.setText(text);
				Global_vars.map_or_manual_entry = true;
			} else {
				// Rows are offset by one from the slot: slot 1 fills Addresses[0], slot 2 fills
				// Addresses[1].
				MainActivity.Addresses[id_address - 1][0] = street;
				MainActivity.Addresses[id_address - 1][1] = home;
				MainActivity.AddressButtons[id_address - 1].setText(text);
			}
		}
		// Puts the cursor after the written text while was_scrolled still suppresses the search.
		EditLocationActivity.btn_confirm.setSelection(EditLocationActivity.btn_confirm.getText().length());
		EditLocationActivity.was_scrolled = false;
	}
}
