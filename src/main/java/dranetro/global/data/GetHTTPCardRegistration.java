/*
 * Asks the app server for a card registration page and opens CardEnterActivity with the returned
 * reg_url. doInBackground only fetches the body, or null on failure. onPostExecute runs on the UI
 * thread, shows a time-out toast if needed, then parses the JSON and starts the activity from
 * MainActivity.context.
 */
package dranetro.global.data;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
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

import dranetro.global.CardEnterActivity;
import dranetro.global.MainActivity;
import dranetro.global.R;

public class GetHTTPCardRegistration extends AsyncTask<Void, Void, Void>{
    /**
     * Static, so it is shared by all instances; onPostExecute clears it after showing the toast,
     * so one failure gives one toast.
     */
    public static boolean timeOut = false;
	 String http_reponse="";
	 
	 @Override
	 protected void onPreExecute() {
	        super.onPreExecute();
	 }
	 @Override
	 protected Void doInBackground(Void... params) {
		 try{
				 HttpParams httpParams = new BasicHttpParams();
		        int timeoutConnection = 20000;
		        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		        // Both connect and read waits are capped at 20 s.
		        HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);
		        HttpClient client = new DefaultHttpClient(httpParams);
		        HttpGet request = new HttpGet("http://"+Global_vars.s_ip_address+"/taxi/card_registration.php");
		        request.setHeader("User-Agent", "dranetro");
		        try {
		            HttpResponse response = client.execute(request);
		            HttpEntity entity = response.getEntity();
		            http_reponse=EntityUtils.toString(entity);
		        } catch (IOException e) {timeOut = true;http_reponse=null;}
		 }catch(Exception exc_http){timeOut = true;http_reponse=null;}
		return null;
	 }
		@Override
		protected void onPostExecute(Void unused)
		{
			super.onPostExecute(unused);
			if(timeOut){
				Toast.makeText(MainActivity.context, R.string.e_time_out, Toast.LENGTH_LONG).show();
				timeOut=false;
			}
			// Null means the request failed and only the time-out toast is shown.
			if(http_reponse!=null)
			{
					Log.i("REGISTRATION",http_reponse);
					
					try {
						JSONObject jObj = new JSONObject(http_reponse);
						// A reply without reg_url throws JSONException, which is shown as a toast
						// with the exception text instead of opening the page.
						String reg_url=jObj.getString("reg_url");					
						Intent i1 = new Intent(MainActivity.context, CardEnterActivity.class);
						i1.putExtra("reg_url", reg_url);
						MainActivity.context.startActivity(i1);
						Log.i("URL",reg_url);
					} catch (JSONException e) {
						Toast.makeText(MainActivity.context, e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
			}
		}
}
