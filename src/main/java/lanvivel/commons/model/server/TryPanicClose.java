/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package lanvivel.commons.model.server;

public class TryPanicClose {
}
