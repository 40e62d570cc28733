/*
 * Static helpers with no shared state. The text helpers round-trip arrays through '|'-separated
 * strings: splitString is the base that fillTokens, splitToInts, parseIntArray, parseFloats and
 * parseFlags build on, and intArrayToString and flagsToString write the forms that parseIntArray
 * and parseFlags read back. The rest format numbers, times and dates, load and scale drawables
 * from resources, and strip drawables and children from a view tree when a screen closes.
 */
package com.valtetor.library;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.res.ResourcesCompat;

import com.valtetor.sudoku2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers shared by the games: the '|'-separated texts that the preferences and the
 * level data hold, drawable loading and scaling, view cleanup and a few formatters.
 */
public final class SoodexTools {

    private SoodexTools() { }

    //region Texts and arrays

    /**
     * Splits text at every separator and keeps empty parts, except the ones at the end:
     * "a||b|" gives {"a", "", "b"}.
     */
    public static String[] splitString(String text, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Running i one past the end treats the end of the text as a last separator, so the final
        // part is always added: "a||b|" yields "a", "", "b" and "" before trimming.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // Drops empty parts from the end but keeps at least one, so an empty text gives one empty
        // part rather than an empty array.
        while (parts.size() > 1 && parts.get(parts.size() - 1).isEmpty()) {
            parts.remove(parts.size() - 1);
        }
        return parts.toArray(new String[0]);
    }

    /**
     * Fills tokens with the '|'-separated parts of text, in order: "1|2|3|" gives 1, 2 and 3.
     */
    public static void fillTokens(String text, String[] tokens) {
        String[] parts = splitString(text, '|');
        // Tokens past the number of parts keep their old values, and parts past the end of tokens
        // are ignored.
        System.arraycopy(parts, 0, tokens, 0, Math.min(parts.length, tokens.length));
    }

    public static int[] splitToInts(String text, char separator) {
        String[] parts = splitString(text, separator);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // trim lets "1| 2" parse. An empty or non-numeric part throws NumberFormatException,
            // so an empty text fails here, since it splits into one empty part.
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }

