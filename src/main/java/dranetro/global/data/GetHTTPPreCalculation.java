/*
 * Asks the server for an estimated fare for the current route and shows it in the main screen's
 * price label. onPreExecute picks the car type from the spinner and greys out the order button.
 * doInBackground builds the point list and query from Global_vars and stores the raw reply in
 * http_response. onPostExecute parses that reply, updates Global_vars.url_price and the label, and
 * re-enables the button. All inputs and outputs pass through static fields of Global_vars and
 * MainActivity, so the task uses whatever those fields hold when each step runs.
 */
package dranetro.global.data;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import dranetro.global.MainActivity;
import dranetro.global.R;

/**
 * HTTP-запрос к серверу для получения
 * предварительной стоимости заказа.
 */
public class GetHTTPPreCalculation extends AsyncTask<Void, Void, Void> {
	/**
	 * Set by doInBackground when sending the request or reading the reply throws an IOException,
	 * and cleared by onPostExecute after the toast is shown; being static, it is shared by every
	 * instance of this task.
	 */
	public static boolean timeOut = false;
	
	/**
	 * Raw server reply; it stays null when no request was sent or any step failed, and
	 * onPostExecute treats null as nothing to show.
	 */
	String http_response = null;

	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // Column 0 of the row at the spinner's selected position is the car type id sent to the
        // server; a null entry there falls back to row 0, and with no table the id is "0". For
        // example, selection 2 with car_types[2][0] = "5" sends car_type=5.
        if (Global_vars.car_types != null &&
        	((Global_vars.car_types[MainActivity.spinner.getSelectedItemPosition()][0] != null))) {
        	Global_vars.url_car_type = Global_vars.car_types[MainActivity.spinner.getSelectedItemPosition()][0];
        } else if (Global_vars.car_types != null) {
        	Global_vars.url_car_type = Global_vars.car_types[0][0];
        } else {
        	Global_vars.url_car_type = "0";
        }

