/*
 * Polls the app server for car positions about once a second on its own thread and hands each
 * reply to the given Handler. Requests are sent only while Global_vars.update_http is true.
 * set_do_action(false) stops the loop after the current pass.
 */
package dranetro.global.data;

import android.os.Handler;
import android.os.Message;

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

public class GetHTTPCarsData extends Thread
{
    public String http_reponse;
    String call;
    private Boolean do_action = true;
    String id_order = "";
    
    Handler handler;
    
    public GetHTTPCarsData(Handler handler) {
        super();
        this.handler = handler;
    }
    
    @Override
    public void run() {
        while(do_action)
        {
        	if(Global_vars.update_http)
        	{
		        HttpParams httpParams = new BasicHttpParams();
		        
		        // 5 s for the connect and for each read, so one pass takes at most about 11 s
		        // including the sleep.
		        int timeoutConnection = 5000;
		        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		        HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);
		        HttpClient client = new DefaultHttpClient(httpParams);
		        // Uses the current order id if there is one, otherwise the default order id.
		        if(Global_vars.id_order!=null && !Global_vars.id_order.equals("")) id_order=Global_vars.id_order;
		        else id_order=Global_vars.s_id_order_default;
		        HttpGet request = new HttpGet("http://"+Global_vars.s_ip_address+"/taxi/get_taxi.php?get_cars_position=2&id_taxi="+Global_vars.id_taxi+"&id_order="+id_order);
		        request.setHeader("User-Agent", "dranetro");
		        try {
		            HttpResponse response = client.execute(request);
		            HttpEntity entity = response.getEntity();
		            http_reponse=EntityUtils.toString(entity);
		        } catch (IOException e) {http_reponse=null;}
		        //a null response is passed on to the handler as well
	            Message message = handler.obtainMessage(1, http_reponse);
	            handler.sendMessage(message);
        	} 
            // The sleep also runs while polling is paused, so the loop checks update_http once a
            // second.
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Takes effect at the next while check, so a request in progress still finishes and is
     * delivered.
     */
    public void set_do_action(boolean action)
    {
        do_action = action;
    }
}
