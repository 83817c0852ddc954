/*
 * Works out the country and city for the device position in Global_vars.lat/lon on a background
 * thread and stores the city in Global_vars.current_city. Global_vars.map_type picks the geocoder:
 * 2 queries Google, 5 queries the app server, and 0, 1, 3, 4 and -1 query Yandex; any other value
 * makes no request. Each branch sets find_status to 1 after parsing and to 0 on a network error. A
 * JSON error is only printed, which leaves find_status and current_city as they were.
 */
package dranetro.global.data;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringEscapeUtils;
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

public class DetectingCurrentCity extends AsyncTask<Void, Void, Void>  {
    String find_address="";
    String country="";
    String city="";
    String street="";
    String home="";
    /**
     * 1 after a parsed reply, 0 after an IOException or an empty Yandex result.
     */
    int find_status=0;
    String address="";
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected Void doInBackground(Void... params) {
        // The three checks cannot overlap, so at most one geocoder runs per task.
        if(Global_vars.map_type==2){
            detectingAddressGoogle();
        }
        if(Global_vars.map_type==5){
            detectingAddressNominatim();
        }
        if(Global_vars.map_type==0 || Global_vars.map_type==1 || Global_vars.map_type==3 || Global_vars.map_type==4 || Global_vars.map_type==-1){
            detectingAddressYandex();
        }
    	return null;
    }
     
