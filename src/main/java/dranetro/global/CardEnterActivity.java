/*
 * Shows a web page for card registration. onCreate reads the "reg_url" extra, turns on JavaScript
 * in the WebView and loads that address only when it is set, and onSkipClick closes the screen.
 */
package dranetro.global;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

public class CardEnterActivity extends Activity {
	private WebView mWebView;
	
	private String reg_url = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_view);
        setTitle("Регистрация карты");
        
        //получение параметров
		Bundle extras = getIntent().getExtras();
		  
		//если есть параметры
		if (extras != null) {
			reg_url = extras.getString("reg_url");
		}
		
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// A missing "reg_url" key gives null, while missing extras leave the field empty, so both
		// cases skip loading and leave the WebView blank.
		if (reg_url != null && !reg_url.equals("")) {
			//адрес задан - открываем страницу
			Log.i("OPEN","URL:"+reg_url);
			mWebView.loadUrl(reg_url);
		}
        
        
	}
	
	public void onSkipClick(View v) {
		finish();
	}


	
}
