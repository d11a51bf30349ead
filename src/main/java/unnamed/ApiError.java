package unnamed;

/**
 * An error the server reports: {"code": ..., "message": ...}.
 */
public class ApiError {

    private String code;
    private String message;

    public ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The message, or the code when there is no message; "" for no error. */
    public static String getErrorMessage(ApiError error) {
        if (error == null) {
            return "";
        }
        return AppUtils.isNullOrEmpty(error.message) ? String.valueOf(error.code) : error.message;
    }
}
