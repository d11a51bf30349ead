/*
 * Payload that pairs the panic's master data with the location entries of other users; both are
 * exposed only through getters.
 */
package lanvivel.commons.panichandlernew;

import java.util.ArrayList;

public class AllUserLocationData {
    PanicMasterData panicMasterData;
    ArrayList<UserLocation> otherUserData;

    public PanicMasterData getPanicMasterData() {
        return panicMasterData;
    }

    public ArrayList<UserLocation> getOtherUserData() {
        return otherUserData;
    }

}
