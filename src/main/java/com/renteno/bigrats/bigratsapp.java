/*
 * Process-wide application object holding a mutable portal URL and two integers that start at 0,
 * each read and written through plain getters and setters.
 */
package com.renteno.bigrats;

import android.app.Application;

public class bigratsapp extends Application {
	 private String weburl="http://yf.portal.example/index.php";
	 private int dbw=0;
	 private int fbw=0;
       public String getweburl() {
                return weburl;
        }

        public void setweburl(String s) {
                this.weburl = s;
        }
        
        public int getdbw() {
            return dbw;
    }

    public void setdbw(int i) {
            this.dbw = i;
    }
    
    public int getfbw() {
        return fbw;
}

public void setfbw(int i) {
        this.fbw = i;
}
}
