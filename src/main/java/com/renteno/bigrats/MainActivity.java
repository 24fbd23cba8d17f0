/*
 * Hosts three tabbed pages in a swipeable pager and keeps the tab bar and the pager in step, each
 * listener callback moving the other to the same position. On creation it picks a download root,
 * saves it under the 'filepath' key of the private 'setting' preferences, and creates a
 * renteno_download folder beneath it. The options menu lets the user pick another root from the
 * mounted volumes and rewrites the same key. Mounted volumes come from reading /proc/mounts and
 * pruning nested mount points. Start-all and stop-all go out as permission-restricted broadcasts,
 * and the back key must be pressed twice within two seconds to exit.
 */
package com.renteno.bigrats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renteno.bigrats.activities.addtaskActivity;
import com.renteno.bigrats.activities.webActivity;
import com.renteno.bigrats.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    private ActionBar mActionBar;
    private ViewPager mViewPager;
    private String[] mTabTitles;
    private List<Fragment> mFragmentList;
    
    
    private Intent downloadIntent;
    /**
     * Window in milliseconds within which a second back press exits; see onKeyDown.
     */
    public static final long TWO_SECOND = 2000L;
    /** held by this app alone: its download broadcasts are sent and received with it */
    public static final String BROADCAST_PERMISSION = "com.renteno.bigrats.permission.BROADCAST";
    /**
     * Time of the last back press that showed the exit prompt; it starts at 0, so the first press
     * always falls outside the window.
     */
    long preTime;
    /**
     * Compared with KITKAT to decide whether a download root gets the app-specific
     * Android/data/<package>/files suffix.
     */
    public int sysVersion = Build.VERSION.SDK_INT;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_main);
        
        mFragmentList = new ArrayList<Fragment>();
        
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mViewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), mFragmentList));
        mViewPager.setOnPageChangeListener(this);
        // A limit of 4 is more than the neighbours any of the three pages can have, so every
        // fragment stays attached once created, and list3's receiver stays registered while other
        // tabs are shown.
        mViewPager.setOffscreenPageLimit(4);

        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab = mActionBar.newTab();
        tab.setText("下载");
        tab.setTabListener(this);
        // Tabs are added at explicit positions 0 to 2, and onTabSelected uses these positions as
        // pager indices.
        mActionBar.addTab(tab, 0);
        tab = mActionBar.newTab();
        tab.setText("管理");
        tab.setTabListener(this);
        mActionBar.addTab(tab, 1);
        tab = mActionBar.newTab();
        tab.setText("发现");
        tab.setTabListener(this);
        mActionBar.addTab(tab, 2);
        
        // Fragments are appended in tab order, so pager position i shows the fragment for tab i.
        Fragment f1 = new list2();
        mFragmentList.add(f1);
        
        Fragment f2 = new list3();
        mFragmentList.add(f2);
        
        Fragment f3 = new list4();
        mFragmentList.add(f3);

        // Makes the system create this app's files directory on primary external storage; on
        // KitKat and later the roots below point into that Android/data/<package>/files path.
        getExternalFilesDir(null);
        
     // check SD Card
        if (!StorageUtils.isSDCardPresent()) {
        	Toast.makeText(this, "未发现SD卡", Toast.LENGTH_LONG).show();
        } else if (!StorageUtils.isSdCardWrittenable()) {
        	Toast.makeText(this, "SD卡不能读写", Toast.LENGTH_LONG).show();
        } else {
        	

    		// Every mount other than the legacy emulated path and the primary root overwrites
    		// defaultRoot, so the last such volume wins. Example: mounts [/storage/emulated/0,
    		// /storage/sdcard1] with primary /storage/emulated/0 on API 19 give
    		// /storage/sdcard1/Android/data/<package>/files; with no other volume the bare primary
    		// root is kept.
    		List<String> mylist = getSDCardPath();
    		
    		String pkName = this.getPackageName();
    		String defaultRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    		for(String k: mylist){
    			if(!k.equals("/storage/emulated/legacy") & !k.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
             		defaultRoot=k;
             		 if(sysVersion>=Build.VERSION_CODES.KITKAT){
             	    	defaultRoot += "/Android/data/"+pkName+"/files";
             	    	 }
             	 }
    			}
          	  SharedPreferences settings = getSharedPreferences("setting",MODE_PRIVATE);
                // A previously saved choice takes precedence, so defaultRoot matters only when
                // nothing is stored yet.
                String SDCARD_ROOT = settings.getString("filepath", defaultRoot);
                // A saved bare primary root gets the suffix on KitKat and later, matching the path
                // the settings dialog offers for primary storage; an already suffixed path no
                // longer equals the root, so the suffix is never added twice.
                if (SDCARD_ROOT.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
                	 if(sysVersion>=Build.VERSION_CODES.KITKAT){
               	    	SDCARD_ROOT += "/Android/data/"+pkName+"/files";
               	    	 }
                	}
                
                SharedPreferences.Editor editor = settings.edit();
 			    editor.putString("filepath", SDCARD_ROOT);
 		        // commit writes synchronously, so the settings dialog reads the normalized value.
 		        editor.commit();
                 	
    			String FILE_ROOT = SDCARD_ROOT+"/renteno_download/";
    			File dirFile = new File(FILE_ROOT); 
    			// mkdirs also creates missing parents such as the Android/data path.
    			if (!dirFile.exists() && !dirFile.isDirectory()) {  
    			    dirFile.mkdirs(); 
    			}
        }
        

    }
 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        case R.id.menu_search: {
            Intent intent = new Intent(this, webActivity.class);
            startActivity(intent);
            break;
        }

        case R.id.menu_add: {
            Intent intent = new Intent(this, addtaskActivity.class);
            startActivity(intent);
           
            break;
        }
        // Start-all is the action com.renteno.bigrats.MainActivity with type 11; only receivers
        // holding BROADCAST_PERMISSION get it.
        case R.id.menu_allstart: {
            Intent downloadIntent = new Intent("com.renteno.bigrats.MainActivity");
          	downloadIntent.putExtra("type", 11);
          	sendBroadcast(downloadIntent, BROADCAST_PERMISSION);
            
            break;
        }
        // Stop-all uses the same action with type 12.
        case R.id.menu_allstop: {
        	Intent downloadIntent2 = new Intent("com.renteno.bigrats.MainActivity");
          	downloadIntent2.putExtra("type", 12);
          	sendBroadcast(downloadIntent2, BROADCAST_PERMISSION);
        	
            break;
        }
        case R.id.menu_myset: {
        	
        	
        	
    		// Labels are numbered from 1 over the same mount scan as onCreate, skipping the legacy
    		// emulated path; on KitKat and later both the label and the comparison path carry the
    		// app-specific suffix.
    		List<String> mylist = getSDCardPath();
    		ArrayList<String> al=new ArrayList<String>();
    		int sdx=1, sdi=0;
    		boolean exts = false;
    		String path;
    		String pkName = this.getPackageName();
    		
    		 SharedPreferences settings = getSharedPreferences("setting",MODE_PRIVATE);
 	    	
    		 // The default is the bare primary root, used only when onCreate never saved a value.
    		 String SDCARD_ROOT = settings.getString("filepath", Environment.getExternalStorageDirectory().getAbsolutePath());
       		   String FILE_ROOT = SDCARD_ROOT+"/renteno_download/";
          	
    		for(String k: mylist){
    			if(!k.equals("/storage/emulated/legacy")){
    				if(k.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
    					exts = true;
    					}
    				path = k;
    				if(sysVersion<Build.VERSION_CODES.KITKAT){
    					 k = "储存位置" + sdx + ":"+ k;
    				 }else{
    					 k = "储存位置" + sdx + ":"+ k + "/Android/data/"+pkName+"/files";
    					 path += "/Android/data/"+pkName+"/files";
    				 }
    				 // sdi is the zero-based position of the entry matching the saved root, so the
    				 // dialog preselects it; it stays 0 when nothing matches.
    				 if(path.equals(SDCARD_ROOT)){
   			    		sdi=sdx-1;
   			    	}
    				sdx++;
    				al.add(k);
    			}
    		}
    		// When the primary root is missing from the mount list, it is appended as the last
    		// numbered entry, with the same suffix rule and preselection check.
    		if(!exts){
    			String label;
    			if(sysVersion<Build.VERSION_CODES.KITKAT){
    				label = "储存位置" + sdx + ":"+ Environment.getExternalStorageDirectory().getAbsolutePath();
    				if(Environment.getExternalStorageDirectory().getAbsolutePath().equals(SDCARD_ROOT)){
    		    		sdi=sdx-1;
    		    	}
    			 }else{
    				 label = "储存位置" + sdx + ":"+ Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+pkName+"/files";
    				 if((Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+pkName+"/files").equals(SDCARD_ROOT)){
    		    		sdi=sdx-1;
    		    	}
    			 }
    			al.add(label);
    			}
    		
    		
    		final String[] strArr = al.toArray(new String[0]); 
    			  
    			 new AlertDialog.Builder(MainActivity.this)
    	                .setTitle("设置下载目录")
    	                .setIcon(android.R.drawable.ic_dialog_info)
    	                .setSingleChoiceItems(strArr, sdi,
    	                  new DialogInterface.OnClickListener() { 
    	                    public void onClick(DialogInterface dialog, int which) { 
    	                    	 // Recovers the path by removing the numbered prefix; only numbers
    	                    	 // 1 to 10 are removed, so an eleventh or later entry would keep
    	                    	 // its prefix. Example: the entry numbered 2 for /storage/sdcard1
    	                    	 // yields /storage/sdcard1.
    	                    	 String sdpath = al.get(which).replace("储存位置1:", "").replace("储存位置2:", "").replace("储存位置3:", "").replace("储存位置4:", "").replace("储存位置5:", "").replace("储存位置6:", "").replace("储存位置7:", "").replace("储存位置8:", "").replace("储存位置9:", "").replace("储存位置10:", "");
    	                    	
                  	  SharedPreferences settings = getSharedPreferences("setting",MODE_PRIVATE);
     			      SharedPreferences.Editor editor = settings.edit();
     			    		editor.putString("filepath", sdpath);
     		                // The value is committed before it is read back, so SDCARD_ROOT below
     		                // is the path just chosen.
     		                editor.commit(); 
                       
     		        String SDCARD_ROOT = settings.getString("filepath", Environment.getExternalStorageDirectory().getAbsolutePath());
       		   String FILE_ROOT = SDCARD_ROOT+"/renteno_download/";
      			File dirFile = new File(FILE_ROOT); 
      			if (!dirFile.exists() && !dirFile.isDirectory()) {  
      			    dirFile.mkdirs(); 
      			}
 		        
    	                     dialog.dismiss();
    	                   } 
    	                }
    	            )
    	            .setNegativeButton("取消", null)
    	            .show();
            break;
        }
        }
        
        // Handled items also fall through to the superclass result instead of returning true
        // directly.
        return super.onOptionsItemSelected(item);
    }
 
    @Override
    protected void onResume() {
        super.onResume();
    }
 
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
 
    @Override
    protected void onPause() {
        super.onPause();
    }
 
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
 
    /**
     * 操作ActionBar导致head中tab选中状态改变
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The tab position maps straight to the pager page, and onPageSelected does the reverse.
        mViewPager.setCurrentItem(tab.getPosition());
    }
 
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
 
    }
 
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
 
    }
 
    /**
     * 滑动ViewPager成功，同步actionBar
     */
    @Override
    public void onPageSelected(int position) {
        // Keeps the tab bar in step after a swipe.
        mActionBar.setSelectedNavigationItem(position);
    }
 
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
 
    }
 
    @Override
    public void onPageScrollStateChanged(int arg0) {
 
    }
    //监听按键动作
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The first press, or one more than two seconds after the last prompt, shows a prompt,
            // records its time and consumes the key. Example: prompt at 10000 ms; a press at 11500
            // differs by 1500 and exits, while one at 12500 differs by 2500 and prompts again.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    long currentTime = new Date().getTime();
                    if ((currentTime - preTime) > TWO_SECOND) {
                            Toast.makeText(this, "再次点击键退出程序.", Toast.LENGTH_SHORT).show();
                            preTime = currentTime;
                            return true;
                    } else {
                            // finish followed by System.exit(0) ends the whole process, not just
                            // this activity.
                            this.finish();
                            System.exit(0);
                    }
            }
            // Keys other than back get default handling.
            return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Takes the second space-separated field of each /proc/mounts line as a mount point and keeps
     * readable, writable directories. Any exception, including a line with fewer than two fields,
     * stops the scan and appends the primary external storage root to whatever was already
     * collected.
     */
    public static List<String> getSDCardPath() { 
        List<String> sdcardPaths = new ArrayList<String>();
        String cmd = "cat /proc/mounts"; 
        Runtime run = Runtime.getRuntime(); 
        BufferedInputStream 	in = null; 
        BufferedReader inBr = null; 
          try { 
            Process p = run.exec(cmd); 
            in = new BufferedInputStream(p.getInputStream()); 
            inBr = new BufferedReader(new InputStreamReader(in)); 
            String lineStr; 
            while ((lineStr = inBr.readLine()) != null) 
            { 
              // 获得命令执行后在控制台的输出信息 
            	  String result = TextUtils.split(lineStr, " ")[1];
                        File file = new File(result);
                        //可能有多个sd卡的mount信息，选择其中一个可用的sd卡
                        if (file.isDirectory() && file.canRead() && file.canWrite()) {
                                sdcardPaths.add(result);
                        }
              // 检查命令是否执行失败。 
              if (p.waitFor() != 0 && p.exitValue() == 1) 
              { 
                // p.exitValue()==0表示正常结束，1：非正常结束 
              } 
            } 
            inBr.close(); 
            in.close(); 
        } catch (Exception e) { 
                sdcardPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());   
        } 
        // Pruning runs on both the scanned list and the fallback list.
        optimize(sdcardPaths); 
        return sdcardPaths; 

      } 

      /** 对列表结果进行优化。由于Android不同的文件系统中，在不同目录挂载卷使用 */ 
      private static void optimize(List<String> sdcaredPaths) { 
        // The early return on an empty list keeps the last-item lookup below from indexing -1.
        if (sdcaredPaths.size() == 0) { 
          return; 
        } 
        // Each entry removes every later entry that contains it as a substring, not only as a path
        // prefix, and i-- re-checks the slot shifted in after a removal. Example: [/mnt/sdcard,
        // /mnt/sdcard/ext] becomes [/mnt/sdcard].
        for (int index = 0; index < sdcaredPaths.size() - 1; index++) { 
          String containsItem = sdcaredPaths.get(index); 
          for (int i = index + 1; i < sdcaredPaths.size(); i++) { 
            if (sdcaredPaths.get(i).contains(containsItem)) { 
              sdcaredPaths.remove(i); 
              i--; 
            } 
          } 
        } 

        // Earlier entries that contain the last entry are removed, walking backwards so removals
        // never shift unvisited indices. Example: [/a/b, /a] becomes [/a].
        String lastItem = sdcaredPaths.get(sdcaredPaths.size() - 1); 
        for (int i = sdcaredPaths.size() - 2; i >= 0; i--) { 
          if (sdcaredPaths.get(i).contains(lastItem)) { 
            sdcaredPaths.remove(i); 
          } 
        } 
      } 

 


}
