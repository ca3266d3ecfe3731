/*
 * Describes one HTTP request as a serializable object: its path, method, content type, the classes
 * used to read success and error responses, its query parameters and an optional request body
 * builder. Subclasses pick their settings through the constructor chain. Callers add query
 * parameters with prepareAction and a body with initEntity. The sending code reads everything back
 * through the getters, and getQueryParams produces the encoded query string. The whole state can
 * be written and restored through Externalizable, so an action can be passed as one object and
 * rebuilt later.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;
import co.midalor.util.logger.RaveLog;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/*
 * Abstract action for network operation.
 */

public abstract class AbsNetworkAction<E> implements IAction<E> {

	private static final String TAG = AbsNetworkAction.class.getSimpleName();

	/**
	 * Defaults used by the shorter constructors: an action given only a path becomes a JSON GET
	 * whose responses are read as BaseResponseEntity and ErrorEntity.
	 */
	private static final ContentType DEF_CONTENT_TYPE = ContentType.JSON;
	private static final ActionMethod DEF_METHOD = ActionMethod.GET;
	private static final Class<?> DEF_RETURN_CLASS = BaseResponseEntity.class;
	private static final Class<?> DEF_ERROR_CLASS = ErrorEntity.class;
	private static final String EMPTY_STR = "";

	private String mPath;
	private ActionMethod mMethod;
	private Class<?> mReturnClass;
	private ContentType mContentType;
	private Class<?> mErrorClass;

	/**
	 * Query parameters merged in by prepareAction and encoded by getQueryParams; the constructor
	 * creates it empty and readExternal replaces it wholesale.
	 */
	protected Map<String, String> pQueryMap;
	protected RequestEntityBuilder<E> pRequestEntityBuilder;
	/**
	 * Number stored for the caller and carried through serialization and equals, but left out of
	 * hashCode.
	 */
	private int mCallbackHash;

	/**
	 * Available http methods
	 */
	public enum ActionMethod {
		GET, POST, DELETE, PUT
	}

	/**
	 * Available media content types
	 */
	public enum ContentType {
		JSON("application/json"), IMAGE("image/jpeg");

		String contentType;

		private ContentType(String contentType) {
			this.contentType = contentType;
		}

		public String getContentType() {
			return contentType;
		}
	}

	/**
	 * Empty constructor for serialization
	 */
	public AbsNetworkAction() {
		// Externalizable needs a public no-argument constructor; this one builds an action with an
		// empty path and all defaults, and readExternal then overwrites every field.
		this(EMPTY_STR);
	}

	public AbsNetworkAction(String mPath) {
		this(mPath, DEF_METHOD);
	}

	public AbsNetworkAction(String mPath, ActionMethod mMethod) {
		this(mPath, mMethod, DEF_RETURN_CLASS);
	}

	public AbsNetworkAction(String mPath, ActionMethod mMethod, Class<?> mReturnClass) {
		this(mPath, mMethod, mReturnClass, DEF_ERROR_CLASS);
	}

	public AbsNetworkAction(String mPath, ActionMethod mMethod, Class<?> mReturnClass, Class<?> mErrorClass) {
		this(mPath, mMethod, mReturnClass, mErrorClass, DEF_CONTENT_TYPE);
	}

	/**
	 * All shorter constructors end here; the query map always starts as an empty HashMap, so
	 * prepareAction can merge into it straight away.
	 */
	public AbsNetworkAction(String mPath, ActionMethod mMethod, Class<?> mReturnClass, Class<?> mErrorClass,
			ContentType mContentType) {
		super();
		this.mPath = mPath;
		this.mReturnClass = mReturnClass;
		this.pQueryMap = new HashMap<String, String>();
		this.mContentType = mContentType;
		this.mMethod = mMethod;
		this.mErrorClass = mErrorClass;
	}

	public void prepareAction(Map<String, String> pParams) {
		// Merges the given entries, so a key already present takes the new value and earlier keys
		// not in pParams stay.
		pQueryMap.putAll(pParams);
	}

	public String getPath() {
		return mPath;
	}

	public ActionMethod getMethod() {
		return mMethod;
	}

	public ContentType getContentType() {
		return mContentType;
	}

	public Class<?> getReturnClass() {
		return mReturnClass;
	}

	public String getQueryParams() {
		// A null or empty map yields an empty string rather than an encoded empty list.
		if ((pQueryMap == null) || (pQueryMap.size() == 0)) {
			return EMPTY_STR;
		} else {
			// Pairs follow HashMap iteration order, so parameter order is not fixed; for {page=2,
			// q=a b} the result is page=2&q=a+b or the same pairs swapped.
			List<NameValuePair> params = new ArrayList<NameValuePair>(pQueryMap.size());
			for (String paramName : pQueryMap.keySet()) {
				params.add(new BasicNameValuePair(paramName, pQueryMap.get(paramName)));
			}
			return URLEncodedUtils.format(params, null);
		}
	}

