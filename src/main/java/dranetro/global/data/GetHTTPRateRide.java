/*
 * Sends the rating and comment for one order to the server as a GET request and does not wait on
 * any result. The constructor stores the order id, rating and comment. doInBackground builds the
 * query from these plus the server address and id_taxi in Global_vars. The reply body is never
 * read, and nothing is passed back to the UI.
 */
package dranetro.global.data;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Отправить на сервер отзыв-рейтинг
 */
public class GetHTTPRateRide extends AsyncTask<Void, Void, Void> {
	int id_order;
	int rating;
	/**
	 * The comment is URL-encoded into the query, so a null comment makes encode throw; the outer
	 * catch swallows that and nothing is sent.
	 */
	String comment = "";

	public GetHTTPRateRide(int _id_order, int _rating, String _comment) {
		id_order = _id_order;
		rating = _rating;
		comment = _comment;
	}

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
							              "/taxi/get_taxi.php?rate_order=1&id_taxi=" + Global_vars.id_taxi + 
										  "&id_order=" + String.valueOf(id_order) + "&rating=" + String.valueOf(rating) +
										  "&comment=" + URLEncoder.encode(comment, "utf-8"));
	        
	        request.setHeader("User-Agent", "dranetro");
	        
	        Log.i("URL RATE", "http://" + Global_vars.s_ip_address + 
				  "/taxi/get_taxi.php?rate_order=1&id_taxi=" + Global_vars.id_taxi + 
				  "&id_order=" + String.valueOf(id_order) + "&rating=" + String.valueOf(rating) + 
				  "&comment=" + URLEncoder.encode(comment, "utf-8"));
	        
            // Failures at every step are swallowed, so the user gets no notice of whether the
            // rating reached the server.
            try {
                HttpResponse response = httpclient.execute(request);                    
                response.getEntity();
            } catch(IOException e) {
            }	
    	} catch (Exception e) { 
    	}		    	
	    
	    return null;
    }
}
