/*
 * Callback the network list uses to report the network behind a tapped row.
 */
package unnamed;

import lanvivel.commons.model.server.AngelNetwork;

public interface AngelNetworkClickListener {
    void onNetworkClicked(AngelNetwork network);
}
