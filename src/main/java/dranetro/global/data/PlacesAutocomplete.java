/*
 * Looks up addresses with a geocoder chosen by Global_vars.map_type and turns the answers into
 * uniform rows. The task reads the confirm field, asks geocode for up to five matches of the
 * country plus that text, and fills the suggestion list. DetectingAddress and FindingClientAddress
 * call geocode directly with coordinates. findName digs names out of the nested address details
 * for geocode.
 */
package dranetro.global.data;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dranetro.global.EditLocationActivity;
import dranetro.global.R;

/**
 * Подсказки адресов для текста, набранного в EditLocationActivity.btn_confirm. Запускается и из
 * потока таймера, поэтому с экраном работает только onPostExecute.
 */
public class PlacesAutocomplete extends AsyncTask<Void, Void, ArrayList<String[]>> {
	Context context;
	int id_address;

	public PlacesAutocomplete(Context context, int id_address) {
		this.context = context;
		this.id_address = id_address;
	}

	@Override
	protected ArrayList<String[]> doInBackground(Void... params) {
		// The country is put in front, so typing "Main 5" searches for "<s_country>,Main 5".
		String text = EditLocationActivity.btn_confirm.getText().toString();
		return geocode(Global_vars.s_country + "," + text, 0, 0, 5);
	}

	@Override
	protected void onPostExecute(ArrayList<String[]> found) {
		String[] lines1, lines2;
		// An empty result becomes a single not-found row, and the list is disabled below so that
		// row cannot be picked.
		if (found.isEmpty()) {
			lines1 = new String[] {context.getResources().getString(R.string.t_address_no_finded)};
			lines2 = new String[] {""};
		} else {
			lines1 = new String[found.size()];
			lines2 = new String[found.size()];
			for (int i = 0; i < found.size(); i++) {
				String[] row = found.get(i);
				// The first line is street and house and the second is city and country, each
				// joined with ", " only when the second part is not empty; street "S" with house
				// "" gives "S".
				lines1[i] = row[2] + (row[3].equals("") ? "" : ", " + row[3]);
				lines2[i] = row[1] + (row[0].equals("") ? "" : ", " + row[0]);
			}
		}
		EditLocationActivity.auto_complete_list.setAdapter(new AddressListAdapter(context, lines1, lines2));
		EditLocationActivity.auto_complete_list.setVisibility(View.VISIBLE);
		EditLocationActivity.auto_complete_list.setEnabled(!found.isEmpty());
		EditLocationActivity.btn_ok.setImageResource(R.drawable.checkbox_checked);
		EditLocationActivity.btn_ok.setEnabled(true);
	}

