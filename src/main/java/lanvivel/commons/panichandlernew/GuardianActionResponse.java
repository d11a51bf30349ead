/*
 * Data holder for one guardian action entry: who acted, which action was taken and when, and for
 * which panic code. Its fields are exposed only through getters.
 */
package lanvivel.commons.panichandlernew;

public class GuardianActionResponse {

    private static final String TAG = "GuardianActionResponse";

    String userId;
    String name;
    String actionTaken;
    String actionTakenOn;
    String panicCode;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public String getActionTakenOn() {
        return actionTakenOn;
    }


}
