package co.midalor.bigfishscenepack.susi.model;

/**
 * Answer of the sign-up request; errors tells why an account was not made.
 */
public class SignUpResponse {
    public boolean success;
    public Errors errors;

    public static class Errors {
        public String message;
        /**
         * code is text, not a number, so compare it as a string.
         */
        public String code;
    }
}
