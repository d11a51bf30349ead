/*
 * Typed API response whose payload is a single AllUserLocationData object.
 */
package lanvivel.commons.panichandlernew;

import unnamed.ApiResponse2;

public class AllUserLocationApiResponse extends ApiResponse2<AllUserLocationData> {

}
