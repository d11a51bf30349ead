/*
 * A Serializable location record with ids, city, address, phone, volunteer count and the parent
 * AngelNetwork. Only orgId and city have public getters. The other fields are package-private.
 */
package lanvivel.commons.model.server;

import java.io.Serializable;

public class AngelNetworkLocation implements Serializable {
    long id;
    long orgId;
    String city;
    String address;
    /**
     * Java serialization of this object also serializes this field, so that only works if
     * AngelNetwork is Serializable too.
     */
    AngelNetwork mainOrgDetails;
    long noOfVolunteers;
    String phone;

    public long getOrgId() {
        return orgId;
    }

    public String getCity() {
        return city;
    }
}
