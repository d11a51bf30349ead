package com.lanvivel.android.clove.ui.guardianinvite;

import unnamed.ContactItem;

/**
 * Define an interface for clove contacts in guardians
 */
public interface CloveContactSelectInterface {

    /**
     * Method to be called when a contact is selected
     *
     * @param item selected contact
     */
    void onContactSelected(ContactItem item);

    /**
     * Method to be called when a contact is unselected
     *
     * @param item deselected contact
     */
    void onContactDeselected(ContactItem item);
}
