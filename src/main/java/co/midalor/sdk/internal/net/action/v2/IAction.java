/*
 * Declares the contract a network action fulfils, the string keys and result codes used to pass
 * actions and their results around, and the base builder that supplies and checks a request body.
 * A builder creates its entity once, at construction. It can then report whether every field
 * marked as required holds a usable value.
 */
package co.midalor.sdk.internal.net.action.v2;

import android.text.TextUtils;

import co.midalor.sdk.internal.net.action.IsRequired;
import co.midalor.util.logger.RaveLog;

import java.io.Externalizable;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;

public interface IAction<Entity> extends Externalizable {

	public static final String REQUEST_CONTROLLER_PARAM = "REQUEST_CONTROLLER_PARAM";

	public static final String SECRET_KEY_PARAM = "SECRET_KEY_PARAM";
	/**
	 * Holds the same string as RESULT_STATUS_PARAM, so both constants name one key.
	 */
	public static final String HTTP_STATUS_PARAM = "RESULT_STATUS_PARAM";

	public static final String SID_PARAM = "SID_PARAM";
	public static final String TIMEOUT = "TIMEOUT";
	public static final String API_PATH_PARAM = "API_PATH_PARAM";
	public static final String SERVER_TYPE = "SERVER_TYPE";
	public static final String ACTION_PARAM = "ACTION_PARAM";
	public static final String RECEIVER_PARAM = "RECEIVER_PARAM";
	public static final String OPERATION_PARAM = "NETWORK_OPERATION_PARAM";
	public static final String RESULT_PARAM = "RESULT_PARAM";
	public static final String RESULT_STATUS_PARAM = "RESULT_STATUS_PARAM";
	public static final String ERROR_PARAM = "ERROR_PARAM";

	/**
	 * Result codes: positive for success, negative for failure.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_FAIL = -1;

	enum ActionStatus {
		SUCCESS, FAIL
	}

	/**
	 * Prepares action query params
	 * 
	 * @param pParams
	 * 
	 */
	void prepareAction(Map<String, String> pParams);

	/**
	 * Returns action query path
	 * 
	 * @return
	 */
	String getPath();

	/**
	 * Returns given action method
	 * 
	 * @return
	 */
	AbsNetworkAction.ActionMethod getMethod();

	/**
	 * Returns action content type
	 * 
	 * @return
	 */
	AbsNetworkAction.ContentType getContentType();

	/**
	 * Returns request result class
	 * 
	 * @return
	 */
	Class<?> getReturnClass();

	/**
	 * Returns query params
	 * 
	 * @return
	 */
	String getQueryParams();

	/**
	 * Initialize entity object
	 * 
	 * @param pEntityBuilder
	 */
	void initEntity(RequestEntityBuilder<Entity> pEntityBuilder);

	/**
	 * Returns request entity
	 * 
	 * @return
	 */
	Entity getRequestEntity();

	/**
	 * Returns error class for error entity
	 */
	Class<?> getErrorClass();

	// Each complex action will have his own request entity builder
	// based on
	// base class.
	abstract class RequestEntityBuilder<T> implements Serializable {

		private static final long serialVersionUID = 2646846424851490317L;
		private static final String TAG = "IAction$RequestEntityBuilder";

		protected T pEntity;

		/**
		 * initRequestEntityBuilder runs from this constructor, before a subclass's own field
		 * initializers, so an implementation cannot rely on its instance fields there.
		 */
		public RequestEntityBuilder() {
			super();
			this.pEntity = initRequestEntityBuilder();
		}

		public abstract T initRequestEntityBuilder();

		public T getEntity() {
			return pEntity;
		}

		public void setEntity(T pEntity) {
			this.pEntity = pEntity;
		}

		public String toString() {
			return pEntity.toString();
		}

		public boolean isHasAllRequiredData() {
			boolean result = true;
			try {
				// getFields returns only public fields, inherited ones included, so a required
				// field on the entity must be public to be checked.
				Field[] fields = this.pEntity.getClass().getFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					Annotation annotation = field.getAnnotation(IsRequired.class);
					// Fields whose IsRequired value is false are ignored; the loop does not stop
					// at the first failure but visits every field.
					if (annotation != null) {
						IsRequired isRequired = (IsRequired) annotation;
						if (isRequired.value()) {
							IsRequired.Type type = isRequired.type();
							switch (type) {
							case STRING:
								String string = (String) field.get(this.pEntity);
								if (TextUtils.isEmpty(string)) {
									result = false;
								}
								break;
							case DATE_MONTH:
								int month = field.getInt(this.pEntity);
								// A month counts as set only from 1 to 12, so 0 or 13 fails; a
								// year only needs to be above zero.
								if ((month < 1) || (month > 12)) {
									result = false;
								}
								break;
							case DATE_YEAR:
								int year = field.getInt(this.pEntity);
								if (year <= 0) {
									result = false;
								}
								break;
							}
						}
					}
				}
				return result;
			} catch (Exception e) {
				RaveLog.e(TAG, null, e);
			}
			return result;
		}
	}

	void setCallbackHash(int hashCode);

	int getCallbackHash();

}
