/*
 * Wraps one task string, set by the constructor and returned by getTask.
 */
package lanvivel.commons.tauwithnewdesign;

public class EventTask {

        String task;

        public EventTask(String task) {
            this.task = task;
        }

        public String getTask() {
            return task;
        }
}
