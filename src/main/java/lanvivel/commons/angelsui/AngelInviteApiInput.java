package lanvivel.commons.angelsui;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactItem;

/**
 * Request body for the invite call, serialized with Gson. The contacts list stays null until the
 * first contact is added.
 */
public class AngelInviteApiInput {
    List<ContactItem> contacts;

    /**
     * Add contact to the list of contacts to be invited.
     * @param contact instance of {@link ContactItem}.
     */
    public void addContact(ContactItem contact) {
        // The list is created on first add, so an instance with no contacts serializes with no
        // contacts list.
        if (this.contacts == null) {
            this.contacts = new ArrayList<>();
        }

        this.contacts.add(contact);
    }
}
