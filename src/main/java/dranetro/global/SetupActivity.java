/*
 * Drives a two-step phone registration against the taxi server and applies the settings that come
 * back. The button handler checks the typed text and starts a SetCode task. The task snapshots the
 * shared Global_vars fields, sends one GET request off the UI thread, then parses the nested JSON
 * reply on the UI thread. Global_vars.url_step holds the state: 0 means enter a phone, 1 means
 * enter the code, 2 means done. A reply to step 0 switches the same screen to code entry; a reply
 * to step 1 stores taxi settings and car types, writes files, and opens the tutorial.
 */
package dranetro.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

import dranetro.global.data.Global_vars;

public class SetupActivity extends Activity {
	
	/**
	 * One field holds the phone in step 0 and the 4-character code in step 1.
	 */
	EditText editPhone;
	/**
	 * Static handle to the live instance; onDestroy sets it back to null so nothing keeps a
	 * finished activity alive.
	 */
	public static Activity act;
	/**
	 * Assigned only when a rules link is set, because only then must the checkbox gate it.
	 */
	Button btn_next;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setup_dialog);
		
		setTitle(R.string.t_register);
		
		act = this;
		
		editPhone = (EditText)findViewById(R.id.editPhone);		
		// Pre-fills the plus sign and number format; the cursor is then moved to the end so typing
		// appends.
		editPhone.setText(Global_vars.s_plus_sign + Global_vars.s_phone_format);
		editPhone.setSelection(editPhone.getText().length());
				
		// подставляем сохранённый номер телефона
		if ((Global_vars.s_phone != null) && (!Global_vars.s_phone.equals("")) && (Global_vars.s_phone.length() > 7)){	
			// A saved phone replaces the template only if it is longer than 7 characters, so an
			// empty or short value keeps the prefix.
			editPhone.setText(Global_vars.s_phone);	
		}
        
		// показываем адрес с правилами сервиса
		if (!Global_vars.link.equals("")){
			TextView agreement = (TextView)findViewById(R.id.agreement);
			agreement.setText(getResources().getString(R.string.t_agree_with_rules) + " ");
			
	        TextView rules = (TextView)findViewById(R.id.rules);
	        SpannableString content = new SpannableString(getResources().getString(R.string.t_rules));
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        rules.setText(content);
	        
	        btn_next = (Button)findViewById(R.id.btn_next);
	        // The next button starts disabled and is enabled only while the agreement checkbox
	        // below is ticked.
	        btn_next.setEnabled(false);
	        
	        LinearLayout agree_with_rules = (LinearLayout)findViewById(R.id.agreement_with_rules);
	        agree_with_rules .setVisibility(LinearLayout.VISIBLE);
			
	        CheckBox checkBoxPreOrder = (CheckBox)findViewById(R.id.checkBoxPreOrder);			
			// Keeps btn_next enabled exactly when the box is checked, so unticking it blocks
			// registration again.
			checkBoxPreOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				  @Override
				  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					  if(isChecked) {				
						  btn_next.setEnabled(true);
					  }
					  else {
						  btn_next.setEnabled(false);
					  }
				  }
			  });		
		}
    }
	
	@Override
	protected void onDestroy() { 
		act = null;
		super.onDestroy();
	}
	
	/**
	 * Opens Global_vars.link in whatever app handles ACTION_VIEW for that URI.
	 */
	public void view_rules(View v){
		Uri uriUrl = Uri.parse(Global_vars.link);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		startActivity(launchBrowser);
	}
	
	/**
	 * Reads the field and picks its check from url_step; in any other step the click does nothing.
	 */
	public void btn_next_Click(View v){
		 
		String s_phone =  editPhone.getText().toString();
		
		if (Global_vars.url_step == 0) {
			
			// For id_taxi "574" only the last 10 characters are kept; for example, "+71234567890"
			// (12 characters) becomes substring(2, 12) = "1234567890".
			if (s_phone.length() >= 10) 			
			{
				// для такси 574 оставляем только последние 10 символов номера
				if(Global_vars.id_taxi.equals("574"))
					Global_vars.s_phone = s_phone.substring(s_phone.length()-10, s_phone.length());
				else Global_vars.s_phone = s_phone;
				 
				// Runs on THREAD_POOL_EXECUTOR, so this request does not wait behind other
				// AsyncTasks queued on the serial executor.
				SetCode data = new SetCode();
				data.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);					
			}
			else {						
				Toast.makeText(getApplicationContext(), R.string.er_phone_error, 10000).show();
			}
			
		}
		
		else if (Global_vars.url_step == 1) {
			
			// The code goes through only at exactly 4 characters; shorter or longer input shows an
			// error toast.
			if (s_phone.length() == 4) // код из 4 символов
			{
				 Global_vars.s_code = s_phone;				 
				 SetCode data = new SetCode();
				 data.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
			}
			else {
				Toast.makeText(getApplicationContext(), R.string.er_code_error, 10000).show();
			}
			
		}
	}
	
	
	
	/**
	 * Handles one round trip: onPreExecute on the UI thread, doInBackground on a worker,
	 * onPostExecute back on the UI thread, which is why the reply is read into a field.
	 */
	class SetCode extends AsyncTask<Void, Void, Void> {

		// диалог для ожидания
		public ProgressDialog dialog;
		// ответ сервера
		String http_reponse;
		
		// параметры для url
		int url_step = 0; 
		String id_taxi = "";
		String url_city = "";
		String phone = "";
		String code = "";
		String referrer = "";
		
		// флаг что время ожидания закончилось 
		boolean time_out = false; 
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Copies the shared values on the UI thread, so the worker builds the URL from a
			// snapshot taken at click time.
			url_step = Global_vars.url_step; 
			url_city = Global_vars.url_city;
			phone = Global_vars.s_phone;	
			code = Global_vars.s_code;	
			referrer = Global_vars.referrer;	
			id_taxi = Global_vars.id_taxi;						
			dialog = ProgressDialog.show(SetupActivity.this, "", SetupActivity.this.getString(R.string.t_register) + "...", true);			
		}

		@Override
		protected Void doInBackground(Void... params) {
					
			    HttpParams params1 = new BasicHttpParams();
		        // 60000 ms is used for both the connect timeout and the socket read timeout.
		        int timeOut = 60000;
		        HttpConnectionParams.setConnectionTimeout(params1, timeOut);
		        HttpConnectionParams.setSoTimeout(params1, timeOut);
		        HttpClient client = new DefaultHttpClient(params1);
		        
		        System.out.println("timeOut=" + timeOut);

				// объект запроса
				HttpGet request;

				// единый УРЛ
				String url = "";
				
				// In step 0 the code is appended without encoding; step 1 encodes code and
				// referrer too. If encoding fails, url stays "".
				if (url_step == 0) {
					try {
						url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?step=" + String.valueOf(url_step) + "&id_taxi=" + id_taxi + "&phone=" +  URLEncoder.encode(phone, "utf-8") + "&code=" + code;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else if (url_step == 1) {
					try {
						url = "http://" + Global_vars.s_ip_address + "/taxi/get_taxi.php?step=" + String.valueOf(url_step) + "&id_taxi=" + id_taxi + "&phone=" +  URLEncoder.encode(phone, "utf-8") + "&code=" + URLEncoder.encode(code, "utf-8") + "&referrer=" + URLEncoder.encode(referrer, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				
				System.out.println(url);
				// set the URL
				request = new HttpGet(url);
				request.setHeader("User-Agent", "dranetro");

				try {
					// Any failure (timeout, unknown host, read error) is caught below and reported
					// the same way, as a time-out.
					HttpResponse response = client.execute(request);

					HttpEntity entity = response.getEntity();

					http_reponse = EntityUtils.toString(entity);

					System.out.println(http_reponse);

				} catch (Exception e) {
					Log.i("time_out = true;", e.toString() + " ||| "
							+ e.getMessage());
					// Sets the flag and clears the response, so onPostExecute shows the time-out
					// toast and skips parsing.
					time_out = true;
					http_reponse = null;
				}
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
	
			super.onPostExecute(result);
	
			// The dialog is closed before either branch, so it never stays open after a reply or
			// an error.
			dialog.dismiss();
			
			if (time_out){
				Toast.makeText(getApplicationContext(), R.string.e_time_out,
						Toast.LENGTH_LONG).show();
				// Clears the flag so a reused task object would not carry the error forward.
				time_out = false;
			}
			else 
			{		
				// отрезаем всё, что идёт перед началом JSON
				if (http_reponse.contains("{")) {
					
					// Drops anything before the first brace; for example, "ok{\"get_code\":...}"
					// becomes "{\"get_code\":...}". With no brace the whole text is parsed and the
					// catch below shows the JSONException.
					http_reponse = http_reponse.substring(
							http_reponse.indexOf("{"),
							http_reponse.length());
				}
				if (url_step == 0){
					try {
						
						JSONObject jObj;
						String response;
						String status;
						
						jObj = new JSONObject(http_reponse);
						response = jObj.getString("get_code");
						// The get_code value is itself a JSON string, so it is parsed a second
						// time to reach status.
						jObj = new JSONObject(response);
						status = jObj.getString("status");
						
						// Status "0" means a code was sent: the same screen switches to code entry
						// and url_step becomes 1 for the next click.
						if (status.equals("0")) {
							// введен номер
							Button btn_next = (Button)findViewById(R.id.btn_next);
							btn_next.setText(R.string.b_confirm);
							
							TextView textPhone = (TextView)findViewById(R.id.textPhone);
							textPhone.setText(R.string.t_enter_code);
							
							EditText editPhone = (EditText)findViewById(R.id.editPhone);
							editPhone.setText(""); 
							editPhone.setHint(""); 
							
							LinearLayout agree_with_rules = (LinearLayout)findViewById(R.id.agreement_with_rules);
					        agree_with_rules .setVisibility(LinearLayout.GONE);
							
							Global_vars.url_step = 1;
						}
						else if (status.equals("1")) { // уже зарегистрирован
							// Status "1" skips code entry and marks setup done; "-1" shows the
							// lock message and closes without changing url_step.
							Global_vars.url_step = 2;
							finish();
						}
						else if (status.equals("-1")) 
						{
							Toast.makeText(getApplicationContext(), R.string.t_register_lock, Toast.LENGTH_LONG).show();
							
							SetupActivity.this.finish();
						}
			
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
					
				}
				else if (url_step == 1){
					try {
						
						JSONObject jObj;
						String response;
						String status;
						
						jObj = new JSONObject(http_reponse);
						// The step-1 reply nests its payload as a string under set_code, parsed a
						// second time on the next line.
						response = jObj.getString("set_code");
						jObj = new JSONObject(response);						
						
						// Clears the current order before new taxi settings are applied.
						Global_vars.id_order = null; // сбрасываем текущий заказ
						
						// подгружаем параметры такси
						if (!jObj.isNull("map_type")) { 
							if (!jObj.getString("map_type").equals("")){
								// Each setting is copied only when the key exists and is not JSON
								// null; map_type, c_address_format and dist_coef must also be
								// non-empty.
								Global_vars.map_type = Integer.parseInt(jObj.getString("map_type")); // тип карты
								MainActivity.updateTileSourceOfMap();
							}
						}
						
						if (!jObj.isNull("enter_end_address")) {							
								Global_vars.enter_end_address = jObj.getString("enter_end_address"); // вводить конечный адрес
						}
						
						if (!jObj.isNull("price_type")) {							
								Global_vars.price_type = jObj.getString("price_type"); // тип цены
						}
						
						if (!jObj.isNull("map_server_local")) {								
							Global_vars.map_server_local = jObj.getString("map_server_local"); // сервер карт
							// The map tile source is refreshed right after either map setting
							// changes.
							MainActivity.updateTileSourceOfMap();
						}
						
						if (!jObj.isNull("c_address_format")) {
							if (!jObj.getString("c_address_format").equals("")){								
								Global_vars.c_address_format = jObj.getString("c_address_format"); // формат адреса
							}
						}
						
						if (!jObj.isNull("dist_coef")) {
							if (!jObj.getString("dist_coef").equals("")){								
								Global_vars.dist_coef = jObj.getString("dist_coef"); // коэффициент расстояния
							}
						}
						
						if (!jObj.isNull("black_list")) {
							 String black_list = jObj.getString("black_list"); // проверка черного списка
								if (black_list.equals("t")){	
									
										// The dialog is built on MainActivity.context, not this
										// activity, and cannot be dismissed; its only button ends
										// the process with System.exit(1).
										AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.context);
										builder.setTitle(
												MainActivity.context.getResources().getString(
														R.string.t_black_list_info))
												.setMessage(
														MainActivity.context.getResources().getString(
																R.string.t_black_list_message))
												.setIcon(android.R.drawable.stat_notify_error)
												.setCancelable(false)
												.setNegativeButton(
														MainActivity.context.getResources().getString(
																R.string.t_adv_ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int id) {
																System.exit(1);
																dialog.cancel();
															}
														});
										AlertDialog alert = builder.create();
										alert.show();		
								}
						}		
						
						// сохраняем настройку ввода конечного адреса
						saveTaxiSetupToFile();	
						
						// заносим данные с тарифами		
						try {
							if (!jObj.isNull("car_types"))
							{
								// берем тарифы с сервера
								if (!jObj.getString("car_types").equals("")){							
									// Each array entry is split on "|"; for example, "3|Comfort"
									// gives {"3","Comfort"}, and element 1 goes into
									// car_types_only. The outer catch shows "No tarifs" for any
									// failure here.
									Global_vars.car_types = new String[((JSONArray) jObj.get("car_types")).length()][2];
									Global_vars.car_types_only = new String[((JSONArray) jObj.get("car_types")).length()];
									for (int i = 0; i < ((JSONArray) jObj.get("car_types")).length(); i++) {
										
										// типы машин
										Global_vars.car_types[i] = ((JSONArray) jObj.get("car_types")).getString(i).split("\\|");
										Global_vars.car_types_only[i] = Global_vars.car_types[i][1];
									}
									try {
									    // Writes the raw entries one per line to f_car_types in
									    // private mode, replacing the file.
									    FileOutputStream fos = openFileOutput(Global_vars.f_car_types, Context.MODE_PRIVATE);							  									   	
									    JSONArray json_car_types = (JSONArray) jObj.get("car_types");
									   
									    for (int i = 0; i < json_car_types.length(); i++) {									    	
											fos.write((json_car_types.getString(i) + "\n").getBytes());
										}
									   
									    fos.close();
									} 
									catch (FileNotFoundException e) {
											;
									} 
									catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "No tarifs", Toast.LENGTH_LONG).show();
						}
							
						// настраиваем тарифы из списка машин
						if (Global_vars.car_types_only != null)
						{
							// Runs only if car_types_only was ever filled, including by an earlier
							// load, and then rebuilds the spinner from it.
							MainActivity.cutCarTypes();

							// делаем после парсинга
							MainActivity.setupSpinner(Global_vars.car_types_only, MainActivity.context);	
						}
					
						
						// status is read after all settings are applied, so they are stored even
						// when registration ends with "-1".
						status = jObj.getString("status");
												
						if (status.equals("0")){
							
							Global_vars.url_step = 2;
							
							// The setup file holds phone and code, each followed by "|"; for
							// example, "0123456789|1234|".
							String temp_write = Global_vars.s_phone + '|' + Global_vars.s_code + '|';
							
							// то сохраняем инфу в файл
							try {
							    FileOutputStream fos = openFileOutput(Global_vars.f_setup, Context.MODE_PRIVATE);
							    fos.write(temp_write.getBytes());
							    fos.close();
							} 
							catch (IOException e) {
								;
							}
							
							// начальная вкладка с описанием приложения
							Intent intent = new Intent(MainActivity.context, TutorialActivity.class);
							// The tutorial is started from MainActivity.context, so it opens there
							// while this screen finishes.
							MainActivity.context.startActivity(intent);
							
							finish();
													
						}
						else if (status.equals("-1")) 
						{
							Toast.makeText(getApplicationContext(), R.string.t_register_lock, Toast.LENGTH_LONG).show();
							
							SetupActivity.this.finish();
						}
			
					} catch (JSONException e) {
						Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}

			}		
		}
	}
		
	/**
	 * Writes enter_end_address to f_taxi_setup, overwriting it. This runs on every step-1 reply,
	 * even when that key was missing.
	 */
	void saveTaxiSetupToFile(){
		try {
		    FileOutputStream fos = openFileOutput(Global_vars.f_taxi_setup, Context.MODE_PRIVATE);
		    fos.write(Global_vars.enter_end_address.getBytes());
		    fos.close();
		} 
		catch (FileNotFoundException e) {
			;
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	}
	
	/**
	 * While url_step is 0 and the text is exactly one character other than "0", shows a toast
	 * asking for a number that starts with zero, then clears the field.
	 */
	public class editTextWatcher implements TextWatcher {
		
		private TextView view;
		
		private editTextWatcher(View view){
			 this.view = (TextView)view;			
		}
		 
		 
		 @Override
		 public void onTextChanged(CharSequence s, int start, int before, int count){	 	   
		   if(Global_vars.url_step == 0 && s.toString().length() == 1 && !s.toString().equals("0")){
			   Toast.makeText(getApplicationContext(), "Номер необходимо вводить с нуля", Toast.LENGTH_LONG).show();
				 view.setText("");
		   }
	   }

	   @Override
	   public void beforeTextChanged(CharSequence s, int start, int count, int after){
		   
	   }
	   
	   @Override
	   public void afterTextChanged(Editable s) {	   	
		   
	   }	      
	   
	}

	
}
