/*
 * Gson maps a JSON body into this class: a "data" object holding a "status" string, which is read
 * only through the getters.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("data")
    private ResponseData data;

    public ResponseData getData() {
        return data;
    }
    
    public static class ResponseData {
        @SerializedName("status")
        private String status;

        public String getStatus() {
            return status;
        }
    }
}
