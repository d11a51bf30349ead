package lanvivel.commons.model.server;

/**
 * Body of PUT acceptRejectOrganization, written with Gson:
 * {"userId": "12", "organizationIds": "3,7,9", "status": "ACCEPT"}.
 */
public class AngelNetworkAcceptRejectAPIInput {

    public enum STATUS {
        ACCEPT,
        REJECT
    }

    private String userId;
    /**
     * Comma-separated network ids, e.g. "3,7,9"; empty when nothing is selected.
     */
    private String organizationIds;
    private STATUS status;

    public AngelNetworkAcceptRejectAPIInput(String userId, String organizationIds, STATUS status) {
        this.userId = userId;
        this.organizationIds = organizationIds;
        this.status = status;
    }
}
