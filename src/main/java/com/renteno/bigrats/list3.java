/*
 * Shows finished downloads in a list. When the view is created it queries completed rows from the
 * database, maps known site domains to display names, and adds each row to the adapter. It then
 * registers a receiver for the action com.renteno.bigrats.MainActivity2, so that later type-6
 * broadcasts append entries. The receiver is unregistered when the view is destroyed, which pairs
 * with that registration.
 */
package com.renteno.bigrats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.widgets.FileListAdapter;

public class list3 extends SherlockFragment {
	
	private FileListAdapter fileListAdapter;
    private ListView fileList;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contextView = inflater.inflate(R.layout.cfilelist, container, false);

        // A new adapter is made for each view, so entries added by the receiver last only as long
        // as this view.
        fileListAdapter = new FileListAdapter(getActivity());
        fileList = (ListView) contextView.findViewById(R.id.file_list);
        
        fileList.setAdapter(fileListAdapter);
        
        
		//Cursor:执行数据库查询返回的游标引用
		DBManager mgr = new DBManager(getActivity());
		// Rows come from query_complete; the cursor and the manager are closed once every row has
		// been copied into the adapter.
		Cursor cur = mgr.query_complete();

		if (cur != null && cur.getCount() > 0) {
			String title;
			String org_url;
			String website;
			String filesize;
			String watch;
			
			// Column indexes are looked up once before the loop, not per row.
			int title_i = cur.getColumnIndex("title");
			int org_url_i = cur.getColumnIndex("org_url");
			int website_i = cur.getColumnIndex("website");
			int filesize_i = cur.getColumnIndex("filesize");
			int watch_i = cur.getColumnIndex("watch");
			
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {

				title = cur.getString(title_i);
				org_url = cur.getString(org_url_i);
				website = cur.getString(website_i);
				filesize = cur.getString(filesize_i);
				watch = cur.getString(watch_i);

						 // Each domain check is independent; a domain not listed is shown as
						 // stored, and the display names carry surrounding spaces.
						 if(website.equals("youku.com")){
             
                         	website = " 优酷网 ";

						 }
                         if(website.equals("iqiyi.com")){
                        	 
                          	website = " 爱奇艺 ";
                        	 
                         }
                         if(website.equals("sohu.com")){
                        	 
                          	website = " 搜狐视频 ";
                        	 
                         }
                         if(website.equals("tudou.com")){
                        	 
                          	website = " 土豆网 ";
                        	 
                         }
                         if(website.equals("qq.com")){
                        	 
                          	website = " 腾讯视频 ";
                        	 
                         }
                         if(website.equals("letv.com")){
                        	 
                          	website = " 乐视网 ";
                        	 
                         }

				// Argument order is url, title, site, size, watch, and the receiver below uses the
				// same order.
				fileListAdapter.addItem(org_url,title,website,filesize,watch);

			}
		}
		// 关闭游标
		cur.close();
		mgr.closeDB();
		
		
		
		// register boradcast
		mReceiver = new MyReceiver ();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renteno.bigrats.MainActivity2");
		// Given a broadcast permission, only senders holding it are delivered; a null handler runs
		// onReceive on the main thread, so the adapter can be changed directly.
		getActivity().registerReceiver( mReceiver,filter, MainActivity.BROADCAST_PERMISSION, null);

         return contextView;
}


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);

                
        }

        @Override
        public void onDestroyView() {
                super.onDestroyView();
                // registered with the view in onCreateView
                getActivity().unregisterReceiver(mReceiver);
        }
        
        /**
         * Set in onCreateView and unregistered in onDestroyView.
         */
        private MyReceiver mReceiver ;
	// 定义一个广播接收器，过滤出需要的事件
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			handleIntent (intent);
		}
		private void handleIntent (Intent intent) {

			// Intents for other actions are ignored.
			if (intent == null || !intent.getAction().equals("com.renteno.bigrats.MainActivity2"))
				return;
			// A missing type defaults to -1, which matches no case.
			final int type = intent.getIntExtra("type", -1);
			
			switch (type) {
			case  6: {
		
		    	String url = intent.getStringExtra("url");
		    	String title = intent.getStringExtra("title");
				String website = intent.getStringExtra("website");
		    	String filesize = intent.getStringExtra("filesize");
		    	String watch = intent.getStringExtra("watch");
		    	boolean is_paused = intent.getBooleanExtra("is_paused", false);
		    	// Broadcasts without a URL add nothing, and the site value is added as sent,
		    	// without the domain-to-name mapping used for database rows.
		    	if (!TextUtils.isEmpty(url)) {
					fileListAdapter.addItem(url,title,website,filesize,watch);
		    	}
	   	     break;
	   	    }
			}
		}
	}
}
