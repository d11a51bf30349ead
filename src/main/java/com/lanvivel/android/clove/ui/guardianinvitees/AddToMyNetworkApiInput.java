/*
 * Holds the fields of an add-to-network request; the nested STATUS enum pairs accept with "1" and
 * reject with "0".
 */
package com.lanvivel.android.clove.ui.guardianinvitees;

public class AddToMyNetworkApiInput {

    String cloveUserId;
    String userIdToBeAdded;
    String isAccepted;
    String nomineeId;

    public enum STATUS {
        ACCEPT("1"), REJECT("0");

        String value;

        private STATUS(String value) {
            this.value = value;
        }
    }
}
