/*
 * Builds an analytics parameter Bundle like CloveAnalyticsEventModel does, except that the
 * description is parsed as a JSON object and each of its top-level entries becomes its own Bundle
 * entry. The constructor fills the Bundle once, so getBundle returns that fixed result.
 */
package lanvivel.commons.analytics;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;

public class CloveAnalyticsEventModelLong {
    Bundle mBundle = new Bundle();
    String description;
    String componentName;
    String componentType;
    String referrer;

    public CloveAnalyticsEventModelLong(String description, String componentName, String componentType) {
        this.description = description;
        this.componentName = componentName;
        this.componentType = componentType;
        this.referrer = "";
        fillBundle();
    }

    private void fillBundle() {


        if (!AppUtils.isNullOrEmpty(description)) {

            // description holds a JSON object whose entries go into the bundle
            try {
                JSONObject jsonObject = new JSONObject(description);
                Iterator<String> iterator = jsonObject.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    // getString converts non-string values to text, so
                    // {"kh_screen_name":"home","steps":10} adds kh_screen_name="home" and
                    // steps="10". Nested objects arrive as their JSON text.
                    mBundle.putString(key,jsonObject.getString(key));
                }

            } catch (JSONException e) {
                // Malformed JSON is only logged, and the component keys below are still added.
                e.printStackTrace();
            }

        }
        // These puts run after the JSON entries, so a JSON key named kh_component_name or
        // kh_component_type is overwritten by the constructor arguments.
        mBundle.putString("kh_component_name",componentName);
        mBundle.putString("kh_component_type",componentType);
        if (!AppUtils.isNullOrEmpty(referrer)) {
            mBundle.putString("kh_referrer", referrer);
        }
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
