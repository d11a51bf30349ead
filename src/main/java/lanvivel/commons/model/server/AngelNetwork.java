package lanvivel.commons.model.server;

import java.io.Serializable;

/**
 * One organisation ("angel network") from getallorganization, or the network inside an accepted
 * entry of the user. Serializable because screens pass it in Intent extras.
 */
public class AngelNetwork implements Serializable {
    private long id;
    private String name;
    /**
     * Logo of the network, handed to ImageLoader as is.
     */
    private String icon;
    /**
     * A private network is shown only to users who already joined it; such a network cannot be
     * deselected either.
     */
    private boolean isPrivate;
    private boolean isAccepted;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The logo under the name the network list and the wizard screens use for it.
     */
    public String getIconUrl() {
        return icon;
    }

    public String getImageUrl() {
        return icon;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * Same flag as isPrivate: the network selection screen calls it "locked".
     */
    public boolean isLocked() {
        return isPrivate;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    /**
     * Same flag as isAccepted, as read by the first-time setup wizard.
     */
    public boolean isAssigned() {
        return isAccepted;
    }
}
