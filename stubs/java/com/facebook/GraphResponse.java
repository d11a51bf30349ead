package com.facebook;

/** Stand-in for the Facebook SDK's GraphResponse: here only an error message, null on success. */
public final class GraphResponse {
    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    /** Stand-in for getError().getErrorMessage(): why the request gave no data. */
    public String getErrorMessage() {
        return error;
    }
}
