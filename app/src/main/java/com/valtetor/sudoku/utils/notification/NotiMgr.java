/*
 * Tracks, per notification type, whether a notification is pending, under a preference key made of
 * a fixed prefix and the enum name. It takes posted notifications down through
 * NotificationManager, using the type's ordinal as the id. Renaming an enum constant changes its
 * key, and reordering the constants changes the ids.
 */
package com.valtetor.sudoku.utils.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The state of the app's notifications, one flag per type in the default SharedPreferences. A
 * notification of a type is posted with the type's ordinal as its id and, in the intent that it
 * opens, as the extra "type".
 */
public class NotiMgr {

    public enum type { UNDEFINED, UPDATES, REPORTS, EVENTS, DAILY }

    /**
     * Saves whether a notification of the type is pending; clearing it also takes a posted one
     * down.
     */
    public static void setNotificationState(Context context, type notificationType, boolean pending) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean("css.u_NM_" + notificationType.name(), pending).apply();
        // Clearing the flag also cancels the notification, so a false flag never leaves a posted
        // notification showing.
        if (!pending) {
            cancel(context, notificationType);
        }
    }

    /**
     * The daily refresh: the posted notification of the type is taken down, since the player has
     * seen what it tells, and its state set anew.
     */
    public static void refreshNotification(Context context, type notificationType, boolean pending) {
        // The posted notification goes down even when pending is true. This method only sets the
        // flag and posts nothing new.
        cancel(context, notificationType);
        setNotificationState(context, notificationType, pending);
    }

    private static void cancel(Context context, type notificationType) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // When getSystemService gives no manager, nothing is cancelled and no error is raised.
        if (manager != null) {
            manager.cancel(notificationType.ordinal());
        }
    }
}
