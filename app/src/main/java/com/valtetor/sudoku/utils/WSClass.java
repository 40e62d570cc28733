/*
 * Plain data holders for the web service's JSON. A caller fills a Request, and each call's answer
 * is read into the Response subclass of the same name, which adds that call's own fields, if any,
 * to the error code and server clock. Gson matches fields by name, so renaming a field breaks its
 * JSON key. A key missing from the JSON leaves its field at 0 or null. Body_syncEvent travels both
 * ways: out in Request.event and back in SyncEvent.body.
 */
package com.valtetor.sudoku.utils;

/**
 * The requests and answers of the game's web service, carried as JSON (Gson maps the public
 * fields). Every answer has the server's error code (0 is success) and the server's clock.
 */
public class WSClass {

    /** What a request carries: who asks, from which build, and the data of that request. */
    public static class Request {
        public String gameId;
        public int buildNumber;
        public int playerIndex;
        public String accountId;
        public String aid;
        public String nickname;
        public String email;
        public String code;
        public int coins;
        public int coinDelta;
        public String[] progress;
        public String[] dcProgress;
        public Body_syncEvent event;
        public String productId;
        public String receipt;
        public String payload;
        public String signature;
    }

    public static class Response {
        public int errorCode;
        /**
         * The tasks save this as the last sync time, and one of them builds a Date from it, which
         * reads it as milliseconds.
         */
        public long syncTime;

        public long getSyncTime() {
            return syncTime;
        }
    }

    /** The newest build the server knows, and a package name when the game has moved to one. */
    public static class HandShake extends Response {
        public int buildNumber;
        public String newPackage;
    }

    public static class SyncUser extends Response {
        public int playerIndex;
    }

    public static class SyncCoins extends Response {
    }

    public static class SyncGameProgress extends Response {
    }

    public static class SyncDailyChallenge extends Response {
    }

    public static class SyncEvent extends Response {
        /**
         * Null when the answer has no body, so readers must check it.
         */
        public Body_syncEvent body;
    }

    public static class NewPurchase extends Response {
    }

    public static class DeleteAccount extends Response {
    }

    public static class VerifyMail extends Response {
    }

    public static class VerifyAccount extends Response {
        public Body_verifyAccount body;
    }

    public static class LinkAccount extends Response {
    }

    /** The players the server holds for the signed-in account and for the e-mail (0 when none). */
    public static class Body_verifyAccount {
        public int google_userID;
        public int mail_userID;
        public int google_hasAlternativeID;
    }

    /** One player's progress in an event, with the rank and leaderboard the server gives back. */
    public static class Body_syncEvent {
        public int eventId;
        public int levelsCompleted;
        public int stars;
        public int score;
        public int hasTicket;
        public int isCompleted;
        public int position;
        public int totalPlayers;
        public LeaderboardPlayer[] leaderboardPlayers;
        /**
         * In the form that UserEventHistory.importHistory parses: stars keyed by year * 100 +
         * event ordinal.
         */
        public String eventHistory;
    }

    public static class LeaderboardPlayer {
        public String name;
        public int score;
        public int position;
    }
}