    @Override
    protected void onPostExecute(Void unused) {
          super.onPostExecute(unused);
    }
    private void detectingAddressNominatim() {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Only the connect timeout (20 s) is set here, not a socket read timeout.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpClient client = new DefaultHttpClient(httpParams);
            // The point is sent as "lat|lon", URL-encoded, together with the app language.
            String url="http://"+Global_vars.s_ip_address+"/taxi/get_taxi.php?get_address=1&points="+URLEncoder.encode(Double.toString(Global_vars.lat)+"|"+Double.toString(Global_vars.lon))+"&lang="+Global_vars.s_lang;
			HttpGet requestNom = new HttpGet(url);
	        requestNom.setHeader("User-Agent", "dranetro");
	        HttpResponse responseNom = client.execute(requestNom);
	        HttpEntity entity = responseNom.getEntity();
	        address = EntityUtils.toString(entity);
	        // Java escape sequences in the body are turned back into characters before JSON
	        // parsing.
	        address = StringEscapeUtils.unescapeJava(address);
	        JSONObject jObj = new JSONObject(address);
	        //the server answers "country|city|..."
	        String address_parts[]=jObj.getString ("address").split("\\|");
	        // Part 0 is the country and part 1 the city; empty parts are skipped. "X|Y|Z" gives
	        // country X and city Y, while "|Y" leaves the country "".
	        for(int i=0; i<address_parts.length;++i){
	        	if(i ==0 && !address_parts[i].equals(""))country=address_parts[i];
	        	if(i ==1 && !address_parts[i].equals(""))city=address_parts[i];
	        }
	        // Set even when no city part was found, in which case current_city stays "" and the
	        // location listener starts another detection on its next fix.
	        Global_vars.current_city=city;
            find_status =1;

        } catch (IOException e) {
        	find_status = 0;find_address=null;
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void detectingAddressGoogle() {
        try {
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpClient client = new DefaultHttpClient(httpParams);
            // The latitude,longitude pair is URL-encoded, and the reply language follows
            // Global_vars.s_lang.
            String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
                    +URLEncoder.encode(Double.toString(Global_vars.lat)+","+Double.toString(Global_vars.lon))
                    +"&sensor=true_or_false&language="+Global_vars.s_lang;
            HttpGet requestG = new HttpGet(url);
            HttpResponse responseG = client.execute(requestG);
            HttpEntity entity = responseG.getEntity();
            String response = EntityUtils.toString(entity);
            JSONObject jObj = new JSONObject(response);
            JSONArray jArr = jObj.getJSONArray("results");
            // Only the first result is used; an empty results array throws JSONException here, so
            // nothing is stored.
            JSONObject temp  =   new JSONObject(jArr.getJSONObject(0).getString("geometry"));
            //throws if the location is missing
            new JSONObject(temp.getString("location"));
            JSONArray address_components = jArr.getJSONObject(0).getJSONArray("address_components");
            for(int i=0; i< address_components.length();++i){
                // The types array is read as its JSON text, so each type name is matched with its
                // quotes, for example "\"locality\"".
                String address_component = address_components.getJSONObject(i).getString("types");
                // street_number fills home, route fills street and locality fills city; a later
                // component of the same type overwrites an earlier one.
                if(address_component.contains("\"street_number\"")) home = address_components.getJSONObject(i).getString("long_name");
                if(address_component.contains("\"route\"")) street = address_components.getJSONObject(i).getString("long_name");
                if(address_component.contains("\"locality\"")) city = address_components.getJSONObject(i).getString("long_name");
            }
            // As in the other branches, an empty city is stored when no locality component was
            // found.
            Global_vars.current_city=city;
            find_status =1;

        } catch (IOException e) {
            find_status = 0;find_address=null;
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void detectingAddressYandex() {
        try {
            HttpParams httpParams = new BasicHttpParams();
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpClient client = new DefaultHttpClient(httpParams);
            // Yandex takes longitude first, so lon comes before lat; kind=locality and results=1
            // ask for a single settlement-level match.
            String url = "http://geocode-maps.yandex.ru/1.x/?format=json&geocode="
                    +Double.toString(Global_vars.lon) + "," +Double.toString(Global_vars.lat)
                    +"&kind=locality&lang="+Global_vars.s_lang+"&results=1";
            HttpGet requestYan = new HttpGet(url);
            HttpResponse responseYan = client.execute(requestYan);
            HttpEntity entity = responseYan.getEntity();
            find_address = EntityUtils.toString(entity);
            JSONArray jArr;
            JSONObject jObj;
            jObj = new JSONObject(find_address);
            String response = jObj.getString("response");
            JSONObject jObj1 = new JSONObject(response);
            response = jObj1.getString("GeoObjectCollection");
            JSONObject jObj2 = new JSONObject(response);
            jArr = jObj2.getJSONArray("featureMember");

            // No feature member means no match: status 0, and the country and city stay as they
            // were.
            if(jArr.length() == 0)
            {
                find_status = 0;
            }
            else
            {
                JSONObject jObj3 = jArr.getJSONObject(0);
                String response1 = jObj3.getString("GeoObject");

                JSONObject jObj4 = new JSONObject(response1);
                response1 = jObj4.getString("metaDataProperty");
                String coords_response=jObj4.getString("Point");
                JSONObject coordsObject = new JSONObject(coords_response);
                // The value is discarded; the call only makes a reply without Point.pos fail with
                // JSONException.
                coordsObject.getString("pos");
                JSONObject jObj5 = new JSONObject(response1);
                response1 = jObj5.getString("GeocoderMetaData");

                JSONObject jObj6 = new JSONObject(response1);
                response1 = jObj6.getString("AddressDetails");

                JSONObject jObj7 = new JSONObject(response1);
                response1 = jObj7.getString("Country");

                JSONObject jObj8 = new JSONObject(response1);
                country=jObj8.getString("CountryName");
                //descend into the administrative areas as far as they exist
                try{
                    // If AdministrativeArea is missing, response1 still holds the Country object;
                    // if only SubAdministrativeArea is missing, it holds the AdministrativeArea
                    // object. The Locality lookup below then searches whichever level was reached.
                    response1 = jObj8.getString("AdministrativeArea");	
                    JSONObject jObj9 = new JSONObject(response1);
                    response1 = jObj9.getString("SubAdministrativeArea");
                }catch (JSONException e) {
                }
                // Without a Locality at that level, city and current_city keep their old values,
                // yet find_status still becomes 1.
                try{
                    JSONObject jObj9 = new JSONObject(response1);
                    response1 = jObj9.getString("Locality");
                    JSONObject jObj10 = new JSONObject(response1);
                    city=jObj10.getString("LocalityName");
                    Global_vars.current_city=city;
                }catch (JSONException e) {
                }
                find_status = 1;
            }

        } catch (IOException e) {
            find_status = 0;find_address=null;
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
