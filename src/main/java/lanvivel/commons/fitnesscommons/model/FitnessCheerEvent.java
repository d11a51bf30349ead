package lanvivel.commons.fitnesscommons.model;

/**
 * Bus event posted when a buddy's cheer notification has been stored, so badges and lists reload.
 */
public class FitnessCheerEvent {
}
