package lanvivel.commons.panichandlernew;

import unnamed.ApiResponse;

/**
 * Typed server response carrying a GuardianActionResponse payload.
 */
public class GuardianActionApiResponse extends ApiResponse<GuardianActionResponse> {
}
