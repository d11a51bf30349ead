package unnamed;

/**
 * The server's answer: {"status": "OK" | "ERROR", "message": ..., "data": T}, with "error" on
 * some failures.
 */
public class ApiResponse2<T> {

    private String status;
    private String message;
    private T data;
    private ApiError error;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public ApiError getError() {
        return error;
    }
}
