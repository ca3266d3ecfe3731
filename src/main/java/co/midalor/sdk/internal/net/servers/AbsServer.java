/*
 * Turns an action taken from a request Bundle into a result Bundle built from the server's HTTP
 * response. The constructor creates a Jackson ObjectMapper and then lets the subclass configure it
 * through initJsonMixInRegistry. setupInitData must run before parseResponse, since parsing reads
 * the action's return and error classes. Results go back under RESULT_STATUS_PARAM and
 * RESULT_PARAM. A default error entity is used when the status is not 200 or when parsing throws.
 */
package co.midalor.sdk.internal.net.servers;

import android.os.Bundle;

import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.sdk.internal.util.GGTextUtils;
import co.midalor.util.logger.RaveLog;

import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.codehaus.jackson.map.ObjectMapper;

public abstract class AbsServer {

	private static final String TAG = "AbsServer";

	protected ObjectMapper pObjMapper;
	/**
	 * Set by setupInitData. parseResponse dereferences it, so a response parsed before setup fails
	 * with a NullPointerException.
	 */
	protected IAction<?> pAction;
	protected Object pRequestEntity;

	public AbsServer() {
		pObjMapper = new ObjectMapper();
		// This runs inside the superclass constructor, before the subclass's own field
		// initializers. An override should rely only on pObjMapper, which is already assigned.
		initJsonMixInRegistry();
	}

	protected void setupInitData(Bundle data) {
		// A missing key leaves pAction null, and the getRequestEntity call below then throws.
		pAction = (IAction<?>) data.getSerializable("ACTION_PARAM");
		RaveLog.d(TAG, "pAction:" + pAction);
		pRequestEntity = pAction.getRequestEntity();
		RaveLog.d(TAG, "pRequestEntity:" + pRequestEntity);

	}

	public abstract HttpRequestBase getRequestMethod(Bundle data);

	public Bundle parseResponse(Bundle response, HttpResponse httpResponse) {
		Object entity = null;
		try {
			// Only 200 is parsed into the return class. Any other code, including other 2xx codes,
			// stores the default error and leaves entity null, so the block below is skipped.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				entity = pObjMapper.readValue(httpResponse.getEntity().getContent(), pAction.getReturnClass());
			} else {
				RaveLog.w(TAG, "Non-OK status - " + httpResponse.getStatusLine().getStatusCode());
				prepareDefaultErrorEntity(response, httpResponse);
			}

			// On a 200 whose return class is not a BaseResponseEntity, nothing is put into the
			// bundle.
			if (entity instanceof BaseResponseEntity) {
				BaseResponseEntity responseEntity = (BaseResponseEntity) entity;

				// A parsed body with no data is read again as the action's error class, and that
				// object is stored together with the HTTP status.
				if (responseEntity.getData() == null) {
					try {
						Object object = pObjMapper.readValue(httpResponse.getEntity().getContent(), pAction.getErrorClass());
						if (object != null) {
							GGTextUtils.print(TAG, "error response object", object.toString());
						}
						response.putInt("RESULT_STATUS_PARAM", httpResponse.getStatusLine().getStatusCode());
						response.putSerializable("RESULT_PARAM", (Serializable) object);
						return response;

					} catch (Exception e) {
						RaveLog.e(TAG, null, e);
						prepareDefaultErrorEntity(response, httpResponse);
					}
				} else {
					GGTextUtils.print(TAG, "response object", entity.toString());
					response.putSerializable("RESULT_PARAM", (Serializable) entity);
					response.putInt("RESULT_STATUS_PARAM", httpResponse.getStatusLine().getStatusCode());
					RaveLog.d(TAG, "ok");
					return response;
				}

			}

		} catch (Exception e) {
			RaveLog.e(TAG, "failure parsing HTTP response", e);
			prepareDefaultErrorEntity(response, httpResponse);
		}
		return response;
	}

	/**
	 * Builds an error entity from the HTTP status code and reason phrase. Without a response, it
	 * uses code 420 and a generic message.
	 */
	private void prepareDefaultErrorEntity(Bundle data, HttpResponse httpResponse) {
		ErrorEntity entity = new ErrorEntity();
		if (httpResponse != null) {
			entity.getError().setCode(httpResponse.getStatusLine().getStatusCode());
			entity.getError().setMessage(httpResponse.getStatusLine().getReasonPhrase());
		} else {
			entity.getError().setCode(420);
			entity.getError().setMessage("Unexpected error");
		}

		data.putInt("RESULT_STATUS_PARAM", entity.getError().getCode());
		data.putSerializable("RESULT_PARAM", entity);
	}

	protected abstract void initJsonMixInRegistry();
}
