package lanvivel.commons.fitnesscommons.model;

/**
 * One month page of the step history chart.
 */
public class FitnessGraphData {
    /**
     * The last day of the month as yyyy-MM-dd; its day part gives the number of bars.
     */
    private String date;
    /**
     * Title shown above the chart, for example the month name.
     */
    private String label;
    /**
     * Steps per day, indexed by day of month; index 0 is unused.
     */
    private int[] steps;

    public String getDate() {
        return date;
    }

    public String getLabel() {
        return label;
    }

    public int[] getSteps() {
        return steps;
    }
}
