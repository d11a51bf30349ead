package lanvivel.commons.social.server;

import java.util.Map;

/**
 * Receives the response headers of the sign-up request, which carry the new session id.
 */
public interface SignUpHeaderCallBack {
    void onHeadersReceived(Map<String, String> headerMap);
}
