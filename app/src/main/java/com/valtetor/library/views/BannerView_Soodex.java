/*
 * Shows an ad banner for another catalogue game. setExcludedGame builds a GamesSoodex for every
 * game but the excluded one, keeps those with a store page and an ad image, picks one at random
 * and shows its icon. The chosen game is kept in one field that getGameOrdinal reports, so the
 * click handler outside can tell which game was shown.
 */
package com.valtetor.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valtetor.library.GamesSoodex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The own-ad banner: it shows the icon of another game of the catalogue, picked at random among
 * the games with a store page and an ad, and tells which game that is. The click is handled from
 * outside.
 */
public class BannerView_Soodex extends ImageView {

    private GamesSoodex.GameID game = GamesSoodex.GameID.NONE;

    public BannerView_Soodex(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Picks the game to show, never the excluded one. With no game to show, the ordinal stays
     * that of NONE.
     */
    public void setExcludedGame(GamesSoodex.GameID excludedGame) {
        List<GamesSoodex> offered = new ArrayList<>();
        for (int i = 0; i < GamesSoodex.getGameCount(); i++) {
            GamesSoodex.GameID id = GamesSoodex.getGameByIndex(i);
            // Skipped before construction because GamesSoodex throws for the excluded game.
            if (id != excludedGame) {
                GamesSoodex candidate = new GamesSoodex(getContext(), id, excludedGame);
                if (candidate.isAvailable() && candidate.isAdAvailable()) {
                    offered.add(candidate);
                }
            }
        }
        // Reset before picking so that, when nothing is offered, no earlier game or icon stays
        // behind.
        game = GamesSoodex.GameID.NONE;
        setImageDrawable(null);
        if (!offered.isEmpty()) {
            GamesSoodex picked = offered.get(new Random().nextInt(offered.size()));
            game = picked.getGameId();
            setImageResource(picked.getIconResId());
        }
    }

    public int getGameOrdinal() {
        // 0 means no game is shown.
        return game.ordinal();
    }
}
