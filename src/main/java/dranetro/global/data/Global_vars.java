/*
 * Holds the application's shared state as public static fields that other classes read and assign
 * directly, with one setter as the only method. GettingAddressCoordinates reads map_type and
 * s_country to build its requests and writes the coordinate fields from a background thread.
 * HistoryListAdapter reads and rewrites adress_list and fills the url_ fields and lat/lon from a
 * chosen row.
 */
package dranetro.global.data;

import dranetro.global.R;

public class Global_vars {

	public static String[][] cars_position;
	
	public static String f_setup = "setup";
	public static String f_favorites = "message";
	public static String f_car_types = "car_types";
	public static String f_streets = "street_list";
	public static String f_taxi_setup = "taxi_setup";

	public static String s_phone = "";
	public static String s_code = "";
	public static String s_ip_address = "203.0.113.10";
	public static String id_taxi = "1";
	public static String s_name = "DraneTro";
	public static String s_lang = "ru";
	public static String s_city = "Николаев";
	public static String s_country = "Украина";
	public static String[] s_coords = new String[] { "46.9755", "31.9929" };
	public static String[] s_taxi_phone = new String[] { "+380000000001",
			"+380000000002" };
	public static String s_id_order_default = "";
	public static String s_plus_sign = "";
	public static String s_phone_format = "380";
	public static String s_entrance = "";
	public static String s_unit = "грн";
	public static String approximate_price_label = "f";
	public static String pre_order = "t";
	public static String show_calls = "t";
	public static String additional_city_field = "t";
	public static String link = "";
	public static String view_city = "t";

	/**
	 * Saved addresses, one row per entry. As HistoryListAdapter uses them, column 0 is the city, 1
	 * the street, 2 goes to url_home and 3 to url_entrance, 4 and 5 are latitude and longitude, 6
	 * an integer precision, and 7 a favorite flag of "0" or "1". Rows may be shorter than 8.
	 */
	public static String[][] adress_list = null;
	public static Boolean update_http = true;
	public static String map_server_local = "localhost";

	public static String referrer = "";

	public static int car_green = R.drawable.car_green;
	public static int car_red = R.drawable.car_red;
	public static int car_yellow = R.drawable.car_yellow;

	public static String enter_end_address = "t";

	public static String c_address_format = "1";

	public static String dist_coef = "1";

	public static boolean map_or_manual_entry = false;
	public static boolean is_advanced = false;

	public static String price_type = "0";
	
	public static int url_step = 0;
	public static String url_city = "";
	public static String url_street = "";
	public static String url_home = "";
	public static String url_entrance = "";
	public static String url_country = "";
	public static String url_message = "";
	public static String url_car_type = "";
	public static String url_advanced = "";
	public static String url_price = "";
	
	
	/**
	 * Read by GettingAddressCoordinates to choose its geocoder; the default 0 routes to Yandex.
	 */
	public static int map_type = 0;
	
	public static String current_city = "";
	
	public static String[][] car_types = null;
	public static String[] car_types_only = null;
	
	
	/**
	 * Instance method that sets the static url_step, so the change is seen through the class and
	 * every instance.
	 */
	public void setUrl_step(int s){
		url_step = s;
	}
	
	public static double lat = 0, lon = 0;
	public static double end_lat = 0, end_lon = 0;
	/**
	 * Stay null until an additional stop is geocoded; index i then holds the stop that
	 * GettingAddressCoordinates received as id_address i + 2.
	 */
	public static double add_lat[] = null, add_lon[] = null;
	public static String id_order = null;
	public static String call = null;
	public static String phone_driver = null;
}
