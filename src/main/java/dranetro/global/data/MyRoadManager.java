/*
 * Turns "lat,lon" strings into GeoPoints in the background. On the UI thread it then replaces the
 * map's route overlay with a blue polyline, 6 wide, through those points in the given order.
 */
package dranetro.global.data;

import android.graphics.Color;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import dranetro.global.MainActivity;

/**
 * Линия маршрута от клиента до машины заказа (MainActivity.roadOverlay) через точки "lat,lon".
 * Сервиса прокладки маршрута нет, поэтому линия идёт прямо через заданные точки.
 */
public class MyRoadManager extends AsyncTask<Void, Void, ArrayList<GeoPoint>> {
	ArrayList<String> points;

	public MyRoadManager(ArrayList<String> points) {
		this.points = points;
	}

	@Override
	protected ArrayList<GeoPoint> doInBackground(Void... params) {
		ArrayList<GeoPoint> road = new ArrayList<GeoPoint>();
		for (String point : points) {
			// For example "46.97,32.0" becomes GeoPoint(46.97, 32.0), with the first value taken
			// as the latitude.
			String[] coords = point.split(",");
			road.add(new GeoPoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
		}
		return road;
	}

	@Override
	protected void onPostExecute(ArrayList<GeoPoint> road) {
		// If the map view is gone, the parsed points are dropped and the old route stays.
		if (MainActivity.myOpenMapView == null) return;
		// заменяем прежний маршрут
		MainActivity.myOpenMapView.getOverlays().remove(MainActivity.roadOverlay);
		Polyline line = new Polyline(MainActivity.myOpenMapView.getContext());
		line.setPoints(road);
		line.setColor(Color.BLUE);
		line.setWidth(6);
		MainActivity.roadOverlay = line;
		MainActivity.myOpenMapView.getOverlays().add(line);
		MainActivity.myOpenMapView.invalidate();
	}
}
