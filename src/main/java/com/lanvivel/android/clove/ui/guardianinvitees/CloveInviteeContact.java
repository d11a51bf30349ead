/*
 * Contact item with an in-network flag, built with null and zero parent values.
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

import unnamed.ContactItem;

public class CloveInviteeContact extends ContactItem {


    boolean mIsInNetwork;

    protected CloveInviteeContact() {
        super(null,null,null,0);
    }


}
