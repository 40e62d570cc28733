// Stand-in for the Play Games sign-in client: the player is never signed in.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        // This is always false, and this stub has no signIn method, unlike the Play Games v2
        // client, which can sign the player in.
        return Tasks.forResult(new AuthenticationResult(false));
    }
}
