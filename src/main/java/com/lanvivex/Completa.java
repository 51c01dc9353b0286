package com.lanvivex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Full information: the station's page in the WebView of layout wcompleta.
 */
public class Completa extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wcompleta);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("http://www.wind-data.example/");
	}
}
