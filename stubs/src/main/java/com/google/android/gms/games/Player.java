// Stand-in for a Play Games player (never handed out: nobody is signed in).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();

    String getDisplayName();
}