	/**
	 * Геокодер по Global_vars.map_type (2 Google, 5 Nominatim и сервер такси, иначе Yandex):
	 * по тексту, или по координатам, когда text равен null. Строки: [country, city, street, house,
	 * lat, lon]; пустой список, если ничего не найдено или сервер недоступен.
	 */
	public static ArrayList<String[]> geocode(String text, double lat, double lon, int results) {
		ArrayList<String[]> found = new ArrayList<String[]>();
		try {
			String url;
			// Reverse lookups (text null) send the coordinates in the order each service expects:
			// "lat,lon" for Google, "lon,lat" for Yandex, and "lat|lon" to the taxi server's
			// get_taxi.php when map_type is 5. Forward lookups with type 5 go to Nominatim.
			if (Global_vars.map_type == 2) {
				url = "http://maps.googleapis.com/maps/api/geocode/json?" + (text == null
						? "latlng=" + lat + "," + lon : "address=" + URLEncoder.encode(text, "utf-8"))
						+ "&sensor=true_or_false&language=" + Global_vars.s_lang;
			} else if (Global_vars.map_type == 5) {
				url = text == null
						? "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?get_address=1&points="
								+ URLEncoder.encode(lat + "|" + lon, "utf-8") + "&lang=" + Global_vars.s_lang
						: "http://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(text, "utf-8")
								+ "&format=json&addressdetails=1&limit=" + results;
			} else {
				url = "http://geocode-maps.yandex.ru/1.x/?format=json&geocode="
						+ (text == null ? lon + "," + lat : URLEncoder.encode(text, "utf-8"))
						+ "&lang=" + Global_vars.s_lang + "&results=" + results;
			}
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet(url);
			request.setHeader("User-Agent", "dranetro");
			HttpResponse response = client.execute(request);
			String answer = EntityUtils.toString(response.getEntity(), "utf-8");

			if (Global_vars.map_type == 2) {
				JSONArray jArr = new JSONObject(answer).getJSONArray("results");
				// i < results caps the rows because this URL carries no limit.
				for (int i = 0; i < jArr.length() && i < results; i++) {
					JSONObject location = jArr.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
					String[] row = {"", "", "", "", location.getString("lat"), location.getString("lng")};
					JSONArray components = jArr.getJSONObject(i).getJSONArray("address_components");
					for (int j = 0; j < components.length(); j++) {
						// types is the raw text of a JSON array, so matching the word together
						// with its quotes keeps "locality" from matching "sublocality". A later
						// component of the same type overwrites an earlier one.
						String types = components.getJSONObject(j).getString("types");
						String name = components.getJSONObject(j).getString("long_name");
						if (types.contains("\"country\"")) row[0] = name;
						if (types.contains("\"locality\"")) row[1] = name;
						if (types.contains("\"route\"")) row[2] = name;
						if (types.contains("\"street_number\"")) row[3] = name;
					}
					found.add(row);
				}
			} else if (Global_vars.map_type == 5 && text == null) {
				// сервер отвечает "country|city|street|house"
				String[] parts = (new JSONObject(answer).getString("address") + "|||").split("\\|", -1);
				found.add(new String[] {parts[0], parts[1], parts[2], parts[3], String.valueOf(lat), String.valueOf(lon)});
			} else if (Global_vars.map_type == 5) {
				JSONArray jArr = new JSONArray(answer);
				for (int i = 0; i < jArr.length() && i < results; i++) {
					JSONObject address = jArr.getJSONObject(i).getJSONObject("address");
					// optString turns a missing key into "", so a match without a house number
					// still yields a row.
					found.add(new String[] {address.optString("country"), address.optString("city"),
							address.optString("road"), address.optString("house_number"),
							jArr.getJSONObject(i).getString("lat"), jArr.getJSONObject(i).getString("lon")});
				}
			} else {
				JSONArray jArr = new JSONObject(answer).getJSONObject("response")
						.getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
				for (int i = 0; i < jArr.length() && i < results; i++) {
					JSONObject geo = jArr.getJSONObject(i).getJSONObject("GeoObject");
					// "pos" - это "lon lat"
					String[] pos = geo.getJSONObject("Point").getString("pos").split(" ");
					JSONObject details = geo.getJSONObject("metaDataProperty")
							.getJSONObject("GeocoderMetaData").getJSONObject("AddressDetails");
					found.add(new String[] {findName(details, "CountryName"), findName(details, "LocalityName"),
							findName(details, "ThoroughfareName"), findName(details, "PremiseNumber"), pos[1], pos[0]});
				}
			}
		} catch (Exception e) {
			// не найдено или сервер недоступен
		}
		// без улицы адрес не подходит
		for (int i = found.size() - 1; i >= 0; i--) {
			// A failure drops into the empty catch and keeps the rows parsed before it. This
			// filter then runs over whatever was collected, walking backwards so a removal does
			// not shift a row not yet checked.
			if (found.get(i)[2].equals("")) found.remove(i);
		}
		return found;
	}

	// ищет ключ на любой глубине вложенных AddressDetails Яндекса
	static String findName(JSONObject object, String key) throws JSONException {
		// A key on this object wins over nested ones. Otherwise the children are searched
		// depth-first in key order and the first non-empty value is returned; arrays are not
		// entered, and "" comes back when nothing matches.
		if (object.has(key)) return object.getString(key);
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			Object child = object.get(keys.next());
			if (child instanceof JSONObject) {
				String name = findName((JSONObject) child, key);
				if (!name.equals("")) return name;
			}
		}
		return "";
	}
}
