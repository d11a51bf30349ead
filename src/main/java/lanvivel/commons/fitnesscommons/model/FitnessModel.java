/*
 * Holds a step total labelled with week, month and year strings, each with a plain getter and
 * setter. date, calories and distance are declared without accessors, so nothing outside this
 * class reads or sets them.
 */
package lanvivel.commons.fitnesscommons.model;

public class FitnessModel {

    private String date;
    private String week;
    private String month;
    private String year;
    private int steps;
    private double calories;

    private double distance;

    public String getWeek() {
        return week;
    }

    public void setWeek(String week) {
        this.week = week;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}
