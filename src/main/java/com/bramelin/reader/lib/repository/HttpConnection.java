/*
 * Runs HTTP requests in the background and reports each one to an Android Handler, and also offers
 * static blocking calls for logout, login, comments, permissions, billing, device registration,
 * config and file downloads. A caller builds an instance with a Handler and an optional Content,
 * then calls get, post, put, delete, bitmap or pdf. Each of these stores the method, url and body
 * and hands the instance to ConnectionManager. run, the Runnable entry point, sends DID_START,
 * performs the request and ends with DID_SUCCEED or DID_ERROR; on its normal path it calls
 * ConnectionManager.didComplete after the result message. The static helpers open their own
 * connections, disconnect in finally and return a plain value instead of sending messages.
 */
package com.bramelin.reader.lib.repository;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.gcm.GCMMessaging;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.application.SharedPreferencesManager;
import com.bramelin.reader.lib.model.Content;
import com.bramelin.reader.lib.model.BramelinHttpException;
import com.bramelin.reader.lib.model.ValidUrlException;
import com.bramelin.reader.lib.model.VarsBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpConnection implements Runnable {
	
    //message.what
    public static final int DID_START   = 0;
    /**
     * DID_ERROR carries in obj a ValidUrlException for a malformed url, a BramelinHttpException
     * wrapping any caught Exception, or the OutOfMemoryError itself.
     */
    public static final int DID_ERROR   = 1;
    /**
     * DID_SUCCEED carries the response text as obj for GET, POST, PUT and DELETE. For BITMAP and
     * PDF it carries no obj, because Content has already read the body.
     */
    public static final int DID_SUCCEED = 2;

    /**
     * The order of these codes matters: run's check method<BITMAP selects codes 0 to 3 for the
     * shared response handling after the switch, so BITMAP and PDF must stay above them.
     */
    private static final int GET    = 0;
    private static final int POST   = 1;
    private static final int PUT    = 2;
    private static final int DELETE = 3;
    private static final int BITMAP = 4;
    private static final int PDF    = 5;
    public static final String TAG = HttpConnection.class.getSimpleName();

    /**
     * Set by create before the instance is queued; run reads method, url and data, so create must
     * come first.
     */
    private int method;
    /**
     * Request body for POST and PUT, encoded as UTF-8 in run. It is null for the other methods. A
     * null body with POST or PUT throws in getBytes, and that failure is reported as DID_ERROR.
     */
    private String data;
    private Handler handler;
    /**
     * When non-null, prepareHttpRequest is applied to every method's first connection, and for
     * BITMAP and PDF the body stream goes to its consumeEntity.
     */
    private Content content;
    private String url = null;
    public static int x = 0;
    /**
     * The same name serves as a request header and as the response header that holds the
     * permission list in authenticate, setPermissionOnServer and isDeviceLogged.
     */
    public static final String PERMISSION_LIST = "permission_list";

    /**
     * content may be null for GET and POST; the BITMAP and PDF marker-header checks dereference
     * it without a guard.
     */
    public HttpConnection(Handler handler, Content _content) {
        this.handler = handler;
        this.content = _content;
    }

    /**
     * Records the request and queues the instance. The matching ConnectionManager.didComplete call
     * happens inside run.
     */
    public void create(int method, String url, String data) {
        this.method = method;
        this.url = url;
        this.data = data;

        ConnectionManager.getInstance().push(this);
    }

    /**
     * Each verb helper only fixes the method code, and passes a null body where the method sends
     * none.
     */
    public void get(String url) { create(GET, url, null); }
    public void post(String url, String data) { create(POST, url, data); }
    public void put(String url, String data) { create(PUT, url, data); }
    public void delete(String url) { create(DELETE, url, null); }
    public void bitmap(String url) { create(BITMAP, url, null); }
    public void pdf(String url) { create(PDF, url, null); }

	/**
	 * Performs the stored request on the calling thread and blocks until the response is handled.
	 * Results leave only through handler messages; any caught Exception becomes a DID_ERROR
	 * message rather than being thrown.
	 */
	@Override
    public void run() {
        // Start time for the elapsed-seconds log at the end. nanoTime is used only for the
        // difference.
        long sTime = System.nanoTime();
        // DID_START is sent before validation, so a handler sees it even for a url that is about
        // to be rejected.
        handler.sendMessage(Message.obtain(handler, DID_START));

        HttpURLConnection connection = null;
        // The json=1 flag is joined with "?" or "&" depending on whether a query already exists.
        // For example, "a/b" becomes "a/b?json=1" and "a?x=1" becomes "a?x=1&json=1". Only GET,
        // POST, PUT and DELETE use it; BITMAP and PDF request the raw url.
        String params = (url.contains("?") ? "&" : "?") +"json=1";

        // A malformed url is rejected before any connection is made. This branch calls didComplete
        // itself and skips the timing log, because everything else in run sits in the else branch.
        if (!URLUtil.isValidUrl(url)) {
            Log.d(TAG, "HttpConnection invalid url: " + url);
            // Here didComplete comes before the error message; on the normal path it follows the
            // result message.
            ConnectionManager.getInstance().didComplete(this);
            handler.sendMessage(
                    Message.obtain(
                            handler,
                            DID_ERROR,
                            new ValidUrlException(url)
                    )
            );
        } else {
            try {
                URL myUrl = null;
                // Each case lets Content add headers before the connection opens, because
                // HttpURLConnection refuses request properties once it is connected.
                switch (method) {
                    case GET: {
                        myUrl = new URL(url +params);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("GET");
                        if(content!=null) {
                        	content.prepareHttpRequest(connection);
                        }
                        connection.connect();
                        break;
                    }
                    case POST: {
                        myUrl = new URL(url +params);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);
                        if(content!=null) {
                        	content.prepareHttpRequest(connection);
                        }

                        // The body is written before connect. getOutputStream already opens the
                        // connection, so the later connect call is ignored.
                        byte[] outputInBytes = data.getBytes("UTF-8");
                        OutputStream os = connection.getOutputStream();
                        os.write( outputInBytes );
                        os.close();
                        
                        connection.connect();
                        break;
                    }
                    case BITMAP: {
                    	myUrl = new URL(url);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("GET");
                        if(content!=null) {
                        	content.prepareHttpRequest(connection);
                        }
                        connection.connect();

                        // Only 302, 301 and 303 count as redirects, and only one hop is taken: the
                        // new connection's status is read without checking it for another
                        // redirect.
                        boolean redirect = false;
                        int status = connection.getResponseCode();
                        if (status != HttpURLConnection.HTTP_OK) {
                            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                    || status == HttpURLConnection.HTTP_MOVED_PERM
                                    || status == 303) // HTTP_SEE_OTHER
                            	redirect = true;
                        }

                        if (redirect) {
                            // A missing Location header makes new URL throw, which ends in
                            // DID_ERROR. The new connection gets the Set-Cookie value and the
                            // fixed headers below, but not Content's prepareHttpRequest headers.
                            String newUrl = connection.getHeaderField("Location");
                            String cookies = connection.getHeaderField("Set-Cookie");

                            // open the new connection again
                            connection.disconnect();
                            // This connection is never connected explicitly; getResponseCode below
                            // opens it.
                            connection = (HttpURLConnection) new URL(newUrl).openConnection();
                            connection.setRequestProperty("Cookie", cookies);
                            connection.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
                            connection.addRequestProperty("User-Agent", "Mozilla");
                            connection.addRequestProperty("Referer", "google.com");

                            Log.d(TAG, "Redirect to URL : " + newUrl);
                        }

                        // A 200 is accepted only with the marker header, with a content url
                        // outside VarsBase.domain, or with skipCaptiveNetworkChecking set.
                        // Otherwise the status becomes the exception message. For example, a 200
                        // page inside the domain without the header fails with message "200".
                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && (connection.getHeaderField("Bramelin") != null || content.getUrl().indexOf(VarsBase.domain) == -1 || content.skipCaptiveNetworkChecking)) {
                            consumeEntity(connection.getInputStream());
                        } else {
                            Log.d(TAG, "Bad response: " + connection.getResponseCode() + " for url :"+ url);
                            throw new Exception(String.valueOf(connection.getResponseCode()));
                        }
                        break;
                    }
                    // PDF does not call connect, because getResponseCode opens the connection. It
                    // follows no redirects, so a 302 fails with message "302".
                    case PDF: {
                    	myUrl = new URL(url);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("GET");
                        if(content!=null) {
                            content.prepareHttpRequest(connection);
                        }
                        if(connection.getResponseCode() == HttpURLConnection.HTTP_OK && (connection.getHeaderField("Bramelin") != null || content.getUrl().indexOf(VarsBase.domain) == -1 || content.skipCaptiveNetworkChecking)) {
                            Log.e(TAG, "Consume pdf: " + content.getUrl());

                            consumeEntity(connection.getInputStream());
                            // This break sits inside the success branch. The else branch always
                            // throws, so the case never falls through into PUT.
                            break;
                        } else {
                            Log.d(TAG, "Bad response: " + connection.getResponseCode() + " for url :"+ url);
                            throw new Exception(String.valueOf(connection.getResponseCode()));
                        }
                    }
                    case PUT: {
                        myUrl = new URL(url +params);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("PUT");
                        connection.setDoOutput(true);
                        if(content!=null) {
                        	content.prepareHttpRequest(connection);
                        }
                        byte[] putInBytes = data.getBytes("UTF-8");
                        OutputStream putOs = connection.getOutputStream();
                        putOs.write( putInBytes );
                        putOs.close();
                        connection.connect();
                        break;
                    }
                    case DELETE: {
                        myUrl = new URL(url +params);
                        connection = (HttpURLConnection)myUrl.openConnection();
                        connection.setRequestMethod("DELETE");
                        if(content!=null) {
                        	content.prepareHttpRequest(connection);
                        }
                        connection.connect();
                        break;
                    }
                    // A code of 6 or more opens nothing; run then sends only DID_START before
                    // didComplete. A negative code reaches the response check below with
                    // connection null, and the resulting exception becomes DID_ERROR.
                    default: {
                        break;
                    }
                }

                // BITMAP and PDF have already finished or thrown inside their cases; only codes
                // below BITMAP read the status here.
                if (method<BITMAP) {
                    int responseCode=connection.getResponseCode();
                    // Any status up to 200 passes this test. That includes -1, which
                    // getResponseCode returns when the reply is not valid HTTP. Other 2xx codes
                    // such as 201 or 204 reach the final else and fail with their number as the
                    // message.
                    if(responseCode<=HttpURLConnection.HTTP_OK) {  //200
                        // A 200 from a hotspot login page must not pass as content. The body is
                        // accepted only if the response carries the custom marker header, or the
                        // content URL is outside VarsBase.domain, or the content opts out through
                        // skipCaptiveNetworkChecking. A null content is judged by the request url.
                        if(connection.getHeaderField("Bramelin") != null || (content == null ? url : content.getUrl()).indexOf(VarsBase.domain) == -1 || (content != null && content.skipCaptiveNetworkChecking)) {
                            processEntity(connection.getInputStream());
                        }
                        else {
                            Log.e(TAG,"Captive network error");
                            // The catch block matches this exact message to set
                            // bramelinExceptionCode to -2.
                            throw new Exception("CaptiveNetwork");
                        }
                    }
                    else if(responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) { //408
                        // connect on an already opened connection is ignored, and getResponseCode
                        // returns the stored status. So 408 is read again here and ends in an
                        // exception with message "408".
                        connection.connect();
                        Log.d(TAG, "Time out try again");
                        if(connection.getResponseCode()>HttpURLConnection.HTTP_OK) {
                            Log.e(TAG,"Code response error: " +responseCode);
                            throw new Exception(String.valueOf(responseCode));
                        }
                    }
                    else {
                        Log.e(TAG,"Code response error: " +responseCode);
                        throw new Exception(String.valueOf(responseCode));
                    }
                }
            } catch (Exception e) {
                if(content!=null && content.getUrl()!=null) {
                    content.getUrl();
                }

                Log.e("HttpConnection", String.format("Content: %s, %s", url, e.getMessage()));

                // Every Exception is wrapped, including those thrown above with a status code or
                // CaptiveNetwork as the message, so the handler receives one type with the cause
                // attached.
                BramelinHttpException ex = new BramelinHttpException();
                ex.originalException = e;

                // Headers can be read only when a connection exists. A failure before
                // openConnection, such as a bad redirect target, leaves both page fields unset.
                if( connection != null ) {
                    // The header name is the prefix plus the lowercased service name; for example,
                    // a service name "Abc" gives Webpage_password_abc.
                    String WebpagePasswordHeader = connection.getHeaderField("Webpage_password_"+VarsBase.subscriptionServiceName.toLowerCase());
                    if( WebpagePasswordHeader != null ) {
                        ex.Webpage_password = WebpagePasswordHeader;
                    }
                    String WebpageSignupHeader = connection.getHeaderField("Webpage_signup_"+VarsBase.subscriptionServiceName.toLowerCase());
                    if( WebpageSignupHeader != null ) {
                        ex.Webpage_signup = WebpageSignupHeader;
                    }

                    // Only the CaptiveNetwork message maps to code -2. Messages holding a status
                    // code leave bramelinExceptionCode at whatever BramelinHttpException sets it
                    // to.
                    if(ex != null && ex.originalException != null && !TextUtils.isEmpty(ex.originalException.getMessage())) {
                        String originalMessage = ex.originalException.getMessage();
                        if( originalMessage.equalsIgnoreCase("CaptiveNetwork") ) {
                            //set captive network code from client side
                            ex.bramelinExceptionCode = -2;
                        }
                    }
                }

                handler.sendMessage(
                        Message.obtain(
                                handler,
                                DID_ERROR,
                                ex
                        )
                );
            } catch (OutOfMemoryError err) {
                handler.sendMessage(
                    Message.obtain(
                            handler,
                            DID_ERROR,
                            err
                    )
                );
            } finally {
                // Runs for success, exceptions and OutOfMemoryError alike. After a BITMAP redirect
                // it closes the second connection, because the first was disconnected before the
                // swap.
                if (connection != null) {
        		    connection.disconnect();
                }
        	}

            // Called once for every outcome of the try block, always after the result message.
            ConnectionManager.getInstance().didComplete(this);

            long elapsedTime = System.nanoTime() - sTime;
            // Converts nanoseconds to seconds; for example, 1500000000 ns gives 1.5.
            double seconds = (double)elapsedTime / 1000000000.0;
            Log.d(TAG, "Time in seconds:"+ seconds+" Url:"+url);
        }
    }
	
	/**
	 * Sends a GET to the subscription auth url with the standard application headers plus a logout
	 * header set to 1. It blocks the caller and sends no handler message. It returns true only for
	 * status 200; any other status or exception returns false.
	 */
	public static Boolean logout() {
		HttpURLConnection conn = null;
		try {
			final URL url = new URL(VarsBase.getSubscriptionAuthURL());
			Log.d(TAG, "Logout url: "+VarsBase.getSubscriptionAuthURL());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			ReaderLibApplicationBase.setRequestHeaders(conn);
			conn.setRequestProperty("logout", "1");
			conn.connect();
			
			Log.d(TAG, "Request finish");
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"Error: "+ e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

    /**
     * Returns the HTTP status, or 400 when an exception is caught, so a thrown error and a real
     * 400 return the same value. On 200 it stores the service name as the last login and then the
     * username. In permission-based mode it also stores the permission header, or clears stored
     * permissions when the header is absent.
     */
    public static int authenticate(String login, String password) {
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(VarsBase.getSubscriptionAuthURL());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            ReaderLibApplicationBase.setRequestHeaders(conn, login, password);
            conn.connect();

            Log.d(TAG, "Request finish auth");
            if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();

                sharedPreferencesManager.setLastLoginName(VarsBase.subscriptionServiceName);
                if(VarsBase.loginIsPermissionBased){
                    String perm = conn.getHeaderField(PERMISSION_LIST);
                    Log.d(TAG, "Permission list: "+perm);
                    if(perm!=null) {
                        sharedPreferencesManager.setUserPermissions(perm);
                    }else {
                        sharedPreferencesManager.clearUserPermissions();
                    }
                }
                sharedPreferencesManager.setUsername(login);
            }
            // Reads the status again. HttpURLConnection returns the stored value, so no second
            // request is made.
            return conn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * ReaderLibApplicationBase sends every comment field as a request header; no body is written.
     * Returns true only for status 200, and false for other statuses or any exception.
     */
    public static boolean sendCommentToCMS(String reqUrl, String articleGuid, String socialMedia, String accountName, String accountId, String location, String commentText, Boolean publishWithCms, String profileImage){
        HttpURLConnection conn = null;
       try{

           final URL url = new URL(reqUrl);
           conn = (HttpURLConnection) url.openConnection();
           conn.setRequestMethod("GET");
           ReaderLibApplicationBase.setRequestHeaders(conn, articleGuid, socialMedia, accountName, accountId, location, commentText, publishWithCms, profileImage);
           conn.connect();

           return (conn.getResponseCode() == HttpURLConnection.HTTP_OK);

       } catch (Exception e) {
           e.printStackTrace();
           Log.e(TAG,"Error: "+ e.getMessage());
       } finally {
           if (conn != null) {
               conn.disconnect();
           }
       }
        return false;
    }

	/**
	 * Returns the body with its line breaks removed when the status is 200, and an empty builder
	 * otherwise. getInputStream is called before the status check and throws for error statuses,
	 * so those cases reach the catch.
	 */
	public static StringBuilder shortUrl(String sURL) {
		HttpURLConnection conn = null;
        try {
            final URL url = new URL(sURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            
            InputStream in = conn.getInputStream();
            
            if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
        		return inputStreamToString(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Error: "+ e.getMessage());
        } finally {
            if (conn != null) {
        	    conn.disconnect();
            }
        }
		return new StringBuilder();
	}
	
	/**
	 * Posts the JSON as a UTF-8 body with Content-Type application/json and returns the response
	 * text on 200. Any other status, and any exception, returns an empty string, so the caller
	 * sees every failure as an empty result.
	 */
	public static String billingRequest(JSONObject parentJsonObj, String reqUrl) {
        HttpURLConnection conn = null;
        try {
            final String parJsonString = parentJsonObj.toString();
            Log.d(TAG, parJsonString);
            
            final URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            ReaderLibApplicationBase.setRequestHeaders(conn);
            
            conn.setRequestProperty("Content-Type", "application/json");
            
            conn.setDoOutput(true);
            Log.d(TAG, "getOutput");
            OutputStream os = conn.getOutputStream();
            BufferedWriter dataOutWriter = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            dataOutWriter.write(parJsonString);
            Log.d(TAG, "Flush data");
            // The writer is flushed and closed before the status is read, so the whole body has
            // been handed to the connection by then.
            dataOutWriter.flush();
            dataOutWriter.close();
            os.close();

	        if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
	        	Log.d(TAG, "return data");
	        	final String myResponse = ReaderLibApplicationBase.ReadInputStreamToString(conn.getInputStream());
	            return myResponse;
	        } else {
	        	Log.d(TAG, "ResponsCode:" +conn.getResponseCode());
	        	return "";
	        }
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Error: "+ e.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
	
	/**
	 * Sends the lowercased permission in the permission-to-set header, with a 55 s read timeout
	 * and a 60 s connect timeout. On 200 it returns the permission list header, which is null if
	 * the server omits it. Other statuses and every caught exception return an empty string, so
	 * the declared IOException never leaves this method.
	 */
	public static String setPermissionOnServer(String permToSave) throws IOException{
		HttpURLConnection conn = null;
		try {
			final URL url = new URL(VarsBase.getWebServiceSetPerrmisionUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(55000 /* milliseconds */);
    	    conn.setConnectTimeout(60000 /*milliseconds*/);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("consumer-type", "android");
			conn.setRequestProperty("consumer-name", VarsBase.consumerName);
            String ver = ReaderLibApplicationBase.getInstance().getAppVersionName();
            conn.setRequestProperty("consumer-version", ver);
            conn.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			conn.setRequestProperty("device-hardware", Build.MODEL);
			conn.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			conn.setRequestProperty(PERMISSION_LIST, "true");
			conn.setRequestProperty("permission-to-set",permToSave.toLowerCase());

			Log.d(TAG, "Connected");
			conn.connect();
			
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				String permissions = conn.getHeaderField(PERMISSION_LIST);
				Log.d(TAG, "permission: "+ permissions);
				return permissions;
			}
			Log.d(TAG, "permission empty");
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"Error: "+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			Log.d(TAG, "Disconnect");
		}
		return "";		
	}
	
	/**
	 * No request method is set, so the HttpURLConnection default GET is used. Headers are set
	 * before the token check, but a null or empty token returns false before connect, so nothing
	 * is sent. The sent-token flag is set only after a 200.
	 */
	public static boolean registerDevice(String token) {
		HttpURLConnection conn = null;
		try {
			final URL url = new URL(VarsBase.getWebServiceRegisterDevice());
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("consumer-type", "android");
            conn.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			if(token==null || token.equalsIgnoreCase("")) {
				return false;
			}
            Log.d(TAG, "GCM Registration id: "+token);
			conn.setRequestProperty("gcm-registration-id", token);
			conn.connect();

			if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				return false;
			}
			GCMMessaging.setSentTokenToServer(ReaderLibApplicationBase.getInstance(), true);
			return true;
		} catch (Exception e) {
			Log.e(TAG,"Error: "+ e.getMessage());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Uses shorter timeouts than the other helpers: 15 s to connect and 10 s to read. On 200 it
	 * stores the permission header as received, null included. authenticate instead clears stored
	 * permissions when the header is absent.
	 */
	public static boolean isDeviceLogged() {

		HttpURLConnection conn = null;
		try {
			final URL url = new URL(VarsBase.getWebServiceIsDeviceLogged());
		    conn = (HttpURLConnection) url.openConnection();
		    conn.setReadTimeout(10000 /* milliseconds */);
		    conn.setConnectTimeout(15000 /*milliseconds*/);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("consumer-type", "android");
			conn.setRequestProperty("consumer-name", VarsBase.consumerName);
            String ver = ReaderLibApplicationBase.getInstance().getAppVersionName();
            conn.setRequestProperty("consumer-version", ver);
            conn.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			conn.setRequestProperty("device-hardware", Build.MODEL);
			conn.setRequestProperty("auth-service-name",VarsBase.subscriptionServiceName);

			Log.d(TAG, "Connected");
			conn.connect();
			
			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				String permissions = conn.getHeaderField(PERMISSION_LIST);
				SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getSharedInstance();
				sharedPreferencesManager.setUserPermissions(permissions);
				Log.d(TAG, "permission: "+ permissions);
				return true;
			}
			Log.d(TAG, "permission empty");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"Error: "+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			Log.d(TAG, "Disconnect");
		}
		return false;
	}
	
	/**
	 * On 200 it saves the body to saveFile through Content.saveEntityContentToLocalFile and
	 * returns true. Any other status or exception returns false.
	 */
	public static boolean getConfig(String saveFile) {
		HttpURLConnection conn = null;
		try {
			final URL url = new URL(VarsBase.getConfigUrl());
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(55000 /* milliseconds */);
    	    conn.setConnectTimeout(60000 /*milliseconds*/);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("consumer-type", "android");
			conn.setRequestProperty("consumer-name", VarsBase.consumerName);
            String ver = ReaderLibApplicationBase.getInstance().getAppVersionName();
            conn.setRequestProperty("consumer-version", ver);
            conn.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			conn.setRequestProperty("device-hardware", Build.MODEL);
			conn.setRequestProperty("auth-service-name",VarsBase.subscriptionServiceName);
			
			conn.connect();

			if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
				Content.saveEntityContentToLocalFile(inputStream, saveFile);
				return true;
			}
			Log.e(TAG, "Failed to download file config");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,"Error: "+ e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			Log.d(TAG, "Disconnect");
		}
		return false;
	}

    /**
     * Downloads to dir/outputFile, creating dir if needed and deleting any existing file first. It
     * returns true once the copy finishes, and false for a non-200 status or any exception.
     */
    public static Boolean getFile(String url, String dir, String outputFile) {
	    HttpURLConnection conn = null;
        try {
        	final URL _url = new URL(url);
            conn = (HttpURLConnection) _url.openConnection();
            conn.setReadTimeout(55000 /* milliseconds */);
    	    conn.setConnectTimeout(60000 /*milliseconds*/);
            conn.setRequestMethod("GET");

            conn.setRequestProperty("consumer-type", "android");
			conn.setRequestProperty("consumer-name", VarsBase.consumerName);
            String ver = ReaderLibApplicationBase.getInstance().getAppVersionName();
            conn.setRequestProperty("consumer-version", ver);
			conn.setRequestProperty("device-id", String.valueOf(ReaderLibApplicationBase.getDeviceID()));
			conn.setRequestProperty("device-hardware", Build.MODEL);
			conn.setRequestProperty("auth-service-name", VarsBase.subscriptionServiceName);
			
            conn.setDoInput(true);
            
            conn.connect();

            if(conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                File folder = new File(dir);
                if(!folder.exists()) {
                    folder.mkdirs();
                }

                File file = new File(dir, outputFile);
                if(file.exists()) {
                    file.delete();
                }

                OutputStream output = null;
                try {
                    output = new FileOutputStream(file);
                    byte data[] = new byte[8048];
                    int count;
                    // Copies until read returns -1 at the end of the stream.
                    while ((count = input.read(data)) > 0){
                        output.write(data, 0, count);
                    }

                    output.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error: " + e.getMessage());
                    return false;
                } finally {
                    if (output != null) {
                        output.close();
                    }
                    input.close();
                }
                
            	return true;
            }
            Log.e(TAG,"Failed to download image");
        } catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG,"Error: "+e.getMessage());
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
            Log.d(TAG, "Disconnect");
        }
        
		return false;
    }
	
	/**
	 * Requires a non-null content. DID_SUCCEED is sent without obj only after Content returns
	 * normally. An IOException from Content goes to run's catch and becomes DID_ERROR instead.
	 */
	public void consumeEntity(InputStream inputStream) throws IOException {
        content.consumeEntity(inputStream);
        handler.sendMessage(Message.obtain(handler, DID_SUCCEED));
    }

    /**
     * Reads the body line by line with the platform default charset and joins the lines without
     * separators; for example, "a\nb" arrives as "ab". The 100000 value only sizes the reader's
     * buffer. The stream is closed after DID_SUCCEED is sent.
     */
    public void processEntity(InputStream inputStream) throws IOException {
        StringBuilder total = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream), 100000);
        String line = r.readLine();
        while (line != null) {
            total.append(line);
            line = r.readLine();
        }
        Message message = Message.obtain(handler, DID_SUCCEED, total.toString());
        handler.sendMessage(message);
        inputStream.close();
    }
	
	/**
	 * Uses the same line joining as processEntity, but returns the builder instead of sending a
	 * message. If an IOException occurs partway through, it is printed and the text read so far is
	 * returned.
	 */
	public static StringBuilder inputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    // Read response until the end
	    try {
			while ((line = rd.readLine()) != null) { 
			    total.append(line); 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Return full string
	    return total;
	}

	public interface HttpEntityConsumer {
	    void consumeEntity(InputStream in);
	}

}