	public void initEntity(RequestEntityBuilder<E> pRequestEntityBuilder) {
		RaveLog.d(TAG, "initEntity:" + pRequestEntityBuilder);
		this.pRequestEntityBuilder = pRequestEntityBuilder;
	}

	public E getRequestEntity() {
		// Returns null when no builder was given, so an action without a body has no entity.
		return (pRequestEntityBuilder != null) ? pRequestEntityBuilder.getEntity() : null;
	}

	public Class<?> getErrorClass() {
		return mErrorClass;
	}

	public void setCallbackHash(int hashCode) {
		mCallbackHash = hashCode;
	}

	public int getCallbackHash() {
		return mCallbackHash;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them; changing one side
		// without the other breaks restoring stored actions.
		RaveLog.d(TAG, "AbsNetworkAction readExternal:" + getRequestEntity());
		pQueryMap = (Map<String, String>) in.readObject();
		pRequestEntityBuilder = (RequestEntityBuilder<E>) in.readObject();
		mPath = (String) in.readObject();
		mMethod = (ActionMethod) in.readObject();
		mContentType = (ContentType) in.readObject();
		mReturnClass = (Class<?>) in.readObject();
		mErrorClass = (Class<?>) in.readObject();
		mCallbackHash = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		RaveLog.d(TAG, "AbsNetworkAction writeExternal:" + getRequestEntity());
		// The builder is written as an object, which works because RequestEntityBuilder is
		// Serializable; its entity must also be serializable for the write to succeed.
		out.writeObject(pQueryMap);
		out.writeObject(pRequestEntityBuilder);
		out.writeObject(mPath);
		out.writeObject(mMethod);
		out.writeObject(mContentType);
		out.writeObject(mReturnClass);
		out.writeObject(mErrorClass);
		out.writeInt(mCallbackHash);
	}


    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same fields as equals except mCallbackHash, so equal actions still share a hash
        // code while actions differing only in that number collide.
        int result = 1;
        result = prime * result + ((mContentType == null) ? 0 : mContentType.hashCode());
        result = prime * result + ((mErrorClass == null) ? 0 : mErrorClass.hashCode());
        result = prime * result + ((mMethod == null) ? 0 : mMethod.hashCode());
        result = prime * result + ((mPath == null) ? 0 : mPath.hashCode());
        result = prime * result + ((mReturnClass == null) ? 0 : mReturnClass.hashCode());
        result = prime * result + ((pQueryMap == null) ? 0 : pQueryMap.hashCode());
        result = prime * result + ((pRequestEntityBuilder != null) ? pRequestEntityBuilder.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Enum fields are compared by identity, the rest by null-safe equals, and the callback
        // number is checked last.
        if (!(obj instanceof AbsNetworkAction)) return false;
        AbsNetworkAction other = (AbsNetworkAction) obj;
        if (mContentType != other.mContentType) return false;
        if (mErrorClass == null) {
            if (other.mErrorClass != null) return false;
        } else if (!mErrorClass.equals(other.mErrorClass)) return false;
        if (mMethod != other.mMethod) return false;
        if (mPath == null) {
            if (other.mPath != null) return false;
        } else if (!mPath.equals(other.mPath)) return false;
        if (mReturnClass == null) {
            if (other.mReturnClass != null) return false;
        } else if (!mReturnClass.equals(other.mReturnClass)) return false;
        if (pQueryMap == null) {
            if (other.pQueryMap != null) return false;
        } else if (!pQueryMap.equals(other.pQueryMap)) return false;
        if (pRequestEntityBuilder == null) {
            if (other.pRequestEntityBuilder != null) return false;
        } else if (!pRequestEntityBuilder.equals(other.pRequestEntityBuilder)) return false;
        if (other.mCallbackHash != mCallbackHash) return false;
        return true;
    }


    @Override
	public String toString() {
		return "AbsNetworkAction [mPath=" + mPath + ", mMethod=" + mMethod + ", mReturnClass=" + mReturnClass
				+ ", mContentType=" + mContentType + ", mErrorClass=" + mErrorClass + ", pQueryMap=" + pQueryMap
				+ ", pRequestEntityBuilder=" + pRequestEntityBuilder + "]";
	}

	public Map<String, String> getQueryMap() {
		return pQueryMap;
	}
}
