/*
 * Fixes ApiResponse2's type parameter to Object and adds no members.
 */
package unnamed;

public class ObjectResponseHandler extends ApiResponse2<Object>{

}
