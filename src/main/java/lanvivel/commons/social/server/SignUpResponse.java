package lanvivel.commons.social.server;

import lanvivel.commons.model.server.UserDataModel;
import unnamed.ApiResponse2;

/**
 * Answer of the multipart sign-up and profile calls: the saved user record in data.
 */
public class SignUpResponse extends ApiResponse2<UserDataModel> {

    public UserDataModel getUserData() {
        return getData();
    }
}
