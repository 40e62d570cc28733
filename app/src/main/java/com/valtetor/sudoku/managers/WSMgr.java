/*
 * Turns stored player state into web service calls and writes parts of the answers back into
 * UserMgr. Every request starts from newRequest, which stamps the game id, build number, player
 * index, account key and e-mail id. It then goes through post, which opens one HttpURLConnection
 * per call and always disconnects it. Sync calls clear UserMgr's pending coin delta or level range
 * only when an answer arrives with errorCode 0, so a failed or missing answer leaves them to be
 * sent again.
 */
package com.valtetor.sudoku.managers;

import com.google.gson.Gson;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.SDX_Login;
import com.valtetor.sudoku.utils.UserEventData;
import com.valtetor.sudoku.utils.WSClass;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking client of the game's web service, run from the tasks' background threads. Each request
 * is a JSON POST to the service URL followed by the request's name; the answer is read into its
 * WSClass type. A network error is thrown; an answer other than HTTP 200 gives null.
 */
public class WSMgr {

    /**
     * Used for both the connect and the read, so each phase of a stalled call fails after 15
     * seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * One Gson per WSMgr; the tasks build a fresh WSMgr for every run.
     */
    private final Gson gson = new Gson();

    public WSClass.HandShake handShake() throws IOException {
        return post(SoodexApp.getServiceUrl(), "handShake", newRequest(), WSClass.HandShake.class);
    }

    /** Registers the player, or finds it by index, e-mail id or account; saves the index given. */
    public WSClass.SyncUser syncUser() throws IOException {
        WSClass.Request request = newRequest();
        request.nickname = UserMgr.getUserToken();
        request.coins = UserMgr.getCoins();
        WSClass.SyncUser answer = post(SoodexApp.getServiceUrl(), "syncUser", request, WSClass.SyncUser.class);
        // The index is written only when it differs, and the stored base plan is passed back
        // unchanged.
        if (answer != null && answer.errorCode == 0 && answer.playerIndex != UserMgr.getPlayerIndex()) {
            UserMgr.setPlayerIndex(answer.playerIndex, UserMgr.getBasePlan());
        }
        return answer;
    }

    public WSClass.SyncCoins syncCoins() throws IOException {
        WSClass.Request request = newRequest();
        request.coins = UserMgr.getCoins();
        // Sends both the balance and the change since the last successful sync.
        request.coinDelta = UserMgr.getCoinDelta();
        WSClass.SyncCoins answer = post(SoodexApp.getServiceUrl(), "syncCoins", request, WSClass.SyncCoins.class);
        if (answer != null && answer.errorCode == 0) {
            // A failed call keeps the delta, which keeps growing until a sync succeeds.
            UserMgr.clearCoinDelta();
        }
        return answer;
    }

    public WSClass.SyncGameProgress syncGameProgress() throws IOException {
        WSClass.Request request = newRequest();
        // The pending range goes as its three strings {count, first, last}.
        request.progress = UserMgr.getPendingRange();
        WSClass.SyncGameProgress answer = post(SoodexApp.getServiceUrl(), "syncGameProgress", request, WSClass.SyncGameProgress.class);
        if (answer != null && answer.errorCode == 0) {
            UserMgr.clearPendingRange();
        }
        return answer;
    }

    public WSClass.SyncDailyChallenge syncDailyChallenge() throws IOException {
        WSClass.Request request = newRequest();
        // The whole month cache goes as stored: key, star digits and the total char.
        request.dcProgress = UserMgr.loadDcProgressCache();
        return post(SoodexApp.getServiceUrl(), "syncDailyChallenge", request, WSClass.SyncDailyChallenge.class);
    }

    /** Sends the event's progress and merges the server's copy, rank and leaderboard into it. */
    public WSClass.SyncEvent syncEvent(UserEventData event) throws IOException {
        WSClass.Request request = newRequest();
        request.event = new WSClass.Body_syncEvent();
        // The event id goes as its enum ordinal and the flags as 0 or 1.
        request.event.eventId = event.getEventId().ordinal();
        request.event.levelsCompleted = event.getLevelsCompleted();
        request.event.stars = event.getStars();
        request.event.score = event.getScore();
        request.event.hasTicket = event.hasTicket() ? 1 : 0;
        request.event.isCompleted = event.isCompleted() ? 1 : 0;
        WSClass.SyncEvent answer = post(SoodexApp.getServiceUrl(), "syncEvent", request, WSClass.SyncEvent.class);
        // An answer without a body leaves the local event untouched.
        if (answer != null && answer.errorCode == 0 && answer.body != null) {
            event.applyCloudEvent(answer.body);
        }
        return answer;
    }

    public WSClass.NewPurchase newPurchase(String productId, String receipt, String payload, String signature) throws IOException {
        WSClass.Request request = newRequest();
        request.productId = productId;
        request.receipt = receipt;
        request.payload = payload;
        request.signature = signature;
        return post(SoodexApp.getServiceUrl(), "newPurchase", request, WSClass.NewPurchase.class);
    }

    public WSClass.DeleteAccount deleteAccount() throws IOException {
        return post(SoodexApp.getServiceUrl(), "deleteAccount", newRequest(), WSClass.DeleteAccount.class);
    }

    /** Asks the server to mail the login code to the e-mail the login dialog saved. */
    public WSClass.VerifyMail verifyMail() throws IOException {
        WSClass.Request request = newRequest();
        request.email = SDX_Login.getSavedEmail();
        request.code = SDX_Login.getSavedCode();
        return post(SoodexApp.getServiceUrl(), "verifyMail", request, WSClass.VerifyMail.class);
    }

    /** Asks whose the account and the saved e-mail are; the e-mail goes as text and as the id UserMgr stores. */
    public WSClass.VerifyAccount verifyAccount() throws IOException {
        WSClass.Request request = newRequest();
        request.email = SDX_Login.getSavedEmail();
        // Uses the same encryption and key as UserMgr.storeEncryptedAid.
        request.aid = SoodexCrypt.encryptText(SoodexApp.getAppHash(), request.email);
        return post(SoodexApp.getServiceUrl(), "verifyAccount", request, WSClass.VerifyAccount.class);
    }

    public WSClass.LinkAccount linkAccount() throws IOException {
        WSClass.Request request = newRequest();
        request.email = SDX_Login.getSavedEmail();
        return post(SoodexApp.getServiceUrl(), "linkAccount", request, WSClass.LinkAccount.class);
    }

    private WSClass.Request newRequest() {
        WSClass.Request request = new WSClass.Request();
        request.gameId = SoodexApp.getGameIdText();
        request.buildNumber = SoodexApp.getBuildNumber();
        request.playerIndex = UserMgr.getPlayerIndex();
        request.accountId = UserMgr.getAccountKey();
        // May be null when none is stored; Gson leaves null fields out of the JSON by default.
        request.aid = UserMgr.getAidCode();
        return request;
    }

    private <T> T post(String serviceUrl, String requestName, WSClass.Request request, Class<T> answerType) throws IOException {
        // The request name is appended straight to the service URL, so that URL must end where a
        // name can follow.
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + requestName).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is written and its stream closed before the response code is asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns null without reading a body, which the tasks
            // report as no response.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, answerType);
            }
        } finally {
            // Runs on every path, including thrown exceptions and the early null return.
            connection.disconnect();
        }
    }
}
