/*
 * Gson reads the result of creating a panic into this model and exposes the panic code. The JSON
 * key "userId" fills distressedUserId.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.SerializedName;

public class CreatePanicApiResponseData {

    private String panicCode;
    @SerializedName("userId")
    private String distressedUserId;

    public String getPanicCode() {
        return panicCode;
    }
}
