package com.lanvivel.android.clove.ui.guardianinvite;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactItem;

/**
 * Input for the guardian invite API: the contacts to invite in one go.
 */
public class GuardianInviteApiInput {

    /**
     * Null until the first contact is added. The list is created lazily, and duplicates are kept.
     */
    List<ContactItem> contacts;

    /**
     * @param contactItem {@link ContactItem} contact item that we want to add to this API input
     */
    public void addContact(ContactItem contactItem) {
        if (contacts == null) {
            contacts = new ArrayList<ContactItem>();
        }

        contacts.add(contactItem);
    }
}
