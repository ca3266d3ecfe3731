/*
 * Builds the body of a profile update. Each setter writes into one nested user object, and Jackson
 * serializes that object under the "user" key through getUser. Fields that no setter touched stay
 * null. The same request can be externalized, which stores the nested user object through standard
 * Java serialization.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class PutMeRequestEntity implements Externalizable {

    /**
     * Created up front so that every setter can write into it without a null check. readExternal
     * replaces it with the deserialized instance.
     */
    private PutMeUserJSON user = new PutMeUserJSON();


    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads back the single object that writeExternal wrote. The cast requires that object to
        // be a PutMeUserJSON.
        user = (PutMeUserJSON) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(user);
    }


    public PutMeUserJSON getUser() {
        return user;
    }

    public void setBirthdate(Date birthdate) {
        this.user.birthdate = birthdate;
    }

    /**
     * Stored in the public field display_name, which Jackson writes under that same key.
     */
    public void setDisplayName(String display_name) {
        this.user.display_name = display_name;
    }

    /**
     * Stored in the field serialized as "name".
     */
    public void setRealName(String name) {
        this.user.name = name;
    }

    public void setUsername(String username) {
        this.user.username = username;
    }

    public void setGender(String gender) {
        this.user.gender = gender;
    }

    public void setEmail(String email) {
        this.user.email = email;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((user == null) ? 0 : user.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PutMeRequestEntity other = (PutMeRequestEntity) obj;
        if (user == null) {
            if (other.user != null)
                return false;
        } else if (!user.equals(other.user))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "PutMeRequestEntity [user=" + user + "]";
    }


    private static class PutMeUserJSON implements Serializable {

        /**
         * A fixed serialVersionUID keeps the class readable from a stream written before
         * compatible field changes, such as added fields.
         */
        private static final long serialVersionUID = 4662877846800871780L;

        /**
         * The public fields are what Jackson and Java serialization read, so renaming one changes
         * the JSON key and the serialized form.
         */
        public Date birthdate;

        public String email;

        public String display_name;

        public String username;

        public String name;

        public String gender;

        /**
         * The annotation on the getter makes Jackson write birthdate through the serializer below,
         * not in its default date form. The public field and this getter both map to the one
         * birthdate property.
         */
        @JsonSerialize(using = GGDateTimeSerializer.class)
        public Date getBirthdate() {
            return birthdate;
        }

        /**
         * Static and final, so Jackson can create it by reflection without an enclosing instance.
         */
        private static final class GGDateTimeSerializer extends JsonSerializer<Date> {

            @Override
            public void serialize(Date value, JsonGenerator jgen, SerializerProvider sp)
                            throws IOException {
                if (value != null) {
                    // Writes the date only, with no time, in ASCII digits and the device's time
                    // zone. A new formatter is made on each call because SimpleDateFormat is not
                    // thread safe.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    jgen.writeString(df.format(value));
                } else {
                    jgen.writeString("null");
                }

            }
        }

    }


}
