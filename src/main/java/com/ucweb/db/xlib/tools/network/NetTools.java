/*
 * Holds static helpers for the rest of the app: blocking and background HTTP GET/POST that return
 * the response body as text, checks of network state and type through ConnectivityManager,
 * readable totals of this app's sent and received traffic, and parsing of file sizes and URL file
 * names. The GET/POST helpers strip carriage returns from the body. They return "" when the status
 * is not 200, and their background forms report through NetCallbackListener instead.
 * getNetConnectionType() and the traffic helpers read the current activity from AppManager, so one
 * must be registered before they are called.
 */
package com.ucweb.db.xlib.tools.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import com.ucweb.db.xlib.AppManager;
import com.ucweb.db.xlib.impl.NetCallbackListener;
import com.ucweb.db.xlib.tools.DBLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetTools {
	
	public static final String TAG = "NetTools";

	/**没有网络连接*/
	public static final int CONNECTIONTYPE_CLOSED = 0;
	/**GPRS网络*/
	public static final int CONNECTIONTYPE_GPRS = 1;
	/**WIFI网络*/
	public static final int CONNECTIONTYPE_WIFI = 2;
	
	/**
	 * 使用默认的http协议发送get请求
	 */
	public static String defaultHttpGet(String url)throws Exception{
		String result = "";
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		// Both connect and read timeouts are 5 seconds; a timeout surfaces as an exception thrown
		// to the caller, not as an empty result.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpGet get = new HttpGet(url);
		HttpResponse res = client.execute(get);		
		// Any status other than 200 logs the body and leaves result as "", so callers cannot tell
		// an error page from an empty 200 body.
		if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)	
			result = EntityUtils.toString(res.getEntity()).replaceAll("\r", "");
		else
			DBLog.e(EntityUtils.toString(res.getEntity()).replaceAll("\r", ""));
		return result;
	}
	
	
	/**
	 * 使用默认方式Post方式请求
	 */
	public static String defaultHttpPost(String url, Map<String, String> paramMap) throws Exception{
		String result = "";
	
		HttpPost post = new HttpPost(url);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A null paramMap throws NullPointerException here; an empty map posts an empty form body.
		Iterator<Entry<String, String>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<String, String> entry = iter.next();
			DBLog.v(entry.getKey() + ":" + entry.getValue());
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		
		// Values are form-encoded as UTF-8, e.g. {"a":"x y"} becomes the body a=x+y.
		post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		// Unlike defaultHttpGet, no timeouts are set on this client, so the HttpClient defaults
		// apply.
		HttpResponse res = new DefaultHttpClient().execute(post);
		if(res.getStatusLine().getStatusCode() == HttpStatus.SC_OK)	
			result = EntityUtils.toString(res.getEntity()).replaceAll("\r", "");
		else
			DBLog.e(EntityUtils.toString(res.getEntity()).replaceAll("\r", ""));
			
		return result;
	}
	
	/**
	 * 判断网络是否可用
	 * @param context	上下文
	 * @return true:网络可用  false:网络不可用
	 */
	public static boolean isNetAvailable(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean noConnection = true;
		if(connectivityManager!=null){
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Requires an active network that is connected, not merely available or connecting.
			if(activeNetInfo != null && activeNetInfo.isConnected())
				noConnection = false;
		}else{
			DBLog.e("connectivityManager == null");
		}
		return !noConnection;
	}
	
	/**
	 * 获取网络连接类型
	 * @return
	 * 0 : 无网络连接 1 : gprs网络连接 2 : wifi网络连接 3 : 其他网络连接
	 */
	public static int getNetConnectionType(){
		int connectionType = CONNECTIONTYPE_CLOSED;
		try {
			// Any failure, including no current activity, is swallowed and reported as
			// CONNECTIONTYPE_CLOSED (0).
			connectionType = getNetConnectionType(AppManager.getAppManager().getCurActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connectionType;
	}
	
	/**
	 * 获取网络连接类型
	 * @param context 上下文 
	 * @return
	 * 0 : 无网络连接 1 : gprs网络连接 2 : wifi网络连接 3 : 其他网络连接
	 */
	public static int getNetConnectionType(Context context)throws Exception{
		int connectionType = CONNECTIONTYPE_CLOSED;
		ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conManager != null){
			NetworkInfo network = conManager.getActiveNetworkInfo();
			if (network != null) {
				// An active network that is not available yields 0, and so does having no active
				// network at all.
				boolean bisConnFlag = network.isAvailable();
				// 网络不可用
				if (!bisConnFlag) {
					connectionType = CONNECTIONTYPE_CLOSED;
				} else {
					try {
						NetworkInfo mobileNetInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						if (mobileNetInfo != null) {
							NetworkInfo.State mobile = mobileNetInfo.getState();
							if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
								connectionType = CONNECTIONTYPE_GPRS;
							}
						}
						// Wi-Fi is checked after mobile, so when both are connected or connecting
						// the result is CONNECTIONTYPE_WIFI (2).
						NetworkInfo wifiNetInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (wifiNetInfo != null) {
							NetworkInfo.State wifi = wifiNetInfo.getState();
							if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
								connectionType = CONNECTIONTYPE_WIFI;
							}
						}
						// Neither mobile nor Wi-Fi up while a network is available yields 3, the
						// "other" connection type.
						if (connectionType != CONNECTIONTYPE_GPRS && connectionType != CONNECTIONTYPE_WIFI) {
							connectionType = 3;
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// 无法获取ConnectivityManager时按GPRS处理
			connectionType = CONNECTIONTYPE_GPRS;
		}
		return connectionType;
	}
	
	
	/**
	 * 获取该程序的发送的流量数据
	 * @return
	 */
	public static String getAppTxBytes() {
		String appTxBytes = "";
		AppManager appManager = AppManager.getAppManager();
		PackageManager pm = appManager.getCurActivity().getPackageManager(); 
		try {
			ApplicationInfo ai = pm.getApplicationInfo(appManager.getCurActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			// TrafficStats counts bytes for the whole UID since boot, not only for this process's
			// lifetime.
			long s = TrafficStats.getUidTxBytes(ai.uid); 
			DecimalFormat fnum  =   new  DecimalFormat("##0.00"); 
			Double appSendByte = Double.parseDouble(String.valueOf(s));
			// Example: 500 gives "500.0 B" (the Double prints with one decimal), 1536 gives "1.50
			// KB", 2097152 gives "2.00 M".
			if(appSendByte < 1024.0) {
				appTxBytes = appSendByte + " B";
			}else if (1024.0 <= appSendByte && appSendByte < 1048576.0) {
				appTxBytes = fnum.format(appSendByte / 1024.0) + " KB";
			}else if(1048576.0 <= appSendByte) {
				appTxBytes = fnum.format(appSendByte / 1024.0 / 1024.0) + " M";
			}
		} catch (NameNotFoundException e) {
			// A missing package leaves the result as "".
			e.printStackTrace();
		}
		return appTxBytes ;
	}
	/**
	 * 获取该程序的接收的流量数据
	 * @return
	 */
	public static String getAppRxBytes() {
		String appRxBytes = "";
		AppManager appManager = AppManager.getAppManager();
		PackageManager pm = appManager.getCurActivity().getPackageManager(); 
		try {
			ApplicationInfo ai = pm.getApplicationInfo(appManager.getCurActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
			// Same scaling as getAppTxBytes, applied to received bytes; an unsupported counter
			// (-1) falls in the first branch and prints "-1.0 B".
			long s = TrafficStats.getUidRxBytes(ai.uid); 
			DecimalFormat fnum  =   new  DecimalFormat("##0.00"); 
			Double appReceivedBytes = Double.parseDouble(String.valueOf(s));
			if(appReceivedBytes < 1024.0) {
				appRxBytes = appReceivedBytes + " B";
			}else if (1024.0 <= appReceivedBytes && appReceivedBytes < 1048576.0) {
				appRxBytes = fnum.format(appReceivedBytes / 1024.0) + " KB";
			}else if(1048576.0 <= appReceivedBytes) {
				appRxBytes = fnum.format(appReceivedBytes / 1024.0 / 1024.0) + " M";
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appRxBytes ;
	}
	
	
	/**
	 * 异步使用默认的http协议发送get请求
	 */
	public static void defaultHttpGetAsy(final String url, NetCallbackListener<String> callback){
		
		final NetCallbackListener<String> nc = callback;
		new Thread(){
			public void run() {
				try {
					// Runs on the worker thread, not the caller's thread, and sits inside the try,
					// so an exception thrown by onCreate is reported as onError("-1").
					nc.onCreate("");
					HttpClient client = new DefaultHttpClient();
					HttpParams httpParams = client.getParams();
					// Connect timeout is 6 seconds here, against 5 in the blocking version; the
					// read timeout stays at 5 seconds.
					HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
					HttpConnectionParams.setSoTimeout(httpParams, 5000);
					// Locking on the class makes all background GETs execute one at a time,
					// although each one builds its own client before waiting for the lock.
					synchronized (NetTools.class) {
						HttpGet get = new HttpGet(url);	
						HttpResponse res = client.execute(get);
						if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String result = EntityUtils.toString(res.getEntity()).replaceAll("\r", "");
							nc.onFinish(result);
						}else {
							DBLog.e(EntityUtils.toString(res.getEntity()).replaceAll("\r", ""));
							// The error argument is the HTTP status as text, e.g. "404"; thrown
							// exceptions give "-1" instead.
							nc.onError(res.getStatusLine().getStatusCode()+"");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					nc.onError("-1");
				}
			};
		}.start();
	}
	
	
	/**
	 * 异步使用默认方式Post方式请求
	 */
	public static void defaultHttpPostAsy(final String url, final Map<String, String> paramMap, NetCallbackListener<String> callback){
		
		final NetCallbackListener<String> nc = callback;
		new Thread() {
			public void run() {
				// onCreate and the form building run outside the try, so an exception there ends
				// the thread without any callback.
				nc.onCreate("");
				HttpPost post = new HttpPost(url);
				
				// Timeouts are set on the request's own parameters rather than the client's, 5
				// seconds each.
				HttpParams httpParams = post.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				Iterator<Entry<String, String>> iter = paramMap.entrySet().iterator();
				while(iter.hasNext()){
					Entry<String, String> entry = iter.next();
					params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
				try {
					post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				
					HttpResponse res = new DefaultHttpClient().execute(post);
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {						
						String result = EntityUtils.toString(res.getEntity()).replaceAll("\r", "");
						nc.onFinish(result);
					}else{
						DBLog.e(EntityUtils.toString(res.getEntity()).replaceAll("\r", ""));
						nc.onError(res.getStatusLine().getStatusCode() + "");
					}
				} catch (Exception e) {
					// Failures report the literal "Exception" rather than a number, unlike
					// defaultHttpGetAsy.
					nc.onError("Exception");
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	
	
	
	/**
	 *  get file size 
	 */
	 public static String size(long size) {
	     String s = "";
	     // Integer division picks the unit. 1572864 gives "1.5MB" and 2047 gives "1KB", since the
	     // KB branch truncates. 500 gives "500B".
	     if (size/1024/1024 > 0) {
	      float tmpSize = size / (1024 * 1024.0f);
	      DecimalFormat df = new DecimalFormat("#.##");
	      s = df.format(tmpSize) + "MB";
	     } else if (size/1024 > 0) {
	      s = (size / 1024) + "KB";
	     } else {
	      s = size + "B";
	     }
	     return s;
	 }
	 
	 
	 /**
	  *  get a file name from url
	  * @param str
	  * @return
	  */
	 public static  String getFileNameFromUrl(String str){
		 int index = str.lastIndexOf('?');
		 String filename;
		 // A '?' at index 0 or 1 is not treated as a query start, so the whole tail after the last
		 // '/' is used.
		 if(index > 1){
			 filename = str.substring(str.lastIndexOf('/', index) +1,index);
		 }else{
			 filename = str.substring(str.lastIndexOf('/') +1);
		 }
		 
		 // A URL ending in '/' yields an empty name, which is replaced by a random UUID with
		 // ".tmp", so the result is never blank; a null str throws before this point.
		 if(filename == null || "".equals(filename.trim())){
			 filename = UUID.randomUUID() + ".tmp";
		 }
		 return filename;
	 }
}
