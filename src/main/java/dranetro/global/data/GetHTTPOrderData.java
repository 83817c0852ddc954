/*
 * Sends one GET request to the taxi server's get_taxi.php script and applies the JSON reply to the
 * shared Global_vars fields and to MainActivity's static widgets. The step number in
 * Global_vars.url_step chooses the request: 2 places an order, -2 sends phone and code, 3 and 4
 * poll the order state, and 11 cancels. onPreExecute copies every needed global into instance
 * fields on the UI thread and may show a progress dialog. doInBackground builds the URL from those
 * copies and stores the raw body, or sets timeOut. onPostExecute parses the body by step, moves
 * url_step among 2, 3 and 4, and may start a thread that posts to MainActivity.handler every 5
 * seconds while the step is 3 or 4.
 */
package dranetro.global.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dranetro.global.MainActivity;
import dranetro.global.R;
import dranetro.global.RateRideActivity;

public class GetHTTPOrderData extends AsyncTask<Void, Void, Void> {

	/**
	 * Copy of Global_vars.url_step taken in onPreExecute; it picks both the URL built in
	 * doInBackground and the parsing branch in onPostExecute.
	 */
	int url_step = 0;
	String id_taxi = "", phone = "", code = "";

	/**
	 * x and y start as "0" but are replaced in onPreExecute with the pickup latitude and
	 * longitude; step 2 then appends further points to them, separated by "|".
	 */
	String city2 = "", url_country, url_city = "", url_advanced = "",
			url_street = "", url_home = "", url_entrance = "", url_message = "",
			http_reponse, x = "0", y = "0";
	/**
	 * Set only for steps 2, -2 and 11; for steps 3 and 4 it stays null, and the time-out path
	 * checks for that before dismissing.
	 */
	public ProgressDialog dialog;
	private Context context;
	/**
	 * Set by doInBackground when the request throws, then read and reset in onPostExecute.
	 */
	private boolean timeOut = false;
	/**
	 * When id_order is null, steps 3, 4 and 11 build no URL and url stays "".
	 */
	String id_order = null, url_car_type = "";

	public GetHTTPOrderData(Context context) {
	
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Widgets are read here because this method runs on the UI thread, unlike doInBackground;
		// city2 is later put before the first address when additional_city_field is "t".
		city2 = MainActivity.textCity2.getText().toString();

		// The globals are copied before the background work starts, so the request and the parsing
		// both use the values from the moment the task began.
		url_step = Global_vars.url_step;
		url_country = Global_vars.url_country;
		url_city = Global_vars.url_city;
		url_street = Global_vars.url_street;
		url_home = Global_vars.url_home;
		url_entrance = Global_vars.url_entrance;
		url_message = Global_vars.url_message;
		url_car_type = Global_vars.url_car_type;
		url_advanced = Global_vars.url_advanced;

		x = String.valueOf(Global_vars.lat);
		y = String.valueOf(Global_vars.lon);

		id_taxi = Global_vars.id_taxi;
		id_order = Global_vars.id_order;
		phone = Global_vars.s_phone;
		code = Global_vars.s_code;

		// Only placing, sending phone and code, and cancelling show a blocking dialog; background
		// polling on steps 3 and 4 stays silent.
		if (url_step == 2) {
			dialog = ProgressDialog.show(context, "", context
					.getString(R.string.t_new_order)
					+ "...", true);
		}

		if (url_step == -2) {
			dialog = ProgressDialog.show(context, "", context
					.getString(R.string.t_register)
					+ "...", true);
		}

		if (url_step == 11) {
			dialog = ProgressDialog.show(context, "", context
					.getString(R.string.t_canceling_order)
					+ "...", true);
		}

	}

