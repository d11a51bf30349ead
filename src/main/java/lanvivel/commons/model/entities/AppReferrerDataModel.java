package lanvivel.commons.model.entities;

/**
 * The stored answer of POST app/referral: the referral record the server created for this
 * install, whose id is later sent with the verified phone number.
 */
public class AppReferrerDataModel {
    private ReferrerDataBean referrerData;

    public ReferrerDataBean getReferrerData() {
        return referrerData;
    }

    public static class ReferrerDataBean {
        private String referrerId;

        public String getReferrerId() {
            return referrerId;
        }
    }
}
