/*
 * Collects the details of one API call into a Bundle of analytics parameters, filled once by the
 * constructor. The five-argument form is for successful responses and the six-argument form for
 * errors. Both set the same fixed base URL and write it, together with the version, HTTP code,
 * response time and method, under keys from CloveAnalyticsConstants. getBundle returns that
 * Bundle.
 */
package lanvivel.commons.analytics;

import android.os.Bundle;

import unnamed.AppUtils;

/**
 * Model which is used for API related events.
 */

public class CloveAnalyticsApiEvenModel {

    String baseUrl;
    int apiVersion;
    String apiPath;
    int httpCode;
    int responseTime;
    String httpMethod;
    String errorMessage;

    Bundle mBundle = new Bundle();

    /**
     * For SuccessResponses
     */
    public CloveAnalyticsApiEvenModel(int apiVersion, String apiPath, int httpCode, int responseTime, String httpMethod)
    {
        mBundle = new Bundle();
        this.apiVersion = apiVersion;
        this.apiPath = apiPath;
        this.httpCode = httpCode;
        this.responseTime = responseTime;
        this.baseUrl = "https://prod.backend.example/";
        this.httpMethod = httpMethod;
        buildBundle();
    }

    /**
     * For ErrorResponses
     */
    public CloveAnalyticsApiEvenModel(int apiVersion, String apiPath, int httpCode, int responseTime, String httpMethod, String errorMessage)
    {
        mBundle = new Bundle();
        this.apiVersion = apiVersion;
        this.apiPath = apiPath;
        this.httpCode = httpCode;
        this.responseTime = responseTime;
        this.httpMethod = httpMethod;
        this.errorMessage = errorMessage;
        this.baseUrl = "https://prod.backend.example/";
        buildErrorBundle();
    }

    /**
     * Unlike buildBundle, this keeps apiPath exactly as given, including any base URL prefix, and
     * adds the error message.
     */
    private void buildErrorBundle()
    {
        if(!AppUtils.isNullOrEmpty(apiPath))
            mBundle.putString(CloveAnalyticsConstants.API_PATH,apiPath);
        mBundle.putString(CloveAnalyticsConstants.API_BASE_URL,baseUrl);
        mBundle.putInt(CloveAnalyticsConstants.API_VERSION,apiVersion);
        mBundle.putInt(CloveAnalyticsConstants.HTTP_CODE,httpCode);
        mBundle.putInt(CloveAnalyticsConstants.RESPONSE_TIME,responseTime);
        mBundle.putString(CloveAnalyticsConstants.HTTP_METHOD,httpMethod);
        mBundle.putString(CloveAnalyticsConstants.ERROR_MESSAGE,errorMessage);
    }

    private void buildBundle()
    {
        // A null or empty path is left out of the bundle; otherwise every occurrence of the fixed
        // base URL is removed, so the base followed by v2/users is reported as v2/users.
        if(!AppUtils.isNullOrEmpty(apiPath))
        {
            apiPath = apiPath.replace("https://prod.backend.example/","");
            mBundle.putString(CloveAnalyticsConstants.API_PATH, apiPath);
        }
        mBundle.putString(CloveAnalyticsConstants.API_BASE_URL,baseUrl);
        mBundle.putInt(CloveAnalyticsConstants.API_VERSION,apiVersion);
        mBundle.putInt(CloveAnalyticsConstants.HTTP_CODE,httpCode);
        mBundle.putInt(CloveAnalyticsConstants.RESPONSE_TIME,responseTime);
        mBundle.putString(CloveAnalyticsConstants.HTTP_METHOD,httpMethod);
    }

    /**
     * Return the bundle associated with this event.
     */
    public Bundle getBundle()
    {
        // Returns the field itself, so the constructor's contents and any later changes a caller
        // makes are shared through the same object.
        return mBundle;
    }

}
