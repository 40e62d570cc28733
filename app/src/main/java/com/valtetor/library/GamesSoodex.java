/*
 * Describes one catalogue game for cross-promotion by reading one slot of several parallel
 * resource arrays when it is constructed: each string array in DATA_ARRAYS, the ad flag array and
 * the icon array are all indexed by the GameID ordinal. Static helpers walk the playable games,
 * skipping NONE at ordinal 0, and an instance answers whether its game can be offered from the
 * running app. Every resource array needs an entry for every ordinal, NONE included, or
 * construction fails with an index error.
 */
package com.valtetor.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * One game of the catalogue, for cross-promotion. The texts, store packages, ad flags and
 * icons of the games are arrays in the app's resources (res/values/h_lib.xml), indexed by the
 * GameID ordinal, which is also the number the app's own MY_APP_ID names.
 */
public class GamesSoodex {

    /**
     * NONE stands for no game and keeps ordinal 0.
     */
    public enum GameID { NONE, SUDOKU, SECOND_GAME }

    public enum DataField { TITLE, DESCRIPTION, FOOTER, PACKAGE, REVIEWS }

    /**
     * Parallel to DataField: the entry at a field's ordinal is the array read for that field, so
     * the two lists must keep the same order and length.
     */
    private static final int[] DATA_ARRAYS = {R.array.sdx_games_title, R.array.sdx_games_description,
            R.array.sdx_games_footer, R.array.sdx_games_package, R.array.sdx_games_reviews};

    private final GameID gameId;
    private final String[] data = new String[DataField.values().length];
    private final boolean adAvailable;
    private final int iconResId;
    private final String ownPackage;

    /**
     * @param excludedGame the game that is not to be offered (the one running, or NONE)
     * @throws IllegalArgumentException for NONE or the excluded game
     */
    public GamesSoodex(Context context, GameID game, GameID excludedGame) {
        // Because the excluded game is refused here, callers such as the banner check the id
        // before they construct.
        if (game == null || game == GameID.NONE || game == excludedGame) {
            throw new IllegalArgumentException("Game not offered: " + game);
        }
        gameId = game;
        Resources res = context.getResources();
        for (DataField field : DataField.values()) {
            data[field.ordinal()] = res.getStringArray(DATA_ARRAYS[field.ordinal()])[game.ordinal()];
        }
        // Ad flag 1 means an ad image exists; any other number counts as none.
        adAvailable = res.getIntArray(R.array.sdx_games_ads)[game.ordinal()] == 1;
        // Icons are read through a TypedArray because only it yields the drawable resource id of
        // each item. It is recycled at once because only the id is kept, and a missing item gives
        // 0.
        TypedArray icons = res.obtainTypedArray(R.array.sdx_games_icon);
        iconResId = icons.getResourceId(game.ordinal(), 0);
        icons.recycle();
        ownPackage = context.getPackageName();
    }

    /**
     * The number of games, NONE left out.
     */
    public static int getGameCount() {
        // With NONE, SUDOKU and SECOND_GAME this is 3 - 1 = 2.
        return GameID.values().length - 1;
    }

    /**
     * The game at index 0 to getGameCount() - 1.
     */
    public static GameID getGameByIndex(int index) {
        // Shifts past NONE: index 0 gives SUDOKU and index 1 gives SECOND_GAME.
        return GameID.values()[index + 1];
    }

    public static GameID fromOrdinal(int ordinal) {
        // An ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        return GameID.values()[ordinal];
    }

    public String getData(DataField field) {
        return data[field.ordinal()];
    }

    public int getIconResId() {
        return iconResId;
    }

    public GameID getGameId() {
        return gameId;
    }

    /**
     * The game's number as two digits, "02": it names the game's image folder on the image server
     * and its analytics events.
     */
    public String getImageKey() {
        // Locale.ROOT keeps the digits ASCII whatever the device language; SECOND_GAME, ordinal 2,
        // gives "02".
        return String.format(Locale.ROOT, "%02d", gameId.ordinal());
    }

    /**
     * True when the game has a store page and is not the app that is running.
     */
    public boolean isAvailable() {
        // An empty package entry means the game has no store page. Comparing with the context's
        // package keeps the running app from advertising itself.
        return !data[DataField.PACKAGE.ordinal()].isEmpty() && !data[DataField.PACKAGE.ordinal()].equals(ownPackage);
    }

    /**
     * True when the image server holds an ad image of the game.
     */
    public boolean isAdAvailable() {
        return adAvailable;
    }
}
