/*
 * Uploads a profile picture alone as a multipart POST to the user/dp endpoint and reports the
 * result through SignUpValidationCallBacks, tagged with the given sign-up type. startUpload builds
 * the body with buildMultipartEntity, queues the request with RequestManager and parses the reply
 * into SignUpResponse. Unlike SignUpService, it passes no header map, registers no header callback
 * and sets no retry policy. As a result, no session id is taken from the reply and success is
 * reported at once.
 */
package lanvivel.commons.social.server;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;

import unnamed.AppInstance;
import unnamed.AppResources;
import unnamed.Logger;
import unnamed.MultipartRequest;
import unnamed.RequestManager;

public class UpdateProfilePicService {
    private final String TAG = UpdateProfilePicService.class.getSimpleName();
    private File selFile = null;
    Context mContext;
    private SignUpValidationCallBacks callBacks;
    private SignUpType signUpType = SignUpType.NEW_PROFILE;
    private String jsonString = "";
    private final String mExistingUserId;

    public UpdateProfilePicService(Context mContext, SignUpType signUpType, String existingUserId, File selFileParams,
                                   SignUpValidationCallBacks callBacksParams) {
        this.signUpType = signUpType;
        this.selFile = selFileParams;
        this.callBacks = callBacksParams;
        this.mContext = mContext;
        this.mExistingUserId = existingUserId;
    }

    public void startUpload(){
        // The URL is fixed and does not include the user id; the trailing 1 passed below is
        // Volley's Request.Method.POST.
        String url = RequestManager.getInstance().getUrl("user/dp");
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.info(TAG, "volley Error : "+volleyError.getMessage());
                callBacks.showProgress(false);
                // The comparison is by exact class, so only AuthFailureError itself gives the
                // session-expired text and only NoConnectionError the connectivity text; every
                // other error gets the unexpected-error text.
                if (volleyError.getClass().equals(AuthFailureError.class)) {
                    callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.session_expired));
                } else {
                    if (volleyError.getClass().equals(NoConnectionError.class)) {
                        callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.checkyourinternet));
                    } else {
                        callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.unexpected_error));
                    }
                }
            }
        }, buildMultipartEntity(selFile),new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                handleResponse((String)object);
            }

            public void handleResponse(String responseBody) {
                try{
                    if(responseBody != null) {
                        Gson gson = new Gson();
                        JsonReader reader = new JsonReader(new StringReader(responseBody));
                        // Lenient reading tolerates loosely formed JSON, but a root that is not an
                        // object, or a null status, throws and is reported as the generic error.
                        reader.setLenient(true);
                        final SignUpResponse data = gson.fromJson(new JsonParser().parse(reader).getAsJsonObject(), SignUpResponse.class);
                        if (data.getStatus().contentEquals("OK")) {
                            Logger.info(TAG, "Success full OK data");
                            // Success goes straight to the callback on the listener's thread, with
                            // no delay and no progress change.
                            callBacks.onSignUpSuccess(signUpType, data);
                        } else {
                            Logger.info(TAG, " non 200 internal");
                            callBacks.showProgress(false);
                            callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.social_generic_error));
                        }

                    }else {
                        Logger.info(TAG, "result is null");
                        callBacks.showProgress(false);
                        callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.checkyourinternet));
                    }
                }catch (Exception e){
                    Logger.error(TAG, e.getMessage()!=null?e.getMessage():"Exception is null");
                    callBacks.showProgress(false);
                    callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.social_generic_error));
                }

            }
        }, 1);
        RequestManager.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * With no file the entity has no parts at all; when present, the file is the only part and is
     * named profilePicture. Failures are logged, and an entity is still built from whatever was
     * added.
     */
    private HttpEntity buildMultipartEntity(File selFileParams) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        try {
            final ContentType contentType = ContentType.create(
                    "text/plain", "UTF-8");
            if(selFileParams != null) {
                multipartEntityBuilder.addPart("profilePicture", new FileBody(selFileParams));
            }
        } catch (Exception ex) {
            Logger.info(TAG, ex.toString());
        }
        return multipartEntityBuilder.build();
    }

}
