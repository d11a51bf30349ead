package lanvivel.commons.model.server;

import unnamed.ApiResponse2;

/**
 * Fixes the generic type so Gson can fill data as AngelNetworkGetAllApiModel.
 */
public class AngelNetworksApiResponse extends ApiResponse2<AngelNetworkGetAllApiModel> {
}
