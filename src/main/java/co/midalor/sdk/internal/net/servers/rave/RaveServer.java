/*
 * Builds Apache HttpClient requests for the server whose URL is read from settings. The
 * constructor fixes a device user-agent string and splits the configured URL into scheme, host and
 * port. getRequestMethod takes a Bundle of call parameters and builds the URL from a fixed API
 * version, an API path and the action's path and query. It then reads an image file if the action
 * needs one, and hands off to initHttpMethod. initHttpMethod picks the HTTP verb, uses initEntity
 * to attach a JSON or multipart body for POST, PUT and DELETE, and adds session, timestamp and
 * app-id headers.
 */
package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction.ActionMethod;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction.ContentType;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.servers.AbsServer;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class RaveServer extends AbsServer {
	public static final String TAG_SIG = "SIG";
	private static final String TAG = RaveServer.class.getSimpleName();

	/**
	 * Takes seven values in order; after formatting, every space becomes an underscore so each
	 * value stays one token, e.g. a model name "X 10" is sent as "Device/X_10".
	 */
	private static final String USER_AGENT_PATTERN = "MidaLor/%s;"
			+ "Android/%s;Density/%s;" + "Device/%s;Manufacturer/%s;"
			+ "ScreenWidth/%d;ScreenHeight/%d";

	private static final int DEF_TIMEOUT = 30 * 1000;
	private static final int DEF_KEY_LEN = 128;
	private static final String SIG_PATTERN = "%s\n%d\n%s\n%s";
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Built once in the constructor and added as the User-Agent header of every request.
	 */
	private String mUserAgent;

	private final String mHost;
	private final String mVersion;
	private final String mScheme;
	/**
	 * Holds -1 when the configured URL names no explicit port.
	 */
	private final int mPort;
	/**
	 * Captured at construction, so a later change of the default locale is not reflected in
	 * Accept-Language.
	 */
	private Locale mLocale;
	private String raveAppId;

	public RaveServer(Context pContext) {
		WindowManager wm = (WindowManager) pContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;

		// At 90 or 270 degrees the metrics report the rotated size, so the two are swapped; e.g.
		// metrics of 2400x1080 become ScreenWidth/1080 and ScreenHeight/2400.
		int rotation = display.getRotation();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			width = metric.heightPixels;
			height = metric.widthPixels;
		}

		mUserAgent = String.format(USER_AGENT_PATTERN,
				"3.4.3",
				Build.VERSION.RELEASE,
				Float.valueOf(metric.density),
				Build.MODEL,
				Build.MANUFACTURER,
				width, height).replace(' ', '_');
		RaveLog.d(TAG, "User Agent:" + mUserAgent);

		String raveUrl = RaveSettings.get("RaveServerURL");
		URL url = null;
		// A malformed setting aborts construction with an unchecked exception rather than leaving
		// the host, scheme and port unset.
		try {
			url = new URL(raveUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException("RaveServerURL [" + raveUrl + "] malformed");
		}
		
		mHost = url.getHost();
		mVersion = "v5";
		mScheme = url.getProtocol();
		mPort = url.getPort();
		mLocale = Locale.getDefault();
		raveAppId = RaveSettings.get("RaveApplicationID");
	}

	@Override
	protected void initJsonMixInRegistry() {
		RaveJsonMixInRegistry.instance().configure(pObjMapper);
	}

	/**
	 * Joins with '/' and skips empty parts, e.g. ("v5", "users", "me") gives "v5/users/me" and
	 * ("v5", null, "me") gives "v5/me".
	 */
	private String getPath(String apiVersion, String apiPath, String actionPath) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(apiVersion);

		if (!TextUtils.isEmpty(apiPath)) {
			pathBuilder.append('/');
			pathBuilder.append(apiPath);
		}

		if (!TextUtils.isEmpty(actionPath)) {
			pathBuilder.append('/');
			pathBuilder.append(actionPath);
		}

		return pathBuilder.toString();
	}

	protected String getUrl(String pApiPath, IAction<?> pAction)
			throws URISyntaxException {
		// Passing null as the fragment leaves it out of the URI.
		URI uri = URIUtils.createURI(mScheme, mHost, mPort,
				getPath(mVersion, pApiPath, pAction.getPath()),
				pAction.getQueryParams(), null);
		return uri.toString();
	}



	/**
	 * entity[0] is the object to serialize. For IMAGE, entity[1] is the image name or path and
	 * entity[2] is the image bytes or null. Other content types read only entity[0].
	 */
	private String initEntity(HttpEntityEnclosingRequestBase pRequest,
			ContentType contentType, Object... entity) throws Exception {
		String body = new String();
		// Entity
		switch (contentType) {
		case IMAGE:
			RaveLog.d(TAG, "initEntity entity:" + Arrays.toString(entity));
			String imageName = (String) entity[1];
			String imageType = "png";
			// The type is taken only from a three-letter extension: "a.jpg" gives "jpg", while
			// "a.jpeg" or a name with no dot keeps "png".
			int index = imageName.lastIndexOf('.');
			if (index != -1) {
				if (index + 4 == imageName.length()) {
					imageType = imageName.substring(index + 1);
				}
			}
			RaveLog.d(TAG, "imageUrl:" + imageName + " fileType:" + imageType);
			MultipartEntity mime = new MultipartEntity();
			if (entity[2] != null) {
				mime.addPart("picture", new ByteArrayBody((byte[]) entity[2], "image/" + imageType,
						imageName));
			}
			// The object is serialized to JSON, and each top-level key is sent as its own UTF-8
			// text part; keys with empty values are left out.
			if (entity[0] != null) {
				body = pObjMapper.writeValueAsString(entity[0]);
				JSONObject json = new JSONObject(body);
				Iterator<String> iterator = json.keys();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = json.getString(key);
					RaveLog.d(TAG, "string entity key:" + key + " value:" + value);
					if (TextUtils.isEmpty(value)) {
						continue;
					}
					mime.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				}

				URI uri = new URI(imageName);
				String pictureValue = uri.getRawAuthority();
				RaveLog.d(TAG, "string picture value:" + pictureValue);
				if (!TextUtils.isEmpty(pictureValue)) {
					mime.addPart("picture", new StringBody(pictureValue));
				}
			}
			pRequest.setEntity(mime);
			// The multipart Content-Type carries the generated boundary, so it is copied from the
			// entity rather than set from the action.
			pRequest.setHeader(mime.getContentType());
			break;

		case JSON:
			body = pObjMapper.writeValueAsString(entity[0]);
			pRequest.setEntity(new StringEntity(body, "UTF-8"));
			break;

		default:
			body = pObjMapper.writeValueAsString(entity[0]);
			pRequest.setEntity(new StringEntity(body, "UTF-8"));
		}

		// For IMAGE with a null entity[0] the body stays empty, although the multipart entity may
		// still hold the file part.
		GGTextUtils.print(TAG, "REQUEST BODY:", body);

		return body;
	}

	/**
	 * Init HTTP method specified by action
	 * 
	 * @return HTTPMethod specified by action
	 * @throws Exception
	 */
	private HttpRequestBase initHttpMethod(String pUrl,
			ActionMethod pActionMethod, ContentType contentType, String sid,
			Object... entity) throws Exception {
		HttpRequestBase request;
		// GET requests carry no body, so the entity arguments are ignored for them.
		switch (pActionMethod) {
		case GET:
			request = new HttpGet(pUrl);
			break;
		case POST:
			request = new HttpPost(pUrl);
			// Add entity
			initEntity((HttpEntityEnclosingRequestBase) request, contentType,
					entity);
			break;
		case PUT:
			request = new HttpPut(pUrl);
			// Add entity
			initEntity((HttpEntityEnclosingRequestBase) request, contentType,
					entity);
			break;
		case DELETE:
			request = new HttpDeleteWithBody(pUrl);
			// Add entity
			initEntity((HttpEntityEnclosingRequestBase) request, contentType,
					entity);
			break;
		default:
			request = new HttpGet(pUrl);
			break;
		}

		// Don't set content type for image and let http lib handle it
		if(contentType != ContentType.IMAGE) {
			request.setHeader("Content-type", contentType.getContentType());
		}

		// Both session headers are sent only when a session id is present.
		if (!TextUtils.isEmpty(sid)) {
			RaveLog.d(TAG, "SID=" + sid);
			request.setHeader("Sid", sid);
			request.setHeader("Use-Token", "True");
		}

		// Seconds since the epoch, sent as a decimal string.
		long timeSeconds = Calendar.getInstance().getTimeInMillis() / 1000;

		String timeStamp=Integer.toString((int)(timeSeconds));
		request.setHeader("Timestamp", timeStamp);
		request.setHeader("Rave-App-UUID", raveAppId);
        // addHeader appends where setHeader replaces, so an existing header of this name would be
        // kept alongside.
        request.addHeader("Rave-FB-GA", "2.0");
		
		return request;
	}

	/**
	 * Apache's HttpDelete cannot carry an entity, so DELETE is rebuilt on the entity-enclosing
	 * base to let initEntity attach a body.
	 */
	private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		public final static String METHOD_NAME = "DELETE";

		public HttpDeleteWithBody(String pUrl) {
			super();
			// URI.create throws IllegalArgumentException on invalid syntax instead of a checked
			// exception.
			setURI(URI.create(pUrl));
		}

		public HttpDeleteWithBody(final URI pUrl) {
			super();
			setURI(pUrl);
		}

		public HttpDeleteWithBody() {
			super();
		}

		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}

	@Override
	@SneakyThrows
	public HttpRequestBase getRequestMethod(Bundle pBundle) {
		// Must run first: every later step reads the inherited pAction and pRequestEntity.
		super.setupInitData(pBundle);
		HttpRequestBase method = null;
		try {
			String url = getUrl(pBundle.getString("API_PATH_PARAM"), pAction);
			RaveLog.d(TAG, "Request url:" + url);
			byte[] fileByteArray = null;
			// Only IMAGE actions are cast to AbsActionWithImage; the image path also goes to
			// initEntity as the part's file name.
			if (pAction.getContentType() == ContentType.IMAGE) {
				AbsActionWithImage action = (AbsActionWithImage) pAction;
				String imageUrl = action.getImageUrl();
				RaveLog.d(TAG, "imageUrl:" + imageUrl);
				File file = new File(imageUrl);

				if (file.exists()) {
					RaveLog.d(TAG, "imageUrl:" + imageUrl + " exists");
					// The buffer is sized from the file length cast to int. If reading throws, the
					// exception is logged and the buffer goes on as is.
					fileByteArray = new byte[(int) file.length()];
					RaveLog.d(TAG, "fileByteArray:" + fileByteArray.length);
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(file);
						fis.read(fileByteArray);

					} catch (IOException e) {
						RaveLog.e(TAG, null, e);
					} finally {
						if (fis != null) {
							fis.close();
						}
					}
					RaveLog.d(TAG, "imageUrl:" + imageUrl + " bytes:"
							+ fileByteArray.length);
					method = initHttpMethod(url, pAction.getMethod(),
							pAction.getContentType(),
							pBundle.getString("SID_PARAM"), pRequestEntity,
							imageUrl, fileByteArray);
				} else {
					RaveLog.e(TAG, "No image file found at " + imageUrl);
					// With no file on disk, the image name goes without bytes, and initEntity
					// leaves out the file part.
					method = initHttpMethod(url, pAction.getMethod(),
							pAction.getContentType(),
							pBundle.getString("SID_PARAM"), pRequestEntity,
							imageUrl, null);
				}
			} else {
				method = initHttpMethod(url, pAction.getMethod(),
						pAction.getContentType(), pBundle.getString("SID_PARAM"),
						pRequestEntity);
			}

			// Added after the verb-specific setup, so every request gets these two headers, e.g.
			// Accept-Language "en_US".
			method.addHeader("Accept-Language", mLocale.toString());
			method.addHeader("User-Agent", mUserAgent);
		} catch (Exception e) {
			RaveLog.e(TAG, "Error performing HTTP request", e);
		}
		return method;
	}

}
