/*
 * Runs the main screen of a taxi ordering client. It waits for storage and fine-location
 * permission, then builds four tabs, loads saved addresses and settings from private files,
 * listens for location and draws cars on an osmdroid map. A GetHTTPCarsData thread posts server
 * responses to handler_map, which parses cars_position and redraws the markers on the UI thread,
 * while a 120 ms loop keeps invalidating the map. Order state lives in static fields here and in
 * Global_vars, which other classes share; Global_vars.url_step steers the order flow, and the
 * cancel dialog sets it to 11. The end-address form keeps three parallel arrays in step with the
 * child views of insertPoint.
 */
package dranetro.global;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.adobe.mobile.Config;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.Polyline;

import dranetro.global.data.FindingClientAddress;
import dranetro.global.data.GPSLocationListener;
import dranetro.global.data.GetHTTPCarsData;
import dranetro.global.data.GetHTTPOrderData;
import dranetro.global.data.GetHTTPPreCalculation;
import dranetro.global.data.Global_vars;
import dranetro.global.data.HistoryListAdapter;
import dranetro.global.data.MoveAnimation;
import dranetro.global.data.MyRoadManager;
import dranetro.global.data.Processing;
import dranetro.global.data.myTileSource;

public class MainActivity extends Activity {
	/**
	 * Marker for the customer's own position; updateCarsPositions removes it and adds a new one
	 * whenever both lat and lon are non-zero.
	 */
	Marker startMarker;
	public static Activity act;
	public static TabHost mTabHost;
	/**
	 * Location state read by btn_get_taxi_Click: 0 opens the location settings, 1 shows a wait
	 * toast, and 2 starts the address lookup; initAll sets only 0 or 1.
	 */
	public static int status = 0;
	public static boolean getStreetListFirstTime = true;
	/**
	 * Counts item selections to ignore; it starts at 1, so the selection fired when the spinner
	 * first gets its adapter does not start a price request. It is static and never raised again,
	 * so later adapters get no such skip.
	 */
	private static int spinner_system_changes = 1;
	public static LinearLayout addressLayout;
	// Addresses fields
	public static EditText textCity;
	public static EditText textCity2;
	public static EditText textMessage;
	/**
	 * One row of three strings per end address, kept in the same order as AddressButtons and
	 * AddressImageButtons; row 0 is the first destination.
	 */
	public static String[][] Addresses = null;
	/**
	 * Edit buttons of the end-address views; a button's index plus one is the ID_ADDRESS sent to
	 * EditLocationActivity.
	 */
	public static Button[] AddressButtons = null;
	/**
	 * Delete icons of the end-address views, in the same order as AddressButtons; index plus one
	 * gives the child index of that view in insertPoint.
	 */
	public static ImageView[] AddressImageButtons = null;
	/**
	 * Number of end addresses in the form; it sets the length of the three parallel arrays
	 * whenever they are resized.
	 */
	public static int addressCount = 0;
	public static boolean auto_address_found = false; // flag of coords found;
	public static int coords_precision = 0;
	
	/**
	 * True for the 3 seconds after a first Back press; a second press in that window exits the
	 * process.
	 */
	private boolean want_exit = false;
	private Timer mTimer;	private MyTimerTask mMyTimerTask;
	
	public static int system_text_changes = 0;
	public static boolean end_address_added = false;
	/**
	 * Next insert index in insertPoint. The first destination adds a label at 0 and an address
	 * view at 1, so this becomes 2, and each further address goes in at the current value.
	 */
	public static int address_position = 0;
	public static Spinner spinner;
	public static Button btn_address, btn_enter_address;
	public static Button buttonOrder;
	/**
	 * Cleared on each car update but not filled in this class.
	 */
	public static ArrayList<GeoPoint[]> update_points_coords = new ArrayList<GeoPoint[]>();
	public static ArrayList<String> update_points = new ArrayList<String>();
	public static String[][] taxi_list = null;
	public static LinearLayout llOrderStatus;
	public static LinearLayout llOrderStatusTimeAndDistance;
	public static LinearLayout llOrderStatusDriverInfo;
	public static boolean orderHistoryIsEditable = false;
	public static TextView orderStatus;
	public static TextView orderTime;
	public static TextView orderDistance;
	public static TextView orderDriverName;
	public static TextView labelCity;
	public static TextView labelCity2;
	public static Button buttonDriverPhone;
	public static ImageView imageCarDriver;
	public static ImageView imageOfDriver;
	public static boolean preOrderIsChecked = false;
	public static Button time_picker;
	public static TextView date, in_time;
	public static CheckBox checkBoxPreOrder;
	public static TextView price;
	
	// TextView for display status
	public static TextView textStatus;
	
	// ListView for list of addresses
	public static ListView listAddress;
	
	// map
	public static PathOverlay pathOverlay = null;
	public static MapView myOpenMapView;
	public static MapController myMapController;
	public static PointsCar points;
	public static Polyline roadOverlay = null;
	public static ColorStateList textViewColor;
	/**
	 * Cleared before each new order; nothing else here reads it.
	 */
	public static Boolean update_info = false;
	public static ViewGroup insertPoint;
	public static ImageView calendarIcon;
	// calendar
	public static int day, days, month, year, hours, minutes;
	
	// sound 
	public static int inform = 0;
	/**
	 * Handlers are created in initAll; handler_sound plays the sound whose id is stored in inform,
	 * handler_map receives car data and handler_invalidate_map drives the redraw loop.
	 */
	public static Handler handler_sound;
	public static Handler handler_map;
	public static Handler handler_invalidate_map;
	private static MediaPlayer mp;
	
	// move to current state
	boolean set_center = false;
	// GPSLocationListener centres the map on the first fix only
	public static boolean firstTime = true;
	
	// context
	public static Context context;
	
	// location
	private LocationListener locationListener;
	private LocationManager locationManager;
	
	// threads
	public static Handler handler;
	public static Thread timer;
	GetHTTPCarsData http_get;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
				
		// prepare context 
		context = this;
		
		addressLayout = (LinearLayout)findViewById(R.id.addressLayout);
		price = (TextView) findViewById(R.id.price);
		price.setVisibility(TextView.GONE);
		buttonOrder = (Button) findViewById(R.id.buttonOrder);
		act = this;
		
