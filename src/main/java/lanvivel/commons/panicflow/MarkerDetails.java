package lanvivel.commons.panicflow;

/**
 * What a helper's map marker stands for; status is the helper's relation code as the panic
 * location data sends it (e.g. "NM", "TN", "NR").
 */
public class MarkerDetails {
    private String status;

    public String getStatus() {
        return status;
    }
}
