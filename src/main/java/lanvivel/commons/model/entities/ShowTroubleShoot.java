package lanvivel.commons.model.entities;

/**
 * Signal that the trouble shoot dialog should be shown.
 */
public class ShowTroubleShoot {
}
