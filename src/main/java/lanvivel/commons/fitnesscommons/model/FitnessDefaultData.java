package lanvivel.commons.fitnesscommons.model;

/**
 * Answer of GET fitness/config: {"status": "OK", "data": {"height": "170", "weight": "70"}}.
 * The height (cm) and weight (kg) are the defaults used until the user enters their own.
 */
public class FitnessDefaultData {
    private String status;
    private UserProfileBean data;

    public String getStatus() {
        return status;
    }

    public UserProfileBean getData() {
        return data;
    }

    /**
     * The same body values, under the name the calorie calculation uses.
     */
    public UserProfileBean getUserProfile() {
        return data;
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

        public String getDefaultHeight() {
            return height;
        }

        public String getDefaultWeight() {
            return weight;
        }
    }
}
