/*
 * Holds the security desks offered during a panic. Only DataBean is Serializable, so a single desk
 * can be passed on whole, but the outer response cannot.
 */
package lanvivel.commons.model.server;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of GET panic/{code}/securityAgency: the security desks the helper can call.
 */
public class CallSecurityResponse {
    /**
     * Null when the answer had no data.
     */
    private ArrayList<DataBean> data;

    public ArrayList<DataBean> getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String name;
        private String phoneNumber;
        private String profilePicUrl;

        public String getName() {
            return name;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getProfilePicUrl() {
            return profilePicUrl;
        }
    }
}
