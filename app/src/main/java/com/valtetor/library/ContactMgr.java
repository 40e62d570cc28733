/*
 * Builds the feedback mail sent from the game. Callers get a blank array from createEmailFields,
 * fill its slots by EmailFields ordinal, then pass it to createContactIntent, which turns each
 * slot into a "NAME: value" body line and puts the game name and version in the subject. The array
 * and the enum must stay in step, because the body walks the enum and reads the array at each
 * ordinal.
 */
package com.valtetor.library;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtetor.sudoku2.R;

import java.util.Arrays;

/**
 * The contact mail: the fields that describe the game, the device and the player, and the mail
 * intent that carries them.
 */
public final class ContactMgr {

    /**
     * The ordinal is the field's index in the array that createEmailFields returns.
     */
    public enum EmailFields {
        /**
         * Order matters: adding or moving a constant shifts the slot that every caller writes to,
         * and changes the line order of the mail body.
         */
        GAME_ID, GAME_VERSION, GAME_NAME, DEVICE_MODEL, DEVICE_OS, USER_ACCOUNT_DATA, USER_NICKNAME,
        USER_TYPE, USER_LANGUAGE, USER_LEVEL_UNLOCKED, USER_VALIDATION_MODE, USER_KEYBOARD, USER_EXTRA
    }

    private ContactMgr() { }

    /**
     * One empty text per field.
     */
    public static String[] createEmailFields() {
        String[] fields = new String[EmailFields.values().length];
        // Filled with empty texts so that a field nobody set prints as "NAME: " rather than "NAME:
        // null".
        Arrays.fill(fields, "");
        return fields;
    }

    /**
     * A mail to the contact address whose body lists the fields, USER_EXTRA (the player's own
     * words) last. Beta testers' mails are marked in the subject. Null when no intent can be made.
     */
    public static Intent createContactIntent(Context context, String[] info, boolean isBeta) {
        try {
            StringBuilder body = new StringBuilder();
            for (EmailFields field : EmailFields.values()) {
                if (field != EmailFields.USER_EXTRA) {
                    body.append(field.name()).append(": ").append(info[field.ordinal()]).append('\n');
                }
            }
            // Appended bare, after all the named lines, so the player's message reads as free text
            // at the end of the mail.
            body.append(info[EmailFields.USER_EXTRA.ordinal()]).append('\n');

            String subject = info[EmailFields.GAME_NAME.ordinal()] + " " + info[EmailFields.GAME_VERSION.ordinal()];
            // ACTION_SENDTO with a bare mailto: URI leaves only mail apps to handle the intent;
            // the recipient comes from EXTRA_EMAIL, which must be an array.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.sdx_contactEmail)});
            intent.putExtra(Intent.EXTRA_SUBJECT, isBeta ? "[BETA] " + subject : subject);
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
            return intent;
        } catch (Exception e) {
            return null;
        }
    }
}
