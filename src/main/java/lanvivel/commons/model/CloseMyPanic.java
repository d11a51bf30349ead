package lanvivel.commons.model;

/**
 * Bus event posted when the user closes their own panic from the home screen.
 */
public class CloseMyPanic {
}
