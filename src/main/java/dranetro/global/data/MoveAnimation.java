/*
 * Moves queued cars from their old position to their new one in eight frames. doInBackground only
 * paces the frames, and onProgressUpdate moves the markers on the UI thread and redraws the map.
 */
package dranetro.global.data;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

import dranetro.global.MainActivity;

/**
 * Плавно передвигает машины, поставленные в очередь PointsCar.update, со старой позиции на новую
 * за время меньше секунды между обновлениями.
 */
public class MoveAnimation extends AsyncTask<Void, Integer, Void> {
	static final int STEPS = 8;
	// своя копия очереди: следующее обновление очищает общую
	ArrayList<String> calls = new ArrayList<String>(MainActivity.update_points);
	ArrayList<GeoPoint[]> coords = new ArrayList<GeoPoint[]>(MainActivity.update_points_coords);

	@Override
	protected Void doInBackground(Void... params) {
		if (calls.isEmpty()) return null;
		// Seven 50 ms pauses between the eight frames make the glide last about 350 ms.
		for (int step = 1; step <= STEPS; step++) {
			if (step > 1) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return null;
				}
			}
			publishProgress(step);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... step) {
		if (MainActivity.points == null) return;
		// Each frame moves the car step/8 of the way, so step 2 of a move from latitude 46.97 to
		// 46.98 gives 46.9725.
		double part = (double) step[0] / STEPS;
		for (int i = 0; i < calls.size(); i++) {
			int n = MainActivity.points.getIndex(calls.get(i));
			// машины уже нет на карте
			if (n == -1) continue;
			GeoPoint from = coords.get(i)[0], to = coords.get(i)[1];
			// The last frame sets the target exactly, so rounding in the interpolation cannot
			// leave a car slightly off.
			if (step[0] == STEPS) {
				MainActivity.points.get(n).setPosition(to);
			} else {
				MainActivity.points.get(n).setPosition(new GeoPoint(
						from.getLatitude() + (to.getLatitude() - from.getLatitude()) * part,
						from.getLongitude() + (to.getLongitude() - from.getLongitude()) * part));
			}
		}
		MainActivity.myOpenMapView.invalidate();
	}
}