	@Override
	protected Void doInBackground(Void... arg0) {

		// Both the connect and the socket read time-outs are 20 seconds; when either expires, the
		// exception is caught below and reported as a time-out.
		HttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		HttpClient client = new DefaultHttpClient(httpParams);

		// Stays empty when no branch matches, for example step 0, or step 3, 4 or 11 with no order
		// id.
		String url = "";

		// Phone and code are URL-encoded; id_taxi and the step value are appended as they are.
		if (url_step == -2) {
			try {
				url = "http://" + Global_vars.s_ip_address
						+ "/taxi/get_taxi.php?step=" + String.valueOf(url_step)
						+ "&id_taxi=" + id_taxi + "&phone="
						+ URLEncoder.encode(phone, "utf-8") + "&code="
						+ URLEncoder.encode(code, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		else if (url_step == 2) {

			try {
				// Each part starts from the single-address globals, and every row of Addresses
				// appends "|" plus its value. For example, url_street "S" with rows ["A","1","2"]
				// and ["B","3",""] gives street "S|A|B", home url_home+"|1|3" and entrance
				// url_entrance+"|2|".
				String street = url_street;
				String home = url_home;
				String entrance = url_entrance;

				// Each row of Addresses holds street, house and entrance in columns 0 to 2. A row
				// with an empty street makes doInBackground return before any request, so
				// onPostExecute only dismisses the dialog.
				if (MainActivity.Addresses != null) {
					for (int i = 0; i < MainActivity.Addresses.length; i++)

					{

						// проверяем заполнение поля адреса на всех введенных
						// адресах.
						if (MainActivity.Addresses[i][0] == null
								|| MainActivity.Addresses[i][0].equals(""))
							return null;
						// Если можно указать город и это первый адрес!
						if (i == 0
								&& Global_vars.additional_city_field
										.equals("t"))
							street += "|" + city2 + ", "
									+ MainActivity.Addresses[i][0];
						else
							street += "|" + MainActivity.Addresses[i][0];
						// добавляем поля номера дома и парадной.
						home += "|" + MainActivity.Addresses[i][1];
						// The entrance column is appended even when it is empty, so every part
						// keeps one "|" segment per row and the server can match them by position.
						entrance += "|" + MainActivity.Addresses[i][2];

						// Row 0 pairs with the end coordinates and row i ≥ 1 with add_lat[i-1] and
						// add_lon[i-1]. So for three rows, x becomes
						// "lat|end_lat|add_lat[0]|add_lat[1]", and add_lat must hold at least
						// rows-1 entries.
						if (i == 0) {
							x += "|" + Global_vars.end_lat;
							y += "|" + Global_vars.end_lon;
						} else if (i >= 1) {
							x += "|" + Global_vars.add_lat[i - 1];
							y += "|" + Global_vars.add_lon[i - 1];
						}
					}
				}
				// Every field of the order travels in the query string of a GET request; the
				// multi-point street, home, entrance, x and y values go as single encoded
				// parameters with "|" separators.
				url = "http://"
						+ Global_vars.s_ip_address
						+ "/taxi/get_taxi.php?step="
						+ String.valueOf(url_step)
						+ "&id_taxi="
						+ id_taxi
						+ "&phone="
						+ URLEncoder.encode(phone, "utf-8")
						+ "&code="
						+ URLEncoder.encode(code, "utf-8")
						+ "&country="
						+ URLEncoder.encode(url_country, "utf-8")
						+ "&city="
						+ URLEncoder.encode(url_city, "utf-8")
						+ "&street="
						+ URLEncoder.encode(street, "utf-8")
						+ "&home="
						+ URLEncoder.encode(home, "utf-8")
						+ "&entrance="
						+ URLEncoder.encode(entrance, "utf-8")
						+ "&advanced="
						+ URLEncoder.encode(url_advanced, "utf-8")
						+ "&message="
						+ URLEncoder.encode(url_message, "utf-8")
						+ "&x="
						+ URLEncoder.encode(x, "utf-8")
						+ "&y="
						+ URLEncoder.encode(y, "utf-8")
						+ "&car_type="
						+ URLEncoder.encode(url_car_type, "utf-8") // для
																	// передачи
																	// car_type
						+ "&price_type="
						+ URLEncoder.encode(Global_vars.price_type) + "&price="
						+ URLEncoder.encode(Global_vars.url_price);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		else if ((url_step == 3 || url_step == 4) && id_order != null) {
			// Steps 3, 4 and 11 send the same parameters and differ only in the step value the
			// server receives.
			url = "http://" + Global_vars.s_ip_address
					+ "/taxi/get_taxi.php?step=" + String.valueOf(url_step)
					+ "&id_taxi=" + id_taxi + "&id_order=" + id_order;
		} else if ((url_step == 11) && id_order != null)

		{
			url = "http://" + Global_vars.s_ip_address
					+ "/taxi/get_taxi.php?step=" + String.valueOf(url_step)
					+ "&id_taxi=" + id_taxi + "&id_order=" + id_order;
		}
		
		// Параметры запроса (телефон, код) в лог не пишем.
		Log.i("URL", url.contains("?") ? url.substring(0, url.indexOf("?"))
				: url);

		// A fixed User-Agent header is sent with every request.
		HttpGet request = new HttpGet(url);
		request.setHeader("User-Agent", "dranetro");
		HttpResponse response;
		// Every exception is handled the same way: a refused connection, a time-out or an unusable
		// URL all set timeOut, leave the body null, and end in the same time-out toast.
		try {
			response = client.execute(request);
			HttpEntity entity = response.getEntity();
			// The body is kept as raw text here; all JSON parsing happens in onPostExecute on the
			// UI thread.
			http_reponse = EntityUtils.toString(entity);
		} catch (NullPointerException e) {
			timeOut = true;
			http_reponse = null;
		} catch (ConnectTimeoutException e) {
			timeOut = true;
			http_reponse = null;

		} catch (Exception e) {
			timeOut = true;
			http_reponse = null;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		// On failure only a toast appears and the dialog closes; no global state or step value
		// changes, so the next poll simply tries again.
		if (timeOut) {
			Toast.makeText(context, R.string.e_time_out, Toast.LENGTH_LONG)
					.show();
			timeOut = false;
			if (dialog != null)
				dialog.dismiss();
		} else {

			// Any text before the first "{" is dropped so JSONObject can parse the rest;
			// "ab{\"x\":1}" becomes "{\"x\":1}". A body with no brace is left as it is.
			if (http_reponse != null && http_reponse.contains("{"))
				http_reponse = http_reponse.substring(
						http_reponse.indexOf("{"), http_reponse.length());

			// For steps 2 and -2 the dialog is closed here, after the -2 settings parsing; the
			// step 2 order reply is handled in the next block.
			if (url_step == 2 || url_step == -2) {
				if (url_step == -2 && http_reponse != null) {

					{

						try {
							// The outer object holds status_order as a string that contains
							// another JSON object, so the reply is parsed twice.
							JSONObject jObj = new JSONObject(http_reponse);

							String response = jObj.getString("status_order");

							JSONObject jObj1 = new JSONObject(response);
							
							Log.i("ORDER HTTP",http_reponse);

							// взависимости от ответа.
							if (!jObj1.isNull("c_address_format")
									&& !jObj1.getString("c_address_format")
											.equals(""))
								Global_vars.c_address_format = jObj1
										.getString("c_address_format");

							if (!jObj1.isNull("dist_coef")
									&& !jObj1.getString("dist_coef")
											.equals(""))
								Global_vars.dist_coef = jObj1
										.getString("dist_coef");

							// Status "-100" on this request means the phone is known to the
							// server; only then are the map, address, price and car-type settings
							// applied.
							if (jObj1.getString("status").equals("-100")) {
								// Типа мы зарегистрированы.

								if (!jObj1.isNull("map_type")) {
									// The map type arrives as text and is converted to an int
									// before the map tile source is refreshed.
									Global_vars.map_type = Integer
											.parseInt(jObj1
													.getString("map_type"));
									MainActivity
											.updateTileSourceOfMap();
								}

								if (!jObj1.isNull("enter_end_address"))

									Global_vars.enter_end_address = jObj1
											.getString("enter_end_address");

								// Runs after enter_end_address may have been updated, so the file
								// holds the newest value; without that field in the reply, the
								// current global is written again.
								saveTaxiSetupToFile();

								if (!jObj1.isNull("map_server_local")) {
									Global_vars.map_server_local = jObj1
											.getString("map_server_local");
									MainActivity
											.updateTileSourceOfMap();
								}

								// A value of "t" shows a dialog that cannot be dismissed by back
								// or outside taps; its only button ends the process through
								// System.exit.
								if (!jObj1.isNull("black_list")) {

									String black_list = jObj1
											.getString("black_list");
									if (black_list.equals("t")) {
										final AlertDialog.Builder builder = new AlertDialog.Builder(
												MainActivity.context);
										builder.setTitle(
												MainActivity.context
														.getResources()
														.getString(
																R.string.t_black_list_info))
												.setMessage(
														MainActivity.context
																.getResources()
																.getString(
																		R.string.t_black_list_message))
												.setIcon(
														android.R.drawable.stat_notify_error)
												.setCancelable(false)
												.setNegativeButton(
														MainActivity.context
																.getResources()
																.getString(
																		R.string.t_adv_ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	final DialogInterface dialog,
																	final int id) {
																System.exit(1);
																dialog.cancel();
															}
														});

										final AlertDialog alert = builder
												.create();
										alert.show();
									}
								}

								if (!jObj1.isNull("price_type")) {
									Global_vars.price_type = jObj1
											.getString("price_type");

								}
								
								Log.i("CAR_TYPES jObj",jObj1.toString());
								// Try to get car_types
								if (!jObj1.isNull("car_types")) {
									try {

										JSONArray car_types = (JSONArray) jObj1
												.get("car_types");
										
										Log.i("LOG", "CAR_TYPES");

										// Both arrays are sized from the reply, so the list from a
										// previous registration is replaced completely.
										Global_vars.car_types = new String[car_types
												.length()][2];
										Global_vars.car_types_only = new String[car_types
												.length()];

										Log.i("CAR_TYPES LEN",
												Global_vars.car_types.length+", "+
												Global_vars.car_types_only.length);
										
										
										for (int i = 0; i < car_types.length(); i++) {
											Global_vars.car_types[i] = car_types
													.getString(i).split("\\|");
											Global_vars.car_types_only[i] = Global_vars.car_types[i][1];
										}

										// записали в файл.
										try {
											// Each raw entry is written on its own line to the
											// app-private file, and the file is overwritten on
											// every registration.
											FileOutputStream fos = context
													.openFileOutput(
															Global_vars.f_car_types,
															context.MODE_PRIVATE);
											for (int i = 0; i < car_types
													.length(); i++) {
												fos.write((car_types
														.getString(i) + "\n")
														.getBytes());
											}

											fos.close();
										} catch (FileNotFoundException e) {

										} catch (IOException e) {
											e.printStackTrace();
										}
										// запихнули в спинер.

										MainActivity.cutCarTypes();
										// The spinner is built from the display names only; the
										// full rows stay in Global_vars.car_types.
										MainActivity.setupSpinner(
												Global_vars.car_types_only,
												context);

									} catch (Exception e) {
									}
								}
							}

							// This check runs for any status, not only "-100"; a missing status or
							// the text "null" (what getString returns for JSON null) triggers
							// MainActivity.reRegister.
							if (jObj1.isNull("status")
									|| jObj1.getString("status").equals("null")) {
								// Статуса нет, регистрируемся заново.
								MainActivity.reRegister();
							}

						} catch (JSONException e) {
							// A reply that is not the expected JSON shows the exception text to
							// the user as a toast.
							Toast.makeText(context, e.toString(),
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}
				}

				dialog.dismiss();
			}

			if (url_step == 2 && http_reponse != null) {

				try {

					// The order reply nests set_order as a string holding an object; status and
					// id_order must both be present, or a JSONException reaches the catch below.
					JSONObject jObj = new JSONObject(http_reponse);

					String response = jObj.getString("set_order");

					JSONObject jObj1 = new JSONObject(response);

					String status = jObj1.getString("status");
					String id_order = jObj1.getString("id_order");

					// взависимости от ответа.

					if (!jObj1.isNull("advanced")) {
						Global_vars.is_advanced = true;
						Global_vars.url_advanced = jObj1.getString("advanced");
					}

					// Status "0" means the order was accepted. The form is reset, the step moves
					// to 3 and polling starts; every other known status only shows a message or
					// resets setup.
					if (status.equals("0")) // order accepted! 
					{
						Global_vars.id_order = id_order;

						// Предварительный заказ: показываем время подачи.
						if (Global_vars.is_advanced) {
							// The second space-separated token is cut to five characters; "X
							// 14:30:00" gives "14:30". This needs url_advanced to contain a space.
							String time = Global_vars.url_advanced.split(" ")[1]
									.substring(0, 5);
							MainActivity.orderStatus.setText(MainActivity.context.getResources().getString(
									R.string.t_wait_car_at) + " " + time);

						} else
							MainActivity.orderStatus.setText(context
									.getString(R.string.t_car_search));

						// The second city field is hidden again and reset to the default city
						// after a successful order.
						MainActivity.textCity.setText(Global_vars.s_city);
						MainActivity.labelCity2.setVisibility(View.GONE);
						MainActivity.textCity2.setText(Global_vars.s_city);
						MainActivity.textCity2.setVisibility(View.GONE);

						MainActivity.btn_enter_address
								.setBackgroundResource(R.drawable.button_main_enter_address_style);

						// The address, car-type and message globals are cleared so the next order
						// starts from an empty form.
						Global_vars.url_street = "";
						Global_vars.url_home = "";
						Global_vars.url_entrance = "";
						Global_vars.url_car_type = "";
						Global_vars.url_message = "";

						MainActivity.textMessage.setText("");
						MainActivity.imageCarDriver
								.setImageResource(R.drawable.taxi);
						MainActivity.imageOfDriver
								.setImageResource(R.drawable.driver);
						MainActivity.price.setVisibility(View.GONE);

						Global_vars.map_or_manual_entry = false;

						Global_vars.url_price = "0";
						Global_vars.end_lat = 0;
						Global_vars.end_lon = 0;

						// The extra-point coordinates are zeroed but the arrays are kept, so their
						// length does not change.
						if (Global_vars.add_lat != null
								&& Global_vars.add_lon != null)
							for (int i = 0; i < Global_vars.add_lat.length; i++) {
								Global_vars.add_lat[i] = 0;
								Global_vars.add_lon[i] = 0;

							}

						// Clearing Addresses also makes the next step 2 request send only the
						// single-address globals.
						MainActivity.Addresses = null;
						MainActivity.address_position = 0;
						MainActivity.end_address_added = false;
						MainActivity.addressCount = 0;

						MainActivity.btn_address
								.setText(R.string.b_add_end_address);
						MainActivity.insertPoint.removeAllViews();

						MainActivity.btn_enter_address
								.setText(R.string.b_enter_first_address);

						// For a pre-order, an information dialog appears 5 seconds later; the
						// Handler is bound to the thread running onPostExecute, which is the UI
						// thread.
						if (Global_vars.is_advanced) {
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {

									final AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.context);
									builder.setTitle(
											MainActivity.context.getResources()
													.getString(
															R.string.t_adv_info))
											.setMessage(
													MainActivity.context.getResources()
													.getString(
															 R.string.t_adv_message))
											.setIcon(
													android.R.drawable.stat_notify_error)
											.setCancelable(false).setNegativeButton(
													MainActivity.context.getResources().getString(
															R.string.t_adv_ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																final DialogInterface dialog,
																final int id) {
															dialog.cancel();

														}

													});

									final AlertDialog alert = builder.create();
									alert.show();

								}

							}, 5000L);
						}
						MainActivity.llOrderStatus.setVisibility(View.VISIBLE);

						// The view switches to tab 1, and the label of tab 3 is changed to the
						// order-state text.
						MainActivity.mTabHost.setCurrentTab(1);
						Global_vars.call = null;

						View tabView = MainActivity.mTabHost.getTabWidget()
								.getChildTabViewAt(3);
						TextView textView = (TextView) tabView
								.findViewById(R.id.tabsText);
						textView.setText(R.string.tab3_1);

						// Setting step 3 both keeps the polling loop below running and makes the
						// next task poll the order state.
						Global_vars.url_step = 3;

						// inform records which notification sound has already played (1 accepted,
						// 2 driver assigned, 3 car in place, 4 no car, 5 cancelled), so each one
						// plays once per stage.
						if (MainActivity.inform < 1) {
							MainActivity.handler_sound.sendEmptyMessage(0);
							MainActivity.inform = 1;
						}

						// Marks polling as running, so the status branch below does not start a
						// second timer thread.
						MainActivity.update_info = true;

						// The loop tests url_step only before each 5-second sleep, so one more
						// message can be posted after the step has left 3 or 4.
						MainActivity.timer = new Thread(
								new Runnable() {
									@Override
									public void run() {
										while (Global_vars.url_step == 3
												|| Global_vars.url_step == 4) {
											try {
												TimeUnit.SECONDS.sleep(5);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											MainActivity.handler
													.sendEmptyMessage(0);
										}
									}
								});

						MainActivity.timer.start();

					}

					else if (status.equals("101"))
						Toast.makeText(context, R.string.er_country_error,
								Toast.LENGTH_LONG).show();

					else if (status.equals("103"))

						Toast.makeText(context, R.string.er_city_error,
								Toast.LENGTH_LONG).show();

					else if (status.equals("104"))
						Toast.makeText(context, R.string.er_street_error,
								Toast.LENGTH_LONG).show();

					else if (status.equals("105"))
						Toast.makeText(context, R.string.er_limit_error,
								Toast.LENGTH_LONG).show();

					// Если зарегался, но на сервере его не вопринимают...
					else if (status.equals("106")) {
						// Status "106" resets the step to 0 and runs the setup again from scratch.
						Global_vars.url_step = 0;
						MainActivity.setup(context);

					}

					else if (status.equals("108"))
						Toast.makeText(context, R.string.er_order_error,
								Toast.LENGTH_LONG).show();

				} catch (JSONException e) {
					// A failed parse of the order reply also clears the taxi list before the error
					// toast.
					MainActivity.taxi_list = null;

					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			} else if ((url_step == -2 || url_step == 3 || url_step == 4)
					&& http_reponse != null) {

				try {

					// Reached for -2, 3 and 4. For -2 this is a second parse of the reply, after
					// the settings block above, to restore any active order.
					JSONObject jObj = new JSONObject(http_reponse);

					String response = jObj.getString("status_order");

					JSONObject jObj1 = new JSONObject(response);

					String status = jObj1.getString("status");

					// взависимости от ответа.

					if (!jObj1.isNull("advanced")) {
						Global_vars.is_advanced = true;
						Global_vars.url_advanced = jObj1.getString("advanced");
					}

					// The order id from the reply is adopted only when none is stored, for example
					// after a restart.
					if (Global_vars.id_order == null)
						Global_vars.id_order = jObj1.getString("id");

					// On the -2 request, any status that means an order is open puts the screen on
					// the order tab and sets step 3, so the polling thread below starts.
					if (url_step == -2
							&& (status.equals("0") || status.equals("1")
									|| status.equals("2") || status.equals("3")
									|| status.equals("4") || status.equals("-1")
									|| status.equals("10"))) {

						MainActivity.mTabHost.setCurrentTab(1);

						Global_vars.url_step = 3;

						MainActivity.checkBoxPreOrder.setChecked(false);
						MainActivity.llOrderStatus.setVisibility(View.VISIBLE);

					}
					// Если заказано, но нет водителя или ожидание,
					// оповещаем.
					if (status.equals("0") || status.equals("1")
							|| status.equals("-1") || status.equals("10")) {

						// Statuses 0, 1, -1 and 10 are treated as waiting for a car; the text
						// shows either the scheduled time or the searching message.
						if (Global_vars.is_advanced) {
							String time = Global_vars.url_advanced.split(" ")[1]
									.substring(0, 5);
							MainActivity.orderStatus.setText(MainActivity.context.getResources().getString(
									R.string.t_wait_car_at) + " " + time);

						} else
							MainActivity.orderStatus.setText(context
									.getString(R.string.t_car_search));

						MainActivity.llOrderStatus.setVisibility(View.VISIBLE);

					} else {
						if (status.equals("2")) {

							// Status "2" means a driver is assigned; the reply must then contain
							// call, date_time_onpos, gos_number, color, auto, name, phone, img and
							// img2.
							Global_vars.call = jObj1.getString("call");

							String date_time = jObj1.getString("date_time_onpos");

							// Values of up to 4 characters, including the text "null", stay as
							// they are; longer ones keep the five characters ending six before the
							// end, which for a 19-character value is indices 8 to 12.
							if (date_time.length() > 4)
								date_time = date_time.substring(date_time
										.length() - 11, date_time.length() - 6);
							String gos_number = jObj1.getString("gos_number");
							String color = jObj1.getString("color");
							String auto = jObj1.getString("auto");

							String name = jObj1.getString("name");
							// getString returns "null" for a JSON null, so both that text and an
							// empty string hide the driver name.
							if (!name.equals("null") && !name.equals("")) {
								MainActivity.orderDriverName.setText(name);
								MainActivity.llOrderStatusDriverInfo
										.setVisibility(View.VISIBLE);
							}

							String phone;
							phone = jObj1.getString("phone");
							// The call button is shown and clickable only when a phone number came
							// back; otherwise it is hidden but keeps its place in the layout.
							if (!phone.equals("null") && !phone.equals("")) {
								MainActivity.buttonDriverPhone
										.setClickable(true);
								MainActivity.buttonDriverPhone
										.setVisibility(View.VISIBLE);
								Global_vars.phone_driver = phone;

							} else {
								MainActivity.buttonDriverPhone
										.setClickable(false);
								MainActivity.buttonDriverPhone
										.setVisibility(View.INVISIBLE);
							}

							String img_url;
							img_url = jObj1.getString("img");
							// The image paths are relative to the server host and are loaded
							// asynchronously into the two image views.
							if (!img_url.equals("null")) {
								DownloadImageTask dit = new DownloadImageTask(
										MainActivity.imageCarDriver);
								dit.execute("http://"
										+ Global_vars.s_ip_address + img_url);

							}

							img_url = jObj1.getString("img2");
							if (!img_url.equals("null")) {
								DownloadImageTask dit2 = new DownloadImageTask(
										MainActivity.imageOfDriver);
								dit2.execute("http://"
										+ Global_vars.s_ip_address + img_url);

							}

							MainActivity.llOrderStatus.setVisibility(View.VISIBLE);

							MainActivity.orderStatus.setText(color + " "
									+ auto + "\n" + "[" + gos_number + "]");

							// The "null" text kept by the trim above hides the time and distance
							// row.
							if (!date_time.equals("null")) {
								MainActivity.orderTime.setText(context
										.getString(R.string.t_in)
										+ " "
										+ date_time + ". ");

								MainActivity.llOrderStatusTimeAndDistance
										.setVisibility(View.VISIBLE);

							} else
								MainActivity.llOrderStatusTimeAndDistance
										.setVisibility(View.GONE);

							if (MainActivity.inform < 2) {
								MainActivity.handler_sound.sendEmptyMessage(0);
								MainActivity.inform = 2;
							}
						} else if (status.equals("3") || status.equals("4")) {

							// Statuses "3" and "4" mean the car is in place; only a step 3 poll
							// advances to step 4 and plays the sound, so a -2 or step 4 reply does
							// not repeat them.
							Global_vars.call = jObj1.getString("call");
							String gos_number = jObj1.getString("gos_number");
							String color = jObj1.getString("color");
							String auto = jObj1.getString("auto");
							MainActivity.llOrderStatus.setVisibility(View.VISIBLE);

							MainActivity.llOrderStatusTimeAndDistance
									.setVisibility(View.GONE);

							if (url_step == 3) {
								if (MainActivity.inform < 3) {
									MainActivity.handler_sound
											.sendEmptyMessage(0);
									MainActivity.inform = 3;
								}
								Global_vars.url_step = 4;
							}
							MainActivity.orderStatus.setText(context
									.getString(R.string.t_car_on_pos) + " "
									+ color + " " + auto + " [" + gos_number
									+ "] ");
							MainActivity.orderTime.setText("");

							// Удаляем маршрут с карты.
							if (MainActivity.myOpenMapView.getOverlays()
									.indexOf(MainActivity.roadOverlay) != -1)
								MainActivity.myOpenMapView
										.getOverlays()
										.remove(MainActivity.myOpenMapView
												.getOverlays().indexOf(
														MainActivity.roadOverlay));

						} else if (status.equals("5")) {

							// Имитируем отсутствие заказа.
							MainActivity.llOrderStatus
									.setVisibility(View.GONE);
							MainActivity.orderStatus.setText("");

							// Status "5" also ends a pre-order, so later replies no longer show
							// the scheduled time.
							Global_vars.is_advanced = false;
							Global_vars.url_advanced = "";

							MainActivity.llOrderStatusDriverInfo
									.setVisibility(View.GONE);
							MainActivity.llOrderStatusTimeAndDistance
									.setVisibility(View.GONE);
							
							// Удаляем линию пути с карты.
							if (MainActivity.myOpenMapView.getOverlays().indexOf(
									MainActivity.pathOverlay) != -1) {
								if (MainActivity.pathOverlay != null)
									MainActivity.myOpenMapView.getOverlays()
											.remove(MainActivity.pathOverlay);
							}
							

						}

						else if (status.equals("6"))

						{

							// Status "6" opens the rating screen with "last_ride" set to "false"
							// and then resets the order. Step 2 ends the polling loop, and
							// id_order goes back to the default value rather than null.
							String address = jObj1.getString("address");
							String name = jObj1.getString("name");
							String img2_url = jObj1.getString("img2");
							// Image paths are made absolute with the server host unless they are
							// the text "null", which is passed on unchanged.
							if (!img2_url.equals("null"))
								img2_url = "http://" + Global_vars.s_ip_address
										+ img2_url;

							String color = jObj1.getString("color");
							String auto = jObj1.getString("auto");
							String gos_number = jObj1.getString("gos_number");
							String car_info = color + " " + auto + "\n" + "["
									+ gos_number + "]";

							String car_img = jObj1.getString("img");
							if (!car_img.equals("null"))
								car_img = "http://" + Global_vars.s_ip_address
										+ car_img;

							String distance = jObj1.getString("distance");

							String downtime = jObj1.getString("downtime");
							String price = jObj1.getString("price");
							// новая активность.

							Intent in = new Intent(context,
									RateRideActivity.class);
							in.putExtra("last_ride", "false");
							in.putExtra("address", address);
							in.putExtra("distance", distance);
							in.putExtra("downtime", downtime);
							in.putExtra("price", price);
							in.putExtra("driver_fio", name);
							in.putExtra("driver_image_url", img2_url);
							in.putExtra("car_info", car_info);
							in.putExtra("car_image_url", car_img);
							in.putExtra("id_order", Global_vars.id_order);

							context.startActivity(in);

							Global_vars.call = null;
							Global_vars.id_order = Global_vars.s_id_order_default;
							Global_vars.url_step = 2;

						}

						else if (status.equals("11")) {
							// Status "11" means no car was found: the driver views are reset, the
							// sound plays once, and the step returns to 2.
							Global_vars.call = null;

							MainActivity.llOrderStatusDriverInfo
									.setVisibility(View.GONE);
							MainActivity.llOrderStatusTimeAndDistance
									.setVisibility(View.GONE);

							MainActivity.imageCarDriver
									.setImageResource(R.drawable.taxi);
							MainActivity.imageOfDriver
									.setImageResource(R.drawable.driver);

							// Удаляем линию пути с карты.
							if (MainActivity.myOpenMapView.getOverlays().indexOf(
									MainActivity.pathOverlay) != -1) {
								if (MainActivity.pathOverlay != null)
									MainActivity.myOpenMapView.getOverlays()
											.remove(MainActivity.pathOverlay);
							}
							MainActivity.orderStatus.setText(context
									.getString(R.string.t_no_car));

							if (MainActivity.inform < 4) {
								MainActivity.handler_sound.sendEmptyMessage(0);
								MainActivity.inform = 4;
							}
							Global_vars.url_step = 2;
						} else if (status.equals("-100")) {
							// Status "-100" here means there is no open order; when need_rate is
							// "1", the last ride is offered for rating with "last_ride" "true" and
							// the order id from the reply.
							Global_vars.call = null;

							String need_rate = jObj1.getString("need_rate");

							if (need_rate.equals("1")) {

								String address = jObj1.getString("address");
								String name = jObj1.getString("name");
								String img2_url = jObj1.getString("img2");
								if (!img2_url.equals("null"))
									img2_url = "http://"+ Global_vars.s_ip_address
											+ img2_url;

								String color = jObj1.getString("color");
								String auto = jObj1.getString("auto");
								String gos_number = jObj1.getString("gos_number");
								String car_info = color + " " + auto + "\n" + "["
										+ gos_number + "]";

								String car_img = jObj1.getString("img");
								if (!car_img.equals("null"))
									car_img = "http://"
											+ Global_vars.s_ip_address + car_img;

								String distance = jObj1.getString("distance");

								final String downtime = jObj1
										.getString("downtime");
								String price = jObj1.getString("price");
								String id_order_ = jObj1.getString("id_order");
								// новая активность.

								Intent in = new Intent(context,
										RateRideActivity.class);
								in.putExtra("last_ride", "true");
								in.putExtra("address", address);
								in.putExtra("distance", distance);
								in.putExtra("downtime", downtime);
								in.putExtra("price", price);
								in.putExtra("driver_fio", name);
								in.putExtra("driver_image_url", img2_url);
								in.putExtra("car_info", car_info);
								in.putExtra("car_image_url", car_img);
								in.putExtra("id_order", id_order_);

								context.startActivity(in);
							}
							// With or without a rating screen, the order panel is hidden and the
							// step returns to 2.
							MainActivity.llOrderStatus.setVisibility(View.GONE);
							MainActivity.orderStatus
									.setText(context
											.getString(R.string.t_no_order));

							MainActivity.llOrderStatusDriverInfo
									.setVisibility(View.GONE);
							MainActivity.llOrderStatusTimeAndDistance
									.setVisibility(View.GONE);
							Global_vars.url_step = 2;
						}

					}

					// Обновление информации, только если timer не
					// запущен.
					if (!MainActivity.update_info) {

						// Started only when update_info is false. The thread sets that flag inside
						// its loop, so if the step is not 3 or 4 when it starts, it ends at once
						// and the flag stays false.
						MainActivity.timer = new Thread(
								new Runnable() {
									@Override
									public void run() {
										while (Global_vars.url_step == 3
												|| Global_vars.url_step == 4) {
											MainActivity.update_info = true;
											try {
												TimeUnit.SECONDS.sleep(5);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											MainActivity.handler
													.sendEmptyMessage(0);
										}
									}
								});

						MainActivity.timer.start();

					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else if (url_step == 11 && http_reponse != null) {
				try {

					// The cancel reply nests cancel_order as a string holding an object, the same
					// way as the other replies.
					JSONObject jObj = new JSONObject(http_reponse);

					String response = jObj.getString("cancel_order");

					JSONObject jObj1 = new JSONObject(response);

					String status = jObj1.getString("status");

					// взависимости от ответа.

					if (status.equals("0")) {
						// Only status "0" clears the order; here id_order becomes null rather than
						// the default value. Any other status leaves everything unchanged and just
						// closes the dialog.
						Global_vars.call = null;

						Global_vars.id_order = null;

						MainActivity.llOrderStatus.setVisibility(View.GONE);

						MainActivity.llOrderStatusDriverInfo
								.setVisibility(View.GONE);
						MainActivity.llOrderStatusTimeAndDistance
								.setVisibility(View.GONE);

						Global_vars.url_step = 2;

						if (MainActivity.inform < 5) {
							MainActivity.handler_sound.sendEmptyMessage(0);
							MainActivity.inform = 5;
						}
					}
					dialog.dismiss();
				} catch (JSONException e) {
					dialog.dismiss();
					Toast.makeText(context, e.toString(), Toast.LENGTH_LONG)
							.show();
					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Writes enter_end_address as bytes in the default charset to the app-private setup file and
	 * replaces any earlier contents. A FileNotFoundException is ignored, and other I/O errors are
	 * only printed.
	 */
	void saveTaxiSetupToFile() {
		try {
			FileOutputStream fos = context.openFileOutput(
					Global_vars.f_taxi_setup, context.MODE_PRIVATE);
			fos.write(Global_vars.enter_end_address.getBytes());

		
			fos.close();
			
		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			e.printStackTrace();

		}
	}

}
