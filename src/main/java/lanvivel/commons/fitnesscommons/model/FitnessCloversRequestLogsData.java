package lanvivel.commons.fitnesscommons.model;

import java.util.ArrayList;

/**
 * The data of the buddy calls. POST fitness/buddy/request answers with requestLogs (the requests
 * just created), GET fitness/buddy/request with buddyRequests (sent and received), GET
 * fitness/buddy with acceptedBuddies.
 */
public class FitnessCloversRequestLogsData {
    private ArrayList<FitnessCloverData> requestLogs;
    private ArrayList<FitnessCloverData> buddyRequests;
    private ArrayList<FitnessCloverData> acceptedBuddies;

    public ArrayList<FitnessCloverData> getRequestLogs() {
        return requestLogs;
    }

    public ArrayList<FitnessCloverData> getBuddyRequests() {
        return buddyRequests;
    }

    public ArrayList<FitnessCloverData> getAcceptedBuddies() {
        return acceptedBuddies;
    }
}
