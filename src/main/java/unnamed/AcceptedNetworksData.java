package unnamed;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import lanvivel.commons.model.server.AngelNetworkAcceptedModel;

/**
 * The user record of GET users/{id}, read only for the networks the user accepted.
 */
public class AcceptedNetworksData {
    @SerializedName("organizationAccepted")
    private ArrayList<AngelNetworkAcceptedModel> acceptedNetworks;

    public ArrayList<AngelNetworkAcceptedModel> getAcceptedNetworks() {
        return acceptedNetworks;
    }
}
