package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of the forgot-password request; on failure forgotPassword.msg is a strings key.
 */
public class ForgotPasswordResponse {
    public boolean success;
    public ForgotPassword forgotPassword;

    public static class ForgotPassword {
        /**
         * Because msg is a key, it must be resolved through the strings resources before it is
         * shown.
         */
        public String msg;
    }
}
