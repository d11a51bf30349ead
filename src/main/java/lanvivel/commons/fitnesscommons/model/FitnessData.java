/*
 * Holds one day's activity record for step tracking: activity id and type, base unit, target, step
 * count and date, along with body measurements and calorie totals. Each of the three constructors
 * serves a different source. The empty one keeps the field defaults (target 10000, unit STEPS).
 * One reads a database cursor row. One builds a default walk entry for a given date, taking the
 * target from preferences. Both steps and value carry the step count, and syncValueWithSteps
 * copies one into the other.
 */
package lanvivel.commons.fitnesscommons.model;

import android.database.Cursor;

import unnamed.PrefKey;
import unnamed.PreferenceHelper;
import unnamed.AppContext;

public class FitnessData {

    private static FitnessData mInstance = new FitnessData();
    /**
     * This default survives only in the no-argument constructor. The cursor and date constructors
     * both overwrite it.
     */
    private int target =10000;
    private String activityBaseUnit = "STEPS", date;
    private String activityId, activityType;
    private int targetAchieved;
    private long totalSteps;
    private String targetBaseUnit;
    private String height;
    private String weight;
    private String runningStrideLength;
    private String walkingStrideLength;
    private int targetedDays;
    private String modifiedDate;
    private String lastModifiedDate;
    private String startDate;
    private double calories;
    private String name;
    private String mobileNumber;
    private String userId;
    private String goalId;
    private String dpUrl;
    private String userName;
    private String createdDate;
    private double totalCalories;
    private double totalKm;
    private double kiloMeters;
    private String privacyLevel;
    private int steps;
    private int value;

    public FitnessData() {
    }

    public FitnessData(Cursor cursor) {
        this.activityId = cursor.getString(cursor.getColumnIndex("activityId"));
        this.activityType = cursor.getString(cursor.getColumnIndex("activityType"));
        // The base unit comes from the targetBaseUnit column, not from a column named after the
        // field.
        this.activityBaseUnit = cursor.getString(cursor.getColumnIndex("targetBaseUnit"));
        // Negative step strings clamp to 0: "-40" gives 0 and "1200" gives 1200. Integer.parseInt
        // throws NumberFormatException on null or non-numeric text.
        this.steps = Integer.parseInt(cursor.getString(cursor.getColumnIndex("steps"))) <0? 0:Integer.parseInt(cursor.getString(cursor.getColumnIndex("steps")));
        // value gets the same clamped count as steps, written with the condition reversed.
        this.value = Integer.parseInt(cursor.getString(cursor.getColumnIndex("steps"))) >=0? Integer.parseInt(cursor.getString(cursor.getColumnIndex("steps"))): 0;
        this.target = Integer.parseInt(cursor.getString(cursor.getColumnIndex("target")));
        this.date = cursor.getString(cursor.getColumnIndex("task_date"));
    }


    public FitnessData(String date) {
        this.activityId = "1";
        this.activityType = "WALK";
        this.activityBaseUnit = "STEPS";
        // Passes 10000 as the default value to the preference lookup for FITNESS_TARGET_SET.
        this.target = PreferenceHelper.getPreference(AppContext.getAppContext(), PrefKey.FITNESS_TARGET_SET, Integer.valueOf(10000)).intValue();
        this.date = date;
    }

    public String getActivityBaseUnit() {
        return activityBaseUnit;
    }


    /**
     * Integer.parseInt throws NumberFormatException when goalId is null or is not a whole number.
     */
    public int getGoalIdNumber(){
        return Integer.parseInt(this.goalId);
    }

    public String getActivityId() {
        return activityId;
    }

    public String getDate() {
        return date;
    }

    public String getActivityType() {
        return activityType;
    }

    public int getTarget() {
        return target;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public int getSteps() {
        return this.steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    /**
     * After setSteps(850), this sets value to 850 and returns 850. setSteps by itself leaves value
     * unchanged and does not clamp negatives.
     */
    public int syncValueWithSteps() {
        this.value=this.steps;
        return this.steps;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public double getCalories() {
        return calories;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
