package lanvivel.commons.panichandlernew;

import java.util.ArrayList;

import unnamed.ApiResponse2;

/**
 * Typed server response carrying the list of guardian actions.
 */
public class GuardianActionApiResponse extends ApiResponse2<ArrayList<GuardianActionResponse>> {
}
