package lanvivel.commons.fitnesscommons.model;

/**
 * Bus event asking the device service to read the latest step data from the watch.
 */
public class ReadFitnessDataEvent {
}
