/*
 * Wraps an ApiError in a checked exception whose message is that error's text, from
 * ApiError.getErrorMessage.
 */
package unnamed;

public class ApiException2 extends Exception {

    ApiError error;

    public ApiException2(ApiError c) {
        super(ApiError.getErrorMessage(c));
        this.error = c;
    }

    public String getErrorMessage() {
        return ApiError.getErrorMessage(error);
    }
}
