/*
 * Gson type token that keeps the full generic type ResponseWrapper<MyResponsibilitiesModel>, so a
 * JSON reply can be parsed into that wrapper without losing its type argument.
 */
package lanvivel.commons.safetycommons;

import lanvivel.commons.model.server.MyResponsibilitiesModel;

import com.google.gson.reflect.TypeToken;

import unnamed.ResponseWrapper;

class SelectedGuardianShowFragment$5 extends TypeToken<ResponseWrapper<MyResponsibilitiesModel>> {
    SelectedGuardianShowFragment this$0;
}
