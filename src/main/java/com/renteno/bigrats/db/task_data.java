/*
 * Public-field record that mirrors one mytask row in the form DBManager.add reads it. Neither
 * constructor sets _id, and filesize, watch and run have no field.
 */
package com.renteno.bigrats.db;

public class task_data {
    public int _id;
    public String title;
    public int complete;
    public String website;
    public String org_url;
    public String down_url;
    public long mid;
    public task_data(){
	      
	}
    /**
     * Parameter order puts mid before down_url, unlike the field order.
     */
    public task_data(String title,int complete,String website,String org_url,long mid,String down_url){
	           this.title = title;
	           this.complete=complete;
	           this.website = website;
	           this.org_url = org_url;
	           this.down_url=down_url;
	           this.mid = mid;
	}

}
