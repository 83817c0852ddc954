/*
 * Downloads the street list for the current id_taxi, shows it in the address screen's list and
 * caches it in a private file. doInBackground stores the raw reply in http_response. onPostExecute
 * then parses the street_list array, replaces EnterAddressActivity.streets, rebinds the adapter
 * and writes the file. All results go through static fields of EnterAddressActivity, whose context
 * and streetList must be set before the task finishes.
 */
package dranetro.global.data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

import dranetro.global.EnterAddressActivity;
import dranetro.global.R;

public class GetHTTPStreetList extends AsyncTask<Void, Void, Void> {
	/**
	 * Set on any IOException from the request and cleared once the toast is shown; being static,
	 * it is shared by all instances.
	 */
	public static boolean timeOut = false;
	/**
	 * Starts empty, but any failure sets it to null, which makes onPostExecute show a blank list.
	 */
	String http_response = "";
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
    }	
	
    @Override
    protected Void doInBackground(Void... params) {	
    	try {    		
	        HttpParams httpParams = new BasicHttpParams();
	        
	        // задаём 20 сек на соединение с сервером
	        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
	        HttpConnectionParams.setSoTimeout(httpParams, 20000);
	    	HttpClient httpclient = new DefaultHttpClient(httpParams);	
	    	
	        HttpGet request = new HttpGet("http://" + Global_vars.s_ip_address + 
	        							  "/taxi/get_taxi.php?get_street_list=1&id_taxi=" + Global_vars.id_taxi);    	
	        request.setHeader("User-Agent", "dranetro");

            try {
                HttpResponse response = httpclient.execute(request);                    
                HttpEntity entity = response.getEntity();
                http_response = EntityUtils.toString(entity);
            } catch (IOException e) { // время ожидания вышло
                timeOut = true;
                http_response = null;
            }
    	} catch (Exception e) { 
    		http_response = null;
    	}
    	
        return null;
        
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        if (timeOut) {
    		Toast.makeText(EnterAddressActivity.context, R.string.e_time_out, Toast.LENGTH_LONG).show();
    		timeOut = false;        	
        }
        
        if (http_response != null) {

        	try {

        	// данные (список улиц) считаны успешно
            // let's parse JSON response!        	
        	    JSONObject jObj = new JSONObject(http_response);
        	    // The reply must be an object whose street_list key holds an array; each element
        	    // becomes one row.
        	    JSONArray streetArray = (JSONArray) jObj.get("street_list");
        	    
                // The list is cleared only after the reply has parsed, so a reply that is not
                // valid JSON keeps the previous streets.
                EnterAddressActivity.streets.clear();
                
        	    for (int i = 0; i < streetArray.length(); i++) {
        	    	EnterAddressActivity.streets.add(streetArray.getString(i));
        	    }
                // Each run builds a new adapter over the same streets list instead of updating the
                // old adapter.
                EnterAddressActivity.adapter = new ArrayAdapter<String>(EnterAddressActivity.context,
                        android.R.layout.simple_list_item_1, EnterAddressActivity.streets);
                
                EnterAddressActivity.streetList.setAdapter(EnterAddressActivity.adapter);
                
                // The list is shown before the cache file is opened, so a failure to open or write
                // the file does not change what the user sees. MODE_PRIVATE replaces any earlier
                // contents, and streets are written one per line in the platform's default
                // charset.
                FileOutputStream fos = EnterAddressActivity.context.openFileOutput(Global_vars.f_streets, Context.MODE_PRIVATE);
                
        	    for (int i = 0; i < streetArray.length(); i++) {
        	    	fos.write((streetArray.getString(i) + "\n").getBytes());
        	    }
                fos.close(); 

        	} catch (FileNotFoundException e) {
        	} catch (IOException e) {
     			e.printStackTrace();
        	} catch (JSONException e) {
				e.printStackTrace();
			}            	
        } else {
        	// список улиц не загружен
        	String[] names = new String[1];
        	// On failure the view gets one blank row in place of the previous adapter, while
        	// EnterAddressActivity.streets itself is left unchanged.
        	names[0] = "";
        	
            EnterAddressActivity.adapter = new ArrayAdapter<String>(EnterAddressActivity.context,
                    android.R.layout.simple_list_item_1, names);
            
            EnterAddressActivity.streetList.setAdapter(EnterAddressActivity.adapter);      	
        }
    }
}