		// initAll runs only once both permissions are held, either now or from
		// onRequestPermissionsResult, so every static view reference set there stays null until
		// then.
		checkPermissionReadStorage();
	}
	
	/**
	 * Builds the whole screen after permissions are granted: finds views, sets up tabs and the
	 * date/time form, loads the saved files, starts location updates, fills the car-class spinner
	 * when offline, sets up the map and starts the car polling thread and handlers.
	 */
	private void initAll() {
        // pre order layout
        if (Global_vars.pre_order.equals("f")) {
            // The pre-order block is hidden only when the flag is exactly "f"; any other value
            // leaves it shown.
            LinearLayout pre_order = (LinearLayout) findViewById(R.id.pre_order_layout);
            pre_order.setVisibility(View.GONE);
        }

        // List Address
        listAddress = (ListView) findViewById(R.id.listAddress);

        // from address
        btn_address = (Button) findViewById(R.id.buttonAddAddress);
        btn_enter_address = (Button) findViewById(R.id.buttonEnterAddress);
        insertPoint = (ViewGroup) findViewById(R.id.addresses);

        // EditText
        textCity = (EditText) findViewById(R.id.editCity);
        textCity2 = (EditText) findViewById(R.id.editCity2);
        textCity.setText(Global_vars.s_city);
        textCity2.setText(Global_vars.s_city);
        labelCity = (TextView) findViewById(R.id.textCity);
        labelCity2 = (TextView) findViewById(R.id.textCity2);
        textMessage = (EditText) findViewById(R.id.editMessage);

        // order status
        llOrderStatus = (LinearLayout) findViewById(R.id.llOrderStatus);
        orderStatus = (TextView) findViewById(R.id.textOrderStatus);
        orderTime = (TextView) findViewById(R.id.textOrderTime);
        orderDistance = (TextView) findViewById(R.id.textOrderDistance);
        llOrderStatusDriverInfo = (LinearLayout) findViewById(R.id.llOrderStatusDriverInfo);
        llOrderStatusDriverInfo.setVisibility(View.GONE);
        orderDriverName = (TextView) findViewById(R.id.textOrderDriverName);
        buttonDriverPhone = (Button) findViewById(R.id.button_driver_phone);
        imageCarDriver = (ImageView) findViewById(R.id.image_car_driver);
        imageOfDriver = (ImageView) findViewById(R.id.image_of_driver);
        // calendar icon
        calendarIcon = (ImageView) findViewById(R.id.calendar);

	    llOrderStatusTimeAndDistance = (LinearLayout) findViewById(R.id.llOrderStatusTimeAndDistance);
	    llOrderStatusTimeAndDistance.setVisibility(View.GONE);
		setupTabHost();
		// Tabs get indices in the order they are added below: position 0, monitoring 1, history 2,
		// status 3. updateCarsPositions and btn_go_taxi_Click refer to index 1 and index 3.
		mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
		// Init Tabs
		setupTab(new TextView(this), getString(R.string.tab1), R.id.tab1, R.drawable.ic_position);
		setupTab(new TextView(this), getString(R.string.tab4), R.id.tab4, R.drawable.ic_monitoring);
		setupTab(new TextView(this), getString(R.string.tab2), R.id.tab2, R.drawable.ic_history);
		setupTab(new TextView(this), getString(R.string.tab3_1), R.id.tab3, R.drawable.ic_ok);
		
		// title
		setTitle(Global_vars.s_name);
		
		// if not phone number do not show phone button
		if (Global_vars.s_taxi_phone == null || Global_vars.s_taxi_phone.length == 0) {
			Button button_phone = (Button) findViewById(R.id.button_phone);
			button_phone.setVisibility(View.GONE);
		}
		
		// text in label
		textStatus = (TextView) findViewById(R.id.textStatus);
		
		// spinner
		spinner = (Spinner) findViewById(R.id.spinnerClass);
		
		// date
		time_picker = (Button) findViewById(R.id.timePicker);
		date = (TextView) findViewById(R.id.date);
		in_time = (TextView) findViewById(R.id.in_time);
		
		// Default text colours of the date label, kept so that unchecking pre-order can restore
		// them after the white colour is set.
		textViewColor = date.getTextColors();
		
		time_picker.setTextColor(textViewColor);
		// get current date and time
		// get calendar
		Calendar calendar = Calendar.getInstance();
		
		// get current day
		day = calendar.get(Calendar.DAY_OF_MONTH);
		days = calendar.getActualMaximum(Calendar.DATE);
		
		// get current month
		month = calendar.get(Calendar.MONTH);
		// Calendar months start at 0, so the field holds 1 to 12 from here on, as
		// displayTimeAndDate and the date picker expect.
		month++;
		
		// get current year
		year = calendar.get(Calendar.YEAR);
		
		// get current hour
		hours = calendar.get(Calendar.HOUR_OF_DAY);
		if (hours > 23) {
		    hours = 0;
		}
		// get current minute
		minutes = calendar.get(Calendar.MINUTE);
		
		// display time and date
		displayTimeAndDate();
		
		// Pre-order checkbox: checking it enables the time button, whitens the labels, marks the
		// order as advanced and builds url_advanced from the labels; unchecking reverses this and
		// clears url_advanced.
		checkBoxPreOrder = (CheckBox)findViewById(R.id.checkBoxPreOrder);
		

		
		checkBoxPreOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
				    time_picker.setClickable(true);
					time_picker.setBackgroundResource(R.drawable.button_edit_location);
					time_picker.setTextColor(Color.WHITE);
					time_picker.setPadding(10, 0, 10, 0);
					preOrderIsChecked = true;
					
					// calendar icon
					calendarIcon.setImageResource(R.drawable.calendar_on);
					
					// advanced order?
					Global_vars.is_advanced = true;
                    
					date.setTextColor(Color.WHITE);
					in_time.setTextColor(Color.WHITE);
					
					// set parameter to advanced order
					Global_vars.url_advanced = getAdvancedURLParameter();
				} else {
                    time_picker.setClickable(false);
					time_picker.setBackgroundResource(R.drawable.timepicker_noactive);
				    time_picker.setTextColor(textViewColor);
				    // While an order is at step 3, unchecking keeps preOrderIsChecked true, so the
				    // date picker still opens.
				    if (Global_vars.url_step != 3) {
				    	preOrderIsChecked = false;
				    }

					// calendar icon
					calendarIcon.setImageResource(R.drawable.calendar_off);
					
					// advanced order?
					Global_vars.is_advanced = false;
					
					date.setTextColor(textViewColor);
					in_time.setTextColor(textViewColor);
					
					// reset param to ""
					Global_vars.url_advanced = "";
				}
			}
		});
		
		// title
		LinearLayout llOrderStatus = (LinearLayout)findViewById(R.id.llOrderStatus);
		// The three loaders below run in this order for a reason: checkListFormat pads short lines
		// in the favourites file before loadList splits it into fields, and loadSetup sets the
		// city text after textCity already exists.
		llOrderStatus.setVisibility(View.GONE);
		
		// check list format
		checkListFormat();
		
		// read addresses from file
		loadList();
		
		// read setup from file
		loadSetup();
		
		// read taxi setup
		loadTaxiSetup();

		// taxi setup
		TextView textTaxiName = (TextView) findViewById(R.id.textTaxiName);
		textTaxiName.setText(Global_vars.s_name);
		TextView textTaxiCity = (TextView) findViewById(R.id.textTaxiCity);
		textTaxiCity.setText(Global_vars.s_city);
		
		// start taxi search
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// One listener serves both providers; GPS updates are always requested, network updates
		// only when that provider is on, both with no minimum time or distance.
		locationListener = new GPSLocationListener();
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0, locationListener);	
        } 
		// When neither provider is enabled, status 0 makes the locate button open the system
		// location settings.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			status = 0;
			textStatus.setText(R.string.t_gps_turn_on);
		} else {
			status = 1;
			textStatus.setText(R.string.t_find_location);
		}
		
		// The saved car-class file is read only when the host lookup fails; with a connection the
		// spinner is filled elsewhere.
		if(!isInternetAvailable()) 
	    {
			try {
			    // setup list of cars
				BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(Global_vars.f_car_types)));
				String text = "";
				List<String> car_types = new ArrayList<String>();
				while ((text = br.readLine()) != null) {
					car_types.add(text);
				}
				br.close();
				// The file is used only when no car list has been loaded yet, so a list already in
				// Global_vars is not replaced.
				if ((Global_vars.car_types==null) && (Global_vars.car_types_only==null)) {
					if (car_types.size() > 0) {
						Global_vars.car_types = new String[car_types.size()][2];
						Global_vars.car_types_only = new String[car_types.size()];
						for (int i = 0; i < car_types.size(); i++) {
							// Each line has the form id|name: column 0 is sent as url_car_type,
							// column 1 is shown in the spinner. A line without a pipe gives a
							// one-element row and fails on column 1.
							Global_vars.car_types[i] = car_types.get(i).split("\\|");
							Global_vars.car_types_only[i] = Global_vars.car_types[i][1];
						}
						// Names are shortened before they reach the adapter, so the spinner shows
						// the cut forms.
						cutCarTypes();
						setupSpinner(Global_vars.car_types_only, this);
					}
				}
			} catch (FileNotFoundException e) {
			    // setup empty list of cars
			    String[] classes = {"Empty"};
				// A missing file gives a one-item spinner; car_types stays null, so
				// btn_go_taxi_Click sends car type "0".
				setupSpinner(classes, this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Open Street map
		myOpenMapView = (MapView)findViewById(R.id.openmapview);
		// Zoom buttons plus pinch zoom; the user agent is set before any tile is fetched.
		myOpenMapView.setBuiltInZoomControls(true);
		myOpenMapView.setMultiTouchControls(true);
		OpenStreetMapTileProviderConstants.setUserAgentValue("dranetro.global");
		// set current Map
		if (Global_vars.map_type == 2) {
			Log.i("Google Tiles","true");
			// Map type 2 uses a custom tile source with four mirror URL templates and zoom 0 to
			// 23.
			ITileSource tileSource = new myTileSource("Google-Map",
				                                    0,23,256,".png",										
													"http://mt0.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt1.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt2.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt3.google.com/vt/lyrs=m&hl=ru&x=%s&y=%s&z=%s&s=Galileo");
			myOpenMapView.setTileSource(tileSource);
        } else 
		// iraq
		if (Global_vars.map_type == 4) {
			// Map type 4 uses an XY tile server with zoom 1 to 18 and a fixed base URL;
			// updateTileSourceOfMap builds the same source from a configurable host instead.
			Log.i("Iraq Tiles","true");
			String[] baseUrl = new String[] {                                                                                                                                                                                         
		                                      "http://203.0.113.10:81/osm_tiles/" 
		                                    };
			final ITileSource ShaqMap = new XYTileSource("Iraq", 1, 18, 256, ".png", baseUrl);
			myOpenMapView.setTileSource(ShaqMap);
		} else 
		{
			// Any other map type falls back to the standard MAPNIK tiles.
			myOpenMapView.setTileSource(TileSourceFactory.MAPNIK);
		}		
		myMapController = (MapController)myOpenMapView.getController();
		// Starting zoom 14; centre on the last known own position if both coordinates are
		// non-zero, else on the configured default coordinates.
		myMapController.setZoom(14);
		// set start point 
		if ((Global_vars.lat != 0) && (Global_vars.lon != 0)) {
			GeoPoint gPt = new GeoPoint(Global_vars.lat, Global_vars.lon);
			myMapController.setCenter(gPt);
		} else {
			// s_coords holds two decimal strings; a value that is not a number throws
			// NumberFormatException here.
			GeoPoint gPt = new GeoPoint(Double.parseDouble(Global_vars.s_coords[0]), Double.parseDouble(Global_vars.s_coords[1]));
		  	myMapController.setCenter(gPt);
		}
		startMarker = new Marker(myOpenMapView);
		startMarker.setPosition(new GeoPoint(Global_vars.lat, Global_vars.lon));
		startMarker.setIcon(getResources().getDrawable(R.drawable.people));
		// Horizontal centre and 89% down the icon is the point set on the coordinate, so the
		// figure stands on the spot.
		startMarker.setAnchor(0.5f, 0.89f);
		startMarker.setInfoWindow(null);
		myOpenMapView.getOverlays().add(startMarker);
		
		// add points
		points = new PointsCar();
		// timer for sound informing
		handler_sound = new Handler(){
		    // Messages carry no data; the sound id is read from the static inform field at the
		    // moment the message is handled.
		    @Override
		    public void handleMessage(Message msg) {
		        playInformSound(inform);
		    }
		};
    
		// The polling thread puts the raw response text in msg.obj; parsing and marker updates run
		// here on the UI thread, where map overlays may be changed.
		handler_map = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            String response = (String) msg.obj;
	            processing(response);
	            updateCarsPositions();
	        }
	    };
	    
		// Started once per initAll; onDestroy stops it with set_do_action(false).
		http_get = new GetHTTPCarsData(handler_map);
		http_get.start();
		
		// order status update handler
		handler = new Handler(){
		    // Each message starts one order-status request, but only after step 2 and never in
		    // step 11, which is the cancel step.
		    @Override
		    public void handleMessage(Message msg) {
		        // check order status
		        if (Global_vars.url_step > 2) {
		            if(Global_vars.url_step != 11) {
    		            GetHTTPOrderData orderData = new GetHTTPOrderData(MainActivity.this);
    	                orderData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		            }
		        }
		   }
		};
		
	    // invalidate map
        final Runnable runnable = new Runnable() {
            // Redraws the map every 120 ms so the marker movement from MoveAnimation shows;
            // exceptions from invalidate are swallowed so the loop keeps running. onDestroy
            // removes the pending posts.
            public void run() {
                    try {
                        myOpenMapView.invalidate();
                    } catch(Exception e){} 
                    // call the same runnable again after the delay
                    handler_invalidate_map.postDelayed(this, 120);
                }
            };
        handler_invalidate_map = new Handler();
    	handler_invalidate_map.postDelayed(runnable, 120);
        
		// Starts the analytics library's lifecycle collection, which onPause and onResume pause
		// and resume.
		Config.setContext(getApplicationContext());
		Config.setDebugLogging(true);
    }
	
	  /**
	   * Asks for both permissions at once with request code 2222, which onRequestPermissionsResult
	   * checks.
	   */
	  public void requestPermission() {
	        ActivityCompat.requestPermissions(this,
	                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION}, 2222);

	    }

	    /**
	     * Both permissions must already be granted to go straight to initAll; otherwise both are
	     * requested, and initAll waits for the result callback.
	     */
	    public void checkPermissionReadStorage() {

	        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
              && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
	            initAll();
	        } else {

	            // Both branches make the same request; the rationale result does not change what
	            // happens.
	            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	                requestPermission();

	            } else {
	                requestPermission();
	            }
	        }
	    }

	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        switch (requestCode) {
	            case 2222:
	                // Both results, storage and fine location, must be granted. A denial closes the activity.
	                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
	                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	                    initAll();
	                } else {
	                    Toast.makeText(this, "We Need permissions!", Toast.LENGTH_SHORT).show();
	                    finish();
	                }

	                break;
	        }
	    }

	   
	/**
	 * Clearing set_center lets updateCarsPositions centre the map once more after each start.
	 */
	@Override
	public void onStart() {
		set_center = false;
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Config.collectLifecycleData();
	}

	@Override
	protected void onDestroy() {
	    // These fields are static and outlive the activity, so they are reset here to give a new
	    // instance an empty form. Without the permissions initAll never ran, and what it sets is null.
	    Global_vars.url_step = 0;
	    // finish server request thread
	    if (http_get != null) http_get.set_do_action(false);
	    // stop location updates and the map redraw loop
	    if (locationManager != null) locationManager.removeUpdates(locationListener);
	    if (handler_invalidate_map != null) handler_invalidate_map.removeCallbacksAndMessages(null);
	    
	    // clear addresses
	    Addresses = null;
	    AddressButtons = null;
	    address_position = 0;
	    end_address_added = false;
	    addressCount = 0;
	    
	    if (insertPoint != null) insertPoint.removeAllViews();
	    
	    // remove cars positions 
	    points = null;
	    update_points.clear();
	    update_points_coords.clear();
	    Global_vars.cars_position = null;
	    if (myOpenMapView != null) {
	        myOpenMapView.getOverlays().clear();
	        myOpenMapView.invalidate();
	    }
	    
	    // set activity null
	    act = null;
		super.onDestroy();
	}
	
	// display current time and date
	public void displayTimeAndDate() {
		// display in button time
		String s_minutes = "" + minutes;
		// Shows one hour after the current hour as the default pre-order time. Example: hours 23
		// gives "00", hours 8 gives "09" from the padding step below, and hours 14 with minutes 5
		// gives "15:05".
		String s_hours = "";
		if (hours + 1 == 24) {
			s_hours = "00";
		} else {
			s_hours ="" + (hours + 1);
		}
		if (hours + 1 < 10) s_hours = "0" + (hours + 1);
		if (minutes < 10) s_minutes = "0" + minutes;
		time_picker.setText(s_hours + ":" + s_minutes);
		
		// display in label date
		String s_day = "" + day;
		String s_month = "" + month;
		if (day < 10) s_day = "0" + day;
		if (month < 10) s_month = "0" + month;
		// The date label has the form "DD • MM • YYYY"; getAdvancedURLParameter cuts the day and
		// month out of this text at fixed positions, so the format must stay as it is.
		date.setText(s_day + " \u2022 " + s_month 
                + " \u2022 " + year);
	}
	
	/**
	 * Sets the map's tile source again after Global_vars.map_type or map_server_local has changed;
	 * it picks sources like initAll, except that type 4 takes its host from map_server_local.
	 */
	public static void updateTileSourceOfMap() {
		if (Global_vars.map_type == 2) {
			Log.i("Google Tiles","true");
			ITileSource tileSource = new myTileSource("Google-Map",
				                                    0,23,256,".png",										
													"http://mt0.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt1.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt2.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo",
													"http://mt3.google.com/vt/lyrs=m&hl=x-local&x=%s&y=%s&z=%s&s=Galileo");
			myOpenMapView.setTileSource(tileSource);
		} else 
		if (Global_vars.map_type == 4) {
			Log.i("Iraq Tiles","true");
			String[] baseUrl = new String[] { 
										      "http://" + Global_vars.map_server_local + "/osm_tiles/" 
								            };
			final ITileSource ShaqMap = new XYTileSource("Iraq", 1, 18, 256, ".png", baseUrl);
			myOpenMapView.setTileSource(ShaqMap);
		} else 
		{
			myOpenMapView.setTileSource(TileSourceFactory.MAPNIK);
		}
	}
	
	// prepare advanced parameter for server
	public String getAdvancedURLParameter() {
		// Reads the time from the button text as "HH:MM" and the day and month from the label; the
		// year comes from the field. Example: button "09:30", label "05 • 03 • YYYY" gives
		// "YYYY-03-05 09:30:00".
		String time = time_picker.getText().toString();
		int hours = Integer.parseInt(time.substring(0,2));
		int minutes = Integer.parseInt(time.substring(3,5));
		String s_date = date.getText().toString(); 
		// Positions 5 and 6 of the label hold the month: two day digits, a space, the bullet and
		// another space come first.
		String s_month = s_date.substring(5, 7);

		String s_hours, s_minutes, s_mounth;
		
		if (hours < 10) {
			s_hours = "0" + hours;
		} else {
			s_hours = "" + hours;
		}
		if (minutes < 10) {
			s_minutes = "0" + minutes;
		} else {
			s_minutes = "" + minutes;
		}
		// Parsing and padding again keeps a two-digit result even if the label held a one-digit
		// month.
		if (Integer.parseInt(s_month) < 10) {
			s_mounth = "0" + Integer.parseInt(s_month);
		} else {
			s_mounth = "" + s_month;
		}
		// get day in month
		s_date = s_date.substring(0,2);
		
		
		return year + "-" + s_mounth + "-" + s_date + " " + s_hours + ":" + s_minutes + ":00";
	}
	
	/**
	 * Returns true when a public host name resolves. A resolved InetAddress never equals a String,
	 * so any successful lookup yields true, and any exception yields false. The lookup runs on a
	 * pool thread, since Android refuses network access on the UI thread.
	 */
	public boolean isInternetAvailable() 
	{
	    boolean retVal = false;
	    try{
	        FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(() -> InetAddress.getByName("google.com"));
	        AsyncTask.THREAD_POOL_EXECUTOR.execute(lookup);
	 	    // get() blocks the calling thread, which is the UI thread from initAll, until the
	 	    // lookup ends; no timeout is given.
	 	    InetAddress ipAddr = lookup.get();              
	        if(!ipAddr.equals("")){
	   	        retVal = true;
	        }else{
	   	        retVal = false;
	        }

	    } catch (Exception e) {
	   	        retVal = false;
	    }
	            
	    return retVal;
	}
	
	
    /**
     * Cuts each car-class name longer than 15 characters to its first 15 plus "...". Example:
     * "Comfort Plus Minivan" (20 characters) becomes "Comfort Plus Mi...". It does nothing when
     * the list is null.
     */
    public static void cutCarTypes() {
        if (Global_vars.car_types_only != null){
            for (int i =0; i < Global_vars.car_types_only.length; i++) {
                if (Global_vars.car_types_only[i].length() > 15) {
                    Global_vars.car_types_only[i] = Global_vars.car_types_only[i].substring(0, 15) + "...";
                }
            }
        }
    }
	
	/**
	 * Fills the static spinner with the given names and selects the first. The listener ignores as
	 * many selections as spinner_system_changes allows; after that, a choice made once an end
	 * point is set starts a price estimate in the background and shows a placeholder text
	 * meanwhile.
	 */
	public static void setupSpinner(String[] classes, Context context) {
		// adapter for spinner
		ArrayAdapter <String> adapter = new ArrayAdapter<String>(context, R.layout.spinner, classes);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);
	    spinner.setSelection(0);
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (spinner_system_changes > 0) {
                    spinner_system_changes--;
                } else {
                    // Without end coordinates there is no route to price, so a class change does
                    // nothing.
                    if ((Global_vars.end_lat != 0) && (Global_vars.end_lon != 0)) {
                        price.setText(context.getResources().getString(R.string.t_pre_calculation));
                        price.setVisibility(TextView.VISIBLE);
                        GetHTTPPreCalculation preCalculation = new GetHTTPPreCalculation();
                        preCalculation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
	}
	
	// setup TabHost
	private void setupTabHost() {
	    // setup() must run before any tab is added when the TabHost is found by id rather than
	    // hosted by a TabActivity.
	    mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	    mTabHost.setup();
	}
	
	// setup Tab
	private void setupTab(final View view, final String tag, final int cont, final int img) {
	    // The indicator is a custom view with text and icon; cont is the id of the layout that
	    // becomes the tab's content. The view argument is not used.
	    View tabview = createTabView(mTabHost.getContext(), tag, img);
	    TabHost.TabSpec setContent =  mTabHost.newTabSpec(tag).setIndicator(tabview);
	    setContent.setContent(cont);
	    // Add the tab to the TabHost to display.
	    mTabHost.addTab(setContent);
	}
	
	// create Tab View
	private static View createTabView(Context context, final String text, final int img) {
	  // Inflated with no parent, so the layout parameters of the root of tabs_bg are not applied
	  // here; the TabWidget supplies its own.
	  View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,null);
	  TextView tv = (TextView) view.findViewById(R.id.tabsText);
	  ImageView im = (ImageView) view.findViewById(R.id.tabsImage);
	  tv.setText(text);
	  im.setImageResource(img);
	  return view;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	//Intercepting the menu
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Any menu item resets the order step and opens SetupActivity.
			Global_vars.url_step = 0;
			Intent intent = new Intent(this, SetupActivity.class);
	        this.startActivity(intent);
			return super.onOptionsItemSelected(item);
		}
	
	/**
	 * Static version of the menu action, started from the shared context field; it needs initAll
	 * or onCreate to have set context.
	 */
	public static void reRegister() {
	    Global_vars.url_step = 0;
		Intent intent = new Intent(context, SetupActivity.class);
        context.startActivity(intent);
	}
	
	// ************************       Load and Save data                ******************************
	
	// processing request 
	private void processing(String http_request) {
		// Keeps cars_position from the last good response unless this one has both the "s" section
		// and a "cars_position" entry, in which case it is replaced.
		Processing processing = new Processing();
		// section check parameter 's'
	    if (processing.parser_check("s",http_request)) {
	        if (processing.parser_check("cars_position",http_request)){
	        	Global_vars.cars_position = processing.parser("cars_position",http_request);
	        }
	    }
	}
	
	// check list format for error correction 
	private void checkListFormat() {
		// Pads each favourites line to eight pipe-separated fields and writes the file back.
		// Example: "City|Street|5|2|" has 4 pipes and gets "0.0|0.0|0|0|" (coordinates, precision,
		// favourite flag); a line with 7 pipes gets only "0|". Lines with 8 or more are kept as
		// they are.
		String text = "";
		int old_count = 0, count = 8;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(Global_vars.f_favorites)));
			List <String> favorites = new ArrayList<String>();
			while( (text = br.readLine()) !=null) {
				favorites.add(text);
			}
			br.close();
			
			for (int i =0; i < favorites.size(); i++) {
				String address = favorites.get(i);
				for (int j = 0; j < address.length(); j++) {
					if (address.charAt(j) == '|') {
						old_count++;
					}
				}
				// Lines with 1 to 6 pipes also get the four-field tail, so they can still end up
				// with fewer than 8 fields.
				if (old_count < count) {
					if (old_count == 7) {
						address = address + "0|";
					} else {
						address = address + "0.0|0.0|0|0|";
					}
				}
				// Each line is stored with a trailing "\n", since readLine stripped it and the
				// file is rebuilt from these strings alone.
				favorites.set(i, address + "\n");
				old_count = 0;
			}
			try {
				// MODE_PRIVATE replaces the whole file; a missing favourites file skips the
				// rewrite altogether through the outer catch.
				FileOutputStream fos = openFileOutput(Global_vars.f_favorites, Context.MODE_PRIVATE);
				for (int j = 0; j < favorites.size(); j++) {
					fos.write(favorites.get(j).getBytes());
				}
				fos.close();
			} catch (FileNotFoundException e) {
			}
		} catch  (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
	    }
	}
	
	/**
	 * Writes Global_vars.adress_list to the favourites file as eight pipe-separated fields per
	 * record, missing fields as empty strings, with "\r\n" between records. A null list throws
	 * NullPointerException here.
	 */
	private static void addToList() {
		try {
			FileOutputStream fos = context.openFileOutput(Global_vars.f_favorites, Context.MODE_PRIVATE);
			String text = "";
			for (int i = 0; i < Global_vars.adress_list.length; i++) {
				String city = "", street = "", home = "", entrance = "",
						lat = "", lon = "", prec = "", favorite="";
				if (Global_vars.adress_list[i].length > 0) city = Global_vars.adress_list[i][0];
				if (Global_vars.adress_list[i].length > 1) street = Global_vars.adress_list[i][1];
				if (Global_vars.adress_list[i].length > 2) home = Global_vars.adress_list[i][2];
				if (Global_vars.adress_list[i].length > 3) entrance = Global_vars.adress_list[i][3];
				if (Global_vars.adress_list[i].length > 4) lat = Global_vars.adress_list[i][4];
				if (Global_vars.adress_list[i].length > 5) lon = Global_vars.adress_list[i][5];
				if (Global_vars.adress_list[i].length > 6) prec = Global_vars.adress_list[i][6];
				if (Global_vars.adress_list[i].length > 7) favorite = Global_vars.adress_list[i][7];
				
				// The first record is written without a leading line break; every later one is
				// prefixed with "\r\n".
				if (text == "") {
					text = city + "|" + street + "|" 
				     + home + "|" + entrance + "|" 
				     + lat + "|" + lon + "|" + prec + "|"
				     + favorite + "|";
				} else {
					text = text + "\r\n" + city + "|" + street + "|" 
				     + home + "|" + entrance + "|" 
				     + lat + "|" + lon + "|" + prec + "|"
				     + favorite + "|";		
				}
			}
			fos.write(text.getBytes());
			fos.close();
		} catch  (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
	    }
	}
	
	//******************      LOAD DATA  *******************************************************************************
	// read addresses from file
	private void loadList() {
		// Reads the favourites file into Global_vars.adress_list as rows of pipe-separated fields
		// and shows them; a missing file leaves the list and the view unchanged.
		String text = "";
		String str;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(Global_vars.f_favorites)));
			while( (str = br.readLine()) !=null) {
				text = text + str + "<br>";
			}
			// Lines are joined with "<br>" and split again, which drops trailing empty lines. An
			// empty file still gives one row holding a single empty string.
			String[] data_list= text.split("<br>"); 
			String[][] adress_list= new String[data_list.length][];
			for (int i=0; i < data_list.length; ++i) {
			    adress_list[i]= data_list[i].split("\\|");     
			}
			// The parsed rows become the shared list before the view is filled, so sorting and
			// saving work on the same data as the screen.
			Global_vars.adress_list = adress_list;
			updateList(listAddress, adress_list);
			br.close();
		} catch  (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
	    }
	}
	
	// read setup from file
	private void loadSetup() {
		// Reads the setup file as one pipe-separated record: phone, code, taxi id, city, default
		// latitude, default longitude, server address and country. Each field is used only if the
		// record reaches that position.
		String text = "";
		String str;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(Global_vars.f_setup)));
			while( (str = br.readLine()) !=null) {
				text = text + str;
			}
			// Lines are joined with no separator before the split, so the record may be spread
			// over several lines only if breaks fall inside a field.
			String[] array = text.split("\\|");
			br.close();
			
			// read phone number
			if ((array != null) && (array.length >= 1)) Global_vars.s_phone = array[0];
			
			// read code
			if ((array != null) && (array.length >= 2)) {
				// Having a code marks the user as registered; url_step -2 is the state the order
				// request starts from, and it also prevents the redirect to SetupActivity below.
				Global_vars.s_code = array[1];
				// go to get call and punkts taxi
				Global_vars.url_step = -2;
			}
			
			// read taxi id
			if ((array != null) && (array.length >= 3)) Global_vars.id_taxi = array[2];
			
			// read taxi city
			if ((array != null) && (array.length >= 4)) { 
				Global_vars.s_city = array[3];
				textCity.setText(Global_vars.s_city);
				textCity2.setText(Global_vars.s_city);
			}
			
			//read coords
			if ((array != null) && (array.length >= 5)) Global_vars.s_coords[0] = array[4];
			if ((array != null) && (array.length >= 6)) Global_vars.s_coords[1] = array[5];
			
			//read ip address
			if ((array != null) && (array.length >= 7)) Global_vars.s_ip_address = array[6];
			
			//read country
			if ((array != null) && (array.length >= 8)) Global_vars.s_country = array[7];
			
            // Runs whenever the file could be read, with whatever url_step the fields above left.
            GetHTTPOrderData orderData = new GetHTTPOrderData(this);
	        orderData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch  (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
	    }
		// Without a code in the file, and unless url_step is already -2, registration opens in
		// SetupActivity.
		if (Global_vars.url_step!=-2) setup(this);
	}
    
	//read setup from file
	private void loadTaxiSetup() {
		try {
			// The whole taxi-setup file becomes Global_vars.enter_end_address; btn_go_taxi_Click
			// requires an end address unless the text is exactly "f". A missing file leaves the
			// previous value.
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(Global_vars.f_taxi_setup)));
			String text = "";
			String str;
			
			// read table order
			while( (str = br.readLine()) !=null) {
				text = text + str;
			}
			br.close();
			
			// read enter end address
			Global_vars.enter_end_address = text;
		} catch  (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
	    }
	}
    
    //*******************   Update data function  **********************************
    
	// update address list
	private static void updateList(ListView listOrder, String[][] address_list) {
		// Builds display lines and favourite icons from the address rows and swaps in a new
		// adapter. Null or empty input removes the adapter, which clears the list.
		if ((address_list == null) || (address_list.length == 0)) {
			listOrder.setAdapter(null);
			return;
		}

		String city = "", street = "";

		String[] addresses = new String[address_list.length];
		int favorite_icons[];
		int favorite_true = R.drawable.favorite_true;
		int favorite_false = R.drawable.favorite_false;
		favorite_icons = new int[address_list.length];
		for (int i = 0; i < address_list.length; ++i) {
			if (address_list[i].length > 0) {
				if (address_list[i].length > 0) city = address_list[i][0];
				if (address_list[i].length > 1) {
					// A street stored with a leading dot is shown without it.
					if (address_list[i][1].charAt(0)=='.') {
						street = address_list[i][1].substring(1, address_list[i][1].length());
					} else {
						street = address_list[i][1];
					}
				}
				if (address_list[i].length > 2) street = street + " " + address_list[i][2];
				if (address_list[i].length > 3) {
					// A non-empty entrance field is added after the house number with the prefix "
					// П".
					if (address_list[i][3].length() > 0) street = street + " П" + address_list[i][3];
				}

				addresses[i] = street + "\n" + city;
				// Field 7 is the favourite flag: "0" gives the empty icon, "1" the filled one;
				// rows with any other value or with fewer than 8 fields keep resource id 0.
				if (address_list[i].length > 7) {
					if (address_list[i][7].equals("0")) {
						favorite_icons[i] = favorite_false;	
					} else if (address_list[i][7].equals("1")) {
						favorite_icons[i] = favorite_true;
					}
				}

			}
		}
		HistoryListAdapter adapter = new HistoryListAdapter(context, addresses, favorite_icons);		  
        	
		// Saving and restoring the list state keeps the scroll position across the adapter swap.
		Parcelable state = listOrder.onSaveInstanceState();
        listOrder.setAdapter(adapter);
        listOrder.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listOrder.onRestoreInstanceState(state);
	}
	
	//******************* Save sorted data to file
		public static void sortAddressesByFavorites() {
			// Moves rows whose favourite flag equals "1" in front of all others, keeping the
			// relative order within each group. Example: rows A(0), B(1), C(0), D(1) become B, D,
			// A, C. The array is rewritten in place, keeping its length, then the list is redrawn
			// and saved.
			ArrayList <String[]> favorites = new ArrayList <String[]>();
			ArrayList <String[]> other_addresses = new ArrayList <String[]>();
			
			// sort
			for (int i = 0; i <  Global_vars.adress_list.length; i++) {
				if ((Global_vars.adress_list[i].length > 7) &&
					(Global_vars.adress_list[i][7].equals("1"))) {
					// add to favorites
					favorites.add(Global_vars.adress_list[i]);
				} else {
					// add to other addresses
					other_addresses.add(Global_vars.adress_list[i]);
				}
			}
			// update global address list
			int n = 0;
			for (int i = 0; i < favorites.size(); i++) {
				Global_vars.adress_list[n] = favorites.get(i); 
				n++;
			}
			for (int i = 0; i < other_addresses.size(); i++) {
				Global_vars.adress_list[n] = other_addresses.get(i); 
				n++;
			}
			
			// The view and the file are both updated from the reordered array so they stay in the
			// same order.
			updateList(listAddress, Global_vars.adress_list);
			addToList();
		}
	
	// ************************          Actions for buttons               ********************************************
	
	public void btn_edit_location(View v) {
		// ID 0 means the start address; end addresses use their button index plus one.
		Intent intent = new Intent(this, EditLocationActivity.class);
		// address ID
		intent.putExtra("ID_ADDRESS", 0);
		startActivity(intent);
	}
	
	public void btn_enter_address(View v) {
		// Resets the button background before opening the editor for the start address (ID 0).
		btn_enter_address.setBackgroundResource(R.drawable.button_main_enter_address_style);
		Intent intent = new Intent(this, EditLocationActivity.class);
		// address ID
		intent.putExtra("ID_ADDRESS", 0);
		startActivity(intent);
	}
	
	/**
	 * Adds a destination view to the form. Nothing is added until a start street exists. The first
	 * call inserts a "to" label and the first address view and creates the three parallel arrays
	 * with one entry; each later call asks for confirmation and then appends one more view and
	 * entry.
	 */
	public void btn_add_address(View v) {
		// check url_street 
		if ((Global_vars.url_street.equals("")) || (Global_vars.url_street == null)) {
			android.widget.Toast.makeText(this, R.string.b_enter_first_address, Toast.LENGTH_LONG).show();
		} else {

			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The first destination is handled apart because it also adds the label at index 0 and
			// has its own delete rule.
			if (!end_address_added) {
			    
				// The second city field is shown only when the additional-city flag is exactly
				// "t".
				if (Global_vars.additional_city_field.equals("t")) {
                    // additional city
                    textCity2.setVisibility(View.VISIBLE);
			        labelCity2.setVisibility(View.VISIBLE);
			    }
				
			    // TEXT TO
				TextView where_to_go = new TextView(this);
				where_to_go.setText(R.string.e_to);
				where_to_go.setTextColor(Color.WHITE);
				// The label goes at address_position, which is 0 here, so it always ends up above
				// the first destination.
				insertPoint.addView(where_to_go, address_position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				address_position++;

				final View new_view = inflater.inflate(R.layout.address_layout, null);
				insertPoint.addView(new_view, address_position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				address_position++;
				addressCount++;
				
				// create new address all addresses + 1
				Addresses = new String[addressCount][3];
				// Only row 0 exists, since addressCount was 0 before this call; it is set to empty
				// strings so that the check in btn_go_taxi_Click sees an empty first destination
				// rather than null.
				for (int i=0; i < Addresses[0].length; i++) {
					Addresses[0][i] = "";
				}
				// ADD ONCLICK EVENT on View
				LinearLayout llAddress = (LinearLayout) new_view.findViewById(R.id.addressLayout);
				llAddress.setPadding(0, 2, 0, 0);

				Button btn_enter_address = (Button) new_view.findViewById(R.id.buttonEnterAddress);
				// Recreated with one slot; any buttons from earlier views are dropped here.
				AddressButtons = new Button[addressCount];
				AddressButtons[0] = btn_enter_address;
				btn_enter_address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int id_address = 0;
						// The position of the clicked button in AddressButtons, plus one, becomes
						// ID_ADDRESS; the list is searched at click time because it is resized as
						// addresses come and go.
						for (int i=0; i<AddressButtons.length; i++) {
							if (AddressButtons[i]==view) {
								id_address = i+1;  
							}
						}
						Intent intent = new Intent(MainActivity.this, EditLocationActivity.class);
						intent.putExtra("ID_ADDRESS", id_address);
						startActivity(intent);
					}
				});

				// onclick event for buttonDeleteAddress
				ImageView btn_delete_address = (ImageView) new_view.findViewById(R.id.buttonDeleteAddress);
				AddressImageButtons = new ImageView[addressCount];
				AddressImageButtons[0] = btn_delete_address;
				btn_delete_address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View _view) {
                        // With more than the label and this view in insertPoint, further
                        // destinations exist, so the first one can be removed only after them.
                        if (insertPoint.getChildCount() > 2) {
                            Toast.makeText(context, getResources().getString(R.string.t_please_delete), Toast.LENGTH_LONG).show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(R.string.t_delete_address)
                            .setPositiveButton(R.string.b_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Only the first destination can reach this branch, so the
                                    // matching index is 0 and id_address is 1; the value is not
                                    // used further.
                                    int id_address = 0;
                                    for (int i=0; i<AddressImageButtons.length; i++) {
                                        if (AddressImageButtons[i]==_view) {
                                            id_address = i+1;  
                                        }
                                    }
                                    
                                    // delete line TO and address view
                                    View new_view = inflater.inflate(R.layout.address_layout, null);
                                    labelCity2.setVisibility(View.GONE);
                                    textCity2.setVisibility(View.GONE);
                                    // Removing index 0 twice takes out the "to" label and then the
                                    // address view that moved into its place.
                                    insertPoint.removeViewAt(0);
                                    insertPoint.removeViewAt(0);
                                    address_position--;
                                    address_position--;
                                    
                                    // clear end point of route
                                        addressCount--;
                                        // With no destination left, the end point, price and its
                                        // label are cleared, and the next tap on the add button
                                        // starts a first destination again.
                                        Global_vars.end_lat = 0;
                                        Global_vars.end_lon = 0;
                                        end_address_added = false;
                                        Global_vars.url_price = "";
                                        price.setVisibility(TextView.GONE);
                                        //force start point of route
                                        btn_address.setText(R.string.b_add_end_address);
                                        
                                    // pos equals address_position, which is 0 after the two
                                    // decrements, so row 0 is dropped and the arrays become empty.
                                    updateAddressesSize(null, addressCount, address_position);
                                    updateAddressImageButtons(null, addressCount, address_position);
                                    updateAddressButtons(null, addressCount, address_position);
                                }
                            })
                             .setNegativeButton(R.string.b_no, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int id) {
                                    }
                             });
                            AlertDialog alert11 = builder.create();
                            alert11.show();
                        }
					}
				});	

				// From now on the same button adds further stops instead of the end address.
				btn_address.setText(R.string.b_add_another_address);
				end_address_added = true;
			} else 
			{
			    // add another address             
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.t_add_another_address)
                .setPositiveButton(R.string.b_yes, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // A further stop is inserted at address_position, which is after every
                           // existing address view.
                           View new_view = inflater.inflate(R.layout.address_layout, null);
                           insertPoint.addView(new_view, address_position, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                           address_position++;
                           addressCount++;

                           String[] newAddress = new String[3];
                           for (int i = 0; i < newAddress.length; i++) {
                                newAddress[i] = "";
                           }
                           // With a new row given, the pos argument is ignored and the row is
                           // appended at the end of Addresses.
                           updateAddressesSize(newAddress, addressCount, address_position - 2);
                           LinearLayout llAddress = (LinearLayout) new_view.findViewById(R.id.addressLayout);
                           llAddress.setPadding(0, 10, 0, 0);
                           Button btn_enter_address = (Button) new_view.findViewById(R.id.buttonEnterAddress);
                           btn_enter_address.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                   int id_address = 0;
                                   // Same lookup as the first destination's button: index plus one
                                   // is sent as ID_ADDRESS.
                                   for (int i=0; i<AddressButtons.length; i++) {
                                       if (AddressButtons[i]==view) {
                                           id_address = i+1;  
                                       }
                                   }
                                   Intent intent = new Intent(MainActivity.this, EditLocationActivity.class);
                                   intent.putExtra("ID_ADDRESS", id_address);
                                   startActivity(intent);
                                }
                           });
                           // Appends this button as the last entry of AddressButtons; the delete
                           // icon is appended the same way once its listener is set.
                           updateAddressButtons(btn_enter_address, addressCount, address_position - 2);
                           ImageView btn_delete_address = (ImageView) new_view.findViewById(R.id.buttonDeleteAddress);
                           btn_delete_address.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View _view) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(R.string.t_delete_address)
                                    .setPositiveButton(R.string.b_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            int id_address = 0;
                                            // id_address is the child index of this view in
                                            // insertPoint, since index 0 holds the label; stops
                                            // start at child 2.
                                            for (int i=0; i<AddressImageButtons.length; i++) {
                                                if (AddressImageButtons[i]==_view) {
                                                    id_address = i+1;  
                                                }
                                            }
                                           
                                            // delete address
                                            insertPoint.removeViewAt(id_address);
                                            // delete coordinates
                                            if ((Global_vars.add_lat != null ) && (Global_vars.add_lon != null )) {
                                                // Add_lat and add_lon hold the coordinates of the
                                                // stops after the first destination, so child index
                                                // 2 maps to entry 0 and the entry is found at
                                                // id_address - 2.
                                                double[] t_add_lat = new double[Global_vars.add_lat.length];
                                                double[] t_add_lon = new double[Global_vars.add_lon.length];
                                                int j = 0;
                                                for (int i=0; i < t_add_lat.length; i++) {
                                                    t_add_lat[i] = Global_vars.add_lat[i];
                                                    t_add_lon[i] = Global_vars.add_lon[i];
                                                }
                                                // The removed stop is marked by zeroing its pair,
                                                // and the copy below skips zero pairs to build
                                                // arrays one shorter.
                                                t_add_lat[id_address - 2] = 0;
                                                t_add_lon[id_address - 2] = 0;
                                                Global_vars.add_lat = new double[t_add_lat.length - 1];
                                                Global_vars.add_lon = new double[t_add_lon.length - 1];
                                                j=0;
                                                for (int i=0; i < t_add_lat.length; i++) {
                                                    // A pair is copied only when both values are
                                                    // non-zero. Example: entries [a, b, c] with b
                                                    // removed become [a, c].
                                                    if ((t_add_lat[i] != 0) && (t_add_lon[i] != 0)) {
                                                        Global_vars.add_lat[j] = t_add_lat[i];
                                                        Global_vars.add_lon[j] = t_add_lon[i];
                                                        j++;
                                                    }
                                                    
                                                }
                                            }
                                           
                                             // update widgets
                                            address_position--;
                                            // Array index is id_address - 1 because the three
                                            // arrays do not count the label. Example: child 3 maps
                                            // to index 2.
                                            addressCount--;
                                            updateAddressesSize(null, addressCount, id_address - 1);
                                            updateAddressImageButtons(null, addressCount, id_address - 1);
                                            updateAddressButtons(null, addressCount, id_address - 1);
                                            
                                            // recalculate price
                                            price.setText(getResources().getString(R.string.t_pre_calculation));
                                            // The route has changed, so the price estimate is
                                            // requested again and a placeholder is shown until it
                                            // arrives.
                                            GetHTTPPreCalculation pre_calc = new GetHTTPPreCalculation();
                                            pre_calc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    })
                                     .setNegativeButton(R.string.b_no, new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface dialog, int id) {
                                           }
                                     });
                                     AlertDialog alert11 = builder.create();
                                     alert11.show();
                                }

                                });

                                // Appends the delete icon after its listener is set, keeping
                                // AddressImageButtons the same length as AddressButtons.
                                updateAddressImageButtons(btn_delete_address, addressCount, address_position - 2);
                       }
                })
                 .setNegativeButton(R.string.b_no, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                 AlertDialog alert11 = builder.create();
                 alert11.show();
			}
		}
	}
	
	/**
	 * Resizes AddressButtons to newCount. With a new button, the first newCount - 1 old entries
	 * are kept and the new one goes last; with null, entry pos is dropped and the rest close up.
	 * Example: [b0, b1, b2] with pos 1 becomes [b0, b2]. newCount must be one more or one less
	 * than the old length.
	 */
	public void updateAddressButtons(Button newButton, int newCount, int pos) {
		Button[] t_buttons = new Button[AddressButtons.length];
		for (int i = 0; i < AddressButtons.length; i++) {
			t_buttons[i] = AddressButtons[i];
		}
		AddressButtons = new Button[newCount];
		// When appending, the loop reads old entries only up to newCount - 2, so the old array
		// must be at least that long.
		if (newButton != null) {
			for (int i = 0; i < AddressButtons.length; i++) {
				if (i != AddressButtons.length - 1) {
					AddressButtons[i] = t_buttons[i]; 
				} else {
					AddressButtons[i] = newButton;
				}
			}
		} else {
			// Nulling the slot and then copying the non-null entries removes exactly that one, as
			// long as no other slot was already null.
			t_buttons[pos] = null;
			int j =0;
			for (int i = 0; i < t_buttons.length; i++) {
				if (t_buttons[i] != null) {
					AddressButtons[j] = t_buttons[i];
					j++;
				}
			}
		}
	}
	
	/**
	 * Works like updateAddressButtons on the delete icons, so both arrays stay the same length and
	 * order.
	 */
	public void updateAddressImageButtons(ImageView newButton, int newCount,  int pos) {
		ImageView[] t_buttons = new ImageView[AddressImageButtons.length];
		for (int i = 0; i < AddressImageButtons.length; i++) {
			t_buttons[i] = AddressImageButtons[i];
		}
		AddressImageButtons = new ImageView[newCount];
		if (newButton != null) {
			for (int i = 0; i < AddressImageButtons.length; i++) {
				if (i != AddressImageButtons.length - 1) {
					AddressImageButtons[i] = t_buttons[i]; 
				} else {
					AddressImageButtons[i] = newButton;
				}
			}
		} else {
			t_buttons[pos] = null;
			int j =0;
			for (int i = 0; i < t_buttons.length; i++) {
				if (t_buttons[i] != null) {
					AddressImageButtons[j] = t_buttons[i];
					j++;
				}
			}
		}
	}
	
	/**
	 * Works like updateAddressButtons on the rows of Addresses: appends newAddress as the last row
	 * or drops row pos.
	 */
	public void updateAddressesSize(String[] newAddress, int newCount, int pos) {
		// The old rows are copied value by value into new three-element rows before Addresses is
		// replaced.
		String[][] t_addresses = new String[Addresses.length][3];
		for (int i = 0; i < Addresses.length; i++) {
			t_addresses[i][0] = Addresses[i][0];
			t_addresses[i][1] = Addresses[i][1];
			t_addresses[i][2] = Addresses[i][2];
		}
		Addresses = new String[newCount][3];
		if (newAddress != null) {
			for (int i = 0; i < Addresses.length; i++) {
				if (i != Addresses.length - 1) {
					Addresses[i][0] = t_addresses[i][0]; 
					Addresses[i][1] = t_addresses[i][1]; 
					Addresses[i][2] = t_addresses[i][2]; 
				} else {
					// The caller's array becomes the last row itself, not a copy.
					Addresses[i] = newAddress;
				}
			}
		} else {
			t_addresses[pos] = null;
			int j =0;
			for (int i = 0; i < t_addresses.length; i++) {
				if (t_addresses[i] != null) {
					Addresses[j] = t_addresses[i];
					j++;
				}
			}
		}
	}
	
	/**
	 * Flips the edit mode of the history tab, sets the button text to match, and rebuilds the list
	 * in both cases.
	 */
	public void btn_edit_history(View v) {
		Button edit_history = (Button) findViewById(R.id.buttonEditHistory);
		if (!orderHistoryIsEditable) {
		    edit_history.setText(R.string.b_complete);
		    orderHistoryIsEditable = true;
	        updateList(listAddress, Global_vars.adress_list);
		} else {
		    edit_history.setText(R.string.b_edit_history);
		    orderHistoryIsEditable = false;
		    updateList(listAddress, Global_vars.adress_list);
		}
	}
	
	//Find locations
	public void btn_get_taxi_Click(View v) {
		// The order of the checks follows the status codes: no location provider, waiting for a
		// fix, or position known.
		if (status==0) {
	    	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	    } else if (status==1) {
	    		Toast.makeText(getApplicationContext(), R.string.t_please_wait, Toast.LENGTH_LONG).show();
	    } else if (status==2) {
	    	FindingClientAddress finding = new FindingClientAddress(this);
			finding.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
	    }
	}
	
	//Call
	public void btn_phone_Click(View v) {
		// Offers each configured taxi phone number; the chosen one opens the dialer, so no call
		// starts without the user.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.t_select_phone);
		builder.setIcon(R.drawable.phone);
	    builder.setItems(Global_vars.s_taxi_phone, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            Intent makeCall = new Intent();
	            makeCall.setAction(Intent.ACTION_DIAL);
	            // The number is URI-encoded so characters such as '+' or '#' survive the tel: URI.
	            makeCall.setData(Uri.parse("tel:"+Uri.encode(Global_vars.s_taxi_phone[item])));
	            startActivity(makeCall);
	            dialog.dismiss();
	        }
	    });
	    AlertDialog phoneSelection =  builder.create();
	    phoneSelection.show();
	}
	
	//Call to driver 
	public void btn_phone_driver_Click(View v) {
		// The dialer opens only when a driver number is known.
		if (Global_vars.phone_driver != null && Global_vars.phone_driver != null) {
            Intent makeCall = new Intent();
            makeCall.setAction(Intent.ACTION_DIAL);
            makeCall.setData(Uri.parse("tel:"+Uri.encode(Global_vars.phone_driver)));
            startActivity(makeCall);
        }
    }
	
	//DatePicker
	public void btn_date_picker(View v) {
		// The picker opens only while pre-order is active.
		if (preOrderIsChecked) {
		    DatePickerDialog.OnDateSetListener mDateSetListener 
	        = new DatePickerDialog.OnDateSetListener() {
	        // Day, month and year are first reset to today, and the choice is compared with that
	        // date. A choice from 0 to 3 days ahead is kept; any other shows a toast and leaves
	        // today's date, so a rejected pick also undoes an earlier accepted one.
	        public void onDateSet(DatePicker view, 
	            int _year, int monthOfYear, int dayOfMonth) {
	        	
	            // get current date and time
	    		// get calendar
	    		Calendar calendar = Calendar.getInstance();
	    		// get current day
	    		day = calendar.get(Calendar.DAY_OF_MONTH);
	    		// get current month
	    		month = calendar.get(Calendar.MONTH);
	    		month++;
	    		// get current year
	    		year = calendar.get(Calendar.YEAR);
	    		
	            SimpleDateFormat myFormat = new SimpleDateFormat("dd MM yyyy");
	            String inputString1 = day + " " + month + " " + year;
	            String inputString2 = dayOfMonth + " " + (monthOfYear + 1) + " " + _year;
	            try {

	                Date date1 = myFormat.parse(inputString1);
	                Date date2 = myFormat.parse(inputString2);
	                long diff = date2.getTime() - date1.getTime();

	                // Whole days by integer division of milliseconds. Example: today plus 3 days
	                // gives 3 and is kept, plus 4 gives 4 and is rejected, and yesterday gives -1
	                // and is rejected.
	                if ((diff / (1000 * 60 * 60 * 24)) > 3 || (diff / (1000 * 60 * 60 * 24)) < 0) {
	                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.t_pre_order_limit), Toast.LENGTH_LONG).show();
	                } else {
	                    year = _year;
	                    month = monthOfYear + 1;
	                    day = dayOfMonth;
	                }
	                
	            } catch (ParseException e) {
	                e.printStackTrace();
	            }
	            
            	
            	// display in label date
	    		String s_day, s_month;
	    		if (month < 10) {
	    			s_month = "0" + month;
	    		} else {
	    			s_month = "" + month;
	    		}
	    		if (day < 10) {
		    		s_day = "0" + day;
		    	} else {
		    		s_day = "" + day;
		    	}

	    		date.setText(s_day + " \u2022 " 
	                    + s_month + 
	                    " \u2022 " + year); 
				// set parameter to advanced order
				Global_vars.url_advanced = getAdvancedURLParameter();
	        }
	    };

		// The dialog expects a 0-based month, so 1 is subtracted from the 1-based field.
		DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener , year, month - 1, day);

		dpd.show();
	}
	}
	
	//TimePicker
	public void btn_time_picker(View v) {
		// Sets the time button and moves the date label to the next day when the chosen time is
		// already past today. Example: at 14:00, picking 09:30 shows tomorrow; picking 16:00 shows
		// the stored day.
		TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() { 
			public void onTimeSet(TimePicker view, int hour, int minute) {
		    	// display in date
	    		String hours;
	    		String minutes;
	    		if (hour < 10) {
	    			hours = "0" + hour;
	    		} else {
	    			hours = String.valueOf(hour);
	    		}
	    		if (minute < 10) {
	    			minutes = "0" + minute;
	    		} else {
	    			minutes = String.valueOf(minute);
	    		}
	    		// display in button time
				time_picker.setText(hours + ":" + minutes);
				
				// get current date and time
	    		Calendar calendar = Calendar.getInstance();
	    		// get current hour
	    		int current_hours = calendar.get(Calendar.HOUR_OF_DAY);
	    		// get current minute
	    		int current_minutes = calendar.get(Calendar.MINUTE);
	    		
	    		String s_day, s_month;
	    		// An hour earlier than now means the time has passed today.
	    		if (current_hours > hour) {
	    		    // set day + 1
	    		    if (day + 1 > days) {
	    		    	// Past the last day of the month the label shows day 1 of the next month;
	    		    	// the day and month fields stay unchanged in this case.
	    		    	s_day = "1";
	    		    	s_month = "" + (month + 1);
	    		    } else {
	    		    	// controll day
	    		    	int curr_day = calendar.get(Calendar.DAY_OF_MONTH);
	    		    	// The day field goes up only if it still equals today, so picking a past
	    		    	// time twice does not move it two days ahead.
	    		    	if (curr_day == day) {
	    		    		day++;
	    		    	}
	    		    	
			    		// display in button date
			    		s_day = "" + day;
			    		s_month = "" + month;
	    		    }
	    		    
	    		    if (Integer.parseInt(s_day) < 10) s_day = "0" + s_day;
    		    	if (Integer.parseInt(s_month) < 10) s_month = "0" + s_month;
		    		date.setText(s_day + " \u2022 " 
                                    + s_month + 
                                    " \u2022 " + year); 
	    		} else if (current_hours == hour) {
	    		    // Within the current hour the minutes decide: earlier minutes move the label a
	    		    // day ahead, later ones show the stored day, and equal minutes leave the label
	    		    // as it was.
	    		    if (current_minutes > minute) {
	    		    	// set month + 1
		    		    if (day + 1 > days) {
		    		    	s_day = "1";
		    		    	s_month = "" + (month + 1);
		    		    } else {
		    		    	// controll day
					    	int curr_day = calendar.get(Calendar.DAY_OF_MONTH);
					    	if (curr_day == day) {
					    		day++;
					    	}
			    		
				    		// display in button date
				    		s_day = "" + day;
				    		s_month = "" + month;
		    		    }
		    		    
		    		    if (Integer.parseInt(s_day) < 10) s_day = "0" + s_day;
	    		    	if (Integer.parseInt(s_month) < 10) s_month = "0" + s_month;
			    		date.setText(s_day + " \u2022 " 
	                            + s_month + 
	                            " \u2022 " + year); 
	    		    } else if (current_minutes < minute) {
			    		// display in button date
	    		    	s_day = "" + day;
			    		s_month = "" + month;
		    		    if (day < 10) {
			    		    s_day = "0" + day;
		    		    }
		    	    	if (month < 10) {
		    	    		s_month = "0" + month;
		    	    	}
			    		date.setText(s_day + " \u2022 " 
	                            + s_month + 
	                            " \u2022 " + year); 
	    		    }
	    		} else if (current_hours < hour) {
	    		    // display in button date
	    		    s_day = "" + day;
		    		s_month = "" + month;
	    		    if (day < 10) {
		    		    s_day = "0" + day;
	    		    }
	    	    	if (month < 10) {
	    	    		s_month = "0" + month;
	    	    	}
		    		date.setText(s_day + " \u2022 " 
                            + s_month + 
                            " \u2022 " + year); 
	    		}
	    		
				// set parameter to advanced order
				Global_vars.url_advanced = getAdvancedURLParameter();	
			}
		};
		
		// get time from button
		String time = time_picker.getText().toString();
		// The dialog opens at the time shown on the button, read at fixed positions from "HH:MM",
		// in 24-hour mode.
		int hours = Integer.parseInt(time.substring(0, 2));
		int minutes = Integer.parseInt(time.substring(3, 5));

		TimePickerDialog  tpd = new TimePickerDialog(this, myCallBack, hours, minutes, true);
		tpd.show();
	}
	//Cancel
	public void btn_cancel_Click(View v) {
		// Opens the managed dialog built by onCreateDialog; its Yes button starts the cancel
		// request.
		showDialog(DIALOG_CANCEL);
	}
	
	//go to taxi
	public void btn_go_taxi_Click(View v) {
		// Resets the sound state and the one-time map centring before a new order.
		inform = 0;
		update_info = false;
		set_center = false;
		// check id taxi order
		if ((Global_vars.id_order != null) && !Global_vars.id_order.equals("") && !Global_vars.id_order.equals("0")) {
			// A non-empty order id other than "0" means an order is still open; no new order is
			// sent, and the OK button clears the form and switches to the monitoring tab.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.t_order_not_created)
					   .setMessage(R.string.t_have_active_order)
					   .setIcon(android.R.drawable.stat_notify_error)
					   .setCancelable(false)
				       .setNegativeButton("OK",
				        new DialogInterface.OnClickListener() {
				          public void onClick(DialogInterface dialog, int id) {
				            // clear settings
				        	textCity.setText(Global_vars.s_city);
				        	btn_enter_address.setBackgroundResource(R.drawable.button_main_enter_address_style);
				        	Global_vars.url_street = "";
				    		Global_vars.url_home = "";
				    		Global_vars.url_entrance = "";
				    		Global_vars.url_car_type = "";
				    		Global_vars.url_message = "";
				    		textMessage.setText("");
				    		Global_vars.end_lat = 0;
				            Global_vars.end_lon = 0;
				            if ((Global_vars.add_lat != null) && (Global_vars.add_lon != null)) {
    				            for (int i = 0; i < Global_vars.add_lat.length; i++) {
    				                Global_vars.add_lat[i] = 0;
    				                Global_vars.add_lon[i] = 0;
    				            }
				            }
				            
				            // add address 
				    		Addresses = null;
				    		address_position = 0;
				    		end_address_added = false;
				    		addressCount = 0;
				    		
				    		btn_address.setText(R.string.b_add_end_address);
				    		insertPoint.removeAllViews();
				    		btn_enter_address.setText(R.string.b_enter_first_address);
				    		((TextView)mTabHost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.tabsText)).setText(R.string.tab3_1);
				    		// Index 3 is the status tab, whose label goes back to its first text;
				    		// index 1 is the monitoring tab.
				    		mTabHost.setCurrentTab(1);
			                dialog.cancel();
				          }
				    });
			
			builder.create().show();
		} else {            
            // check streets
    		if ((Global_vars.url_street.equals("")) || (Global_vars.url_street == null)) {
    			android.widget.Toast.makeText(this, R.string.b_enter_first_address, Toast.LENGTH_LONG).show();
                return;
    		} else {
    			// check end adresses
    			if (!Global_vars.enter_end_address.equals("f")) {
	    			// An end address is required unless the taxi setup says "f"; the first
	    			// destination must have a non-empty first field.
	    			if ((Addresses == null) || (Addresses.length == 0)) {
	    				android.widget.Toast.makeText(this, R.string.b_enter_address, Toast.LENGTH_LONG).show();
	    				return;
	    			} else {
	    			    if ((Addresses[0][0] == null) || (Addresses[0][0].equals(""))) {
	    					android.widget.Toast.makeText(this, R.string.b_enter_address, Toast.LENGTH_LONG).show();
	    					return;	
	    			    }
	    			}
    			}
    			
	    		EditText text = (EditText) findViewById(R.id.editCity);
	    		if (Global_vars.url_city == null) Global_vars.url_city = "";
	    		if (Global_vars.url_street == null) Global_vars.url_street = "";
	    		if (Global_vars.url_home == null) Global_vars.url_home = "";
	    		if (Global_vars.url_entrance == null) Global_vars.url_entrance = "";
	    		
	            // read current message field
	    		EditText editText = (EditText) findViewById(R.id.editMessage);
	    		Global_vars.url_message = editText.getText().toString();
	    		if (Global_vars.url_message == null) Global_vars.url_message = "";
	    		
	            if (Global_vars.car_types != null) {
	            	// The spinner position picks the row in car_types, and column 0 of that row is
	            	// sent; this relies on the spinner showing car_types_only in the same order.
	            	Global_vars.url_car_type = Global_vars.car_types[spinner.getSelectedItemPosition()][0];
	            } else {
	            	Global_vars.url_car_type = "0";
	            }
	    		
	    		// save to address to file all address
	    		boolean new_address = true;
	    		// The current address is looked up in the history by city, street, house and
	    		// entrance; the first exact match is reused instead of adding a new row.
	    		int id_address = 0;
	    		// check array settings is exist
	    		String[][] adress_list;
	    		if (Global_vars.adress_list != null) {
	    			for (int i = 0; i < Global_vars.adress_list.length; i++) {
	    				String t_city = "", t_street = "", t_home = "", t_entrance = "";
	    				if (Global_vars.adress_list[i].length > 0) t_city = Global_vars.adress_list[i][0]; 
	    				if (Global_vars.adress_list[i].length > 1) t_street = Global_vars.adress_list[i][1]; 
	    				if (Global_vars.adress_list[i].length > 2) t_home = Global_vars.adress_list[i][2];
	    				if (Global_vars.adress_list[i].length > 3) t_entrance = Global_vars.adress_list[i][3];
	    				if (t_city.equals(Global_vars.url_city) && 
	    				    t_street.equals(Global_vars.url_street) &&
	    				    t_home.equals(Global_vars.url_home) &&
	    				    t_entrance.equals(Global_vars.url_entrance)) {
	    				    new_address = false;
	    				    id_address = i;
	    				    break;
	    				}
	    			}
	    			
	    			// write to array current settings to file
	    			if (new_address) {
	    				// extend array with a new 
	    				adress_list = new String[Global_vars.adress_list.length + 1][8];
	    			} else {
	    				// Rows are copied by reference, so changing a reused row below also
	    				// changes it in the old Global_vars list.
	    				adress_list = new String[Global_vars.adress_list.length][8];
	    			}
	    			for (int i = 0; i < Global_vars.adress_list.length; i++) {
	    					adress_list[i] = Global_vars.adress_list[i];
	    			}
	    		} else {
	    			// With no history yet, a single new row is created.
	    			adress_list = new String[1][8]; // one address only
	    			new_address = true;
	    		}
	    		
	    		if (new_address) {
	    		    // add new address
	    			adress_list[adress_list.length - 1][0] = Global_vars.url_city;
	    			adress_list[adress_list.length - 1][1] = Global_vars.url_street;
	    			adress_list[adress_list.length - 1][2] = Global_vars.url_home;
	    			adress_list[adress_list.length - 1][3] = Global_vars.url_entrance;
	    			// Coordinates are saved only when the address was filled from the device
	    			// position; otherwise "0.0" marks them unknown, and the precision is stored in
	    			// both cases.
	    			if (auto_address_found) {
		    			adress_list[adress_list.length - 1][4] = String.valueOf(Global_vars.lat);
		    			adress_list[adress_list.length - 1][5] = String.valueOf(Global_vars.lon);
		    			adress_list[adress_list.length - 1][6] = String.valueOf(coords_precision);
	    			} else {
	    			    // auto address is not found
		    			adress_list[adress_list.length - 1][4] = "0.0";
		    			adress_list[adress_list.length - 1][5] = "0.0";
		    			adress_list[adress_list.length - 1][6] = String.valueOf(coords_precision);
	    			}
	    			// New rows are saved with the favourite flag off.
	    			adress_list[adress_list.length - 1][7] = "0";
	    			Global_vars.adress_list = null;
	    			Global_vars.adress_list = adress_list;
	    			addToList();
	    			
	    			// update list of addresses
	    			updateList((ListView) findViewById(R.id.listAddress), adress_list);
	    		} else {
	    		    // update coords
	    		    if (Integer.parseInt(adress_list[id_address][6]) != 5) {
    		            // A row whose precision field is 5 keeps its stored coordinates; any other
    		            // row takes the current position and precision.
    		            adress_list[id_address][4] = String.valueOf(Global_vars.lat);
    		            adress_list[id_address][5] = String.valueOf(Global_vars.lon);
    		            adress_list[id_address][6] = String.valueOf(coords_precision);
	    		    }
	    			Global_vars.adress_list = null;
	    			Global_vars.adress_list = adress_list;
	    			addToList();
        			// update list of addresses
        			updateList((ListView) findViewById(R.id.listAddress), adress_list);	
	    		}
	    		
	    		// make order parameter
                GetHTTPOrderData orderData = new GetHTTPOrderData(this);
    	        // The order request is sent only after the history has been saved and the list
    	        // refreshed.
    	        orderData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		}
	}
	
	/**
	 * Opens SetupActivity from any context; loadSetup calls it when no registration code is
	 * stored.
	 */
	public static void setup(Context context){
		Intent intent = new Intent(context, SetupActivity.class);
        context.startActivity(intent);
	}
	
	/**
	 * Plays the sound for the given id, stopping and releasing any earlier player first. Ids 1 to
	 * 5 map to the raw sounds below; for any other id mp stays null, the volume call throws, and
	 * the catch leaves nothing playing.
	 */
	public void playInformSound(int id_sound) {
	    inform = id_sound;
	    // check audio configuration
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The ring volume index is read here and passed as both channel volumes.
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

        // stop music
        try {
            // Any player still sounding is stopped and released before a new one is created.
            if (mp!= null) { 
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.release();
                mp = null;
            }
            
            // MediaPlayer.create prepares the player, so start() can be called right after it.
            switch (id_sound) {
                case 1:
                    // sound on order
                    mp = MediaPlayer.create(this, R.raw.order_ok); 
                    break;
                case 2:
                    // sound on accept car to taxi
                    mp = MediaPlayer.create(this, R.raw.car_ok); 
                    break;
                case 3:
                    // sound on customer
                    mp = MediaPlayer.create(this, R.raw.car_onpos); 
                    break;
                case 4:
                    // sound on no car
                    mp = MediaPlayer.create(this, R.raw.nocar); 
                    break;
                case 5:
                    // sound on order status cancel
                    mp = MediaPlayer.create(this, R.raw.order_cancel); 
                    break;
                default:
                    break;
            }
            mp.setVolume(currentVolume, currentVolume);
            mp.start();
        } catch (Exception e) {}
	}
	
	/**
	 * Runs on the UI thread after each car response. It centres the map once, adds new car
	 * markers, updates known ones, draws route and distance for the car of an active order,
	 * removes cars missing from the response, and places the customer marker again.
	 */
	private void updateCarsPositions(){
	    // Centres once per start on the own position, and only while the monitoring tab is shown;
	    // set_center blocks further moves.
	    if (!set_center && mTabHost.getCurrentTab() == 1 && Global_vars.lat != 0 && Global_vars.lon != 0) {
            // current coords
            myMapController.animateTo(new GeoPoint(Global_vars.lat, Global_vars.lon));
            set_center = true;
        }
		// Each row of cars_position holds call sign, latitude, longitude and status.
		if ((Global_vars.cars_position != null) && (points != null)) {
			update_points.clear();
			update_points_coords.clear();
			for (int i = 0; i < Global_vars.cars_position.length; i++) {
				// A car seen for the first time gets a marker overlay; when an order's call is
				// set, the map moves to each new car.
				if (points.getIndex(Global_vars.cars_position[i][0]) == -1) {
					points.addPoint(myOpenMapView, Global_vars.cars_position[i][0], Icon(Global_vars.cars_position[i][3]), Global_vars.cars_position[i][3], new GeoPoint(Float.valueOf(Global_vars.cars_position[i][1]),
							Float.valueOf(Global_vars.cars_position[i][2])));
					myOpenMapView.getOverlays().add(points.get(points.size() - 1));
					
		           // set current position if order become
		            if (Global_vars.call != null) {
		                myMapController.animateTo(new GeoPoint(Float.valueOf(Global_vars.cars_position[i][1]), Float.valueOf(Global_vars.cars_position[i][2])));
    		        }
				} else {
                    // set current position if order not become
                    if (!set_center && mTabHost.getCurrentTab() == 1 && Global_vars.lat == 0 && Global_vars.lon == 0) {
                        myMapController.animateTo(new GeoPoint(Float.valueOf(Global_vars.cars_position[i][1]), Float.valueOf(Global_vars.cars_position[i][2])));
                        set_center = true;
                    }
				    
				    // check order progress and draw route to the car of the order
                    if (Global_vars.url_step == 3 && Global_vars.call != null && Global_vars.cars_position[i][0].equals(Global_vars.call) 
                            && (Global_vars.lat != 0) && (Global_vars.lon != 0) && !Global_vars.id_order.equals("0") && !Global_vars.id_order.equals("") && Global_vars.id_order != null) {
                        // The route runs from the customer to the assigned car as "lat,lon"
                        // strings, and MyRoadManager works on them in the background.
                        ArrayList<String> route_points = new ArrayList<String>();
                        // customer point
                        route_points.add(Global_vars.lat + "," + Global_vars.lon);
                        // car point
                        route_points.add(Global_vars.cars_position[i][1] + "," + Global_vars.cars_position[i][2]);
                         
                        MyRoadManager my_manager = new MyRoadManager(route_points);
                        my_manager.execute();

                        // show distance
                        double dist_coef = 1;
                        try {
                        	// The coefficient scales metres into the shown unit; a value that is
                        	// not a number keeps 1.
                        	dist_coef = Double.parseDouble(Global_vars.dist_coef);
                        } catch (NumberFormatException e) {}
                        double distance = calculateDistanceInMeters(Global_vars.lat,
                                Global_vars.lon,
                                Float.valueOf(Global_vars.cars_position[i][1]),
                                Float.valueOf(Global_vars.cars_position[i][2])) * dist_coef;
                        
                        // From 1000 upward the distance is shown with one decimal in km, or in
                        // miles when the coefficient is below 0.7. Example: 2345 m at 1 gives "2.3
                        // km"; at 0.621 it gives 1456 and "1.5 miles". Commas from the locale are
                        // turned into dots.
                        if (distance >= 1000) {
                            DecimalFormat df = new DecimalFormat("#.#");
                            double t_dist_s = distance / 1000;
                            String t_dist = df.format(t_dist_s);
                            String s_dist = "";
                            String kmOrMiles = getResources().getString(R.string.t_km);
                            if (dist_coef < 0.7) {
                            	kmOrMiles = getResources().getString(R.string.t_miles);
                            }
                            s_dist = getResources().getString(R.string.t_distance) + " <b><font color=\"#00deff\">" + t_dist.replace(",", ".") + "</font></b> " +kmOrMiles;
                            orderDistance.setText(Html.fromHtml(s_dist), TextView.BufferType.SPANNABLE);
                        } else {
                            // Below 1000 whole metres are shown; with a mile coefficient two
                            // decimals of a mile are shown instead. Example: 800 m at 0.621 gives
                            // 496.8 and "0.5 mile".
                            String s_dist = getResources().getString(R.string.t_distance) + " <b><font color=\"#00deff\">" + (int) distance + "</font></b> " + getResources().getString(R.string.t_m);
                            if (dist_coef < 0.7) {
                                DecimalFormat df = new DecimalFormat("#.##");
                                double t_dist_s = distance / 1000;
                                String t_dist = df.format(t_dist_s);
                                s_dist = getResources().getString(R.string.t_distance) + " <b><font color=\"#00deff\">" + t_dist + "</font></b> " + getResources().getString(R.string.t_mile);
                            }
                            orderDistance.setText(Html.fromHtml(s_dist), TextView.BufferType.SPANNABLE);
                        }

                    } else if (myOpenMapView.getOverlays().indexOf(pathOverlay) != -1) {
                        // destroy pathOverlay
                        myOpenMapView.getOverlays().remove(myOpenMapView.getOverlays().indexOf(pathOverlay));
                        // When this car is not the assigned one of an active order, any drawn
                        // route is removed and the distance text cleared.
                        pathOverlay = null;
                        orderDistance.setText("");
                    }
				    // Known cars take the new position, status and icon, which MoveAnimation then
				    // moves to.
				    points.update(Global_vars.cars_position[i][0], Icon(Global_vars.cars_position[i][3]), Global_vars.cars_position[i][3], new GeoPoint(Double.valueOf(Global_vars.cars_position[i][1]),
							Double.valueOf(Global_vars.cars_position[i][2])));
				}
			}
			
			// check if this position delete or not
			int carsCount = points.size();
			// Runs from the last index down, so removing one marker does not shift the indices
			// still to be checked.
			for (int i = 0; i < carsCount; i++) {
				int n = carsCount - i - 1;
				if (!check_remove(points.getCall(n))) {
					points.remove(n, myOpenMapView);
				}
			}

		} else {
			// With no data, every car marker is removed, again from the end.
			if (points != null) {
				int carsCount = points.size();
				for (int i = 0; i < carsCount; i++) {
					int n = carsCount - i - 1;
					points.remove(n, myOpenMapView);
				}
			}
		}
		// Started after each update so markers move toward their new positions.
		MoveAnimation animation = new MoveAnimation();
		animation.execute();
		
		// The old marker is removed and a new one added at the current fix, which also puts it on
		// top of the car overlays.
		if ((Global_vars.lat != 0) && (Global_vars.lon != 0)) {
			startMarker.remove(myOpenMapView);
			startMarker = new Marker(myOpenMapView);
			startMarker.setPosition(new GeoPoint(Global_vars.lat, Global_vars.lon));
			startMarker.setIcon(getResources().getDrawable(R.drawable.people));
			startMarker.setAnchor(0.5f, 0.89f);
			startMarker.setInfoWindow(null);
			myOpenMapView.getOverlays().add(startMarker);
		}
		myOpenMapView.invalidate();
	}
	
	/**
	 * Maps status "1" to green, "2" to red and "3" to yellow; any other status also gets green.
	 */
	private Drawable Icon(String status) {
		if (status.equals("1")) {
			return getResources().getDrawable(Global_vars.car_green);
		} else if(status.equals("2")) {
			return getResources().getDrawable(Global_vars.car_red);
		} else if(status.equals("3")) {
			return getResources().getDrawable(Global_vars.car_yellow);
		} else {
			return getResources().getDrawable(Global_vars.car_green);
		}
	}
	
	/**
	 * True when the call sign is in the latest cars_position, which means its marker stays.
	 */
	private Boolean check_remove(String call) {
		 Boolean found = false; 
		 for (int i = 0; i < Global_vars.cars_position.length; i++) {
			 if (Global_vars.cars_position[i][0].equals(call)) {
				 found = true;
				 break;
			 }
		 } 
		 return found;
	}
	
	// id of the cancel order dialog
	private static final int DIALOG_CANCEL = 0;
    
    /**
     * Builds the dialog for the given id; for DIALOG_CANCEL it gets a title and icon. Both buttons
     * share dialogClickListener.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		
		if (id==DIALOG_CANCEL) {
			adb.setTitle(R.string.t_cancel_order);
			adb.setMessage("");
			adb.setIcon(R.drawable.ic_cancel_order);
		}
		adb.setPositiveButton(R.string.b_yes, dialogClickListener);
		adb.setNegativeButton(R.string.b_no, dialogClickListener);
		return adb.create();
	}
	
	// callback on dialog event 
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case Dialog.BUTTON_POSITIVE:
					// Step 11 is the cancel request; the status handler skips this step, so no
					// status polling overlaps the cancel.
					Global_vars.url_step = 11;
                    GetHTTPOrderData orderData = new GetHTTPOrderData(MainActivity.this);
                    orderData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case Dialog.BUTTON_NEGATIVE:
				break;
			}
		}
	};
	
	// distance between two points
	protected double calculateDistanceInMeters(double lat1, double lng1, double lat2, double lng2) {
		 // Haversine distance in metres on a sphere of radius 6372.797 km. Example: one degree of
		 // latitude at equal longitude gives a about 7.615e-5 and a result of about 111 226 m.
		 double angle = Math.PI / 180;
	    lat1 = lat1 * angle;
	    lat2 = lat2 * angle;

	    double dlat = lat2 - lat1;
	    double dlng = lng2 * angle - lng1 * angle;
	    // haversine formula, earth radius 6372.797 km
	    double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
	            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dlng / 2) * Math.sin(dlng / 2);
	    // 2·atan(√a/√(1−a)) gives the central angle, the same as 2·atan2(√a, √(1−a)) for a from 0
	    // to 1.
	    double dist = 6372.797 * (2 * Math.atan(Math.sqrt(a) / Math.sqrt(1 - a)));

	    return 1000 * dist;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back must be pressed twice within 3 seconds to exit: the first press starts a timer,
		// shows a toast and consumes the key; the second ends the process.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mTimer != null && want_exit) {
				 // Cancel the timer task
				 mTimer.cancel(); 
				 // Ends the whole process, not only the activity, so onDestroy is not reached this
				 // way.
				 System.exit(1);
				 return super.onKeyDown(keyCode, event);
			 } else {
			     // Timer task begins
			     this.mTimer = new Timer();
			     // Each first press schedules a new task that clears want_exit after 3000 ms.
			     this.mMyTimerTask = new MyTimerTask();
			     mTimer.schedule(mMyTimerTask, 3000);
			     if(!want_exit){
			         want_exit = true;
			         Toast.makeText(getApplicationContext(), getResources().getString(R.string.t_press_again_to_exit), Toast.LENGTH_LONG).show();
			         
			         return true;
			     }
			 }
	    }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Timer task that closes the double-press window by clearing want_exit; it runs on the Timer's
	 * thread.
	 */
	class MyTimerTask extends TimerTask {  
		@Override  
		public void run() {
			want_exit = false;
		}  
	}  
}
