/*
 * Process-wide singleton, created eagerly when the class loads, that holds the phone owner's info
 * and the contact list so different screens can share them; both stay null until their setters
 * run.
 */
package unnamed;

import java.util.ArrayList;

public class AppSessionHolder {

    private ArrayList<ContactItem> contacts = null;

    public PhoneOwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(PhoneOwnerInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    PhoneOwnerInfo ownerInfo;

    private static AppSessionHolder instance = new AppSessionHolder();

    private AppSessionHolder(){

    }

    public static AppSessionHolder getInstance(){
        return instance;
    }

    public ArrayList<ContactItem> getContacts() {
        return contacts;
    }

    /**
     * Keeps the caller's list reference itself, so later changes to that list are seen by every
     * reader of this holder.
     */
    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }
}
