package unnamed;

/** Stand-in for the Facebook SDK's com.facebook.FacebookException (name as in the decompiled code). */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
