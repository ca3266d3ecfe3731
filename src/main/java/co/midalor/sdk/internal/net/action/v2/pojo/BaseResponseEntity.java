/*
 * Holds one response payload of any type and serializes it by writing only that payload; equality,
 * hashing and text form all derive from the payload alone.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BaseResponseEntity<E> implements Externalizable {

    /**
     * Package-private, so classes in this package can set it directly; null is allowed and is
     * handled by equals, hashCode and toString.
     */
    E mData;

    public E getData() {
        return mData;
    }

    public void setData(E data) {
        this.mData = data;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // This cast is unchecked, so a payload of the wrong type is not caught here but only where
        // a caller uses it as E.
        mData = (E) objectInput.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(mData);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mData == null) ? 0 : mData.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The wildcard test lets entities with different type arguments, or subclasses, compare
        // equal when their payloads are equal.
        if (!(obj instanceof BaseResponseEntity<?>)) {
            return false;
        }
        BaseResponseEntity<?> other = (BaseResponseEntity<?>) obj;
        if (mData == null) {
            if (other.mData != null) {
                return false;
            }
        } else if (!mData.equals(other.mData)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "BaseResponseEntity [mData=" + mData + "]";
    }
}
