package unnamed;

/**
 * Marker for request models that a JsonTransformer turns into a JSON body.
 */
public interface JsonInput {
}
