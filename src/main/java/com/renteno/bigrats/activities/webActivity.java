/*
 * Activity that shows a WebView browser with back, home and reload buttons and an options menu.
 * onCreate loads the url stored in the bigratsapp application object, or the fixed home page when
 * that value is empty. The close item writes the current url back to the application object before
 * destroying the WebView, so the next launch resumes at that page. The chrome client drives the
 * progress bar, and the parse item hands the current url to addtaskActivity.
 */
package com.renteno.bigrats.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.renteno.bigrats.R;
import com.renteno.bigrats.bigratsapp;

public class webActivity extends Activity {
	private WebView webv;
	private ImageButton backButton;
	private ImageButton homeButton;
	private ImageButton reloadButton;
	private ProgressBar progressBar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myweb);
		webv=(WebView) findViewById(R.id.goodweb);
		progressBar = (ProgressBar) findViewById(R.id.progress_web);
		// The WebViewClient set further down replaces this one; either keeps link navigation
		// inside this WebView instead of opening another browser.
		webv.setWebViewClient(new WebViewClient());
		webv.getSettings().setJavaScriptEnabled(true);
		webv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
	    webv.getSettings().getUserAgentString();
	    webv.setWebChromeClient(new WebChromeClient()  
	    { 
	        @Override  
	        public void onProgressChanged(WebView view, int newProgress)  
	        {  
	        	super.onProgressChanged(view, newProgress);  
	            progressBar.setProgress(newProgress);  
	            progressBar.postInvalidate();  
	            // Any progress above zero shows the bar and 100 hides it. For example 40 shows it
	            // and 100 hides it, and a later load that reports 10 shows it again.
	            if(newProgress>0){
	            	progressBar.setVisibility(View.VISIBLE); 
	            }
	            if(newProgress==100){
	            	progressBar.setVisibility(View.GONE); 
	            }
	        }  
	    }); 
	    webv.setWebViewClient(new WebViewClient(){
            public void onPageFinished(WebView view, String url) {
	        	super.onPageFinished(view, url);
	        }
	    });
	    bigratsapp bf=(bigratsapp) getApplicationContext();
	   String weburl=bf.getweburl();
	   // getweburl must not return null here, since equals is called on its result; an empty value
	   // selects the home page.
	   if(weburl.equals(""))
		   webv.loadUrl("http://home.example/index.php");
	   else
		    webv.loadUrl(weburl);
	    backButton = (ImageButton) findViewById(R.id.web_back_button);
	    homeButton = (ImageButton) findViewById(R.id.web_home_button);
	    reloadButton = (ImageButton) findViewById(R.id.web_reload_button);
	    backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				webv.goBack();
			}
                     });
	    homeButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				webv.loadUrl("http://home.example/index.php");
			}
                     });
	    reloadButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				webv.reload();
			}
                     });
	    
	    
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_web, menu);
		return true;
	}
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean b;
	        // The back key first walks the WebView's history; only when there is no earlier page
	        // does the key fall through to the Activity's default handling.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webv.canGoBack()) {
	        	webv.goBack();
	            b = true;
	        }
	        else {
	            b = super.onKeyDown(keyCode, event);
	        }
	        return b;
	    }
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_web_refresh:
				webv.reload();
			break;
		case R.id.menu_web_close: {
			 // The url must be saved before destroy, because the WebView is not to be used once
			 // destroyed; onCreate loads this stored value next time.
			 bigratsapp bf=(bigratsapp) getApplicationContext();
			 bf.setweburl(webv.getUrl());
			 webv.removeAllViews();
			 webv.destroy();
			 finish();
		   }
			break;
		case R.id.menu_web_back:
		    	webv.goBack();
			   break;
		case R.id.menu_web_home:
 		        webv.loadUrl("http://home.example/index.php");
			    break;
		case R.id.menu_web_parse: {
			 // The page now shown travels as the extra "newurl", and this activity stays beneath
			 // addtaskActivity on the back stack.
			 Intent intent = new Intent();
	         intent.setClass(webActivity.this, addtaskActivity.class);
	         intent.putExtra("newurl", webv.getUrl());
	         startActivity(intent);
						}
			break;
		default:
			break;
		}
		// Every branch, handled or not, returns the superclass result instead of true.
		return super.onOptionsItemSelected(item);
	}
}
