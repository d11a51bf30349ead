/*
 * Holds one invited person's photo URI, name, phone number and accept status, keyed either by a
 * numeric contact id or by a text id, depending on which constructor built it. The fields are only
 * read after construction, and the photo and status getters turn stored values into the forms
 * callers need.
 */
package unnamed;

import android.net.Uri;

/**
 * A row of the "selected guardians / clovers" lists: a phone contact together with the answer the
 * invited person gave (a CloveCMNomineeAcceptStatus value).
 */
public class InviteRecord {
    private final String photoUri;
    private final String name;
    private final String phoneNumber;
    /**
     * Not final, since only the second constructor sets it; records made with a contact id keep
     * null here.
     */
    private String id;
    /**
     * Stays 0 for records built with a text id.
     */
    private long contactId;
    private final int acceptStatus;

    public InviteRecord(String photoUri, String name, String phoneNumber, long contactId, int acceptStatus) {
        this.photoUri = photoUri;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.contactId = contactId;
        this.acceptStatus = acceptStatus;
    }

    public InviteRecord(String photoUri, String name, String phoneNumber, String id, int acceptStatus) {
        this.photoUri = photoUri;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.id = id;
        this.acceptStatus = acceptStatus;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getId() {
        return id;
    }

    public long getContactId() {
        return contactId;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    /**
     * A null photo URI gives null instead of a parsed Uri, so callers must check before loading a
     * picture.
     */
    public Uri getPhoto() {
        return photoUri == null ? null : Uri.parse(photoUri);
    }

    public int getAcceptStatus() {
        return acceptStatus;
    }

    /**
     * Returns the same value as getAcceptStatus.
     */
    public int getStatus() {
        return acceptStatus;
    }
}
