/*
 * Fetches a picture over HTTP in the background and shows it in the ImageView given when the task
 * was built.
 */
package dranetro.global.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Загружает картинку по адресу и ставит её в ImageView; при ошибке картинка не меняется.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	ImageView image;

	public DownloadImageTask(ImageView image) {
		this.image = image;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only urls[0] is fetched, and any exception ends in null. A body that BitmapFactory
		// cannot decode also ends in null, because decodeStream then returns null.
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpClient client = new DefaultHttpClient(httpParams);
			HttpGet request = new HttpGet(urls[0]);
			request.setHeader("User-Agent", "dranetro");
			HttpResponse response = client.execute(request);
			InputStream in = response.getEntity().getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A null bitmap leaves the view's current picture in place.
		if (result != null) {
			image.setImageBitmap(result);
		}
	}
}
