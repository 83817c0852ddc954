/*
 * Looks up coordinates for an address string on a background thread and stores them in the shared
 * static fields of Global_vars, then updates the screen and starts a price pre-calculation.
 * doInBackground picks one of three geocoding services from Global_vars.map_type. Each service
 * method sends one HTTP GET, reads the JSON reply and writes the first match into the start, end
 * or additional-stop slot chosen by id_address. onPostExecute then runs on the UI thread and reads
 * those same fields to move the marker in EditLocationActivity. Last, it launches
 * GetHTTPPreCalculation, so that task sees the freshly written coordinates.
 */
package dranetro.global.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.IOException;

import org.apache.http.HttpEntity;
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
import dranetro.global.MainActivity;
import dranetro.global.R;

public class GettingAddressCoordinates extends AsyncTask<Void, Void, Void>{
	private Context context;
	/**
	 * Selects which coordinate slot is written: 0 is the lat/lon pair, 1 the end_lat/end_lon pair,
	 * and any value from 2 up is index id_address - 2 of add_lat/add_lon.
	 */
	private int id_address;
	/**
	 * Appended after Global_vars.s_country in every request URL, with a comma between them for
	 * Google and Yandex only.
	 */
	private String input;
	private int find_status = 0;
	
	public GettingAddressCoordinates(Context c, int id, String str){
		id_address = id;
		context = c;
		input = str;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();

	}
	/**
	 * Runs off the UI thread. Global_vars.map_type chooses the service: 2 queries Google, 5
	 * Nominatim, and 0, 1, 3, 4 or -1 Yandex. The three conditions do not overlap, so at most one
	 * request is made. For any other value no request is sent, url stays empty and the coordinates
	 * keep their previous values.
	 */
	@Override
	protected Void doInBackground(Void... arg0) {
		
			String url = "";
		
			if (Global_vars.map_type == 2){
				url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + Global_vars.s_country + "," + input + "&sensor=true_or_false";
				getAddressCoordsGoogle(url);
			}
			if (Global_vars.map_type == 5){
				url = "http://nominatim.openstreetmap.org/search?q="+ Global_vars.s_country + input+ "&format=json&polygon=1&addressdetails=1";
				getAddressCoordsNominatim(url);
			}
			 
			

			
			/**
			 * Yandex processor
			 */
			if (Global_vars.map_type == 0 || Global_vars.map_type == 1 || Global_vars.map_type == 3 || Global_vars.map_type == 4
					 || Global_vars.map_type == -1){
				url = "http://geocode-maps.yandex.ru/1.x/?format=json&geocode=" + Global_vars.s_country + "," + input;
				getAddressCoordsYandex(url);
			}
		
			
			
			// Logs the URL of the request just made, or an empty string when map_type matched no
			// service.
			Log.i("GETTING", url);
			
			return null;
	}
	/**
	 * Runs on the UI thread after doInBackground returns, also when the lookup failed; in that
	 * case the fields read here still hold their earlier values.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// For the end point and any stop, the price label is shown with the pre-calculation text
		// before GetHTTPPreCalculation is started below.
		if (id_address >= 1){
			MainActivity.price.setText(MainActivity.context.getResources().getString(R.string.t_pre_calculation));
			MainActivity.price.setVisibility(View.VISIBLE);
		}
		// The marker is moved only when EditLocationActivity has created its startMarker.
		// id_address picks the same slot that the service method wrote, e.g. id_address 3 reads
		// add_lat[1] and add_lon[1].
		if (EditLocationActivity.startMarker != null){
			if (id_address == 0){
				EditLocationActivity.setMarker(Global_vars.lat, Global_vars.lon);
			}else if (id_address == 1){
				EditLocationActivity.setMarker(Global_vars.end_lat, Global_vars.end_lon);
			}else if (id_address >= 2){
				EditLocationActivity.setMarker(Global_vars.add_lat[id_address - 2], Global_vars.add_lon[id_address - 2]);
			}
		}
		// Only a geocoded start address sets map_or_manual_entry; the end point and stops leave it
		// unchanged.
		if (id_address == 0){
			Global_vars.map_or_manual_entry = true;
		}
		
		// Started last, after the coordinates and marker are in place, for every id_address value.
		GetHTTPPreCalculation preCalculation = new GetHTTPPreCalculation();
		preCalculation.execute();
	}
	/**
	 * Google geocoder
	 */
	private void getAddressCoordsGoogle(String url){

		// Reads the reply's results array, then for the first result follows geometry and then
		// location, and takes lng and lat as strings.
		JSONObject jObj;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Connection timeout of 20000 ms, i.e. 20 seconds; the same value is set in all three
			// service methods.
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet requestG = new HttpGet(url);

			HttpResponse responseG = client.execute(requestG);
		    HttpEntity entity = responseG.getEntity();
		    
			String address_coords = EntityUtils.toString(entity);

			/**
			 * Formating JSON 
			 */
			jObj = new JSONObject(address_coords);
			JSONArray jArr = jObj.getJSONArray("results");
			String address_string = jArr.getJSONObject(0).toString();
			
			if (jArr.length() == 0){
				find_status = 0;
			}else{
			
				/**
				 * Parsing JSON and take the coordinates
				 */
				jObj  = new JSONObject(jArr.getJSONObject(0).getString("geometry"));
				jObj  = new JSONObject(jObj.getString("location"));

				String coords[] = new String[2];
				coords[0] = jObj.getString("lng");
				coords[1] = jObj.getString("lat");
				
						/*
						 * добавляю значения в массив координат
						 */
	
						if (id_address == 0){
							// coords holds longitude at index 0 and latitude at index 1, matching
							// the order used by the other two services.
							Global_vars.lon = Double.parseDouble(coords[0]);
							Global_vars.lat = Double.parseDouble(coords[1]);
						}else if(id_address == 1){
							Global_vars.end_lon = Double.parseDouble(coords[0]);
							Global_vars.end_lat = Double.parseDouble(coords[1]);
						}else if(id_address >= 2){
						
							// First stop to arrive: the arrays are created just long enough for
							// this index, id_address - 1 entries. So id_address 3 gives length 2,
							// and only index 1 is set while index 0 stays 0.0.
							if (Global_vars.add_lat == null && Global_vars.add_lon == null){
								Global_vars.add_lat = new double[id_address - 1];
								Global_vars.add_lon = new double[id_address - 1];
								
								
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}else if (Global_vars.add_lat.length < id_address -1){
								
								// temporary adress list before extension
								double t_add_lat[] = new double[Global_vars.add_lat.length];
								double t_add_lon[] = new double[Global_vars.add_lon.length];
								
								for (int i = 0; i < t_add_lat.length; i++){
									t_add_lat[i] = Global_vars.add_lat[i];
									t_add_lon[i] = Global_vars.add_lon[i];
								}
								
								// Grows both arrays to exactly id_address - 1 entries, since the
								// expression reduces to that. Example: length 1 and id_address 4
								// give new length 3; index 0 is copied back, and indexes 1 and 2
								// both receive this address's coordinates in the loop below.
								Global_vars.add_lat = new double[t_add_lat.length + ((id_address - 1) - Global_vars.add_lat.length)];
								Global_vars.add_lon = new double[t_add_lon.length + ((id_address - 1) - Global_vars.add_lon.length)];
								
								for (int i = 0; i < t_add_lat.length; i++){
									Global_vars.add_lat[i] = t_add_lat[i];
									Global_vars.add_lon[i] = t_add_lon[i];
								}
								
								for (int i = t_add_lat.length; i < Global_vars.add_lat.length; i++){
									Global_vars.add_lon[i] = Double.parseDouble(coords[0]);
									Global_vars.add_lat[i] = Double.parseDouble(coords[1]);
								}
								
								
							}else{
								// The arrays are already long enough, so only slot id_address - 2
								// is overwritten and the length stays the same.
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}
						
						}
					 
			}
		} catch (IOException e) {
            // On a network failure or an unparsable reply the method returns without writing any
            // coordinates, and onPostExecute still runs afterwards.
            find_status = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
		
	}
	/**
	 * Yandex geocoder
	 */
	private void getAddressCoordsYandex(String url){
	
		// Descends through response, GeoObjectCollection and featureMember, then for the first
		// member through GeoObject and Point to pos. pos is one string holding two numbers
		// separated by a space. split turns it into coords; the first part is stored as longitude
		// and the second as latitude.
		JSONObject jObj;
		try {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet requestYan = new HttpGet(url);
			HttpResponse responseYan = client.execute(requestYan);
		    HttpEntity entity = responseYan.getEntity();
			String address_coords = EntityUtils.toString(entity);
			jObj = new JSONObject(address_coords);
			address_coords = jObj.getString("response");
			jObj  = new JSONObject(address_coords);
			address_coords = jObj.getString("GeoObjectCollection");
			jObj  = new JSONObject(address_coords);
			JSONArray jArr = jObj.getJSONArray("featureMember");
			
			
			// An empty featureMember array leaves every coordinate field untouched.
			if (jArr.length() == 0){
				find_status = 0;
			}else{
								
				jObj = jArr.getJSONObject(0);
				address_coords = jObj.getString("GeoObject");
				jObj  = new JSONObject(address_coords);
				address_coords = jObj.getString("Point");
				jObj  = new JSONObject(address_coords);
				address_coords = jObj.getString("pos");
				String coords[] = address_coords.split(" ");
						
						/*
						 * добавляю значения в массив координат
						 */
	
						if (id_address == 0){
							Global_vars.lon = Double.parseDouble(coords[0]);
							Global_vars.lat = Double.parseDouble(coords[1]);
						}else if(id_address == 1){
							Global_vars.end_lon = Double.parseDouble(coords[0]);
							Global_vars.end_lat = Double.parseDouble(coords[1]);
						}else if(id_address >= 2){
						
							// Same slot rules as the Google branch: create, grow or overwrite
							// add_lat/add_lon according to id_address.
							if (Global_vars.add_lat == null && Global_vars.add_lon == null){
								Global_vars.add_lat = new double[id_address - 1];
								Global_vars.add_lon = new double[id_address - 1];
								
								
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}else if (Global_vars.add_lat.length < id_address -1){
								
								// temporary adress list before extension
								double t_add_lat[] = new double[Global_vars.add_lat.length];
								double t_add_lon[] = new double[Global_vars.add_lon.length];
								
								for (int i = 0; i < t_add_lat.length; i++){
									t_add_lat[i] = Global_vars.add_lat[i];
									t_add_lon[i] = Global_vars.add_lon[i];
								}
								
								Global_vars.add_lat = new double[t_add_lat.length + ((id_address - 1) - Global_vars.add_lat.length)];
								Global_vars.add_lon = new double[t_add_lon.length + ((id_address - 1) - Global_vars.add_lon.length)];
								
								for (int i = 0; i < t_add_lat.length; i++){
									Global_vars.add_lat[i] = t_add_lat[i];
									Global_vars.add_lon[i] = t_add_lon[i];
								}
								
								for (int i = t_add_lat.length; i < Global_vars.add_lat.length; i++){
									Global_vars.add_lon[i] = Double.parseDouble(coords[0]);
									Global_vars.add_lat[i] = Double.parseDouble(coords[1]);
								}
								
								
							}else{
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}
						
						}
					 
			}
		} catch (IOException e) {
            find_status = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Expects a top-level JSON array of matches and takes lon and lat from the first one. There is
	 * no length check before getJSONObject(0), so an empty array ends in the JSONException handler
	 * with no coordinates written.
	 */
	private void getAddressCoordsNominatim(String url){
		
		JSONObject jObj;
		JSONArray jArr;
		try {
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet requestNom = new HttpGet(url);
			HttpResponse responseNom = client.execute(requestNom);
		    HttpEntity entity = responseNom.getEntity();
			String address_coords = EntityUtils.toString(entity);
			jArr = new JSONArray(address_coords);
			
			jObj = jArr.getJSONObject(0);			
			final String coords[] = new String[2];
			coords[0] = jObj.getString("lon");
			coords[1] = jObj.getString("lat");

						/*
						 * добавляю значения в массив координат
						 */
	
						if (id_address == 0){
							Global_vars.lon = Double.parseDouble(coords[0]);
							Global_vars.lat = Double.parseDouble(coords[1]);
						}else if(id_address == 1){
							Global_vars.end_lon = Double.parseDouble(coords[0]);
							Global_vars.end_lat = Double.parseDouble(coords[1]);
						}else if(id_address >= 2){
						
							if (Global_vars.add_lat == null && Global_vars.add_lon == null){
								Global_vars.add_lat = new double[id_address - 1];
								Global_vars.add_lon = new double[id_address - 1];
								
								
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}else if (Global_vars.add_lat.length < id_address -1){
								
								// temporary adress list before extension
								double t_add_lat[] = new double[Global_vars.add_lat.length];
								double t_add_lon[] = new double[Global_vars.add_lon.length];
								
								for (int i = 0; i < t_add_lat.length; i++){
									t_add_lat[i] = Global_vars.add_lat[i];
									t_add_lon[i] = Global_vars.add_lon[i];
								}
								
								Global_vars.add_lat = new double[t_add_lat.length + ((id_address - 1) - Global_vars.add_lat.length)];
								Global_vars.add_lon = new double[t_add_lon.length + ((id_address - 1) - Global_vars.add_lon.length)];
								
								for (int i = 0; i < t_add_lat.length; i++){
									Global_vars.add_lat[i] = t_add_lat[i];
									Global_vars.add_lon[i] = t_add_lon[i];
								}
								
								for (int i = t_add_lat.length; i < Global_vars.add_lat.length; i++){
									Global_vars.add_lon[i] = Double.parseDouble(coords[0]);
									Global_vars.add_lat[i] = Double.parseDouble(coords[1]);
								}
								
								
							}else{
								Global_vars.add_lon[id_address-2] = Double.parseDouble(coords[0]);
								Global_vars.add_lat[id_address-2] = Double.parseDouble(coords[1]);
							}
						
						}
			
		} catch (IOException e) {
            find_status = 0;

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
