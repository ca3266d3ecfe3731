package co.midalor.bigfishscenepack.susi.model;

import android.text.TextUtils;

/**
 * Answer of the sign-in request. On failure email_login and pass carry the message of the field
 * that was refused.
 */
public class SignInResponse {
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public FieldMessage email_login;
    public FieldMessage pass;

    public static class FieldMessage {
        public String msg;
    }

    /**
     * The field messages joined by a space, in field order; empty when there are none.
     */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        // The order is fixed: the email field's message always comes before the password's.
        for (FieldMessage field : new FieldMessage[]{email_login, pass}) {
            if (field != null && !TextUtils.isEmpty(field.msg)) {
                // A space goes only between messages and never leads: "Bad email" and "Bad pass"
                // give "Bad email Bad pass".
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(field.msg);
            }
        }
        return text.toString();
    }
}
