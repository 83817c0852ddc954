/*
 * Shows the summary of a finished ride taken from intent extras, lets the user pick one to five
 * stars and optionally type a comment, and sends id_order, rate and the comment through
 * GetHTTPRateRide. onCreate must run first, because it resets rate, binds the static views and
 * starts each star's rotation. starClick stores the rating. rateRide reads it with the comment and
 * closes the screen without waiting for the request.
 */
package dranetro.global;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import dranetro.global.data.DownloadImageTask;
import dranetro.global.data.GetHTTPRateRide;
import dranetro.global.data.Global_vars;

public class RateRideActivity extends Activity {
    /**
     * Parsed from the id_order extra; when that extra is empty, the value from the previous open
     * is kept.
     */
    public static int id_order;
    public static int[] starIDs = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
    /**
     * rate is reset in onCreate, so with no star tapped 0 is sent.
     */
    public static int rate=0;
    public static TextView t_distance, t_downtime, t_price;
    public static TextView text_price, add_comment;
    public static EditText editComment;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rating_dialog);
        rate=0;
        
        String driver_fio="", driver_image_url="", address="", distance="", downtime="", price="", car_info="", car_image_url="", last_ride="";
        
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null)
        {
           driver_fio = bundle.getString("driver_fio");
           driver_image_url = bundle.getString("driver_image_url");
           address = bundle.getString("address");
           distance = bundle.getString("distance");
           downtime = bundle.getString("downtime");
           price = bundle.getString("price");
           car_info = bundle.getString("car_info");
           car_image_url = bundle.getString("car_image_url");
           last_ride = bundle.getString("last_ride");
           if (!bundle.getString("id_order").equals(""))
              id_order = Integer.parseInt(bundle.getString("id_order"));
         }
        
        // A last_ride value of "true" swaps the heading for the last-ride wording.
        if (last_ride.equals("true")) {
           TextView rate_ride = (TextView) findViewById(R.id.rate_ride);
           rate_ride.setText(getResources().getString(R.string.t_rate_last_ride));
        }
        
        t_distance  = (TextView) findViewById(R.id.distance_fact);
        t_downtime  = (TextView) findViewById(R.id.downtime);
        t_price     = (TextView) findViewById(R.id.price);
        
        DecimalFormat df = new DecimalFormat("#.#");
        // Distance arrives in meters and is shown in kilometers with one decimal, so 12340 gives
        // "12.3". The replace turns a locale's comma separator into a dot.
        String t_dist = df.format(Double.parseDouble(distance)/1000.0);
        t_distance.setText(t_dist.replace(",","."));  
        t_downtime.setText(getDownTimeFormat(downtime));
        t_price.setText(price);

        editComment = (EditText) findViewById(R.id.editComment);
        
        text_price = (TextView) findViewById(R.id.text_price);
        // The label is the price word, a comma, then Global_vars.s_unit, upper-cased as a whole.
        text_price.setText((getResources().getString(R.string.t_price) + ", " + Global_vars.s_unit).toUpperCase());
        
        add_comment = (TextView) findViewById(R.id.button_add_comment);
        SpannableString content = new SpannableString(getResources().getString(R.string.t_add_comment));
        // The underline spans the whole text so it reads as a link.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        add_comment.setText(content);
        
        TextView text_address = (TextView) findViewById(R.id.address);
        text_address.setText(address); 
        
        TextView driver_name = (TextView) findViewById(R.id.driver_name);
        driver_name.setText(driver_fio);
        
        // The literal "null" marks an absent photo; the download is then skipped and the layout's
        // image stays.
        if (!driver_image_url.equals("null")) {
           ImageView image_of_driver = (ImageView) findViewById(R.id.image_of_driver);
           new DownloadImageTask(image_of_driver).execute(driver_image_url);        
        }
        
        TextView text_car_info = (TextView) findViewById(R.id.car_info);
        text_car_info.setText(car_info);
        if (!car_image_url.equals("null")) {
            ImageView image_car_driver = (ImageView) findViewById(R.id.image_car_driver);
            new DownloadImageTask(image_car_driver).execute(car_image_url);
        }
        
        Animation animationRotateCenter = null;
        // Star i gets animation rotate(i+1), so each of the five stars spins with its own
        // resource.
        for (int i=0; i<starIDs.length; i++) {
           switch (i) {
            case 0:
              animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate1);
              break;
            case 1:
              animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate2);
              break;
            case 2:
              animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate3);
              break;
            case 3:
              animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate4);
              break;
            case 4:
              animationRotateCenter = AnimationUtils.loadAnimation(this, R.anim.rotate5);
              break;
          }
          ImageView t_star = (ImageView)findViewById(starIDs[i]);
          t_star.startAnimation(animationRotateCenter);
        }
    }
    
    /**
     * Only the star views may call this: an unknown id leaves t_id at -1, and starIDs[-1] throws.
     * For example, tapping star3 clears all five, sets t_id 2 and rate 3, then fills stars 0 to 2.
     */
    public void starClick(View v)
    {
       int id = v.getId();
       int t_id=-1;
       for (int i=0; i<starIDs.length; i++) {
          ImageView t_star = (ImageView)findViewById(starIDs[i]);
          t_star.setImageResource(R.drawable.favorite_false);
          if (id==starIDs[i]) {
             t_id = i;
             rate = t_id + 1;
          }
       }
       ImageView star = (ImageView)findViewById(starIDs[t_id]);
       star.setImageResource(R.drawable.favorite_true);
       // Fills every star before the tapped one; the loop stops at the first index not below t_id.
       for (int i=0; i<starIDs.length; i++)
          if (t_id>i) {
              ImageView t_star = (ImageView)findViewById(starIDs[i]);
              t_star.setImageResource(R.drawable.favorite_true);
           }
          else
             break;
    }
    
    public void rateRide(View v)
    {
       String comment = editComment.getText().toString();
       // An empty comment is sent when none was typed.
       GetHTTPRateRide rateRide = new GetHTTPRateRide(id_order, rate, comment);
       rateRide.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       finish();
    }
    
    public void addComment(View v)
    {
       // Replaces the underlined link with the comment field in the same place.
       TextView t_add_comment = (TextView)findViewById(R.id.button_add_comment);
       t_add_comment.setVisibility(View.GONE);
       editComment.setVisibility(View.VISIBLE);
    }
    
    /**
     * Turns seconds into zero-padded minutes:seconds. For example, 125 gives "02:05", 0 gives
     * "00:00", and 6000 gives "100:00" since minutes are not capped. A non-numeric string throws
     * NumberFormatException.
     */
    public String getDownTimeFormat(String downtime)
    {
       String downtime_format="";
       
       int sec_time = Integer.parseInt(downtime);
       int min_time = 0;
       
       if (sec_time>=60) {
          min_time = sec_time / 60;
          sec_time = sec_time % 60;
       }
       if (min_time>0) {
          if (min_time<10)
              downtime_format = downtime_format + "0" + min_time;
            else
                downtime_format = downtime_format + min_time;
       } else
          downtime_format = downtime_format + "0" + min_time;
          
       if (sec_time>0)
          if (sec_time<10)
             downtime_format = downtime_format + ":0" + sec_time;
          else
             downtime_format = downtime_format + ":" + sec_time;
       else
          downtime_format = downtime_format + ":0" + sec_time; 
       
       return downtime_format;
    }
}
