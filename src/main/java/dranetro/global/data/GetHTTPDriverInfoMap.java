/*
 * Loads a driver's details from the app server and opens DriverInfoDialog with them. onPreExecute
 * shows a blocking progress dialog on MainActivity.context. doInBackground fetches the JSON body,
 * or null on failure. onPostExecute runs on the UI thread, closes the dialog, reports a time-out,
 * then copies the seven fields into the intent's extras. Because the dialog is created before the
 * request and dismissed first in onPostExecute, it stays up for the whole request.
 */
package dranetro.global.data;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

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
import org.json.JSONException;
import org.json.JSONObject;

import dranetro.global.DriverInfoDialog;
import dranetro.global.MainActivity;
import dranetro.global.R;

public class GetHTTPDriverInfoMap extends AsyncTask<Void, Void, Void>{
    /**
     * Static and shared by all instances; cleared once its toast has been shown.
     */
    public static boolean timeOut = false;
    String http_response="";
    /**
     * The value sent as the call parameter; the constructor always replaces this default.
     */
    String driver_call = "1";
	String driver_name="",color="",auto="",gos_number="",phone="",img="",img2="";
    
    ProgressDialog dialog;
    
    public GetHTTPDriverInfoMap(String call) {
        super();
        this.driver_call = call;
    }
    
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		dialog = ProgressDialog.show(MainActivity.context, "", "Загрузка...", true);
	}
	@Override
	protected Void doInBackground(Void... params) {
		try{
			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet("http://"+Global_vars.s_ip_address+"/taxi/get_taxi.php?get_driver_info_map=1&id_taxi="+Global_vars.id_taxi+"&call="+driver_call); 
	        request.setHeader("User-Agent", "dranetro");
	        try {
	            HttpResponse response = client.execute(request);
	            HttpEntity entity = response.getEntity();
	            http_response=EntityUtils.toString(entity);
	        } catch (IOException e) {timeOut = true;http_response=null;}
		 }catch(Exception exc_http){
			 // Other failures null the response without setting timeOut, so no toast appears and
			 // nothing opens.
			 http_response=null;
		 }
		return null;
	}
	@Override
	protected void onPostExecute(Void unused)
	{
		super.onPostExecute(unused);
        dialog.dismiss();
		if(timeOut){
			Toast.makeText(MainActivity.context, R.string.e_time_out, Toast.LENGTH_LONG).show();
			timeOut=false;
		}
		if(http_response!=null)
		{
			try {
				// Every one of the seven keys must be present, or JSONException skips the dialog
				// and shows the exception text instead.
				JSONObject jObj = new JSONObject(http_response);
				driver_name=jObj.getString("name");
				color=jObj.getString("color");
				auto=jObj.getString("auto");
				gos_number=jObj.getString("gos_number");
				phone=jObj.getString("phone");
				img=jObj.getString("img");
				img2=jObj.getString("img2");

                // REORDER_TO_FRONT brings an existing DriverInfoDialog in the task to the front
                // instead of stacking a new one.
                Intent intent = new Intent(MainActivity.context, DriverInfoDialog.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The extra keys match the JSON field names, and DriverInfoDialog has to read them
                // under these keys.
                intent.putExtra("driver_name", driver_name);
                intent.putExtra("color", color);
                intent.putExtra("auto", auto);
                intent.putExtra("gos_number", gos_number);
                intent.putExtra("phone", phone);
                intent.putExtra("img", img);
                intent.putExtra("img2", img2);
                MainActivity.context.startActivity(intent);
			} catch (JSONException e) {
				Toast.makeText(MainActivity.context, e.toString(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
