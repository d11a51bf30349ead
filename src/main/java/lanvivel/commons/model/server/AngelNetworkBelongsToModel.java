package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * One entry of "organizationBelongsTo": the id of a network the user is a member of, matched
 * against AngelNetwork.getId().
 */
public class AngelNetworkBelongsToModel implements Serializable {
    private long networkId;

    public long getNetworkId() {
        return networkId;
    }

    public long getAngelNetworkId() {
        return networkId;
    }
}
