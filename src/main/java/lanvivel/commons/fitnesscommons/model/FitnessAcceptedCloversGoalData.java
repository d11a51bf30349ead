/*
 * Holds the parsed buddy goal answer as nested beans: the top level keeps status and a DataBean,
 * whose list pairs each buddy with that buddy's goals. A reader walks data, then buddiesGoals,
 * then each entry, picks one goal with getGoalForActivity and reads its target and steps.
 */
package lanvivel.commons.fitnesscommons.model;

import java.util.ArrayList;

/**
 * Answer of GET fitness/buddy/goal: today's goals and progress of each accepted buddy.
 * {"status": "OK", "data": {"buddiesGoals": [{"buddy": {...}, "goals": [{...}]}]}}
 */
public class FitnessAcceptedCloversGoalData {
    private String status;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private ArrayList<BuddiesGoalsBean> buddiesGoals;

        public ArrayList<BuddiesGoalsBean> getBuddiesGoals() {
            return buddiesGoals;
        }

        public void setBuddiesGoals(ArrayList<BuddiesGoalsBean> buddiesGoals) {
            this.buddiesGoals = buddiesGoals;
        }

        public static class BuddiesGoalsBean {
            private BuddyBean buddy;
            private ArrayList<GoalsBean> goals;

            public BuddyBean getBuddy() {
                return buddy;
            }

            public ArrayList<GoalsBean> getGoals() {
                return goals;
            }

            /**
             * The first goal of the given activity type (e.g. "WALK", case ignored), or null.
             */
            public GoalsBean getGoalForActivity(String activityType) {
                // When the goals list is absent from the answer, the search skips the loop and
                // returns null.
                if (goals != null) {
                    for (GoalsBean goal : goals) {
                        // The call is made on activityType, so a goal whose type is null just
                        // fails to match, while activityType itself must not be null. Example:
                        // "walk" matches a goal typed "WALK".
                        if (activityType.equalsIgnoreCase(goal.getType())) {
                            return goal;
                        }
                    }
                }
                return null;
            }

            public static class BuddyBean {
                private String userId;
                private String name;
                private String photo;

                public String getUserId() {
                    return userId;
                }

                public String getName() {
                    return name;
                }

                public String getPhoto() {
                    return photo;
                }

                /**
                 * Returns the same photo field as getPhoto.
                 */
                public String getPhotoUrl() {
                    return photo;
                }
            }

            public static class GoalsBean {
                private int id;
                /**
                 * Activity type, e.g. "WALK".
                 */
                private String type;
                private int target;
                /**
                 * Steps done today towards the target.
                 */
                private Integer progress;

                public int getId() {
                    return id;
                }

                /**
                 * Returns the same id as getId.
                 */
                public int getGoalId() {
                    return id;
                }

                public String getType() {
                    return type;
                }

                public int getTarget() {
                    return target;
                }

                /**
                 * May be null when the server sent no progress; getSteps turns that into 0.
                 */
                public Integer getProgress() {
                    return progress;
                }

                /**
                 * Unboxing happens only in the non-null branch. Example: null gives 0, and 4200
                 * gives 4200.
                 */
                public int getSteps() {
                    return progress == null ? 0 : progress;
                }
            }
        }
    }
}
