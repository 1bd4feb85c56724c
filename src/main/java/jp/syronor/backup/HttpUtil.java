/*
 * Wraps HttpURLConnection for the backup calls, plus a connectivity check. query sends GET or POST
 * with form-encoded parameters or a string body and returns the text response, the first value of
 * each header and the status in an HttpResult. queryStream POSTs raw bytes and collects a binary
 * response. The async variants run these in an AsyncTask, started on the UI thread when an
 * Activity is given, and hand the result to an HttpCallback on the UI thread. query throws only
 * for a method other than GET or POST; every other failure comes back as an HttpResult with result
 * false.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * 通信用クラス<br/>
 *
 */
public class HttpUtil {
	/** パラメータエンコード方式 */
	public static String Encode  = "UTF-8";

	static {
		// Runs once when the class loads. On Froyo and older it turns HTTP keep-alive off for the
		// whole process.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/** ネットワークに接続されている場合trueが返る */
	public static boolean reachable(Context context) {
		// Having no active network at all counts as not reachable.
		boolean result;
		    // ネットワーク接続確認
			ConnectivityManager manager =
			        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if(manager.getActiveNetworkInfo()!=null){
				result = manager.getActiveNetworkInfo().isConnected();
			}else{
				result = false;
			}
			// ネットワーク接続確認終わり
		return result;
	}
	
	/**
	 * POSTパラメータを配列からエンコードする
	 */
	public static String encodePostParam(HashMap<String, String> postParam) {
		// Each key and value is URL-encoded with Encode and joined as k=v pairs with "&". For
		// example, {"a":"x y","b":"1"} gives "a=x+y&b=1", in HashMap iteration order.
		boolean isFirst = true;
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> iter = postParam.entrySet().iterator();
		while (iter.hasNext()) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append("&");
			}
			Map.Entry<String, String> item = iter.next();
			try {
				sb.append(URLEncoder.encode(item.getKey(), Encode))
						.append("=")
						.append(URLEncoder.encode(item.getValue(),
								Encode));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return sb.toString();
	}

	// メソッド(GET|POST)
	// URL
	// ヘッダ Map<String,String>でミドルウェアのHeaderを設定
	// ボディ　POST の場合のBody
	// 実行結果
	// レスポンスのヘッダ
	// レスポンスのボディ

	public static void getAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header,
			final HashMap<String, String> parameters) {
		// The parameters are put in the query string of the URL.
		queryAsync(activity, callback, url, "GET", header, parameters, null);
	}

