/*
 * Downloads one video into a temporary ".download" file under the folder set by the "filepath"
 * preference, and renames it to the final .mp4 name when the task succeeds. doInBackground picks
 * the path by the website label. Three labels get a single HTTP download that resumes with a Range
 * header (download). Every other label gets a playlist download that fetches each segment, passes
 * it through TSInfo and appends it (download_m3u8). Both paths first re-resolve a url that no
 * longer answers 200, using a row in DBManager and a parse service whose reply is decoded and
 * parsed by gettask. Byte counts gather in the shared progress field, then go through
 * myPublishProgress and onProgressUpdate to the listener, while onCancelled's interrupt flag is
 * polled by the worker loops.
 */
package com.renteno.bigrats.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.renteno.bigrats.activities.task;
import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.error.FileAlreadyExistException;
import com.renteno.bigrats.error.NoMemoryException;
import com.renteno.bigrats.http.AndroidHttpClient;
import com.renteno.bigrats.utils.NetworkUtils;
import com.renteno.bigrats.utils.StorageUtils;
import com.renteno.bigrats.utils.TSInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The progress type carries kilobyte counts; the result is a byte count, or -1 when no download
 * path returned normally.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Long> {

	/**
	 * Bytes counted so far. In the single-file path only bytes written in this run are counted. In
	 * the playlist path it starts at the temp file's length.
	 */
	private long progress=0;
	public int progress_x=0;
	private static final boolean DEBUG = true;
	private static final String TAG = "DownloadTask";
	private DownloadTaskListener listener;
	private Context context;
	private long previousTime; //记录该线程前一次下载的时间，用于计算下载速度
	private long totalTime; //该线程总共下载的时间
	private long downloadPercent; //记录已下载文件大小占总大小的百分比
	private static final int BUFFER_SIZE = 8192;
	private long downloadSize; //记录已下载文件大小
	private long previousFileSize; //之前已经下载文件大小
	/**
	 * Subtracted from downloadSize in the speed formula. It is set to the temp file length only in
	 * the playlist path, so speed there counts only bytes fetched in this run.
	 */
	private long previousFileSize2; //之前已经下载文件大小
	private long totalSize; // 下载文件总大小
	private long networkSpeed; //下载速度
	/**
	 * Number of segment urls in the playlist, used to scale the size estimate.
	 */
	private int total;
	/**
	 * Parsed in the constructor, so an invalid url makes construction throw MalformedURLException.
	 */
	private URL URL;
	/**
	 * Holds only the four exception types that doInBackground catches by name; any other failure
	 * leaves it null while the result stays -1.
	 */
	private Throwable error = null;
	/**
	 * Set by onCancelled and polled between reads and between segments; a read already in progress
	 * still completes.
	 */
	private boolean interrupt = false;
	private String url;
	private String title;
	private String website;
	
	private File file;
	private File tempFile;
	
	public static final int INDEX_NOT_FOUND = -1;
	
	/** Represents the end-of-file (or stream). */
	private static final int EOF = -1;
	
	/**
	 * Milliseconds; used as download_xml2's timeouts and as copy's stall limit.
	 */
	public static final int TIME_OUT = 30000;
	/** 4 KB in bytes */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	/** The temporary filename suffix. */
	private static final String TEMP_SUFFIX = ".download";
	public static final int BUFSIZE = 8192;
	private String filesize;
	private String watch;
	/**
	 * Folder of the temp file and of the per-segment marker files in the playlist path.
	 */
	private String mypath;
	
    /**
     * Appends without counting bytes. The playlist path uses it because toByteArray already adds
     * each segment to progress, so counting here would add every byte twice.
     */
    private final class ProgressReportingOutputStream2 extends FileOutputStream{  
        public ProgressReportingOutputStream2(File file, boolean append)  
                throws FileNotFoundException {  
            super(file, append);  
        }    
        @Override  
        public void write(byte[] buffer, int byteOffset, int byteCount)  
                throws IOException {  
            super.write(buffer, byteOffset, byteCount);
        }
	}
    
    /**
     * Adds every written byteCount to progress, which is how the single-file path measures what
     * copy has stored.
     */
    private final class ProgressReportingOutputStream extends FileOutputStream{  
        public ProgressReportingOutputStream(File file, boolean append)  
                throws FileNotFoundException {  
            super(file, append);  
        }    
        @Override  
        public void write(byte[] buffer, int byteOffset, int byteCount)  
                throws IOException {  
            super.write(buffer, byteOffset, byteCount);  
            progress+=byteCount;
        }    
    }  
    
	/**
	 * The downloadDir argument is not read; the folder comes from the "filepath" preference, which
	 * defaults to the external storage root.
	 */
	public DownloadTask(Context context, String url, String downloadDir, DownloadTaskListener listener, String title,String website,String filesize,String watch)
			throws MalformedURLException {
		
		int x=1;
		SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE); 
		String SDCARD_ROOT = settings.getString("filepath",Environment.getExternalStorageDirectory().getAbsolutePath());
		String FILE_ROOT = SDCARD_ROOT + "/renteno_download/";
		
		this.url = url;
		this.title = title;
		this.website = website;
		this.mypath = FILE_ROOT;
		this.filesize = filesize;
		this.watch = watch;
		URL = new URL(url);
		this.listener = listener;
		
		String fileTitle = toFileName(title);
		String fileName = fileTitle + ".mp4";
		file = new File(FILE_ROOT, fileName);
		// Picks the first unused name: if "A.mp4" and "A(1).mp4" exist, the loop ends with
		// "A(2).mp4" and x at 3.
		while(file.exists()){
			fileName = fileTitle+"("+x+")"+".mp4";
			file = new File(FILE_ROOT, fileName);
			x++;
		}
				
		// The temp name keeps the chosen .mp4 name, e.g. "A(2).mp4.download", so onPostExecute can
		// rename it straight to file.
		tempFile = new File(FILE_ROOT, fileName + TEMP_SUFFIX);
		
		this.context = context;	
	}
	
	public DownloadTask(Context context, String url, String downloadDir, String title,String website,String filesize,String watch)
			throws MalformedURLException {
		// With a null listener; every listener call in this class checks for null first.
		this(context, url,downloadDir, null, title,website,filesize,watch);
	}
	
	/**
	 * String.valueOf turns a null title into "null". Replacing '/' keeps the title from adding
	 * directory levels to the path.
	 */
	private static String toFileName(String name) {
		return String.valueOf(name).replace("/", "|");
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public String getwebsite()
	{
		return website;
	}
	
	public String getfilesize()
	{
		return filesize;
	}
	
	public String getwatch()
	{
		return watch;
	}
	
	public boolean isInterrupt() {
		return interrupt;
	}

	public long getDownloadPercent() {
		return downloadPercent;
	}
    
	public long getDownloadSize() {
		// downloadSize covers only this run, so the bytes already in the temp file at resume are
		// added back.
		return downloadSize + previousFileSize;
	}
	
	public long getTotalSize() {
		return totalSize;
	}
	
	public long getDownloadSpeed() {
		return networkSpeed;
	}
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public DownloadTaskListener getListener()
	{
		return listener;
	}

	@Override
	protected void onPreExecute() {
		// Start time for the elapsed time and speed computed in onProgressUpdate.
		previousTime = System.currentTimeMillis();
		if(listener != null)
			listener.preDownload(this);
	}
	
	@Override
	protected Long doInBackground(Void... params) {
		long myresult = -1;
		try {
			
			// The labels carry two spaces on each side, the form gettask builds from an R tag's
			// source attribute, so an unpadded label falls through to the playlist path.
			if(website.equals("  乐视网  ") || website.equals("  QQ  ") || website.equals("  电影网  "))
			{
				myresult = download();
			}
			else
			{
				myresult = download_m3u8();
			}
		} catch (NetworkErrorException e) {
			error = e;
		} catch(FileAlreadyExistException e){
			error = e;
		} catch(NoMemoryException e){
			error = e;
		} catch(IOException e){
			error = e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myresult;
	}
	
@Override
	protected void onProgressUpdate(Integer... values) {
	
	// Only the one-value calls from myPublishProgress(1) update the figures; the two-value size
	// announcements are ignored here.
	if(values.length<=1){
		totalTime = System.currentTimeMillis() - previousTime;
		// The kilobyte count is turned back into bytes, so downloadSize is rounded down to a
		// multiple of 1024.
		downloadSize = values[0] * 1024;
		// Example: totalSize 10,000,000, downloadSize 2,048,000 and previousFileSize 3,000,000
		// give 100 × 5,048,000 / 10,000,000 = 50.
		downloadPercent = (100 * (downloadSize + previousFileSize))/ totalSize;
		// Bytes per millisecond since onPreExecute, which is roughly kilobytes per second.
		networkSpeed = (downloadSize - previousFileSize2)/totalTime;
		if (listener != null) {
			listener.updateProcess(this);
		}
	}
	}

	@Override
	protected void onPostExecute(Long result) {
		// The temp file is renamed only when a path returned a result, the task was not cancelled
		// and no error was stored. Otherwise errorDownload runs, and error may be null there.
		if (result != -1 && !interrupt && error == null) {
			tempFile.renameTo(file);
			if (listener != null) {
				listener.finishDownload(this);
			}
		}else {
			if(error!=null){
				Log.v(TAG, "下载失败"+error.getMessage());
			}
			if (listener != null) {
				listener.errorDownload(this, error);
			}
		}
	}
	
	@Override
	public void onCancelled() {
		super.onCancelled();
		// Sets the flag polled by copy, the segment loop and the wait-for-run loop.
		interrupt = true;
	}
	
    /**
     * Holds a whole segment in memory. Each chunk is added to progress, and progress is published
     * after the 10th, 20th and later reads, so a segment shorter than ten reads publishes nothing
     * here.
     */
    private byte[] toByteArray(InputStream input) throws IOException {  
        ByteArrayOutputStream output = new ByteArrayOutputStream();  
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];  
        int length = 0; 
        int i=0; 
        while ((length = input.read(buffer)) != EOF) {
            output.write(buffer, 0, length);
			progress += length;
            if(i==9)
            {
    			myPublishProgress(1);
            	i=0;
            }
            else
    			i++;
        }  
        return output.toByteArray();  
    }
    
    /**
     * Returns null instead of throwing for a bad url, a failed connect or a failed response read,
     * so the caller's retry loop only has to test for null. Connect and read time out after 3
     * seconds each.
     */
    public InputStream getInputStreamFromURL(String urlStr) throws Exception
    {  
        URL myurl = null;  
        HttpURLConnection urlConn =null;  
        InputStream inputStream = null;  
        
            try {
				myurl = new URL(urlStr);
			} catch (MalformedURLException e1) {
				return null;
			} 
            
            try {
				urlConn = (HttpURLConnection)myurl.openConnection();
			} catch (IOException e) {
				return null;
			}   
            
            urlConn.addRequestProperty("User-Agent","Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            urlConn.setRequestProperty("Pragma", "no-cache");
            urlConn.setRequestProperty("Cache-Control", "no-cache");  
            urlConn.setConnectTimeout(3000);  
            urlConn.setReadTimeout(3000);  
			try {
				urlConn.connect();
			} catch (IOException e) {
				return null;
			}  
            try {
				inputStream = urlConn.getInputStream();
			} catch (IOException e) {
				return null;
			}   
           
        return inputStream;  
    }
    
    /**
     * go 1 sends only the kilobytes done; any other value also sends the total in kilobytes. The
     * division by 1024 is integer division before Math.ceil, so 5000 bytes gives 4, not 5.
     */
    private void myPublishProgress(int go)
    {
    	
        if(go==1)
        {
			int progress_1 = (int) Math.ceil((progress / 1024));
			publishProgress(progress_1);
        }
        else
        {
			int progress_1 = (int) Math.ceil((progress / 1024));
			int totalSize_1 = (int) Math.ceil((totalSize / 1024));
			publishProgress(progress_1,totalSize_1);
        }
    }
    
    /**
     * Resolves the playlist url and waits until no other task has it running. It then appends the
     * segments not yet stored to the temp file, writing a marker file after each one so that a
     * later run can resume. The run flag is cleared in the outer finally block on every exit.
     */
    private long download_m3u8() throws Exception {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new NetworkErrorException("无效的网络,仅支持wifi环境");
		}
		
		// A url that does not answer 200 is looked up with getorgurl, which gives a source url and
		// mid. mid is a 1-based index into gettask's list, so mid 2 picks the second U entry. The
		// parse service is asked up to three times until it returns non-empty text.
		if(!isConnect(url))
		{
			DBManager mgr = new DBManager(context);
			Cursor cur = mgr.getorgurl(url);
	    	
			// On an empty cursor moveToFirst fails and getCount is 0, so no resolution is tried.
			cur.moveToFirst();
	    	if(cur.getCount()>0)
	    	{
	    		int down_url_i = cur.getColumnIndex("down_url");
	    		int mid_i = cur.getColumnIndex("mid");
	    		String down_url = cur.getString(down_url_i);
	    		int mid = cur.getInt(mid_i);
	    		String parse_api = "http://m.videoparse.example/parse_m3u8.php?url=";
    			String parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				if(parse_xml.equals(""))
				{
					parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				}
				if(parse_xml.equals(""))
				{
					parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				}
				List<task> mytask = null;
				try {
					// A decode or parse failure leaves mytask null and ends in the IOException
					// below.
					parse_xml = decryptRenteno(parse_xml);
					mytask = gettask(parse_xml);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(mytask == null || mytask.size() < mid)
				{
					// Closed here because the throw skips the closes that follow the if block.
					cur.close();
					mgr.closeDB();
					throw new IOException("视频地址解析失败");
				}
				String realurl = mytask.get(mid - 1).geturl();
			    
				DBManager mgr2 = new DBManager(context);
				// The new url is passed to setnewurl under the old one, and this task continues
				// with the new url.
				mgr2.setnewurl(url, realurl);
				mgr2.closeDB();
				url = realurl;
	    	}
			cur.close();
			mgr.closeDB();
		}

		try {
			// wait until no other task is running this url (no row: none is), then mark it as running
			while(true)
			{
				DBManager mgr2 = new DBManager(context);
				Cursor cur = mgr2.query_down_url(url);
				cur.moveToFirst();
				String myrun = "0";
				if(cur.getCount()>0)
				{
					int run_i = cur.getColumnIndex("run");
					myrun = cur.getString(run_i);
				}
				cur.close();
				mgr2.closeDB();
				if(myrun.equals("0"))
				{
					DBManager mgr3 = new DBManager(context);
					mgr3.updaterun(url, "1");
					mgr3.closeDB();
					break;
				}
					
				// Cancelling leaves the wait without setting the run flag. The return of 0 then
				// makes onPostExecute report an error, because interrupt is set.
				if(interrupt)
					break;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(interrupt)
			{
				return 0;
			}
			// Blank lines and lines starting with '#' are playlist tags; every other line is used
			// as a segment url as given, so it must be absolute for getInputStreamFromURL to open
			// it.
			String parse_xml = download_xml(url,url);
			String[] m3u8list = parse_xml.split("\n");
			List<String> urllist = new ArrayList<String>();
			String myin;
			for(int i=0;i<m3u8list.length;i++)
			{
				myin = m3u8list[i];
				if(myin.trim().length()==0)
					continue;
				String s = myin.substring(0, 1);
				if(!s.equals("#"))
				{
					urllist.add(myin);
				}
			}
			if(urllist.isEmpty())
			{
				throw new IOException("获取播放列表失败");
			}
			
			SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE); 
			String SDCARD_ROOT = settings.getString("filepath",Environment.getExternalStorageDirectory().getAbsolutePath());
			// Read again from the preferences; mypath must match where the marker files are looked
			// for below.
			String FILE_ROOT = SDCARD_ROOT + "/renteno_download/";
			mypath = FILE_ROOT;
					
			String fileTitle = toFileName(title);
			// Named from the title alone, without the constructor's .mp4 or numbered name, so a
			// later run of the same title finds the same temp file.
			tempFile = new File(FILE_ROOT, fileTitle + TEMP_SUFFIX);
		
			total = urllist.size();
			progress = 0;
			previousFileSize = 0;
			previousFileSize2 = 0;
			if (tempFile.exists()) {
				// progress starts at the stored length, so the size estimate below covers all
				// segments in the file. previousFileSize stays 0 because progress already includes
				// those bytes, and previousFileSize2 removes them from the speed.
				progress = tempFile.length();
				previousFileSize2 = tempFile.length();
			}
			
			OutputStream fileOutputStream = new ProgressReportingOutputStream2(tempFile, true);
			try {
				File myfile = null,myfile2 = null;
				
				TSInfo info;
				int firstSegment=0;
				long pcr = 0;
				ObjectInputStream objIn;  
				ObjectOutputStream objOut;
				FileInputStream in;
				FileOutputStream out;
				
				totalSize = 900000000; // shown until the first segment gives an estimate
				myPublishProgress(2);
				
				// resume from the first segment whose saved pcr file exists
				for(int i=0;i<urllist.size();i++)
				{
					// A file named "<title>.download.<i>" holds the serialized pcr saved after
					// segment i was appended. If ".download.3" exists, segments 0 to 3 are skipped
					// and the loop starts at 4.
					myfile = new File(mypath, fileTitle + ".download." + i);
					if(myfile.exists())
					{
						in=new FileInputStream(myfile);
						objIn=new ObjectInputStream(in);  
						Object pre_pcr = objIn.readObject();
						objIn.close();
						pcr = Long.valueOf(pre_pcr.toString() );
						firstSegment=i+1;
						break;
					}
				}
				
				// A saved pcr seeds TSInfo so the resumed segments continue from it; 0 means a
				// fresh start.
				if(pcr == 0)
				{
					info = new TSInfo();
				}
				else
				{
					info = new TSInfo(pcr);
				}
				
				for(int i=firstSegment;i<urllist.size();i++)
				{
					// The run flag is cleared and the marker is kept, because the cleanup below is
					// skipped when interrupted, so the next run resumes after the last stored
					// segment.
					if(interrupt)
					{
						DBManager mgr2 = new DBManager(context);
						mgr2.updaterun(url, "0");
						mgr2.closeDB();
						break;
					}
					if (!NetworkUtils.isNetworkAvailable(context)) {
						throw new NetworkErrorException("抱歉,目前仅支持在wifi环境下载");
					}
					long storage = StorageUtils.getAvailableStorage(SDCARD_ROOT);
					
					Log.i(null, "storage:" + storage + " totalSize:" + totalSize);
					// Skipped for the first segment of this run, because totalSize is still the
					// placeholder until one segment has been measured.
					if (i > firstSegment && totalSize - tempFile.length() > storage) {
						throw new NoMemoryException("SD卡空间不足.");
					}
					
					String myurl = urllist.get(i);
					InputStream is = null;
					int tries=1;
					// tries runs from 1 to 19, so up to 19 attempts; a stream sets it to 30 to
					// leave the loop.
					while(tries<20)
					{
						try {
							is = getInputStreamFromURL(myurl);
						} catch (Exception e1) {
							is = null;
						}
						if(is!=null)
						{
							tries=30;
						}
						else
							tries++;
					}
					if(is==null)
					{
		            	throw new NoMemoryException("网络异常,请稍后重启硕鼠再尝试下载");
					}
					
					try
					{
						// The whole segment passes through info.fixTs before it is appended, and
						// the marker is rewritten only after the append. A marker therefore never
						// names a segment that was not written.
						byte[] ts = toByteArray(is);  
						info.fixTs(ts);
						fileOutputStream.write(ts,0,ts.length);  
						// Deletes the previous segment's marker, so at most one marker is left
						// from this loop.
						if(myfile!=null)
							myfile.delete();
						if(myfile2!=null)
							myfile2.delete();
						try {
							myfile = new File(mypath, fileTitle + ".download." + i);
							pcr = info.getPcr();
							myfile2 = myfile;
							out =new FileOutputStream(myfile);
							objOut=new ObjectOutputStream(out);
							objOut.writeObject(pcr); 
							objOut.flush();
							objOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Average bytes per segment times the segment count. After index 4 with
						// progress 10,000,000 and 100 segments, it gives 2,000,000 × 100 =
						// 200,000,000.
						totalSize = (long) Math.ceil((progress / (i+1)) * total);
						myPublishProgress(2);
					}finally{
						is.close();
					}
				}
				
				if(!interrupt)
				{
					// After a complete pass every marker is removed, leaving only the temp file
					// for onPostExecute to rename.
					for(int i=0;i<urllist.size();i++)
					{
						myfile = new File(mypath, fileTitle + ".download." + i);
						if(myfile.exists())
						{
							myfile.delete();
						}
					}
				}
			}finally{
				fileOutputStream.close();
			}
			// Total bytes in the temp file, including those kept from an earlier run.
			return progress;
			
		}finally{
			DBManager mgr2 = new DBManager(context);
			mgr2.updaterun(url, "0");
			mgr2.closeDB();
		}
    }
    
    /**
     * Streams one url into the temp file, resuming from the temp file's length when the server
     * accepts a Range request. Returns the bytes copied in this run.
     */
    private long download() throws Exception {
		AndroidHttpClient client = null;
		OutputStream fileOutputStream = null;
		InputStream input = null;
		long length = 0;

		Log.v(TAG, "totalSize: " + totalSize);
		if (!NetworkUtils.isNetworkAvailable(context)) {
			throw new NetworkErrorException("无效的网络,仅支持wifi环境");
		}
		
		SharedPreferences settings = context.getSharedPreferences("setting", Context.MODE_PRIVATE); 
		String SDCARD_ROOT = settings.getString("filepath",Environment.getExternalStorageDirectory().getAbsolutePath());
		String FILE_ROOT = SDCARD_ROOT + "/renteno_download/";
		
		// Same re-resolution as in download_m3u8, up to three tries of the parse service.
		if(!isConnect(url))
		{
			DBManager mgr = new DBManager(context);
			Cursor cur = mgr.getorgurl(url);
	    	
			cur.moveToFirst();
	    	if(cur.getCount()>0)
	    	{
	    		int down_url_i = cur.getColumnIndex("down_url");
	    		int mid_i = cur.getColumnIndex("mid");
	    		String down_url = cur.getString(down_url_i);
	    		int mid = cur.getInt(mid_i);
	    		String parse_api = "http://m.videoparse.example/parse_m3u8.php?url=";
    			String parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				if(parse_xml.equals(""))
				{
					parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				}
				if(parse_xml.equals(""))
				{
					parse_xml = download_xml(parse_api + down_url,parse_api + down_url);
				}
				List<task> mytask = null;
				try {
					parse_xml = decryptRenteno(parse_xml);
					mytask = gettask(parse_xml);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(mytask == null || mytask.size() < mid)
				{
					cur.close();
					mgr.closeDB();
					throw new IOException("视频地址解析失败");
				}
				String myurl = mytask.get(mid-1).geturl();
			    
				DBManager mgr2 = new DBManager(context);
				mgr2.setnewurl(url, myurl);
				mgr2.closeDB();
				url = myurl;
	    	}
			cur.close();
			mgr.closeDB();
		}
		
		previousFileSize2 = 0;

		try {
			
			client = AndroidHttpClient.newInstance("Mozilla/5.0 (Linux; U; Android 4.2.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
			 
			HttpGet httpGet = new HttpGet(url);

			HttpResponse response = null;
			
			if (tempFile.exists()) {
				previousFileSize = tempFile.length();
				httpGet.addHeader("Range", "bytes=" + previousFileSize + "-");
				response = client.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == 200) {
					// the range was ignored and the whole file comes: start it again
					previousFileSize = 0;
					tempFile.delete();
				}
				// The body length plus the stored prefix, unless Content-Range gives the full
				// size: "bytes 1000-4999/5000" sets 5000.
				totalSize = response.getEntity().getContentLength() + previousFileSize;
				if (response.getFirstHeader("Content-Range") != null) {
					String contentRange = response.getFirstHeader("Content-Range").getValue();
					int index = contentRange.lastIndexOf("/");
					if (index != -1) {
						totalSize = Long.parseLong(contentRange.substring(index + 1)); 
					}
				}
				Log.v(TAG, "File is not complete, download now.");
				Log.v(TAG, "File length:" + tempFile.length() + " totalSize:" + totalSize);
			} else {
				tempFile.createNewFile();
				response = client.execute(httpGet);
				totalSize = response.getEntity().getContentLength();
				// Only logged; the download still goes on into the temp file.
				if (file.exists() && totalSize == file.length()) {
					Log.v(null, "Output file already exists. Skipping download.  " + file.getPath());
				}
			}
			
			long storage = StorageUtils.getAvailableStorage(SDCARD_ROOT);
			
			Log.i(null, "storage:" + storage + " totalSize:" + totalSize);
			// Compares the bytes still to fetch with the free space at the download root.
			if (totalSize - tempFile.length() > storage) {
				throw new NoMemoryException("SD卡空间不足.");
			}
				
			fileOutputStream = new ProgressReportingOutputStream(tempFile, true);
			myPublishProgress(2);
			input = response.getEntity().getContent();
			// copy returns -1 if either stream is null.
			length = copy(input, fileOutputStream);
			
		} catch (NoMemoryException e) {
			throw e;
		} catch (NetworkErrorException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("下载过程中遇到异常222", e);
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e2) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (Exception e2) {
				}
			}
			if (client != null)
				try {
					client.close();
				} catch (Exception e2) {
				}
		}
		return length;
	}

	/**
	 * Lowercase hex digits used by encryptRenteno.
	 */
	private static final char[] DIGITS_LOWER =  
	{  
	'0',  
	'1',  
	'2',  
	'3',  
	'4',  
	'5',  
	'6',  
	'7',  
	'8',  
	'9',  
	'a',  
	'b',  
	'c',  
	'd',  
	'e',  
	'f' 
	
	};
	
    /**
     * XORs byte i with keys[i % 256], so the key repeats every 256 bytes. Because XOR with the
     * same key undoes itself, the same function serves both encryptRenteno and decryptRenteno.
     */
    private static byte[] transformRenteno(byte[] bs) throws Exception  
    {  
        byte keys[] = new byte[256]; // 256-byte XOR key, placeholder values
        
        byte[] ret = new byte[bs.length];
        for(int i = 0; i < bs.length; i++) {
        	int j = i % 256;
        	byte k = keys[j];
        	byte b = (byte) (bs[i] ^ k);

            ret[i] = b;
        }
        
        return ret;  
    }
    
	public static String encryptRenteno(String content) throws Exception {

		// Base64.DEFAULT inserts line breaks, and these are transformed and hex-encoded along with
		// the data.
		byte[] bs = Base64.encode(content.getBytes("utf-8"), Base64.DEFAULT);
		bs = transformRenteno(bs);
		
		final StringBuilder ret = new StringBuilder();  
		for(int i = 0; i < bs.length; i++)  
		{  
		// Each byte becomes two lowercase hex digits, high nibble first: byte 0x3A becomes "3a".
		ret.append(DIGITS_LOWER[(bs[i] & 0xF0) >>> 4]);  
		ret.append(DIGITS_LOWER[bs[i] & 0x0F]);  
		} 
 

		return ret.toString();
	}
  
	/**
	 * Reverses encryptRenteno: hex pairs become bytes, which are transformed and then
	 * Base64-decoded as UTF-8. The trimmed input must have an even number of hex digits, or the
	 * pair loop reads past the end and throws.
	 */
	public static String decryptRenteno(String content) throws Exception {
	  
		content = content.trim();
		char[] data = content.toCharArray();
		int len = content.length();
		byte[] out = new byte[len>>1];
		
		for (int i = 0, j = 0; j < len; i++) {
			int f = Character.digit(data[j], 16) << 4;
			j++;
			f = f | Character.digit(data[j], 16);
			j++;
			out[i] = (byte) (f & 0xFF);
		}

		out = Base64.decode(transformRenteno(out), Base64.DEFAULT);
		return new String(out,"utf-8");
	}
	
	/**
	 * Takes the text between the first open and the first close after it. "a'm3u':'X'b" with open
	 * "'m3u':'" and close "'" gives "X". Returns "" when an argument is null or a delimiter is
	 * missing.
	 */
	public static String substringBetween(String str, String open, String close) {
        if (str != null && open != null && close != null) {
            int start = str.indexOf(open);
            if (start != INDEX_NOT_FOUND) {
                int end = str.indexOf(close, start + open.length());
                if (end != INDEX_NOT_FOUND) {
                    return str.substring(start + open.length(), end);
                }
            }
        }
        return "";
    }
	
	/**
	 * Walks the XML once. TYPE, ts, te, ref, title and R values persist across tags, so each U
	 * uses the values that appeared before it. The list is created at START_DOCUMENT, so a
	 * document with no U tags gives an empty list.
	 */
	public static List<task> gettask(String xml) throws Exception
	{
		List<task> mytasks = null;
		task mytask;
		XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = xmlPullParserFactory.newPullParser();
		parser.setInput(new StringReader(xml));
		
		int eventType = parser.getEventType();
		String name = "";
		String website = "";
		String type = "";
		String ts = "";
		String te = "";
		String ref = "";
		String myurl;
		String parse_json;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				mytasks = new ArrayList<task>();
				break;
			case XmlPullParser.START_TAG:
				if ("title".equals(parser.getName())) {
					name = parser.nextText();
				}
				if ("R".equals(parser.getName()) && parser.getAttributeName(0).equals("source")) {
					website = "  " + parser.getAttributeValue(0) + "  ";
				}
				// For CUSTOM, the U text is a page that is fetched with ref as Referer, once with
				// a desktop agent and then up to twice more. The url is cut out between ts and te,
				// or from an 'm3u':'...' pair, and "\/" is unescaped.
				if ("U".equals(parser.getName())) {
					if(type.equals("CUSTOM"))
					{
						myurl = parser.nextText();
						
						parse_json = download_xml2(myurl,ref);
						if(parse_json.equals(""))
						{
							parse_json = download_xml(myurl,ref);
						}
						if(parse_json.equals(""))
						{
							parse_json = download_xml(myurl,ref);
						}
						myurl = substringBetween(parse_json, ts, te);
						if(myurl.equals(""))
						{
							myurl = substringBetween(parse_json, "'m3u':'", "'");
						}
						myurl = myurl.replace("\\/", "/");
						name = name.replace("/", "|");
						mytask = new task();
						mytask.setName(name);
						mytask.setWebsite(website);
						mytask.seturl(myurl);
						mytasks.add(mytask);
					}
					else
					{
						myurl = parser.nextText();
						mytask = new task();
						mytask.setName(name);
						mytask.setWebsite(website);
						mytask.seturl(myurl);
						mytasks.add(mytask);
					}
				}
				if ("TYPE".equals(parser.getName())) {
					type = parser.nextText();
				}
				if ("ts".equals(parser.getName())) {
					ts = parser.nextText();
				}
				if ("te".equals(parser.getName())) {
					te = parser.nextText();
				}
				if ("ref".equals(parser.getName())) {
					ref = parser.nextText();
				}

				break;
			}
			eventType = parser.next();
		}
		return mytasks;
	}
    
	/**
	 * Joins the response lines with "\n", which also adds a final newline. Any failure is printed
	 * and returns "" or the text read so far, which is why callers treat "" as failure and retry.
	 */
	public static String download_xml(String urlStr,String referer)
	{
		StringBuffer sb = new StringBuffer();
	    BufferedReader buffer = null;
	    try{
	    	URL url = new URL(urlStr);  
	        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();  
	        urlConn.addRequestProperty("User-Agent","Mozilla/5.0 (Linux; U; Android 4.4.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
	        urlConn.setRequestProperty("Pragma", "no-cache");
	        urlConn.setRequestProperty("Cache-Control", "no-cache");
	        urlConn.setRequestProperty("Referer", referer);
	        urlConn.setConnectTimeout(10000);  
	        urlConn.setReadTimeout(10000);
	        urlConn.connect();
	        buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	        String line = null;
	        while((line = buffer.readLine()) != null) {
	            sb.append(line+"\n");
	        }
	    }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}  
        }
		return sb.toString();
	}
	
	/**
	 * Same as download_xml but with a desktop browser agent and 30-second timeouts; getInputStream
	 * makes the connection itself.
	 */
	public static String download_xml2(String urlStr,String referer)
	{
		StringBuffer sb = new StringBuffer();
	    BufferedReader buffer = null;
	    try{
	    	URL url = new URL(urlStr);  
	        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();  
	        urlConn.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:36.0) Gecko/20100101 Firefox/36.0");
	        urlConn.setRequestProperty("Pragma", "no-cache");
	        urlConn.setRequestProperty("Cache-Control", "no-cache");
	        urlConn.setRequestProperty("Referer", referer);
	        urlConn.setConnectTimeout(TIME_OUT);  
	        urlConn.setReadTimeout(TIME_OUT);
	        buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	        String line = null;
	        while((line = buffer.readLine()) != null) {
	            sb.append(line+"\n");
	        }
	    }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}  
        }
		return sb.toString();
	}
	
	/**
	 * True only for a 200 response. Any other status breaks out at once; only exceptions, such as
	 * a null or invalid url, lead to another of the 5 attempts.
	 */
	public synchronized boolean isConnect(String url) {
		boolean connect = false;
		if (url == null || url.length() <= 0) {
			connect = false;
		}
		for (int num = 0; num < 5; ++num) {
			try {
				// each task checks its own url: tasks run at once, so nothing here is shared
				URL testurl = new URL(url);
				HttpURLConnection con = (HttpURLConnection) testurl.openConnection();
				int state = con.getResponseCode();
				con.disconnect();
				System.out.println(num + "= " + state);
				if (state == 200) {
					connect = true;
				}
				break;
			} catch (Exception ex) {
				connect = false;
			}

		}

		return connect;
	}

	
	/**
	 * Copies in 8 KB reads until EOF or cancellation, publishing after each read and checking the
	 * network each time. A stall is detected through networkSpeed, which onProgressUpdate sets on
	 * the UI thread: once it reads 0, a timer starts, and if it is still 0 more than TIME_OUT ms
	 * later the copy throws. Any nonzero speed resets the timer.
	 */
	public long copy(final InputStream input, final OutputStream out) throws IOException, NetworkErrorException {
		if (input == null || out == null) {
			return -1;
		}
		long count = 0;
		int n = 0;
		byte[] buffer = new byte[BUFSIZE];
		if (DEBUG) {
			Log.v(TAG, "length" + previousFileSize);
		}
		long errorBlockTimePreviousTime = -1, expireTime = TIME_OUT;
		while (!interrupt && (n = input.read(buffer, 0, BUFSIZE)) != EOF) {
			out.write(buffer, 0, n);
			count += n;
			myPublishProgress(1);

			if (!NetworkUtils.isNetworkAvailable(context)) {
				throw new NetworkErrorException("无效网络,仅支持wifi环境");
			}
			
			if (networkSpeed == 0) {
				if (errorBlockTimePreviousTime > 0) {
					long expireTime2 = System.currentTimeMillis() - errorBlockTimePreviousTime;
					if (expireTime2 > expireTime) {
                        throw new ConnectTimeoutException("连接超时");
					}
				} else {
					errorBlockTimePreviousTime = System.currentTimeMillis();
				}
			} else {
				errorBlockTimePreviousTime = -1;
			}
		}
		return count;
	}
}
