/*
 * Reverse-geocodes the current location from Global_vars.lat/lon and fills the city, street, house
 * and address button of the order form, then switches the tab host to tab 3.
 */
package dranetro.global.data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import dranetro.global.MainActivity;
import dranetro.global.R;

/**
 * Адрес подачи по текущему местоположению: заполняет форму заказа так же, как выбор из истории.
 */
public class FindingClientAddress extends AsyncTask<Void, Void, ArrayList<String[]>> {
	Context context;
	double lat, lon;

	public FindingClientAddress(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		lat = Global_vars.lat;
		lon = Global_vars.lon;
	}

	@Override
	protected ArrayList<String[]> doInBackground(Void... params) {
		return PlacesAutocomplete.geocode(null, lat, lon, 1);
	}

	@Override
	protected void onPostExecute(ArrayList<String[]> found) {
		// With no match only a long toast appears, and the form and shared fields stay as they
		// were.
		if (found.isEmpty()) {
			Toast.makeText(context, R.string.t_address_no_finded, Toast.LENGTH_LONG).show();
			return;
		}
		String[] address = found.get(0);
		// An empty city keeps the city already chosen.
		if (!address[1].equals("")) {
			MainActivity.textCity.setText(address[1]);
			Global_vars.url_city = address[1];
		}
		Global_vars.url_street = address[2];
		Global_vars.url_home = address[3];
		MainActivity.btn_enter_address.setText(address[3].equals("") ? address[2] : address[2] + ", " + address[3]);
		// координаты сохраняются вместе с адресом в истории; 5 - найден дом
		MainActivity.auto_address_found = true;
		// A street without a house number records precision 4.
		MainActivity.coords_precision = address[3].equals("") ? 4 : 5;
		MainActivity.mTabHost.setCurrentTab(3);
	}
}
