/*
 * Serializable value object describing one panic alert. It holds the location as latitude and
 * longitude strings, a panic code, the needy person's id, name and optional picture URL, and the
 * receive time. It also carries flags for test mode, second level and whether it came from an
 * activity. Only the second-level and from-activity flags can change after construction.
 */
package lanvivel.commons.smsmodule;

import java.io.Serializable;

import unnamed.AppUtils;
import unnamed.ImageLoader;

public class PanicMessage implements Serializable {
    private String latitude;
    private String longitude;
    private String panicCode;
    private String needyId;
    private String needyName;
    private String needyDpUrl;
    private  long timeStamp;
    private boolean messageFromActivity = false;
    boolean isTestMode = false;
    private boolean mSecondLevel = false;
    /**
     * Location comes first in the arguments, then panic code, id and name, which differs from the
     * field order of the decrypted SMS payload.
     */
    public PanicMessage(String latitude, String longitude, String panicCode, String needyId, String needyName, boolean isTestMode,
                        long timeStamp, String needyDpUrl) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.panicCode = panicCode;
        this.needyId = needyId;
        this.needyName = needyName;
        this.isTestMode = isTestMode;
        this.needyDpUrl = needyDpUrl;
        this.timeStamp = timeStamp;
    }

    /**
     * Returns the stored picture URL unless AppUtils reports it null or empty; otherwise it builds
     * one from the needy id through ImageLoader.
     */
    public String getProfilePicUrl(){
        if(!AppUtils.isNullOrEmpty(needyDpUrl)){
            return needyDpUrl;
        }

        return ImageLoader.buildProfilePicUrl(needyId);
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPanicCode() {
        return panicCode;
    }

    public String getNeedyId() {
        return needyId;
    }

    public String getNeedyName() {
        return needyName;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isSecondLevel() {
        return mSecondLevel;
    }

    public void setSecondLevel(boolean mSecondLevel) {
        this.mSecondLevel = mSecondLevel;
    }

    /**
     * Stores the argument named rquestTimedOut as the from-activity flag.
     */
    public void setMessageFromActivity(boolean rquestTimedOut){
        this.messageFromActivity = rquestTimedOut;
    }

    public boolean isMessageFromActivity(){
        return messageFromActivity;
    }

    public boolean isTestMode() {
        return isTestMode;
    }
}
