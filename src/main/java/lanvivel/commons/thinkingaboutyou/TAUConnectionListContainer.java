package lanvivel.commons.thinkingaboutyou;

import java.util.ArrayList;

/**
 * The user's connections: the data of GET thinkingAboutYou/connection ({"connections": [...]}),
 * and the bus event posted after the list was fetched and saved.
 */
public class TAUConnectionListContainer {
    private ArrayList<TAUConnectionModel> connections;

    public TAUConnectionListContainer(ArrayList<TAUConnectionModel> connections) {
        this.connections = connections;
    }

    public ArrayList<TAUConnectionModel> getConnections() {
        return connections;
    }

    public ArrayList<TAUConnectionModel> getConnectionList() {
        return connections;
    }
}
