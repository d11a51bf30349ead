package lanvivel.commons.model.server;

import java.util.ArrayList;

/**
 * Bus event posted after the responsibilities list was fetched and saved.
 */
public class MyResponsibilitiesContainer {
    private final ArrayList<MyResponsibilitiesModel> responsibilities;

    public MyResponsibilitiesContainer(ArrayList<MyResponsibilitiesModel> responsibilities) {
        this.responsibilities = responsibilities;
    }
}
