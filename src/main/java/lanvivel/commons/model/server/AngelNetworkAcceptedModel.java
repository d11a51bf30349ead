package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * One entry of the user's accepted networks ("organizationAccepted"): the network itself sits
 * under "network".
 */
public class AngelNetworkAcceptedModel implements Serializable {
    private AngelNetwork network;

    public AngelNetwork getNetwork() {
        return network;
    }
}
