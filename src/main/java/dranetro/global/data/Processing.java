package dranetro.global.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Разбор ответа сервера на get_cars_position: {"s":"1","cars_position":["call|lat|lon|status",…]}.
 */
public class Processing {

	// есть ли в ответе ключ (null - сервер недоступен)
	public boolean parser_check(String key, String response) {
		if (response == null || !response.contains("{")) return false;
		try {
			return new JSONObject(response.substring(response.indexOf("{"))).has(key);
		} catch (JSONException e) {
			return false;
		}
	}

	// строки ответа как [call, lat, lon, status]
	public String[][] parser(String key, String response) {
		try {
			JSONArray rows = new JSONObject(response.substring(response.indexOf("{"))).getJSONArray(key);
			String[][] result = new String[rows.length()][];
			for (int i = 0; i < rows.length(); i++) {
				result[i] = rows.getString(i).split("\\|");
			}
			return result;
		} catch (JSONException e) {
			return null;
		}
	}
}