	public static void postAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header, final String body) {
		// The string is sent as the raw POST body.
		queryAsync(activity, callback, url, "POST", header, null, body);
	}

	public static void postAsync(final Activity activity,
			final HttpCallback callback, final String url,
			final HashMap<String, String> header,
			final HashMap<String, String> body) {
		// The map is sent as a form-encoded POST body.
		queryAsync(activity, callback, url, "POST", header, body, null);
	}

	/**
	 * HttpURLConnectionを使用した非同期通信
	 * @param activity 呼び出し元のアクティビティ
	 * @param callback 通信完了時のコールバック
	 * @param url 接続先URL
	 * @param method http メソッド GET|POST
	 * @param header HttpHeader
	 * @param parameters GETパラメータ | POSTパラメータ
	 * @param body POSTボディ
	 */
	public static void queryAsync(final Activity activity,
			final HttpCallback callback, final String url, final String method,
			final HashMap<String, String> header,
			final HashMap<String, String> parameters, final String body) {

			// 非同期実行のためAsyncTask化する
			final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {
				@Override
				protected HttpResult doInBackground(Void... params) {
					return query(method, url, header, parameters, body);
				}

				@Override
				protected void onPostExecute(HttpResult result) {
					// onPostExecute runs on the main thread, so the callback may touch views.
					callback.callback(result);
					super.onPostExecute(result);
				}
			};

			// AsyncTask.execute must be called on the main thread. With an activity, the call is
			// posted there; without one, the caller must already be on it.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						task.execute((Void) null);
					}
				});
			} else {
				task.execute((Void) null);
			}

	}

	/**
	 * URLにクエリを実行する
	 * 
	 * @param method
	 *            GET|POST指定
	 * @param url
	 *            URL指定
	 * @param header
	 *            ヘッダパラメータ
	 * @param parameters
	 *            GETではクエリパラメータになる。POSTでは、BODYパラメータになる
	 * @param body
	 *            POSTでString型ボディをセットする場合に指定
	 * @return HttpResult
	 */
	public static HttpResult query(String method, String url,
			HashMap<String, String> header,
			HashMap<String, String> parameters, String body) {
		HttpURLConnection connection = null;
		HttpResult result = new HttpResult();
		// Only GET and POST are accepted; any other method throws before a connection is opened.
		if (!(method.equals("GET") || method.equals("POST"))) {
			throw new IllegalArgumentException("Not implemented Method");
		}
		try {
			String u = method.equals("GET") && parameters!=null ? url + "?" + encodePostParam(parameters) : url;
			URL publicationUrl = new URL(u);
			connection = (HttpURLConnection) publicationUrl.openConnection();
			connection.setRequestMethod(method);
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(10000);
			// Redirects are not followed, so a 3xx status falls into the below-400 branch and its
			// own body is read.
			connection.setInstanceFollowRedirects(false);
			connection.setDoOutput(method.equals("POST"));
			connection.setDoInput(true);
			if (header != null) {
				for (String k : header.keySet()) {
					connection.setRequestProperty(k, header.get(k));
				}
			}
			if (method.equals("POST")) {
				byte[] data = null;
				// If both are given, the parameters are sent and the string body is ignored.
				if (parameters != null) {
					data = encodePostParam(parameters).getBytes(Encode);
				} else if (body != null) {
					data = body.getBytes(Encode);
				}

				if(data!=null){
					DataOutputStream dataOutputStream = new DataOutputStream(
							connection.getOutputStream());
					dataOutputStream.write(data);
					dataOutputStream.close();
				}
			}
		} catch (SSLException e) {
			return new HttpResult();
		} catch (IOException e) {
			return new HttpResult();
		} catch (Exception e) {
			return new HttpResult();
		}
		try {
			connection.connect();
			int statusCode = connection.getResponseCode();
			result.statusCode = statusCode;
			// ステータスコードによって処理を変える
			if (statusCode < 400) {
				InputStream is = connection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while (null != (line = reader.readLine())) {
					sb.append(line);
				}
				String responseBody = sb.toString();
				is.close();

				Map<String, List<String>> mapHeader = connection
						.getHeaderFields();
				Iterator<String> iter = mapHeader.keySet().iterator();
				result.header = new HashMap<String, String>();
				while (iter.hasNext()) {
					String key = iter.next();
					// Only the first value of each header name is kept.
					String val = mapHeader.get(key).get(0);
					result.header.put(key, val);
				}

				result.body = responseBody;
				result.result = true;
			} else {
				// For 400 and above, the status code is kept but body and header stay null.
				result.result = false;
			}
			return result;
		} catch (SSLException e) {
			return new HttpResult();
		} catch (IOException e) {
			return new HttpResult();
		} catch (Exception e) {
			return new HttpResult();
		} finally {
			// The connection is released even after a response is returned.
			connection.disconnect();
		}
	}

	/**
	 * POSTでURLに通信する<br/>
	 * レスポンスはHTTPResultに格納される。<br/>
	 * byte列レスポンスのファイルデータなど通信に使用する<br/>
	 * @param url リクエストするURL
	 * @param callback コールバック
	 * @param activity 非UIスレッドでも実行できるようにアクティビティを渡す
	 */
	public static void queryAsyncStream(final String url, final byte[] input, final HttpCallback callback,
			final Activity activity) {
		// Same threading as queryAsync, but the work is queryStream.
		final AsyncTask<Void, Void, HttpResult> task = new AsyncTask<Void, Void, HttpResult>() {

			@Override
			protected HttpResult doInBackground(Void... params) {
				return queryStream(url, input);
			}

			@Override
			protected void onPostExecute(HttpResult result) {
				callback.callback(result);
			}
		};
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					task.execute((Void) null);

				}
			});
		} else {
			task.execute((Void) null);
		}
	}
	/**
	 * POSTs the byte array as-is with 20-second timeouts. Only 2xx and 304 count as success, and
	 * for those the body is read in 10 KB chunks.
	 */
	public static HttpResult queryStream(String url, byte[] body){
		HttpURLConnection conn = null; 
	    ByteArrayOutputStream o = new ByteArrayOutputStream();
	    
	    HttpResult result = new HttpResult();
	    try {
	        URL urlobj =new URL(url); 
	        //HttpURLConnectionオブジェクトの取得
	        
	        conn = (HttpURLConnection)urlobj.openConnection(); 
	        conn.setRequestMethod("POST"); 
	        conn.setConnectTimeout(20000); 
	        conn.setReadTimeout(20000); 
	        conn.setInstanceFollowRedirects(false); 
	        // 入力ストリーム作成 
	        conn.setDoInput(true);
	        // 出力ストリーム作成 
	        conn.setDoOutput(true);
	        
	        if(body!=null){
		        DataOutputStream dataOutputStream = new DataOutputStream(
		        		conn.getOutputStream());
		        dataOutputStream.write(body);
	        }
	        
	        // 接続 
	        conn.connect();
	        // レスポンスコードの取得 
	        int code = conn.getResponseCode();
	        
	        if ((code >= 200 && code < 300) || code == 304) {
	        	// 本文の取得
	            InputStream is = conn.getInputStream(); 
	            BufferedInputStream bis = new BufferedInputStream(is, 10 * 1024);

	            byte buf[] = new byte[10 * 1024]; 
	            int len;
	            while( -1 != ( len = bis.read( buf ) ) ){
	               o.write( buf,0,len);
	            }
	            
	            bis.close();
	            result.result = true;
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }finally{   
	      if(conn!=null){   
	        conn.disconnect();   
	      }   
	    }
	    
		// These run whatever the outcome. On failure, byteArrayBody is an empty array and body an
		// empty string, and statusCode is never set here, so it stays 0.
		result.isByteArrayResult = true;
		result.body = new String(o.toByteArray());
		result.byteArrayBody = o.toByteArray();

		return result;
	}
	/**
	 * Carries the outcome of a request; result stays false unless a response was read as
	 * successful.
	 */
	public static class HttpResult{
		public boolean result;
		public int statusCode;
		/** レスポンス本文 */
		public String body;
		public HashMap<String,String> header;

		public boolean isByteArrayResult = false;
		public byte [] byteArrayBody;

		public HttpResult(){
			result = false;
		}
	}
	
	/**
	 * Receives the HttpResult on the main thread from the async variants.
	 */
	public static abstract class HttpCallback{
		public abstract void callback(HttpResult result);
	}

}
