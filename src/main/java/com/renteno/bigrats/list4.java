/*
 * Embeds the portal's discover page in a JavaScript-enabled WebView and intercepts navigation.
 * Links whose URL contains the portal's redirect prefix start addtaskActivity with the prefix
 * stripped, passed as the 'newurl' extra. Other anchor or unknown-type navigations load in the
 * same view, and any other hit type is left to the WebView.
 */
package com.renteno.bigrats;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.renteno.bigrats.activities.addtaskActivity;

public class list4 extends SherlockFragment {
       
       WebView webv;
       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
              super.onCreate(savedInstanceState);
               View contextView = inflater.inflate(R.layout.web, container, false);
               
               webv = (WebView)contextView.findViewById(R.id.webv);
        	   // JavaScript is enabled so the portal's scripted pages work.
        	   webv.getSettings().setJavaScriptEnabled(true); 
        	   webv.setWebChromeClient(new WebChromeClient()); 
        	   webv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
        	   webv.setWebViewClient(new WebViewClient(){

        	   @Override
        	   public boolean shouldOverrideUrlLoading(WebView view, String url)
        	   {
        	   		   	
        	   		  // The hit test reflects the last touched element, which tells link taps
        	   		  // apart from other navigation.
        	   		  int hitType = webv.getHitTestResult().getType();
       		    	if (hitType == WebView.HitTestResult.SRC_ANCHOR_TYPE)
       		    	{
       		    		//hit an a link
       		    		if(url.indexOf("http://yf.portal.example/go.php?url=")>=0){
       		    			// replace strips every occurrence of the prefix, so the prefix
       		    			// followed by a target URL leaves just that target URL.
       		    			String newurl = url.replace("http://yf.portal.example/go.php?url=", "");
       		    			//访问地址
       		    			Intent intent = new Intent(getActivity(), addtaskActivity.class);
       		                intent.putExtra("newurl", newurl);
       		            	list4.this.getActivity().startActivity(intent);
       		    			 
       		    		}else{
       		    		// Links without the prefix stay inside this WebView instead of opening a
       		    		// separate browser.
       		    		view.loadUrl(url);
       		    		 
                        }
       	   		} else if (hitType == WebView.HitTestResult.UNKNOWN_TYPE)
       	   		{
       	   			// Unknown-type navigations get the same prefix check as link taps.
       	   			if(url.indexOf("http://yf.portal.example/go.php?url=")>=0){
       	   				String newurl = url.replace("http://yf.portal.example/go.php?url=", "");
           		    	//访问地址
       	   				Intent intent = new Intent(getActivity(), addtaskActivity.class);
    		                intent.putExtra("newurl", newurl);
    		            	list4.this.getActivity().startActivity(intent);
           		    	 
       	   			}else{
       	   			view.loadUrl(url);
       	   			}
       	   		} else {
       	   			// Other hit types return false, so the WebView loads the URL itself.
       	   			return false;
       	   		}
       	   		// Returning true marks the URL as handled here, either by starting the activity or
       	   		// by calling loadUrl.
       	   		return true;
        	   }

        	  });
               
               // The first page loads each time the view is created.
               webv.loadUrl("http://yf.portal.example/discover.php");
               return contextView;       }
       @Override
       public void onActivityCreated(Bundle savedInstanceState) {
              super.onActivityCreated(savedInstanceState);
       }
}
