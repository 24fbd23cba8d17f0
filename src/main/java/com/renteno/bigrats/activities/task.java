/*
 * Plain mutable holder for a named item with a url, a website, a ref and error text. Fields are
 * set through the five-argument constructor or the setters. toString returns the name alone, so
 * anything that renders the object with toString shows only the name.
 */
package com.renteno.bigrats.activities;

public class task {
	private String name;
	private String url;
	private String website;
	private String ref;
	private String errinfo;

	public String toString() {
		return name;
	}
	public task(){
		
	}
	/**
	 * Argument order differs from field order: errinfo comes fourth and ref fifth, so callers must
	 * pass the error text before the ref.
	 */
	public task(String name,String url,String website,String errinfo,String ref){
       this.name=name;
	   this.url=url;
	   this.website=website;
       this.ref=ref;
       this.errinfo=errinfo;
	}
	public String getName(){
		return name;
	}
	public String geterr(){
		return errinfo;
	}
	public void setName(String name){
		this.name=name;
	}
	public String geturl(){
		return url;
	}
	public void seturl(String url){
        this.url=url;
	}
    public  void setWebsite(String website){
    	this.website=website;
    }
    public String getWebsite(){
    	return website;
    }
    public void seterr(String errinfo){
    	this.errinfo=errinfo;
    }
    public String getref(){
    	return ref;
    }
    public void setref(String ref){
    	this.ref=ref;
    }
}
