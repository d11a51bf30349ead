/*
 * Submits a profile sign-up or edit as a multipart HTTP request through RequestManager's queue and
 * reports the outcome to SignUpValidationCallBacks. startSignUp picks the URL and method from the
 * sign-up type and stored preferences, attaches the auth token header and the body from
 * buildMultipartEntity, and hands this object to the request as its header callback.
 * onHeadersReceived stores the session id header, and the response listener copies it into the
 * parsed response. The session id therefore takes effect only if the headers are reported before
 * the body is handled.
 */
package lanvivel.commons.social.server;

import android.content.Context;
import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import unnamed.AppInstance;
import unnamed.AppPreferences;
import unnamed.AppResources;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.MultipartRequest;
import unnamed.RequestManager;

public class SignUpService implements SignUpHeaderCallBack{
    private final String TAG = SignUpService.class.getSimpleName();
    private File selFile = null;
    Context mContext;
    /**
     * Written by onHeadersReceived and read in handleResponse; it stays null when the header is
     * absent.
     */
    private String sessionId;
    private SignUpValidationCallBacks callBacks;
    private SignUpType signUpType = SignUpType.NEW_PROFILE;
    /**
     * JSON text sent as the single string part of the body.
     */
    private String jsonString = "";
    private final String mExistingUserId;

    public SignUpService(Context mContext, SignUpType signUpType, String jsonString, String existingUserId, File selFileParams,
                         SignUpValidationCallBacks callBacksParams) {
        this.mContext = mContext;
        this.signUpType = signUpType;
        this.jsonString = jsonString;
        this.selFile = selFileParams;
        this.callBacks = callBacksParams;
        this.mExistingUserId = existingUserId;
    }

    public void startSignUp(){
        // The literal 1 is Volley's Request.Method.POST. With id "42", EDIT_PROFILE after a
        // completed sign-up sends PUT to users/42, EDIT_PROFILE before it POSTs to
        // user/42/register/returning, and any other type POSTs to users.
        int method = 1;
        String url;
        if(signUpType == SignUpType.EDIT_PROFILE){
            if(AppPreferences.isSignupDone(mContext)) {
                url = RequestManager.getInstance().getUrl("users/" + mExistingUserId);
                method = Request.Method.PUT;
            }else {
                url = RequestManager.getInstance().getUrl("user/" + mExistingUserId + "/register/returning");
                Logger.info("returning", "URL "+url);
                method = 1;
            }
        }else {
            url = RequestManager.getInstance().getUrl("users");
        }

        final Map<String, String> headers = new HashMap<>();
        // Every request from this service carries the stored auth token in this header.
        headers.put("x-clove-auth-token", AppPreferences.getAuthToken(mContext));
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.info("returning", "ERROR URL "+url);
                Logger.info(TAG, "volley Error : "+volleyError.getMessage());
                callBacks.showProgress(false);
                // The comparison is by exact class, so only AuthFailureError itself maps to
                // session-expired and only NoConnectionError to the connectivity message; any
                // other error, subclasses included, gets the unexpected-error text.
                if (volleyError.getClass().equals(AuthFailureError.class)) {
                    callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.session_expired));
                }else {
                    if (volleyError.getClass().equals(NoConnectionError.class)) {
                        callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.checkyourinternet));
                    } else {
                        callBacks.onSignUpFailure(signUpType, mContext.getString(AppResources.string.unexpected_error));
                    }
                }
            }
        }, buildMultipartEntity(selFile), this, headers, new Response.Listener() {
            @Override
            public void onResponse(Object object) {
                handleResponse((String) object);
            }

            public void handleResponse(String responseBody) {
                try {
                    Logger.info("returning", "SUCCESS URL " + url);
                    if (responseBody != null) {
                        Gson gson = new Gson();
                        JsonReader reader = new JsonReader(new StringReader(responseBody));
                        // Lenient reading tolerates loosely formed JSON, but a root that is not an
                        // object makes getAsJsonObject throw, which lands in the generic-error
                        // catch.
                        reader.setLenient(true);
                        final SignUpResponse data = gson.fromJson(new JsonParser().parse(reader).getAsJsonObject(), SignUpResponse.class);
                        // A session id taken from the headers overrides whatever the body carried.
                        if (!AppUtils.isNullOrEmpty(sessionId)) {
                            data.getData().setSessionId(sessionId);
                        }
                        // A null status throws here and is handled like any other exception below.
                        if (data.getStatus().contentEquals("OK")) {
                            Logger.info(TAG, "Success full OK data");
                            // Success is reported 500 ms later on the Looper of the thread running
                            // this listener; unlike the failure paths, it leaves hiding progress
                            // to the callback.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callBacks.onSignUpSuccess(signUpType, data);
                                }
                            }, 500);
                        } else {
                            Logger.info(TAG, " non 200 internal");
                            callBacks.showProgress(false);
                            callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.social_generic_error));
                        }

                    } else {
                        Logger.info(TAG, "result is null");
                        callBacks.showProgress(false);
                        callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.checkyourinternet));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage() != null ? e.getMessage() : "Exception is null");
                    callBacks.showProgress(false);
                    callBacks.onSignUpFailure(signUpType, AppInstance.getInstance().getContext().getResources().getString(AppResources.string.social_generic_error));
                }
            }
        }, method);
        // Applies the shared retry policy held by RequestManager.
        multipartRequest.setRetryPolicy(RequestManager.retryPolicy);
        RequestManager.getInstance().addToRequestQueue(multipartRequest);
    }

    /**
     * The JSON goes into a text/plain UTF-8 part named registration for NEW_PROFILE or updation
     * for EDIT_PROFILE, and other types get no JSON part. The file is added as profilePicture when
     * given. An exception is logged, and the parts added so far are still built.
     */
    private HttpEntity buildMultipartEntity(File selFileParams) {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        try {
            final ContentType contentType = ContentType.create(
                    "text/plain", "UTF-8");
            switch (signUpType){
                case NEW_PROFILE:
                    multipartEntityBuilder.addPart("registration", new StringBody(jsonString,contentType));
                    break;
                case EDIT_PROFILE:
                    multipartEntityBuilder.addPart("updation", new StringBody(jsonString,contentType));
                    break;
                default:
                    break;
            }
            if(selFileParams != null) {
                multipartEntityBuilder.addPart("profilePicture", new FileBody(selFileParams));
            }
        } catch (Exception ex) {
            Logger.info(TAG, ex.toString());
        }
        return multipartEntityBuilder.build();
    }

    @Override
    public void onHeadersReceived(Map<String, String> headerMap) {
        if(headerMap != null){
            sessionId = headerMap.get("x-clove-session-id");
        }
    }
}
