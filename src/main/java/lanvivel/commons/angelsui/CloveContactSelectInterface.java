/*
 * Callback through which a contact list reports a chosen ContactItem to its host.
 */
package lanvivel.commons.angelsui;

import unnamed.ContactItem;

public interface CloveContactSelectInterface {
    void onContactSelected(ContactItem contact);
}
