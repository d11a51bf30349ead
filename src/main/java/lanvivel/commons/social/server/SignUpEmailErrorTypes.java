/*
 * Pairs each sign-up form validation outcome with the message shown for it; VALID_EMAIL_DATA marks
 * the passing case.
 */
package lanvivel.commons.social.server;

public enum SignUpEmailErrorTypes {
    NOT_VALID_EMAIL_ID("Please Enter Valid Email id"),
    NOT_VALID_NAME("Please Enter Name"),
    NO_IMAGE("Please Upload Image"),
    NOT_ACCEPT_TERMS("PLease Accept Terms & Conditions"),
    VALID_EMAIL_DATA("Everything is valid");

    String errorReason;
    SignUpEmailErrorTypes(String str){
        this.errorReason = str;
    }

    /**
     * Any constant returns its own reason; a null argument matches nothing in the loop and falls
     * back to the valid-data message.
     */
    public static String getErrorReason(SignUpEmailErrorTypes item){
        SignUpEmailErrorTypes[] errorTypes = SignUpEmailErrorTypes.values();
        for(SignUpEmailErrorTypes errorTYype: errorTypes){
            if(item == errorTYype){
                return item.errorReason;
            }
        }
        return VALID_EMAIL_DATA.errorReason;
    }
}
