/*
 * Callback the contact adapter calls with the contact the user tapped.
 */
package lanvivel.commons.thinkingaboutyou;

import unnamed.ContactItem;

public interface TAUContactSelectInterface {
    void onContactSelected(ContactItem contactItem);
}
