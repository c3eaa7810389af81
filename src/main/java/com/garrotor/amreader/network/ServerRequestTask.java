/*
 * Sends one HTTP request at a time to the app's server or to absolute URLs and hands the parsed
 * answer to listeners. Each public request method returns at once while busy; otherwise it records
 * the action, builds parameters and calls enqueueWithFlag, which sets useGet and lets enqueue mark
 * the task busy and submit it to the Analytics executor. run builds a GET or POST, adds the OAuth
 * header for the own server, sends it and reads the body, gunzipping when the server says so. One
 * of the deliver methods then wraps the outcome in a BillingResult, resets the task to idle and
 * posts it to the handler. Because url, params, flags and action live in fields, an instance
 * carries at most one request.
 */
package com.garrotor.amreader.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.download.Analytics;
import com.garrotor.amreader.listener.ApiCallback;
import com.garrotor.amreader.model.Purchase;
import com.garrotor.amreader.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerRequestTask implements Runnable {

    private boolean busy;
	/**
	 * Set only by fetchIssue and fetchAds and not cleared by reset, so later requests report the
	 * last issue id that was set.
	 */
	private String issueId = null;
	/**
	 * Created without an explicit Looper, so it binds to the constructing thread's Looper;
	 * listeners are called on that thread, not on the executor thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every registered listener gets the same result object; null entries are skipped.
			for(ApiCallback listener : listeners) { 
				if(listener != null) {
					listener.onApiResult(requester, (BillingResult)msg.obj);
				}
			}
		}
	};
	/**
	 * Doubles as the idle marker: deliverResult and deliverBitmap drop their result when it is
	 * ActionNone.
	 */
	private ApiAction action = ApiAction.ActionNone;
	ArrayList<ApiCallback> listeners = new ArrayList<ApiCallback>();
	private HttpClient httpClient;
	private String url;
	private Map<String,String> params;
	private String accessToken;
	private boolean useGet;
	/**
	 * When true, run prefixes AppConfig.BASE_URL to the relative path; when false the path is used
	 * as an absolute URL.
	 */
	private boolean useBaseUrl;
	/**
	 * When true, the body is decoded with BitmapFactory and sent through deliverBitmap instead of
	 * being parsed as text.
	 */
	private boolean decodeAsBitmap;
	/**
	 * When true, run appends the buildQuery string to the URL before it creates the request.
	 */
	private boolean paramsInUrl;
	/**
	 * This same instance, passed to listeners so they can tell which task produced a result.
	 */
	ServerRequestTask requester;
	
	/**
	 * A null varargs array adds no listeners; the base URL is used unless a request says
	 * otherwise.
	 */
	public ServerRequestTask(ApiCallback... listeners) {
		if(listeners != null) {
			for(ApiCallback listener : listeners) {
				this.listeners.add(listener);
			}
		}
		this.busy = false;
		useBaseUrl = true;
		this.requester = this;
		this.decodeAsBitmap = false;
	}
	
	/**
	 * Encodes values but not keys, follows the map's iteration order and leaves a trailing "&";
	 * null gives null and an empty map gives "". Example: {q: "a b"} gives "q=a+b&".
	 */
	private String buildQuery(Map<String, String> params) {
		if(params == null) {
			return null;
		}
		String query = "";

			for (String key : params.keySet()) {
				query += key+"="+URLEncoder.encode(params.get(key))+"&";
			}
		
		
		return query;
	
	}

    /**
     * Carries the current action and issueId with no payload, and marks the task idle as the other
     * results do.
     */
    private void deliverStatus(ResultStatus status) {
		Message msg = handler.obtainMessage(0, new BillingResult(action, null, status, issueId));
		// Reset runs before the message is posted, so the task is already idle when listeners run
		// and can start a new request.
		reset();
		handler.sendMessage(msg);
	}

	private void deliverBitmap(Bitmap bitmap) {
		// Results are dropped when the task is idle, for example after reset was called externally
		// during the request.
		if(listeners == null || action == ApiAction.ActionNone || busy == false) {
			return;
		}
		ApiAction prevAction = action;
		if(bitmap == null) {
			// Bitmap results use the constructor without an issue id, unlike text and status
			// results.
			BillingResult result = new BillingResult(prevAction, null, ResultStatus.Failed);
			reset();
			Message msg = handler.obtainMessage(0, result);
			handler.sendMessage(msg);
		}
		else {
			BillingResult result = new BillingResult(prevAction, bitmap, ResultStatus.Success);
		
			reset();
			Message msg = handler.obtainMessage(0, result);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Refuses without side effects while busy; busy is set before submitting so a second call on
	 * this instance is rejected until a result is delivered. The public requests check busy before
	 * they set action, issueId or useGet, so a refused call leaves the running request as it was.
	 */
	private boolean enqueue(String url, Map<String, String> params, boolean useBaseUrl) {
		if(busy) {
			return false;
		}else { 
			busy = true;
			this.url = url;
			this.params = params;
			this.useBaseUrl = useBaseUrl;
			// From here on, run executes on the executor's thread, not the caller's.
			Analytics.getExecutor().submit(this);
			return true;
		}
	}
	
	private boolean enqueueWithFlag(String url, Map<String, String> params, boolean useBaseUrl, boolean useGet) {
		// The public methods check busy first, so useGet changes only for a request enqueue will
		// accept.
		this.useGet = useGet;
		enqueue(url, params, useBaseUrl);
		return true;
	}
	
	private void deliverResult(String content) {
		if(listeners == null || action == ApiAction.ActionNone || busy == false) {
			return;
		}
		ApiAction prevAction = action;
		Object responses = null;
		DataParser parser = new DataParser();
		// setSource gets false for the two actions whose answers are raw timeline JSON or RSS, and
		// true for every other action.
		boolean supportRawData = (action == ApiAction.ActionGetTwitterTimeline || action == ApiAction.ActionGetLastestNewLists);
		boolean parsed;
		if(supportRawData){
			parsed = parser.setSource(content, false);
		}else {
			parsed = parser.setSource(content, true);
		}

		// content that could not be parsed is reported as a failure
		if(parsed) {
		// ActionInitApp, ActionGetProductList, ActionGetEventList and ActionSerchCompleted have no
		// case and fall to default, giving null and so a Failed result.
		switch (prevAction) {
		case ActionNone:
			responses = null;
			break;
		case ActionGetIssue:
			responses = parser.parseIssue();
			break;
		case ActionGetListIssue:
			responses = parser.parseIssueList();
			break;
		case ActionGetBannerList:
			responses = parser.parseBanners();
			break;
		case ActionGetEntitlements:
			responses = parser.parseEntitlements();
			break;
		case ActionRegister:
			responses = parser.parseAccountInfo();
			break;
		case ActionGetLoginURI:
			responses = parser.getAuthorizeUri();
			break;
		case ActionGetTwitterTimeline:
			responses = parser.getRawJson();
		    break;
		case ActionGetLoginToken:
			// parseLogin and parseRss receive the raw body as well as the parser's source.
			responses = parser.parseLogin(content);
			break;
		case ActionForgotPassword:
			responses = parser.parseResponse();
			break;
		case ActionGetAds:
			// Ads parsing uses the issue id stored by fetchAds.
			responses = parser.parseAds(issueId);
			break;
		case ActionChangePassword:
			responses = parser.parseResponse();
			break;
		case ActionPurchase:
			responses = parser.getStatus();
			break;
		case ActionRegisterTokenGcm:
			responses = parser.getSuccess();
			break;
        case ActionGetLastestNewLists:
			responses = parser.parseRss(content);
        	break;
        case ActionLoadMoreMagazines:
            responses = parser.parseRelatedApps();
            break;
        case ActionSearch:
            responses = parser.parseStories();
            break;
        case ActionReadLastNews:
        	responses = parser.parseSetting();
        	break;
		case ActionGetUserInfo:
			responses = parser.parseUser();
			break;
		default:
			responses = null;
			break;
		}
		}
		BillingResult response = null;
		// Only a null marks failure, whether from an unparsed body or a parser returning null; an
		// empty but non-null result counts as Success.
		if(responses == null) {
			response = new BillingResult(prevAction, null, ResultStatus.Failed, issueId);
		}
		else {
			response = new BillingResult(prevAction, responses, ResultStatus.Success, issueId);
		}
		reset();
		Message msg = handler.obtainMessage(0, response);
		handler.sendMessage(msg);
	}
	
	/**
	 * Shuts down the current client's connections, then marks the task idle; called from inside
	 * run by every deliver method, and public so callers can abandon a request.
	 */
	public void reset() {
        if(httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
		this.action = ApiAction.ActionNone;
		busy = false;
	}
	
	/**
	 * Reads UTF-8 text in 1024-char chunks; a null stream or an IOException mid-read gives "", so
	 * partial text is discarded, and the stream is always closed.
	 */
	public String readStream(InputStream in) {
		String  responseContent = null; 
		if(in != null) {
			Writer writer = new StringWriter();
			
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
					        new InputStreamReader(in, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
				responseContent = writer.toString();
			}catch (IOException e) {
			    responseContent = "";
			} finally {
			    try { in.close(); } catch (IOException e) {}
			}
		}else { 
			responseContent = "";
		}
		
		return responseContent;
	}
	
	@Override
	public void run() {
		
	    // A new client for every run, kept in the field so reset can shut it down.
	    httpClient = new DefaultHttpClient();

	        //set time out for connection
	    final HttpParams httpParams = httpClient.getParams();

	    // Connection attempts time out after 30 s, and reads stall out after 120 s without data.
	    HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	    HttpConnectionParams.setSoTimeout(httpParams, 120000);
	
	    
	    try {
			String url = this.url;
			// Runs before BASE_URL is prefixed, so for requests with useBaseUrl false the whole
			// absolute URL, host included, passes through it. Example: "/amm/v1/issues/a-1"
			// becomes "/amm/v1/issues/a%2D1".
			url = url.replace("-", "%2D");
			HttpUriRequest request = null;
			if(paramsInUrl) {
				String query = buildQuery(this.params);
				if(useBaseUrl) {
					url = AppConfig.BASE_URL + url;
					
				}
				url = url + "?" + query;
			    if(useGet) {
			    	request = new HttpGet(url);
			    }
				else {
					request = new HttpPost(url);
				}
			} else {
				if(useBaseUrl) {
					url = AppConfig.BASE_URL + url;
				}
				if(useGet) {
			    	request = new HttpGet(url);
			    }
				else {
					request = new HttpPost(url);
				}
			}
			
			// The token is read again at send time and goes only to the app's own server (the host of
			// AppConfig.BASE_URL). Change-password and entitlement requests never get the
			// Authorization header.
			accessToken =  ReaderApplication.getInstance().getAccessToken();
			if(accessToken != null  && java.net.URI.create(AppConfig.BASE_URL).getHost().equalsIgnoreCase(request.getURI().getHost())
					&& action != ApiAction.ActionChangePassword && action != ApiAction.ActionGetEntitlements) {
				// Content-Type x-zip is set only on requests that also carry the token.
				request.setHeader("Content-Type", "x-zip");
				request.setHeader("Authorization", "OAuth " + accessToken);
			}

			

            // Parameters are added again here: appended to the URL for GET, or sent as a UTF-8
            // form body for POST; a null or empty map adds nothing.
            String queryString = buildQuery(this.params);
           
            if (queryString != null && !queryString.equals("")) {
                if (useGet) {
                    url = url+"?"+queryString;
                    ((HttpGet) request).setURI(java.net.URI.create(url));
                } else {
                    List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();

                    for (String key : this.params.keySet()) {
                        urlParameters.add(new BasicNameValuePair(key, this.params.get(key)));
                    }
                    UrlEncodedFormEntity entity = null;
                    try {
                        entity = new UrlEncodedFormEntity(urlParameters, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so this branch is
                        // not reached in practice.
                        entity = null;
                    }
                    ((HttpPost)request).setEntity(entity);
                }
            }
           
			HttpResponse response = httpClient.execute(request);
            // Only 200 reads a body; 404 becomes Failed, 500 ServerError, and any other code, such
            // as 302 or 401, becomes NetworkError.
            if(response.getStatusLine().getStatusCode() == 200) {
                InputStream stream = null;
				Header[] contentEncoding = response.getHeaders("Content-Encoding");

				if(contentEncoding != null && contentEncoding.length != 0) {
					for (Header header : contentEncoding) {
						// Any Content-Encoding value equal to "gzip", ignoring case and
						// surrounding spaces, switches to a gunzipping stream; otherwise the raw
						// body is buffered.
						if (header.getValue().trim().equalsIgnoreCase("gzip")) {
							stream = new GZIPInputStream(response.getEntity().getContent());
						}
					}
				}

                if(stream == null) {
                    stream = new BufferedInputStream(response.getEntity().getContent());
                }
				if(decodeAsBitmap) {
					// decodeStream returns null for data it cannot decode, which deliverBitmap
					// reports as Failed.
					Bitmap icon = BitmapFactory.decodeStream(stream);
					deliverBitmap(icon); 
				}else {
					String content = readStream(stream);
					stream.close();
					deliverResult(content);
				}
			} else if(response.getStatusLine().getStatusCode() == 404){
				deliverStatus(ResultStatus.Failed);
			}else if(response.getStatusLine().getStatusCode() == 500){
				deliverStatus(ResultStatus.ServerError);
			}else{
				deliverStatus(ResultStatus.NetworkError);
			}
		 
		} catch (Exception e) {
			e.printStackTrace();
            deliverStatus(ResultStatus.NetworkError);

		} finally {
			// Runs even after a deliver method's reset has already shut this client down.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Signed-in users get the auth-issues path, others the public one; both are GETs under
	 * BASE_URL. Example: issue "12" without a token requests BASE_URL + "/amm/v1/issues/12".
	 */
	public void fetchIssue(String issueId) {
		if(busy) return;
		this.issueId = issueId;
		this.accessToken =  ReaderApplication.getInstance().getAccessToken();
		this.action = ApiAction.ActionGetIssue;
		
		Map<String, String> params = new HashMap<String, String>();
		if(this.accessToken != null)
			enqueueWithFlag("/amm/v1/auth-issues/" + issueId, params, true, true);
		else {
			enqueueWithFlag("/amm/v1/issues/" + issueId, params, true, true);
		}
	}
	
	/**
	 * With a token the list is a POST carrying the device UDID; without one it is a GET with no
	 * parameters; mobile devices use the v2 mobile paths.
	 */
	public void fetchIssues() {	
		if(busy) return;
		this.accessToken =  ReaderApplication.getInstance().getAccessToken();
		this.action = ApiAction.ActionGetListIssue;
		Map<String, String> params = new HashMap<String, String>();
		if(this.accessToken != null) {
			params.put("UDID", AppUtils.getDeviceUuid());

			if (ReaderApplication.getInstance().isMobile()) {
				enqueueWithFlag("/amm/v2/mobile/auth-issues", params, true, false);
			} else {
				enqueueWithFlag("/amm/v1/auth-issues", params, true, false);
			}
		}
		else {
			if (ReaderApplication.getInstance().isMobile()) {
				enqueueWithFlag("/amm/v2/mobile/issues", params, true, true);
			} else {
				enqueueWithFlag("/amm/v1/issues", params, true, true);
			}
		}
	}
	
	/**
	 * ADS_URL is used as an absolute URL, so "-" in it becomes %2D in run.
	 */
	public void fetchAds(String issueId) {
		if(busy) return;
		this.issueId = issueId;
		this.accessToken =  ReaderApplication.getInstance().getAccessToken();
		this.action = ApiAction.ActionGetAds;
		
		Map<String, String> params = new HashMap<String, String>();
		enqueueWithFlag(AppConfig.ADS_URL +  issueId, params, false, true);
	}
	
	/**
	 * Sent as a POST form; run never adds the Authorization header for this action.
	 */
	public void changePassword(String userId, String oldPass, String newPass,
            String confirmNew) {
		if(busy) return;
		this.action = ApiAction.ActionChangePassword;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", userId);
		params.put("old_password", oldPass);
		params.put("new_password", newPass);
		params.put("new_password_confirm", confirmNew);
		enqueueWithFlag(AppConfig.CHANGE_PASSWORD_URL, params, false, false);
	}

	public void forgotPassword(String userName) {
		if(busy) return;
		this.action = ApiAction.ActionForgotPassword;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("email", userName);
		enqueueWithFlag(AppConfig.FORGOT_PASSWORD_URL, params, false, false);
	}

	/**
	 * Null parameters, so run adds no query string or body.
	 */
	public void readLastNews() {
		if(busy) return;
		this.action = ApiAction.ActionReadLastNews;
		
		enqueueWithFlag(AppConfig.READ_LAST_NEWS_URL, null, false, true);
	}

	/**
	 * type is 0 in sandbox builds and 1 otherwise; push_type is always "3".
	 */
	public void registerGcmToken(String token) {
		if(busy) return;
		int type = 1;
		if(ReaderApplication.isSandbox) {
			type = 0;
		}
		this.action = ApiAction.ActionRegisterTokenGcm;
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", ReaderApplication.deviceId);
		params.put("token", token);
		params.put("push_type","3");
		params.put("type", String.valueOf(type));
		//app id
		params.put("app_id",ReaderApplication.appId);
		enqueueWithFlag(AppConfig.REGISTER_TOKEN_URL, params, false, false);
	}

	public void loadMoreMagazines() {
        if(busy) return;
        this.action = ApiAction.ActionLoadMoreMagazines;
        		
        enqueueWithFlag(AppConfig.LOAD_MORE_MAGAZINES_URL, null, false, true);
    }
	
	/**
	 * The token is sent as "code", and identifyCode as "device_id".
	 */
	public void loginWithToken(String token, String identifyCode) {
		if(busy) return;
		this.action = ApiAction.ActionGetLoginToken;
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("device_id", identifyCode);
		params.put("code", token);
		enqueueWithFlag(AppConfig.LOGIN_URL + "/" + AppConfig.LOGIN_TOKEN_PATH, params, false, false);
	}
	
	/**
	 * Parameters are built before the action is set, but the busy check has already passed, so the
	 * order makes no difference here.
	 */
	public void purchase(Purchase purchaseData) {
		if(busy) return;
		Map<String, String> params = new HashMap<String, String>();
		params.put("UDID", AppUtils.getDeviceUuid());
		params.put("BillingData", purchaseData.getBillingData());
		params.put("IssueID", purchaseData.getIssueId());
		params.put("UserID", purchaseData.getUserId());
		params.put("ProductID", purchaseData.getProductId());
		params.put("ReceiptType", purchaseData.getReceiptType());
		params.put("StoreType", purchaseData.getStoreType());
		this.action = ApiAction.ActionPurchase;
		enqueueWithFlag("/ame/v1/purchase/record", params, true, false);
	}

	/**
	 * With a current user id this is a POST carrying UserID; without one params stays null, so
	 * useGet becomes true and a plain GET is sent.
	 */
	public void fetchEntitlements() {
		if(busy) return;
		Map<String, String> params = null;
		if(ReaderApplication.getInstance().getCurrentUserId() != null) {
			params = new HashMap<String, String>();
			params.put("UserID", ReaderApplication.getInstance().getCurrentUserId());
		}
		this.action = ApiAction.ActionGetEntitlements;
		enqueueWithFlag(AppConfig.ENTITLEMENTS_URL + "/"+ReaderApplication.deviceId, params, false, params == null);
	}
	
	public void fetchBanners() {		
		if(busy) return;
		this.action = ApiAction.ActionGetBannerList;
		Map<String, String> params = new HashMap<String, String>();
		if(ReaderApplication.getInstance().isMobile()) {
			enqueueWithFlag("/amm/v1/storefront/banners/mobile", params, true, true);
		}else {
			enqueueWithFlag("/amm/v1/storefront/banners/tablet", params, true, true);
		}
	}
	
	/**
	 * The caller's URL is used as given, apart from run's "-" replacement, and its body is parsed
	 * as RSS.
	 */
	public void fetchLatestNewLists(String url) {
		if(busy) return;
		this.action = ApiAction.ActionGetLastestNewLists;
		
		enqueueWithFlag(url, null, false, true);
	}
	
	/**
	 * Signs in with a user name and password; the answer has the shape of ActionGetLoginToken's.
	 */
	public void login(String userName, String password) {
		if(busy) return;
		this.action = ApiAction.ActionGetLoginToken;

		Map<String, String> params = new HashMap<String, String>();
		params.put("username", userName);
		params.put("password", password);
		params.put("device_id", ReaderApplication.deviceId);
		enqueueWithFlag(AppConfig.LOGIN_URL + "/login", params, false, false);
	}

	/**
	 * The issue's ads first; their result (ActionGetAds) fetches the issue itself.
	 */
	public void fetchIssueInfo(String issueId) {
		fetchAds(issueId);
	}

	/**
	 * Same as fetchUserInfo.
	 */
	public void requestUserInfo() {
		fetchUserInfo();
	}

	public void fetchUserInfo() {
        if(busy) return;
        String token = ReaderApplication.getInstance().getAccessToken();
        // Without a token nothing is sent and no result is delivered to listeners.
        if (token != null){
			//set params after check token
        	Map<String, String> params = new HashMap<String, String>();
            // The token travels as a form field named Authorization; run adds the header too only
            // if USER_INFO_URL has BASE_URL's host.
            params.put("Authorization", "OAuth " + token);
            this.action = ApiAction.ActionGetUserInfo;
            enqueueWithFlag(AppConfig.USER_INFO_URL, params, false, false);
        }
    }

	public void search(String queryString) {
		if(busy) return;
		this.action = ApiAction.ActionSearch;
        try {
            // If encoding fails the raw query is used; run's "-" replacement also applies, so "a-b
            // c" becomes "a-b+c" and then "a%2Db+c".
            queryString = URLEncoder.encode(queryString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<String, String>();
        String channel = ReaderApplication.getInstance().isMobile()?"mobile":"tablet";
        // The query is already in the URL and params is empty, so run appends nothing further.
        enqueueWithFlag(AppConfig.SEARCH_URL + "?channel=" + channel + "&keyword=" + queryString, params, false, true);
	}
}
