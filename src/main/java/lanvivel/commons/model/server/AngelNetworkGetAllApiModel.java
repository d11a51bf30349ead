package lanvivel.commons.model.server;

import java.util.ArrayList;

/**
 * The data of getallorganization: every network and the locations of their desks.
 */
public class AngelNetworkGetAllApiModel {
    private ArrayList<AngelNetwork> networks;
    private ArrayList<AngelNetworkLocation> locations;

    public ArrayList<AngelNetwork> getNetworks() {
        return networks;
    }

    public ArrayList<AngelNetworkLocation> getLocations() {
        return locations;
    }
}