    public static String joinStrings(String[] values, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * "1|0|5" for {1, 0, 5}; parseIntArray reads it back.
     */
    public static String intArrayToString(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Reads the '|'-separated numbers of text into values, as far as both reach. Returns false,
     * with values partly filled at most, when text is null, empty or holds something else.
     */
    public static boolean parseIntArray(String text, int[] values) {
        // Empty text is caught here because it would split into one empty part and fail to parse.
        if (text == null || text.isEmpty()) return false;
        try {
            int[] parsed = splitToInts(text, '|');
            // The copy runs only after every part has parsed, so a bad part leaves values
            // untouched; only the shorter of the two lengths is copied.
            System.arraycopy(parsed, 0, values, 0, Math.min(parsed.length, values.length));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Reads "0.01|0.5|1" into values, as far as both reach; on bad input values stay as they were.
     */
    public static void parseFloats(String text, float[] values) {
        String[] parts = splitString(text, '|');
        float[] parsed = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // All parts are parsed into a separate array before anything is copied, so a
            // NumberFormatException thrown here leaves values unchanged. The exception is not
            // caught and reaches the caller.
            parsed[i] = Float.parseFloat(parts[i].trim());
        }
        System.arraycopy(parsed, 0, values, 0, Math.min(parsed.length, values.length));
    }

    /**
     * Reads "true|false|true" into flags, as far as both reach. A null text leaves flags as they
     * are.
     */
    public static void parseFlags(String text, boolean[] flags) {
        if (text == null) return;
        String[] parts = splitString(text, '|');
        for (int i = 0; i < parts.length && i < flags.length; i++) {
            // Boolean.parseBoolean accepts "true" in any letter case and turns every other part
            // into false, so stray text never throws.
            flags[i] = Boolean.parseBoolean(parts[i].trim());
        }
    }

    /**
     * "true|false|true" for {true, false, true}; parseFlags reads it back.
     */
    public static String flagsToString(boolean[] flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flags.length; i++) {
            if (i > 0) sb.append('|');
            sb.append(flags[i]);
        }
        return sb.toString();
    }

    public static String replaceCharAt(String text, char c, int index) {
        // index must lie within text, and c replaces exactly one character: ("abc", 'x', 1) gives
        // "axc".
        return text.substring(0, index) + c + text.substring(index + 1);
    }

    /**
     * The text between the first pair of '*' takes the colour, and the two '*' are dropped:
     * "Sent to *a@b.c*." shows "Sent to a@b.c." with the address coloured. Text without a pair
     * stays as it is.
     */
    public static SpannableString buildColoredSpan(String text, int color) {
        int start = text.indexOf('*');
        // The search for the closing '*' starts after the opening one, so a text with a single '*'
        // gives end -1 and comes back untouched, star included.
        int end = start < 0 ? -1 : text.indexOf('*', start + 1);
        if (end < 0) {
            return new SpannableString(text);
        }
        SpannableString span = new SpannableString(text.substring(0, start)
                + text.substring(start + 1, end) + text.substring(end + 1));
        // Removing the opening '*' shifts the coloured text one place left, so it runs from start
        // to end - 1. In "ab*cd*e", start is 2 and end is 5, which colours "cd" at 2 to 4 in
        // "abcde".
        span.setSpan(new ForegroundColorSpan(color), start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * A word of the nickname list followed by a number from minNumber to maxNumber: "Solver42".
     */
    public static String generateNickname(Context context, int minNumber, int maxNumber) {
        String[] words = context.getResources().getStringArray(R.array.sdx_nicknameWords);
        Random random = new Random();
        // maxNumber must be at least minNumber. The bound maxNumber - minNumber + 1 makes both
        // ends reachable, so 10 to 99 draws from 90 numbers.
        return words[random.nextInt(words.length)] + (minNumber + random.nextInt(maxNumber - minNumber + 1));
    }
    //endregion

    //region Numbers, times and dates

    /**
     * The remainder of value divided by base: the day 20240315 gives 15 for base 100.
     */
    public static int getRemainder(int value, int base) {
        // Uses Java's %, so a negative value gives a remainder of zero or below.
        return value % base;
    }

    /**
     * The place of year in a cycle of length years, 0 to length - 1: 2024 gives 8 in 12.
     */
    public static int cycleIndex(int year, int length) {
        // floorMod keeps the result within 0 to length - 1 even for negative years; 2024 = 168 *
        // 12 + 8.
        return Math.floorMod(year, length);
    }

    /**
     * The game-over tier of a score, one tier per 500 points: 0 below 500, 8 from 4000.
     */
    public static int getScoreTier(int score) {
        // Negative scores clamp to tier 0. By integer division, 4000 / 500 = 8 and 499 / 500 = 0.
        return Math.max(score, 0) / 500;
    }

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    /**
     * "HH:MM:SS" for a count of seconds, hours going past 24. A null locale formats the digits with
     * Locale.ROOT.
     */
    public static String formatTime(long seconds, Locale locale) {
        // Hours are not wrapped at 24: 90061 seconds gives 25:01:01, because 90061 / 3600 = 25,
        // 1501 % 60 = 1 and 90061 % 60 = 1.
        return String.format(locale == null ? Locale.ROOT : locale, "%02d:%02d:%02d",
                seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * The duration from its largest unit on, each count followed by the unit's letter:
     * "3D 4H 0M 10S", or "42S" under a minute.
     */
    public static String formatDuration(long millis, String dayUnit, String hourUnit, String minuteUnit, String secondUnit) {
        // Negative durations clamp to zero, and milliseconds below a whole second are dropped.
        long seconds = Math.max(millis, 0) / 1000;
        long[] counts = {seconds / 86400, (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60};
        String[] units = {dayUnit, hourUnit, minuteUnit, secondUnit};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < counts.length; i++) {
            // A unit is written once a larger unit was written or its own count is not zero.
            // Seconds are always written, so 0 ms gives a count of 0 with the second unit, and
            // 273610000 ms gives 3 days, 4 hours, 0 minutes and 10 seconds.
            if (sb.length() > 0 || counts[i] > 0 || i == counts.length - 1) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(counts[i]).append(units[i]);
            }
        }
        return sb.toString();
    }

    /**
     * The local date of a timestamp as digits, yyyyMMdd: 20240315.
     */
    public static String formatDate(long timestamp) {
        // Locale.ROOT fixes the digits. The date is taken in the device's default time zone, which
        // SimpleDateFormat uses unless it is given another.
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date(timestamp));
    }
    //endregion

    //region Drawables and views

    public static Drawable getDrawable(Context context, int resId) {
        // Passing the context's theme lets theme attributes inside the drawable resolve.
        return ResourcesCompat.getDrawable(context.getResources(), resId, context.getTheme());
    }

    /**
     * Decodes a bitmap resource at width x height, sampled down first so that no larger bitmap
     * than needed is held; filter smooths the final scaling. A resource that is no bitmap comes
     * back as it is. May throw OutOfMemoryError.
     */
    public static Drawable decodeScaledDrawable(Resources resources, int resId, int width, int height, boolean filter) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        // A resource that BitmapFactory cannot decode, such as a vector or shape drawable, reports
        // no size and is loaded as a plain drawable at its own size.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return ResourcesCompat.getDrawable(resources, resId, null);
        }
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving would still be at least the target on
        // both sides, so the decoded bitmap never falls below width x height. For 1024x1024 to
        // 200x200 the loop stops at 4 and decodes 256x256.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap decoded = BitmapFactory.decodeResource(resources, resId, options);
        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, filter);
        // createScaledBitmap can return the same bitmap when the size already matches, so only a
        // separate source bitmap is recycled.
        if (scaled != decoded) {
            decoded.recycle();
        }
        return new BitmapDrawable(resources, scaled);
    }

    /**
     * Releases the drawables of a view and of all views below it, and empties the view groups,
     * so that a closed screen holds no bitmaps.
     */
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback drops the drawable's reference back to the view, so a drawable
            // held elsewhere cannot keep the view alive.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            // AdapterView does not support removeAllViews and throws, so its children are unbound
            // but left in place.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
    //endregion
}
