package lanvivel.commons.model.server;

import java.util.ArrayList;

/**
 * Bus event carrying the freshly fetched invitee list.
 */
public class MyInviteesContainer {
    private final ArrayList<MyInviteesModel> invitees;

    public MyInviteesContainer(ArrayList<MyInviteesModel> invitees) {
        this.invitees = invitees;
    }

    public ArrayList<MyInviteesModel> getInvitees() {
        return invitees;
    }
}
