package lanvivel.commons.fitnesscommons.model;

/**
 * Answer of GET fitness/config: {"status": "OK", "data": {"defaultHeight": "170",
 * "defaultWeight": "70", ...}, "userProfile": {"height": "170", "weight": "70"}}.
 * data holds the defaults used until the user enters their own height (cm) and weight (kg);
 * userProfile holds the values the calorie calculation uses.
 */
public class FitnessDefaultData {
    private String status;
    private DataBean data;
    private UserProfileBean userProfile;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public UserProfileBean getUserProfile() {
        return userProfile;
    }

    public static class DataBean {
        private String defaultHeight;
        private String defaultWeight;

        public String getDefaultHeight() {
            return defaultHeight;
        }

        public String getDefaultWeight() {
            return defaultWeight;
        }
    }

    public static class UserProfileBean {
        private String height;
        private String weight;

        public String getHeight() {
            return height;
        }

        public String getWeight() {
            return weight;
        }
    }
}
