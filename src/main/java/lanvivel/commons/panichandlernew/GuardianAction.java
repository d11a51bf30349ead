/*
 * Actions a guardian can report on a panic. toString returns each constant's stored string, which
 * here is the same as its name.
 */
package lanvivel.commons.panichandlernew;

public enum GuardianAction {

    CALLED_POLICE("CALLED_POLICE"),
    CALLED_SECURITY("CALLED_SECURITY"),
    ALERTED_ANGELS("ALERTED_ANGELS"),
    IS_DRIVING_TO_NEEDY("IS_DRIVING_TO_NEEDY");


    String mVal;

    GuardianAction(String value) {
        mVal = value;
    }

    public String toString() {
        return mVal;
    }

}
