/*
 * A nominee record that mixes JSON-mapped fields with plain ones. Fields with @Expose and
 * @SerializedName use the listed keys. acceptStatus, isPrimaryNominee, nomineeName, nomineeUser
 * and creator have neither annotation. A Gson built with excludeFieldsWithoutExposeAnnotation
 * skips them, while a default Gson maps them by field name. equals and hashCode depend only on
 * nomineeMobileNumber, so two records with the same number count as one in sets and map keys.
 */
package lanvivel.commons.model.server;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyNomineeModel implements Serializable {

    /**
     * The Integer fields stay null when their key is missing. acceptStatus is an int, so it
     * defaults to 0 instead.
     */
    @Expose
    @SerializedName("testMode")
    public Integer testMode;
    public int acceptStatus;
    public Integer isPrimaryNominee;
    @Expose
    @SerializedName(value = "isNominee")
    public Integer isNominee;
    /**
     * The field nomineeUserId is filled from the "nomineeCloveUserId" key.
     */
    @Expose
    @SerializedName(value = "nomineeCloveUserId")
    public Integer nomineeUserId;
    @Expose
    @SerializedName(value = "nomineeContactNumber")
    public String nomineeMobileNumber;
    @Expose
    @SerializedName(value = "dateCreated")
    public String dateCreated;
    @Expose
    @SerializedName(value = "dateModified")
    public String dateModified;
    @Expose
    @SerializedName(value = "status")
    public Integer status;
    public String nomineeName;
    UserDataModel nomineeUser;
    @Expose
    @SerializedName(value = "createdBy")
    public Integer createdBy;
    /**
     * The field id is filled from the "nomineeId" key, not from "id".
     */
    @Expose
    @SerializedName(value = "nomineeId")
    public Integer id;

    @Expose
    @SerializedName(value = "inviteText")
    public String inviteText;

    /**
     * This field has a getter but no setter. Only deserialization or code in the same package can
     * fill it.
     */
    UserDataModel creator;

    public String getInviteText() {
        return inviteText;
    }

    public Integer getId() {
        return id;
    }

    public Integer getNomineeUserId() {
        return nomineeUserId;
    }

    public String getNomineeMobileNumber() {
        return nomineeMobileNumber;
    }

    public String getNomineeName() {
        return nomineeName;
    }

    public int getAcceptStatus() {
        return acceptStatus;
    }

    public Integer getIsNominee() {
        return isNominee;
    }

    /**
     * The output leaves out inviteText, nomineeUser and creator.
     */
    @Override
    public String toString() {
        return "MyNomineeModel{" +
                "id=" + id +
                ", nomineeUserId=" + nomineeUserId +
                ", nomineeMobileNumber='" + nomineeMobileNumber + '\'' +
                ", nomineeName='" + nomineeName + '\'' +
                ", acceptStatus=" + acceptStatus +
                ", isNominee=" + isNominee +
                ", isPrimaryNominee=" + isPrimaryNominee +
                ", testMode=" + testMode +
                ", createdBy=" + createdBy +
                ", status=" + status +
                ", dateCreated='" + dateCreated + '\'' +
                ", dateModified='" + dateModified + '\'' +
                '}';
    }

    public void setNomineeMobileNumber(String nomineeMobileNumber) {
        this.nomineeMobileNumber = nomineeMobileNumber;
    }

    public void setNomineeName(String nomineeName) {
        this.nomineeName = nomineeName;
    }

    public void setAcceptStatus(int acceptStatus) {
        this.acceptStatus = acceptStatus;
    }

    public void setIsNominee(Integer isNominee) {
        this.isNominee = isNominee;
    }

    public void setNomineeUser(UserDataModel nomineeUser) {
        this.nomineeUser = nomineeUser;
    }

    public UserDataModel getNomineeUser() {
        return nomineeUser;
    }

    public UserDataModel getCreator() {
        return creator;
    }

    /**
     * This object's nomineeMobileNumber must be non-null, or the call throws NullPointerException.
     * If the other object's number is null, the result is false. Any object that is not a
     * MyNomineeModel gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MyNomineeModel) {
            MyNomineeModel cl = (MyNomineeModel) o;
            return nomineeMobileNumber.equals(cl.nomineeMobileNumber);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return nomineeMobileNumber != null ? nomineeMobileNumber.hashCode() : 0;
    }
}
