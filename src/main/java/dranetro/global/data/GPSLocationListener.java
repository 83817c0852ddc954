/*
 * Receives GPS fixes and copies them into Global_vars.lat/lon unless the user is choosing the
 * point on the map or typing it in. On the first such fix it also centres the main map. On every
 * fix, while no city is known yet, it starts a DetectingCurrentCity task.
 */
package dranetro.global.data;

import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;

import org.osmdroid.util.GeoPoint;

import dranetro.global.MainActivity;
import dranetro.global.R;

public class GPSLocationListener implements LocationListener{
	@Override
	public void onLocationChanged(Location loc) {
		if(!Global_vars.map_or_manual_entry){
			Global_vars.lat=loc.getLatitude();
			Global_vars.lon=loc.getLongitude();
			// firstTime limits automatic centring to the first fix, so later fixes don't pull the
			// map away from where the user moved it.
			if(MainActivity.firstTime){
				GeoPoint centre = new GeoPoint(loc.getLatitude(), loc.getLongitude());
                MainActivity.myMapController.setCenter(centre);
				MainActivity.firstTime=false;
			}
			MainActivity.status = 2;
			MainActivity.textStatus.setText(R.string.t_get_taxi);	
		}
		//определяем город
		if(Global_vars.current_city.equals("")){
			DetectingCurrentCity detect = new DetectingCurrentCity();
			detect.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	@Override
	public void onProviderDisabled(String provider) {	}

	@Override
	public void onProviderEnabled(String provider) {
		// Status 1 with the "finding location" text; onLocationChanged moves it to 2.
		MainActivity.status = 1;
		MainActivity.textStatus.setText(R.string.t_find_location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {	}

}
