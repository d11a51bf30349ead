package unnamed;

import android.net.Uri;
import android.provider.ContactsContract;

import java.io.Serializable;

/**
 * A person picked from the phone's contacts or built from a stored guardian or clover. Written
 * with Gson into the invite requests ({"id", "name", "phoneNumber", ...}) and into preferences.
 */
public class ContactItem implements Serializable {
    /**
     * The phone contact's CONTACT_ID, or the server id for people that came from the server.
     */
    private String id;
    private String name;
    private String phoneNumber;
    /**
     * Position of the contact in the phone's contact list when it was read; used to recognise the
     * same row again.
     */
    private long contactId;
    /**
     * Set only when the contact was copied with a known photo; otherwise the photo is looked up
     * from id.
     */
    private String photoUri;

    public ContactItem(String id, String name, String phoneNumber, long contactId) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.contactId = contactId;
    }

    public ContactItem(String id, String name, String phoneNumber, String photoUri) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.photoUri = photoUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public long getContactId() {
        return contactId;
    }

    /**
     * The contact's photo as a content URI string (e.g. content://com.android.contacts/contacts/42/photo),
     * or null when the contact has no phone-contact id.
     */
    public String getPhotoUri() {
        if (photoUri != null) {
            return photoUri;
        }
        if (id == null) {
            return null;
        }
        return Uri.withAppendedPath(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
    }

    /**
     * Same value as getPhotoUri, under the name the clover screens use when they build invite
     * records.
     */
    public String getLookupKey() {
        return getPhotoUri();
    }

    public Uri getPhoto() {
        String uri = getPhotoUri();
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Two contacts are the same person when their phone numbers are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactItem)) {
            return false;
        }
        String other = ((ContactItem) o).phoneNumber;
        return phoneNumber == null ? other == null : phoneNumber.equals(other);
    }

    @Override
    public int hashCode() {
        return phoneNumber == null ? 0 : phoneNumber.hashCode();
    }

    @Override
    public String toString() {
        return "ContactItem{id='" + id + "', name='" + name + "', phoneNumber='" + phoneNumber
                + "', contactId=" + contactId + '}';
    }
}
