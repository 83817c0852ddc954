/*
 * Shows a driver's details in an untitled window with a transparent background. onCreate copies
 * seven string extras into fields, fills in the name and the vehicle line, starts a
 * DownloadImageTask for each image path that is set, and hides the call button when there is no
 * phone number. call_driver later reads the stored phone field to open the dialer.
 */
package dranetro.global;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import dranetro.global.data.DownloadImageTask;
import dranetro.global.data.Global_vars;

public class DriverInfoDialog extends Activity {
	String driver_name = "";
	String color = "";
	String auto = "";
	String gos_number = "";
	String phone = "";
	String img = "";
	String img2 = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.driver_info_map);       
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
      //получение параметров
  		Bundle extras = getIntent().getExtras();
  		  
  		//если есть параметры
  		if (extras != null) {
  			driver_name = extras.getString("driver_name");
  			color = extras.getString("color");
  			auto = extras.getString("auto");
  			gos_number = extras.getString("gos_number");
  			phone = extras.getString("phone");
  			img = extras.getString("img");
  			img2 = extras.getString("img2");
  		}
  		
  		//выводим персональную информацию
  		TextView d_name = (TextView) findViewById(R.id.driver_name);
  		d_name.setText(driver_name);
  		
  		TextView auto_info = (TextView) findViewById(R.id.auto_info);
  		// For example, color "red", auto "X" and gos_number "A1" give "red X [A1]".
  		auto_info.setText(color + " " + auto + " [" + gos_number + "]");
  		
  		ImageView image_car_driver = (ImageView) findViewById(R.id.image_car_driver);
  		// The literal text "null" is treated the same as an empty path, so no download starts for
  		// this view.
  		if (!img.equals("null") && !img.equals("")) {
			new DownloadImageTask(image_car_driver)
			.execute("http://"+Global_vars.s_ip_address + img);
		}
  		
  		ImageView image_of_driver = (ImageView) findViewById(R.id.image_of_driver);
  		if (!img2.equals("null") && !img2.equals("")) {
			new DownloadImageTask(image_of_driver)
			.execute("http://"+Global_vars.s_ip_address + img2);
		}
  		
  		// GONE also removes the button's layout space, so call_driver cannot be reached from it
  		// without a number.
  		if (phone.equals("")) {
  			Button b = (Button) findViewById(R.id.call_driver);
  			b.setVisibility(View.GONE);
  		}
        
	}
	
	public void call_driver(View v) {
		Intent makeCall = new Intent();
		makeCall.setAction(Intent.ACTION_DIAL);
		// Uri.encode escapes characters such as "#" in the number, and ACTION_DIAL only fills in
		// the dialer without placing the call.
		makeCall.setData(Uri.parse("tel:"+Uri.encode(phone)));
		startActivity(makeCall);
	}
	
}