        // The order button stays disabled and grey until onPostExecute re-enables it, so no order
        // can be placed while the estimate is pending.
        if (MainActivity.buttonOrder != null) {
	        MainActivity.buttonOrder.setEnabled(false);
			
			MainActivity.buttonOrder.setTextColor(Color.GRAY);
			MainActivity.buttonOrder.setBackgroundDrawable(MainActivity.context.getResources().getDrawable(R.drawable.button_order_unenabled));
        }
    }	
	
    @Override
    protected Void doInBackground(Void... params) {
    	try {
	        HttpParams httpParams = new BasicHttpParams();
	        
	        // задаём 20 сек на соединение с сервером
	        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
	        HttpConnectionParams.setSoTimeout(httpParams, 20000);

	        HttpClient client = new DefaultHttpClient(httpParams);

	        // A request is sent only when the start and end coordinates are all non-zero;
	        // otherwise http_response stays null and onPostExecute only re-enables the button.
	        if (Global_vars.lat != 0 && Global_vars.lon != 0 && 
	        	Global_vars.end_lat != 0 && Global_vars.end_lon != 0) {
	        	// Points are lat,lon pairs joined by '|': start first, then end, then each extra
	        	// stop, e.g. "55.7,37.6|55.8,37.5|55.75,37.55". A stop with a zero coordinate is
	        	// skipped, and add_lon must be at least as long as add_lat.
	        	String points = String.valueOf(Global_vars.lat) + "," + String.valueOf(Global_vars.lon) +
	        					"|" + String.valueOf(Global_vars.end_lat) + "," + String.valueOf(Global_vars.end_lon);
	  
	        	// добавляем точки последовательно
	        	if (Global_vars.add_lat != null && Global_vars.add_lon != null) { 
	        		for(int i = 0; i < Global_vars.add_lat.length; i++) {
	        			if (Global_vars.add_lat[i] != 0 && Global_vars.add_lon[i] != 0) {
	        				points += ("|" + Global_vars.add_lat[i] + "," + Global_vars.add_lon[i]);
	        			}
	        		}
	        	}
	        	// map_type selects the get_pre_calculation value: 2 gives 1, 3 gives 2, 4 gives 4,
	        	// and 0, 1, 5 or -1 give 3; any other value leaves url empty. The points are
	        	// URL-encoded because they contain '|' and ','.
	        	String url = "";
	        	if (Global_vars.map_type == 2) {
	        		url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?" +
		        			"get_pre_calculation=1&points=" + URLEncoder.encode(points, "utf-8") + 
		        			"&id_taxi=" + Global_vars.id_taxi + "&car_type=" + Global_vars.url_car_type + "&phone=" + URLEncoder.encode(Global_vars.s_phone, "utf-8");		        					
	        	}
	        	if (Global_vars.map_type == 3) {
	        		url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?" +
		        			"get_pre_calculation=2&points=" + URLEncoder.encode(points, "utf-8") + 
		        			"&id_taxi=" + Global_vars.id_taxi + "&car_type=" + Global_vars.url_car_type + "&phone=" + URLEncoder.encode(Global_vars.s_phone, "utf-8");		        					
	        	}
	        	if (Global_vars.map_type == 4) {
	        		url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?" +
		        			"get_pre_calculation=4&points=" + URLEncoder.encode(points, "utf-8") + 
		        			"&id_taxi=" + Global_vars.id_taxi + "&car_type=" + Global_vars.url_car_type + "&phone=" + URLEncoder.encode(Global_vars.s_phone, "utf-8");		        					
	        	}
	        	if (Global_vars.map_type == 0 || Global_vars.map_type == 1 || Global_vars.map_type == 5 || Global_vars.map_type == -1) {
	        		url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?" +
		        			"get_pre_calculation=3&points=" + URLEncoder.encode(points, "utf-8") + 
		        			"&id_taxi=" + Global_vars.id_taxi + "&car_type=" + Global_vars.url_car_type + "&phone=" + URLEncoder.encode(Global_vars.s_phone, "utf-8");		        					
	        	}	
	  
	        	Log.i("PRE_URL", url);
		        HttpGet request = new HttpGet(url);
		        request.setHeader("User-Agent", "dranetro");
		        
		        if (request != null) {
		            try {
		                // Any IOException from sending or reading, not only a timeout, sets
		                // timeOut, so the user sees the time-out message for any network failure
		                // here.
		                HttpResponse response = client.execute(request);
		                HttpEntity entity = response.getEntity();
		                http_response = EntityUtils.toString(entity);
		            } catch (IOException e) { // время ожидания вышло
		                timeOut = true;
		                http_response = null;
		            }               
		            // A new client is built on every run, and shutting down its connection manager
		            // releases its connections.
		            client.getConnectionManager().shutdown();
		        }
	        }
    	} catch (Exception e) {
    		// Any other failure, such as an encoding error, also leaves no reply to parse.
    		http_response = null;
    	}
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (timeOut) {
    		Toast.makeText(MainActivity.context, R.string.e_time_out, Toast.LENGTH_LONG).show();
    		timeOut = false;        	
        }

        if (http_response != null) {

			try {
				// Drops whatever the server sends before the first '{', so "ok{...}" becomes
				// "{...}" and can be parsed as JSON.
				if (http_response.contains("{")) { // отбрасываем всё, что стоит перед началом JSON
					http_response = http_response.substring(http_response.indexOf("{"), http_response.length());
				}

				JSONObject jObj = new JSONObject(http_response);            		
        		// ответ сервера - стоимость заказа
        		String pre_calculation = jObj.getString("pre_calculation");

        		double distance = jObj.getDouble("distance");
        		
        		// A distance of 0.1 or less counts as no route: the stored price is reset to "0"
        		// and the label is hidden. A price of "0" hides the label too.
        		if (distance > 0.1) {
	        		Global_vars.url_price = pre_calculation;
	        		if (!Global_vars.url_price.equals("0")) {
	        			// "t" in approximate_price_label puts the approximate-price text before
	        			// the amount; in both cases the currency unit follows it.
	        			if (Global_vars.approximate_price_label.equals("t")) {
	        				MainActivity.price.setText(MainActivity.context.getResources().getString(R.string.t_appr_price) + " " + pre_calculation + " " + Global_vars.s_unit);
	        			} else {
	        				MainActivity.price.setText(pre_calculation + " " + Global_vars.s_unit);
	        			}
	        			MainActivity.price.setVisibility(View.VISIBLE);
	        		} else {
	        			MainActivity.price.setVisibility(View.GONE);
	        		}
        		} else {
        			Global_vars.url_price = "0";
        			MainActivity.price.setVisibility(View.GONE);
        		}
			} catch(JSONException e) {
				// A malformed reply or a missing pre_calculation or distance key hides the label,
				// but Global_vars.url_price keeps its previous value.
				MainActivity.price.setVisibility(View.GONE);
				e.printStackTrace();
			}
    	}

        // The button is re-enabled on every outcome, including timeouts and parse errors.
        if (MainActivity.buttonOrder != null) {
	        MainActivity.buttonOrder.setEnabled(true);
			
			MainActivity.buttonOrder.setTextColor(Color.WHITE);
			MainActivity.buttonOrder.setBackgroundDrawable(MainActivity.context.getResources().getDrawable(R.drawable.button_order_style));
		}
    }

}
