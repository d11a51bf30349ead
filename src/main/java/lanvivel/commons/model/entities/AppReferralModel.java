package lanvivel.commons.model.entities;

import java.util.ArrayList;

/**
 * The stored answer of GET app/referral: the invite texts to share, one per template type (for
 * example "FITNESS_BUDDY_INVITE").
 */
public class AppReferralModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private ArrayList<ReferralTemplatesBean> referralTemplates;

        public ArrayList<ReferralTemplatesBean> getReferralTemplates() {
            return referralTemplates;
        }
    }

    public static class ReferralTemplatesBean {
        private String type;
        private String message;

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }
    }
}
