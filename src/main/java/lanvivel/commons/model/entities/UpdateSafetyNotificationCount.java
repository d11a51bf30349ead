package lanvivel.commons.model.entities;

/**
 * Signal that the safety notification count should be updated.
 */
public class UpdateSafetyNotificationCount {
}
