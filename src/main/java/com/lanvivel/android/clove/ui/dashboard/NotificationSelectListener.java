/*
 * Callbacks from the picker: a type was chosen, or profile management opened.
 */
package com.lanvivel.android.clove.ui.dashboard;

import lanvivel.commons.model.entities.NotificationType;

public interface NotificationSelectListener {

    void onTypeSelected(NotificationType type);
    void onManageOpened();
}
