package lanvivel.commons.fitnesscommons;

import java.util.ArrayList;

import lanvivel.commons.fitnesscommons.model.FitnessCloveRequestApiData;

/**
 * Body of POST fitness/buddy/request, written with Gson:
 * {"requests": [{"name": "…", "mobileNumber": "+91…"}, …]}.
 */
public class FitnessCloversInviteApiInput {
    private ArrayList<FitnessCloveRequestApiData> requests = new ArrayList<>();

    public void addRequest(FitnessCloveRequestApiData request) {
        requests.add(request);
    }
}
