/*
 * Builds an analytics parameter Bundle from a description, a component name and a component type,
 * filling it once inside the constructor. Later changes to the package-private fields do not reach
 * the Bundle that getBundle returns.
 */
package lanvivel.commons.analytics;

import android.os.Bundle;

import unnamed.AppUtils;

public class CloveAnalyticsEventModel   {
    Bundle mBundle = new Bundle();
    String description;
    String componentName;
    String componentType;
    String referrer;

    public CloveAnalyticsEventModel(String description, String componentName, String componentType) {
        this.description = description;
        this.componentName = componentName;
        this.componentType = componentType;
        this.referrer = "";
        fillBundle();
    }

    private void fillBundle() {
        if (!AppUtils.isNullOrEmpty(description)) {
            mBundle.putString("kh_description_key", description);
        }
        // Component name and type are put without any check, so a null argument still creates the
        // key, with a null value.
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
