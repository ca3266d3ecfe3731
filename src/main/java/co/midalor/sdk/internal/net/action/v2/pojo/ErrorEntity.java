/*
 * Wraps one error record (a message, a numeric code and an argument) so it can be stored through
 * Java object serialization. The outer entity streams its record as a single object, and the
 * nested record streams its three fields in a fixed order. Equality and hashing at both levels
 * follow the field values.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ErrorEntity implements Externalizable {

    /**
     * Starts as an empty record, so getError returns non-null until setError(null) or a stream
     * holding null replaces it.
     */
    private Error mError = new Error();

    public Error getError() {
        return mError;
    }

    public void setError(Error error) {
        this.mError = error;
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Inside this class, Error means the nested type below, not java.lang.Error.
        mError = (Error) objectInput.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        objectOutput.writeObject(mError);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // An unset record hashes to 0, so the result is 31*1+0 = 31, the same value a null record
        // gives.
        result = prime * result + ((mError == null) ? 0 : mError.hashCode());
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
        if (!(obj instanceof ErrorEntity)) {
            return false;
        }
        ErrorEntity other = (ErrorEntity) obj;
        if (mError == null) {
            if (other.mError != null) {
                return false;
            }
        } else if (!mError.equals(other.mError)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ErrorEntity [mError=" + mError + "]";
    }

    /**
     * It is public and static with an implicit public no-argument constructor, which
     * Externalizable needs to rebuild it from a stream.
     */
    public static class Error implements Externalizable {

        private String mMessage;
        private int mCode;
        private String mArgument;

        public int getCode() {
            return mCode;
        }

        public void setCode(int code) {
            this.mCode = code;
        }

        public String getMessage() {
            return mMessage;
        }

        public void setMessage(String message) {
            this.mMessage = message;
        }

        public String getArgument() {
            return mArgument;
        }

        public void setArgument(String argument) {
            this.mArgument = argument;
        }

        @Override
        public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
            // Fields must be read in the order writeExternal writes them (message, code,
            // argument); reordering either method breaks streams already written.
            mMessage = (String) objectInput.readObject();
            mCode = objectInput.readInt();
            mArgument = (String) objectInput.readObject();
        }

        @Override
        public void writeExternal(ObjectOutput objectOutput) throws IOException {
            objectOutput.writeObject(mMessage);
            objectOutput.writeInt(mCode);
            objectOutput.writeObject(mArgument);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Error)) return false;

            Error error = (Error) o;

            if (mCode != error.mCode) return false;
            if (mArgument != null ? !mArgument.equals(error.mArgument) : error.mArgument != null) return false;
            if (mMessage != null ? !mMessage.equals(error.mMessage) : error.mMessage != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Null strings count as 0; for example, a null message, code 5 and a null argument
            // give 31*0+5 = 5, then 31*5+0 = 155.
            int result = mMessage != null ? mMessage.hashCode() : 0;
            result = 31 * result + mCode;
            result = 31 * result + (mArgument != null ? mArgument.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Error{" +
                    "mMessage='" + mMessage + '\'' +
                    ", mCode=" + mCode +
                    ", mArgument='" + mArgument + '\'' +
                    '}';
        }
    }

}
