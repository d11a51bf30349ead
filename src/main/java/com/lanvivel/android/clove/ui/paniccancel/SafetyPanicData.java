/*
 * Holds an integer active flag and a rescuer string behind getters; nothing here assigns them, and
 * toString prints both.
 */
package com.lanvivel.android.clove.ui.paniccancel;

public class SafetyPanicData {
    int isActive;
    String rescuedBy;


    public int getIsActive() {
        return isActive;
    }

    public String getRescuedBy() {
        return rescuedBy;
    }

    @Override
    public String toString () {
        return " { isActive " + isActive + ", rescuedBy " + rescuedBy  + " } ";
    }
}
