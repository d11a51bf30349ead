package lanvivel.commons.fitnesscommons.model;

/**
 * One person to invite as a fitness buddy, inside FitnessCloversInviteApiInput.
 */
public class FitnessCloveRequestApiData {
    private String name;
    private String mobileNumber;

    public FitnessCloveRequestApiData(String name, String mobileNumber) {
        this.name = name;
        this.mobileNumber = mobileNumber;
    }
}
