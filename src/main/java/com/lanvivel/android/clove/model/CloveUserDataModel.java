package com.lanvivel.android.clove.model;

import lanvivel.commons.model.server.UserDataModel;

/**
 * Clove UserData model is a sub-class of Common UserData Model
 */

public class CloveUserDataModel extends UserDataModel {
}
