/*
 * Drives the main menu screen. It inflates the layout with a screen-sized two-layer background,
 * then on view creation refreshes every menu button from the manager singletons and binds their
 * click handlers. Play runs through onPlayClicked, sometimes via the tutorial activity whose
 * result returns in onActivityResult, into startGame. startGame reads the saved row of tbl1 to
 * choose between a continue prompt and a new game, and ends in launchGame, which waits for
 * onAttach if the fragment is not added. Buttons that need Play Games record a SignInPendingAction
 * before signing in, and the next refreshUi that finds an account key replays that click. A daily
 * prize is offered either as a coin button or, when sp7 is set and coins are unlimited, as a
 * button that opens the prize dialog; the shared dailyPrizeBusy flag stops repeated claims.
 */
package com.valtetor.sudoku.gui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtetor.library.ContactMgr;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.bitmaptools.OpenGLHelper;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.DailyPrizeMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.QuickGameMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * Every action casts getActivity() to MainActivity, so this fragment has to be hosted by that
 * activity.
 */
public class MainFragment extends Fragment {

    /**
     * Shared by both daily prize buttons. It is set on the first handled tap and is cleared only
     * when the coin-prize handler throws, so later taps on the same fragment instance claim
     * nothing.
     */
    private boolean dailyPrizeBusy = false;

    /**
     * Names the button to click again once Play Games sign-in succeeds. signInListener parses view
     * tags with valueOf, so tag strings must match these constant names exactly, for example
     * "TROPHIES" or "MEDALS".
     */
    public enum SignInPendingAction {
        NONE,
        LEADERBOARD,
        ACHIEVEMENT,
        TROPHIES,
        MEDALS, EVENT
    }

    /**
     * Set by the sign-in paths and consumed by updateGameServicesButtons, which clicks the
     * matching button and resets this to NONE.
     */
    private SignInPendingAction pendingSignInAction = SignInPendingAction.NONE;
    /**
     * True when launchGame ran while the fragment was not added; onAttach checks it and retries
     * the launch.
     */
    private boolean pendingGameLaunch = false;
    /**
     * Kept only while the continue-game dialog is waiting for an answer; the callback clears it
     * once it has handled the result.
     */
    private YesNoDialog.YesNoDialog_Callbacks yesNoCallback;
    /**
     * Kept as a field so the coin animation listener can show and hide the same layout that
     * started the animation.
     */
    private LinearLayout collectedCoinsLayout;
    /**
     * Stored in onAttach and used for the tutorial intent, the trophy resource and the prize
     * drawable lookup.
     */
    private Context context;
    /**
     * Stops refreshUi from starting a nested refresh while its update steps are still running.
     */
    private boolean refreshing = false;

    /**
     * Shows a one-button dialog saying when the upcoming event starts. The countdown text comes
     * from the view's tag, which updateEventButton sets to the localized time-left string.
     */
    private final OnClickListener upcomingEventListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            String countdown;
            try {
                // A missing tag makes toString throw, so the dialog then shows "??" instead of a
                // countdown.
                countdown = v.getTag().toString();
            } catch (Exception e) {
                countdown = "??";
                SoodexApp.logException(e);
            }
            YesNoDialog yesNoDialog = new YesNoDialog();
            Bundle args = new Bundle();
            args.putInt("dialogType", 5);
            args.putString("dialogTitle", MainFragment.this.getString(R.string.EV_dialogTitle));
            args.putString("dialogText", String.format(Locale.ROOT, MainFragment.this.getString(R.string.EV_upcomingDescription), countdown));
            args.putInt("dialogBtns", 1);
            yesNoDialog.setArguments(args);
            ((MainActivity) getActivity()).showDialogFragment(yesNoDialog, "css.g_YND", false);
        }
    };

    /**
     * Stores saved game mode 4 before replacing this screen with the event screen.
     */
    private final OnClickListener openEventListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            GameModeMgr.setSavedGameMode(4);
            ((MainActivity) getActivity()).replaceFragment(new EventFragment(), "css.g_EF", true);
        }
    };

    /**
     * Used when the event manager exists but its status is neither upcoming nor active; it shows a
     * fixed description.
     */
    private final OnClickListener inactiveEventListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            YesNoDialog yesNoDialog = new YesNoDialog();
            Bundle args = new Bundle();
            args.putInt("dialogType", 5);
            args.putString("dialogTitle", MainFragment.this.getString(R.string.EV_dialogTitle));
            args.putString("dialogText", MainFragment.this.getString(R.string.EV_inactiveDescription));
            args.putInt("dialogBtns", 1);
            yesNoDialog.setArguments(args);
            ((MainActivity) getActivity()).showDialogFragment(yesNoDialog, "css.g_YND", false);
        }
    };
    /**
     * Attached when an active event reports no time left. It tells the user the state is out of
     * sync and starts a handshake to fetch fresh event data.
     */
    private final OnClickListener notSyncedListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, MainFragment.this.getString(R.string.errmsg_notSync));
            ((MainActivity) getActivity()).startHandshake();
        }
    };

    /**
     * Opens the trophy dialog and then drops the "dc003" preference key.
     */
    private final OnClickListener trophyListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            ((MainActivity) getActivity()).showDialogFragment(new DailyChallengeTrophyDialog(), "css.g_DCTD", false);
            SoodexApp.getSpMgr().remove("dc003");
        }
    };
    private final OnClickListener medalListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            SoodexApp.getSoundMgr().playClickSound();
            ((MainActivity) getActivity()).showDialogFragment(new EventMedalDialog(), "css.g_EMD", false);
        }
    };
    /**
     * Handles taps on buttons that need an account. The view's tag picks the action to replay
     * after sign-in; without a network connection only an error toast is shown.
     */
    private final OnClickListener signInListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                if (SoodexApp.isNetworkAvailable()) {
                    try {
                        // An unknown tag name leaves the previous pending action in place. A null
                        // tag throws NullPointerException, which the outer catch only logs, so
                        // nothing else happens for that tap.
                        pendingSignInAction = SignInPendingAction.valueOf(v.getTag().toString());
                    } catch (final IllegalArgumentException ignore) {
                    }
                    SoodexApp.getSoundMgr().playClickSound();
                    // With no aid code the app's own login flow runs first; otherwise Play Games
                    // sign-in is requested directly.
                    if (UserMgr.getAidCode() == null) {
                        ((MainActivity) getActivity()).showLoginIfNeeded();
                    } else {
                        ((MainActivity) getActivity()).signInPlayGames(true);
                    }
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, MainFragment.this.getString(R.string.errmsg_NoInternet));
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    };

    /**
     * Limits the sign-in prompt to one check per fragment instance; the stored "css.g.MF_0123" key
     * keeps it from ever returning once it has been answered.
     */
    private boolean signInPromptShown = false;

    /**
     * Request code 9500 is the one onPlayClicked uses for the tutorial. The game starts whatever
     * result code the tutorial returns, as long as the current mode is 1 to 5, the same range
     * onPlayClicked accepts.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 9500) {
            final int gameMode = GameModeMgr.getGameMode();
            if (gameMode >= 1 && gameMode <= 5) {
                startGame(gameMode);
            } else {
                SoodexApp.logException(new IndexOutOfBoundsException("gameDifficulty:" + String.valueOf(gameMode)));
            }
        }
    }

    /**
     * Sets up the event button and its medal button in one of three states: a countdown when the
     * player index is above zero and an event manager exists; a sign-in offer when the index is 0
     * and an accessible event is active; otherwise both buttons are hidden. Any exception is
     * logged and leaves the views as they were.
     */
    private void updateEventButton() {
        final Group btnEvent = getView().findViewById(R.id.main_btnEvent_group);
        try {
            final ImageView imageView = getView().findViewById(R.id.main_btnEvent_ivBackground);
            if (SoodexApp.getEventMgr() != null && UserMgr.getPlayerIndex() > 0) {
                getView().findViewById(R.id.main_BtnEvent_ivIconNoProfile).setVisibility(View.GONE);

                // medal button
                getView().findViewById(R.id.main_btnEventHistory).setEnabled(true);
                getView().findViewById(R.id.main_btnEventHistory).setOnClickListener(medalListener);
                final ImageView ivMedalBtn = getView().findViewById(R.id.main_btnEventHistory_icon);
                ivMedalBtn.setImageResource(R.drawable.icb_medal);

                if (SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.UPCOMING || SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.ACTIVE) {
                    long milli;
                    if (SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.UPCOMING) {
                        imageView.setImageResource(R.drawable.btn_menu_vertical_inv);
                        imageView.setOnClickListener(upcomingEventListener);
                        // Upcoming events count down to their start and active events to their
                        // end.
                        milli = SoodexApp.getEventMgr().getMillisUntilStart();
                    } else {
                        milli = SoodexApp.getEventMgr().getMillisUntilEnd();
                        if (milli > 0) {
                            // 86400000 ms is 24 hours. For example, 5 hours left on an unfinished
                            // event gives the timer background, while 3 days left gives the plain
                            // one.
                            if (milli < 86400000L && !UserMgr.getEventData().isCompleted()) {
                                imageView.setImageResource(R.drawable.btn_menu_vertical_timer);
                            } else {
                                imageView.setImageResource(R.drawable.btn_menu_vertical);
                            }
                            imageView.setOnClickListener(openEventListener);
                        } else {
                            // No time left while the status still says active means the local
                            // event data is stale, so a tap resyncs instead of opening the event.
                            imageView.setOnClickListener(notSyncedListener);
                        }
                    }
                    imageView.setEnabled(true);
                    // Only the largest unit is shown. The digits before the first D are parsed if
                    // a D is present, else those before H, then M, then S. For example, a string
                    // starting "3D" gives countDown 3 and the days-left plural.
                    final String timeEvent = SoodexTools.formatDuration(milli, "D", "H", "M", "S");
                    SoodexApp.logDebug("Event", "timeEvent: " + timeEvent);
                    String s;
                    int countDown = 0;
                    if (timeEvent.indexOf("D") != -1) {
                        countDown = Integer.parseInt(timeEvent.substring(0, timeEvent.indexOf("D")));
                        s = getResources().getQuantityString(R.plurals.sdx_daysLeft, countDown, countDown);
                    } else {
                        if (timeEvent.indexOf("H") != -1) {
                            countDown = Integer.parseInt(timeEvent.substring(0, timeEvent.indexOf("H")));
                            s = getResources().getQuantityString(R.plurals.sdx_hoursLeft, countDown, countDown);
                        } else {
                            if (timeEvent.indexOf("M") != -1) {
                                countDown = Integer.parseInt(timeEvent.substring(0, timeEvent.indexOf("M")));
                                s = getResources().getQuantityString(R.plurals.sdx_minutesLeft, countDown, countDown);
                            } else {
                                countDown = Integer.parseInt(timeEvent.substring(0, timeEvent.indexOf("S")));
                                // Under a minute left, a handshake is posted to run when the
                                // countdown reaches zero. For example, 42 seconds schedules it
                                // 42000 ms later, and it is skipped if the fragment has lost its
                                // activity by then.
                                if (countDown > 0) {
                                    s = getResources().getQuantityString(R.plurals.sdx_secondsLeft, countDown, countDown);
                                    final Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            try {
                                                if (getActivity() != null) {
                                                    ((MainActivity) getActivity()).startHandshake();
                                                }
                                            } catch (Exception ignore) {
                                                SoodexApp.logException(ignore);
                                            }
                                        }
                                    }, countDown * 1000L); // delay in milli sec
                                } else {
                                    // A zero-second result shows the synchronize message in place
                                    // of a count.
                                    s = getString(R.string.errmsg_synchronize);
                                }
                            }
                        }
                    }
                    // The tag is stored before the minus prefix is added, so the upcoming-event
                    // dialog shows the plain countdown.
                    getView().findViewById(R.id.main_btnEvent_ivBackground).setTag(s);
                    if (SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.UPCOMING) {
                        // Upcoming events show a leading minus in the label to set them apart from
                        // time left in an active event.
                        s = "-" + s;
                    }
                    ((TextView_Soodex) getView().findViewById(R.id.main_tvSpecialEventCountDown)).setText(s);

                    updateEventMedalIcon();

                } else {
                    // The event exists but is neither upcoming nor active, so the button only
                    // explains that it is inactive.
                    imageView.setImageResource(R.drawable.btn_menu_vertical_inv);
                    imageView.setOnClickListener(inactiveEventListener);
                    ((TextView_Soodex) getView().findViewById(R.id.main_tvSpecialEventCountDown)).setText(getString(R.string.EV_00_Title));
                }
            } else {
                // With a player index above zero this branch means there is no event manager, so
                // the button stays visible but disabled.
                if (UserMgr.getPlayerIndex() > 0) {
                    imageView.setEnabled(false);
                } else if (SoodexApp.getEventMgr() != null && SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.ACTIVE && (!SoodexApp.getEventMgr().getRequisiteType().equals(EventMgr.EventRequisiteType.PRO) || (SoodexApp.getEventMgr().getRequisiteType().equals(EventMgr.EventRequisiteType.PRO) && (UserMgr.isSubscribed() || UserMgr.isPremium())))) {
                    imageView.setEnabled(true);
                    getView().findViewById(R.id.main_BtnEvent_ivIconNoProfile).setVisibility(View.VISIBLE);
                    // The NONE tag makes signInListener replay nothing after sign-in, while the
                    // medal button keeps the MEDALS tag set in bindClickListeners.
                    imageView.setTag(SignInPendingAction.NONE);
                    imageView.setOnClickListener(signInListener);
                    final ImageView ivMedalBtn = getView().findViewById(R.id.main_btnEventHistory_icon);
                    ivMedalBtn.setImageResource(R.drawable.icb_medal_disconnected);
                    getView().findViewById(R.id.main_btnEventHistory).setOnClickListener(signInListener);
                } else {
                    // Hides both buttons and returns before the final step, which would make them
                    // visible again.
                    btnEvent.setVisibility(View.GONE);
                    getView().findViewById(R.id.main_btnEventHistory).setVisibility(View.GONE);
                    btnEvent.setVisibility(View.GONE);
                    return;
                }
            }

            // Every branch that did not return leaves both buttons visible, including the disabled
            // one.
            btnEvent.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.main_btnEventHistory).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Without an account key both game-services buttons get disconnected icons and the inverted
     * background. With a key they get normal icons, and any click deferred by sign-in is replayed
     * once.
     */
    private void updateGameServicesButtons() {
        int buttonBackgroundResId;
        if (UserMgr.getAccountKey() == null) {
            ((ImageView) getView().findViewById(R.id.main_btnAchievements_icon)).setImageResource(R.drawable.icb_gp_achievements_disconnected);
            ((ImageView) getView().findViewById(R.id.main_btnLeaderboards_icon)).setImageResource(R.drawable.icb_gp_leaderboards_disconnected);
            buttonBackgroundResId = R.drawable.btn_bar_inv;
        } else {
            ((ImageView) getView().findViewById(R.id.main_btnAchievements_icon)).setImageResource(R.drawable.icb_gp_achievements);
            ((ImageView) getView().findViewById(R.id.main_btnLeaderboards_icon)).setImageResource(R.drawable.icb_gp_leaderboards);
            // callOnClick runs the listener currently bound to that view. For example, a
            // LEADERBOARD left by the leaderboards button reruns that button's handler now that an
            // account is present.
            switch (pendingSignInAction) {
                case NONE:
                    break;
                case LEADERBOARD:
                    getView().findViewById(R.id.main_btnLeaderboards).callOnClick();
                    break;
                case ACHIEVEMENT:
                    getView().findViewById(R.id.main_btnAchievements).callOnClick();
                    break;
                case TROPHIES:
                    getView().findViewById(R.id.main_btnDailyChallengeHistory).callOnClick();
                    break;
                case MEDALS:
                    getView().findViewById(R.id.main_btnEventHistory).callOnClick();
                    break;
                case EVENT:
                    getView().findViewById(R.id.main_btnEvent_ivBackground).callOnClick();
                    break;
            }
            // Cleared after the replay so the same click never fires twice.
            pendingSignInAction = SignInPendingAction.NONE;
            buttonBackgroundResId = R.drawable.btn_bar;
        }
        ((ImageView) getView().findViewById(R.id.main_btnLeaderboards)).setImageResource(buttonBackgroundResId);
        ((ImageView) getView().findViewById(R.id.main_btnAchievements)).setImageResource(buttonBackgroundResId);
    }

    /**
     * This only ever shows the icon; nothing here hides it again.
     */
    private void updateMailBetaIcon() {
        if (UserMgr.isBetaTester()) {
            getView().findViewById(R.id.main_ivBtnMailBeta).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The shop is shown only to non-premium users while the remote shop flag is on, and is hidden
     * in every other case.
     */
    private void updateShopButton() {
        if ((!UserMgr.isPremium()) && FirebaseMgr.isShopEnabled()) {
            getView().findViewById(R.id.main_btnShop).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.main_btnShop).setVisibility(View.GONE);
        }
    }

    /**
     * The attention icon marks a missing aid code. The null view check lets this run even when no
     * view exists.
     */
    private void updateOptionsIcon() {
        if (getView() != null) {
            if (UserMgr.getAidCode() == null) {
                ((ImageView) getView().findViewById(R.id.main_btnOptions)).setImageResource(R.drawable.icb_setup_attention);
            } else {
                ((ImageView) getView().findViewById(R.id.main_btnOptions)).setImageResource(R.drawable.icb_setup);
            }
        }
    }

    /**
     * Stores the context and performs any launch that launchGame deferred while the fragment was
     * detached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (pendingGameLaunch) {
            launchGame();
        }
    }

    /**
     * The lake layer fades in again every time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        fadeInLake();
    }

    /**
     * Shows last week's stats only while UserStatsMgr reports a pending sync, passing the
     * LAST_WEEK ordinal as the dialog argument. It is skipped if the fragment has no activity; the
     * dismissal listener in MainFragment$1 calls this.
     */
    final void showStatsWeek() {
        if (UserStatsMgr.isSyncPending()) {
            final StatsWeekDialog wsd = new StatsWeekDialog();
            Bundle args = new Bundle();
            args.putInt("css.g_SWD_k001", UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK.ordinal());
            wsd.setArguments(args);
            if (getActivity() != null) {
                ((MainActivity) getActivity()).showDialogFragment(wsd, "css.g_SWD", true);
            }
        }
    }

    /**
     * Asks whether to resume the saved game. Answering NO creates a new game in the current mode
     * before launching; any other answer launches the saved one. If creating the game fails, a
     * database error is shown and nothing launches.
     */
    private void confirmContinueGame() {

        final YesNoDialog yesNoDialog = new YesNoDialog();
        Bundle args = new Bundle();
        args.putInt("dialogType", 4);
        yesNoDialog.setArguments(args);

        yesNoCallback = new YesNoDialog.YesNoDialog_Callbacks() {
            @Override
            public void onDialogResult(final int dialogResult) {
                // Short-circuit evaluation means createGame runs only for a NO answer.
                if (dialogResult == YesNoDialog.DIAGLOG_RES_NO && !QuickGameMgr.createGame(getActivity(), GameModeMgr.getGameMode())) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                    yesNoCallback = null;
                    return;
                }
                launchGame();
                yesNoCallback = null;
            }
        };

        yesNoDialog.setCallback(yesNoCallback);
        ((MainActivity) getActivity()).showDialogFragment(yesNoDialog, "css.g_YND", false);
    }

    /**
     * Needs the inflated view, so it is called from onViewCreated after refreshUi.
     */
    private void bindClickListeners() {
        getView().findViewById(R.id.main_btnPlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                onPlayClicked();
            }
        });

        getView().findViewById(R.id.main_btnGameMode).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).showDialogFragment(new GameModeDialog(), "css.g_GMD", false);
            }
        });

        getView().findViewById(R.id.main_btnDailyChallenge_ivBackground).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Stores saved game mode 3 before opening the daily challenge map.
                GameModeMgr.setSavedGameMode(3);
                ((MainActivity) getActivity()).replaceFragment(new DailyChallengeMapLevelsFragment(), "css.g_DCMLF", true);
            }
        });

        getView().findViewById(R.id.main_btnOptions).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).showDialogFragment(new SetupGameDialog(), "css.g_SGD", false);
            }
        });

        getView().findViewById(R.id.main_btnLeaderboards).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                if (SoodexApp.isNetworkAvailable()) {
                    // Without a Google account, context or activity, the leaderboard request
                    // becomes a pending action and sign-in is requested, so the button is clicked
                    // again after sign-in.
                    if (!UserMgr.isGoogleAccount() || context == null || getActivity() == null) {
                        pendingSignInAction = SignInPendingAction.LEADERBOARD;
                        ((MainActivity) getActivity()).signInPlayGames(true);
                    } else {
                        try {
                            // The leaderboards intent is fetched asynchronously. On success it is
                            // launched through the activity; a failure is only logged at debug
                            // level.
                            PlayGames.getLeaderboardsClient(getActivity())
                                    .getAllLeaderboardsIntent()
                                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                        @Override
                                        public void onSuccess(Intent intent) {
                                            try {
                                                ((MainActivity) getActivity()).startLinkIntent(intent);
                                            } catch (Exception e) {
                                                SoodexApp.logException(e);
                                            }
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e) {
                                            SoodexApp.logDebug("Leaderboards", e.getMessage());
                                        }
                                    });
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                    }
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, MainFragment.this.getString(R.string.errmsg_NoInternet));
                }
            }
        });

        getView().findViewById(R.id.main_btnAchievements).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                if (SoodexApp.isNetworkAvailable()) {
                    // Same pattern as the leaderboards button, with the achievements intent
                    // started through startSignInIntent.
                    if (!UserMgr.isGoogleAccount() || getActivity() == null) {
                        pendingSignInAction = SignInPendingAction.ACHIEVEMENT;
                        ((MainActivity) getActivity()).signInPlayGames(true);
                    } else {
                        PlayGames.getAchievementsClient(getActivity())
                                .getAchievementsIntent()
                                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(Intent intent) {
                                        try {
                                            ((MainActivity) getActivity()).startSignInIntent(intent);
                                        } catch (Exception e) {
                                            SoodexApp.logException(e);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        SoodexApp.logDebug("Achievements", e.getMessage());
                                    }
                                });
                    }
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, MainFragment.this.getString(R.string.errmsg_NoInternet));
                }
            }
        });

        getView().findViewById(R.id.main_btnShop).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                try {
                    // A user with player index 0 is synced before the purchase dialog opens. A
                    // sync exception is only logged, and the dialog still opens.
                    if (UserMgr.getPlayerIndex() == 0) {
                        ((MainActivity) getActivity()).syncUser();
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                ((MainActivity) getActivity()).showDialogFragment(new PurchaseDialog(), "css.g_PD", false);
            }
        });

        // These tags tell signInListener which action to replay when these history buttons are in
        // their disconnected state.
        getView().findViewById(R.id.main_btnDailyChallengeHistory).setTag(SignInPendingAction.TROPHIES.toString());
        getView().findViewById(R.id.main_btnEventHistory).setTag(SignInPendingAction.MEDALS.toString());

        getView().findViewById(R.id.main_btnStats).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).showDialogFragment(new StatsDialog(), "css.g_SD", true);
            }
        });

        getView().findViewById(R.id.main_ivBtnMailBeta).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // When the contact intent cannot be built it comes back null, and no chooser is
                // shown.
                Intent email = ContactMgr.createContactIntent(getContext(), SoodexApp.buildContactInfo(null), UserMgr.isBetaTester());
                if (email != null) {
                    startActivity(Intent.createChooser(email, getString(R.string.IN_contactUs)));
                }
            }
        });
    }

    /**
     * Builds the trophy from three stacked copies of one drawable: the full trophy, a grayscale
     * copy clipped to the share of the month reached, and a colour copy clipped to the share
     * completed. If the manager cannot be created, the button is disabled and nothing is drawn.
     */
    private void updateDailyChallengeIcon() {
        int drawableId;
        DailyChallengeMgr dcm;
        float nUnlockPercent = 0;
        float nCompletePercent = 0;
        try {
            dcm = new DailyChallengeMgr(getActivity());
        } catch (Exception e) {
            getView().findViewById(R.id.main_btnDailyChallenge_ivBackground).setEnabled(false);
            return;
        }
        drawableId = dcm.getTrophyResId(context);

        ImageView imageView = getView().findViewById(R.id.main_btnDailyChallenge_ivIcon);
        // mutate gives each layer its own drawable state, so clip levels and filters on one copy
        // do not change the others.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null).mutate());


        // DRAWABLE 1 -----------------------------------------------------------------------------
        final Drawable d1 = ResourcesCompat.getDrawable(getResources(), drawableId, null).mutate();
        // A bottom-gravity vertical ClipDrawable shows only the lower part of the image, in
        // proportion to its level out of 10000.
        ClipDrawable clipDrawable1 = new ClipDrawable(d1,
                Gravity.BOTTOM,
                ClipDrawable.VERTICAL);

        try {
            // For example, day 15 of a 30-day month gives 50 percent and level 5000, so the lower
            // half of the grey copy shows. A failure leaves 0, which hides the layer.
            nUnlockPercent = ((float) dcm.getDay() / dcm.getDaysInMonth()) * 100;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        imageView = getView().findViewById(R.id.main_btnDailyChallenge_ivIconUnlocked);
        imageView.setImageDrawable(clipDrawable1);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns the reached-but-not-completed layer grey.
        matrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(colorFilter);
        clipDrawable1.setLevel(Math.round(nUnlockPercent * 100)); //Multiply by 100 cause the range is 0 -> 10000


        // DRAWABLE 2 -----------------------------------------------------------------------------
        final Drawable d2 = ResourcesCompat.getDrawable(getResources(), drawableId, null).mutate();
        ClipDrawable clipDrawable2 = new ClipDrawable(d2,
                Gravity.BOTTOM,
                ClipDrawable.VERTICAL);

        try {
            // Completed share is SoodexTools.getRemainder(unlockedDay - 1, 100) over days in the
            // month. If that value is 10 in a 30-day month, this gives 33.33 percent and level
            // 3333.
            nCompletePercent = ((float) SoodexTools.getRemainder(dcm.getUnlockedDay() - 1, 100) / dcm.getDaysInMonth()) * 100;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        imageView = getView().findViewById(R.id.main_btnDailyChallenge_ivIconCompleted);
        imageView.setImageDrawable(clipDrawable2);
        clipDrawable2.setLevel(Math.round(nCompletePercent * 100)); //Multiply by 100 cause the range is 0 -> 10000
    }

    /**
     * Reads row _id 0 of tbl1. fld1 holds the difficulty to compare with the request, and fld5
     * holds an encrypted number. The defaults nDif 1 and nConKey 2 lead to a new game. A database
     * error sets the repair flag, closes the databases and restarts the activity; any other query
     * failure returns without starting anything.
     */
    private void startGame(int gameDifficulty) {
        SoodexApp.logDebug("Direct Game", "Starting");
        final DBManager db = DBManager.getInstance();
        int nDif = 1;
        int nConKey = 2;
        Cursor qry = null;
        try {
            final String sqlQuery = "SELECT fld2,fld1,fld5 FROM tbl1 WHERE _id = 0";
            qry = db.rawQuery(sqlQuery);
        } catch (SQLiteException sex) {
            SoodexApp.logException(sex);
            DBManager.setRepairFlag();
            DBManager.closeDatabases();
            ((MainActivity) getActivity()).restartActivity();
        } catch (Exception e) {
            SoodexApp.logException(e);
            return;
        }
        // A null or closed cursor skips both the read and the init, leaving the defaults.
        if (qry != null && !qry.isClosed()) {
            if (qry.getCount() > 0) {
                try {
                    qry.moveToNext();
                    qry.getInt(qry.getColumnIndexOrThrow("fld2"));
                    nDif = qry.getInt(qry.getColumnIndexOrThrow("fld1"));
                    try {
                        // fld5 is decrypted with the app hash string resource. Any decrypt or
                        // parse failure falls back to 2, the value that never prompts to continue.
                        String sKeyC = SoodexCrypt.decrypt(getString(R.string.MY_APP_HASH), qry.getString(qry.getColumnIndexOrThrow("fld5")));
                        nConKey = Integer.valueOf(sKeyC);
                    } catch (Exception e) {
                        nConKey = 2;
                    }
                } catch (Exception e) {
                    nDif = 1;
                    nConKey = 2;
                }
            } else { //init
                // An empty table gets an initial row with zeros and an encrypted 2, so later calls
                // find a row. If encryption fails, fld5 is stored as null, which the decrypt
                // fallback above turns back into 2.
                try {
                    final ContentValues initialValues1 = new ContentValues();
                    initialValues1.put("_id", 0);
                    initialValues1.put("fld1", 0);
                    initialValues1.put("fld2", 0);

                    try {
                        initialValues1.put("fld5", SoodexCrypt.encryptNumber(getString(R.string.MY_APP_HASH), 2));
                    } catch (Exception e) {
                        initialValues1.putNull("fld5");
                        SoodexApp.logException(e);
                    }

                    db.insertRow("tbl1", initialValues1);
                } catch (SQLException e) {
                    SoodexApp.logException(e);
                }
                nDif = 1;
                nConKey = 2;
            }
        }

        // For example, a saved fld1 of 3 with fld5 decoding to 1 prompts to continue when mode 3
        // is requested, and creates a new game when mode 2 is requested.
        if (nConKey != 2 && gameDifficulty == nDif) {
            confirmContinueGame();
        } else if (QuickGameMgr.createGame(getActivity(), gameDifficulty)) {
            launchGame();
        } else {
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
        }
        SoodexApp.logDebug("Direct Game", "End");
    }

    /**
     * For an upcoming event the gold medal is shown plainly. For an active event the plain icon is
     * cleared, a grey full medal sits underneath, and a colour copy above it is filled from the
     * bottom in proportion to stars earned over the medal unit.
     */
    private void updateEventMedalIcon() {
        final EventMgr eventMgr = SoodexApp.getEventMgr();
        if (eventMgr != null) {
            if (eventMgr.getStatus() == EventMgr.EventStatusType.UPCOMING || eventMgr.getStatus() == EventMgr.EventStatusType.ACTIVE) {
                int resId = eventMgr.getMedalResId(EventMgr.EventMedalType.GOLD);
                if (eventMgr.getStatus() == EventMgr.EventStatusType.UPCOMING) {
                    final ImageView imageView = getView().findViewById(R.id.main_BtnEvent_ivIcon);
                    imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resId, null).mutate());
                } else {
                    final ImageView imageView = getView().findViewById(R.id.main_BtnEvent_ivIcon);
                    // Resource 0 empties the plain icon so only the two layered medal views show.
                    imageView.setImageResource(0);

                    final Drawable d1 = ResourcesCompat.getDrawable(getResources(), resId, null).mutate();
                    float nUnlockPercent = 0;

                    ImageView imageViewUnlocked = getView().findViewById(R.id.main_BtnEvent_ivIconUnlocked);
                    imageViewUnlocked.setImageDrawable(d1);
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
                    imageViewUnlocked.setColorFilter(colorFilter);

                    final Drawable d2 = ResourcesCompat.getDrawable(getResources(), resId, null).mutate();
                    ClipDrawable clipDrawable2 = new ClipDrawable(d2, Gravity.BOTTOM, ClipDrawable.VERTICAL);

                    try {
                        // For example, 6 stars with a medal unit of 12 gives 50 percent, so clip
                        // level 5000 colours the lower half. An exception leaves 0 and shows only
                        // the grey medal.
                        nUnlockPercent = ((float) UserMgr.getEventData().getStars() / eventMgr.getMedalUnit()) * 100;
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }

                    ImageView imageViewCompleted = getView().findViewById(R.id.main_BtnEvent_ivIconCompleted);
                    imageViewCompleted.setImageDrawable(clipDrawable2);
                    clipDrawable2.setLevel(Math.round(nUnlockPercent * 100)); //Multiply by 100 cause the range is 0 -> 10000
                }
            }
        }
    }

    /**
     * Mode 0 opens the level map after storing saved mode 1. Modes 1 to 5 store saved mode 2 and
     * start a quick game, first running the gameplay tutorial if it is due; its result comes back
     * through onActivityResult with request 9500. Any other mode is only logged.
     */
    private void onPlayClicked() {
        final int gameMode = GameModeMgr.getGameMode();
        if (gameMode == 0) {
            GameModeMgr.setSavedGameMode(1);
            ((MainActivity) getActivity()).replaceFragment(new MapLevelsFragment(), "css.g_MLF", true);
        } else if (gameMode >= 1 && gameMode <= 5) {
            GameModeMgr.setSavedGameMode(2);
            // After the tutorial the game starts from onActivityResult, not from here.
            if (TutorialMgr.shouldShowTutorial(TutorialMgr.Tutorial.GAMEPLAY)) {
                Intent intent = new Intent(context, TutorialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 9500);
            } else {
                startGame(gameMode);
            }
        } else {
            SoodexApp.logException(new IndexOutOfBoundsException("gameDifficulty:" + String.valueOf(gameMode)));
        }
    }

    /**
     * Decodes the base and lake layers at screen size, capped by the GL maximum texture size, and
     * halves the size after each OutOfMemoryError for at most five attempts.
     */
    private void loadBackground(View view) {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            int w1, h1;
            Drawable[] layers = new Drawable[2];

            w1 = outMetrics.widthPixels;
            h1 = outMetrics.heightPixels;
            OpenGLHelper openGlHelper = new OpenGLHelper();

            // A size of 0 or less means the limit is unknown, and the screen size is used as is.
            int maxTextureSize = openGlHelper.getMaxTextureSize();
            if (maxTextureSize > 0) {
                // For example, a limit of 4096 on a screen taller than 4096 pixels gives 2457 x
                // 4096, since 4096 / 1.667 is about 2457.
                if (w1 > maxTextureSize || h1 > maxTextureSize) {
                    w1 = (int) (maxTextureSize / 1.667);
                    h1 = maxTextureSize;
                }
            }
            boolean bmLoaded = false;
            int trys = 0;

            // Each attempt loads the base layer and then the lake layer. Only a successful lake
            // decode ends the loop.
            while (!bmLoaded && trys < 5) {
                try {
                    trys++;
                    layers[0] = SoodexTools.decodeScaledDrawable(getResources(), R.drawable.bgnd_main_base, w1, h1, false);
                } catch (OutOfMemoryError oom) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
                    SoodexApp.reportException(oom, "Fallo con (" + String.valueOf(w1) + "x" + String.valueOf(h1) + ") Intentando con la 1/4 del size!");
                    // Halving both sides quarters the pixel count, as the logged message says.
                    w1 = w1 / 2;
                    h1 = h1 / 2;
                    try {
                        SoodexTools.decodeScaledDrawable(getResources(), R.drawable.bgnd_main_base, w1, h1, false);
                    } catch (OutOfMemoryError oom2) {
                        SoodexApp.reportException(oom2, "Fallo con (" + String.valueOf(w1) + "x" + String.valueOf(h1) + ") Sale restart");
                        ((MainActivity) getActivity()).restartActivity();
                        return;
                    }
                }
                try {
                    // Reached after the base layer has decoded, or after it was retried at half
                    // size.
                    layers[1] = SoodexTools.decodeScaledDrawable(getResources(), R.drawable.bgnd_main_sudoku, w1, h1, false);
                    bmLoaded = true;
                } catch (OutOfMemoryError oom) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
                    SoodexApp.reportException(oom, "Fallo con (" + String.valueOf(w1) + "x" + String.valueOf(h1) + ") Intentando con la 1/4 del size!");
                    w1 = w1 / 2;
                    h1 = h1 / 2;
                }
            }

            // After five failed attempts the layers can still be null, and these views then get no
            // background.
            view.findViewById(R.id.main_rootView).setBackground(layers[0]);
            view.findViewById(R.id.main_ivSudokuLake).setBackground(layers[1]);
        }
    }

    /**
     * Offers the coin prize to users without unlimited coins. The prize image comes from a
     * drawable named after the first prize value, and the tag holds the coins: 1 below 6,
     * otherwise 5. Any setup failure stores sp7, so the next onViewCreated uses
     * setupDailyPrizeDialog.
     */
    private void setupDailyPrize(View view) {
        try {
            if (!CoinMgr.isUnlimited()) {
                if (view == null) {
                    view = getView();
                }
                final int[] iDailyPRP = DailyPrizeMgr.getPrizeData();
                final ImageView ivDailyPrize = view.findViewById(R.id.main_ivDailyPrize);
                // getIdentifier returns 0 when no drawable has that name, so the image is left
                // unchanged. For example, a prize value of 3 looks up "icb_prize_3" and tags 1
                // coin.
                final int drawPic = context.getResources().getIdentifier("icb_prize_" + iDailyPRP[0], "drawable", SoodexApp.getAppPackage());
                if (drawPic > 0) {
                    ivDailyPrize.setImageResource(drawPic);
                }
                if (iDailyPRP[0] < 6) {
                    ivDailyPrize.setTag(1);
                } else {
                    ivDailyPrize.setTag(5);
                }
                ivDailyPrize.setVisibility(View.VISIBLE);
                ivDailyPrize.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            // Only the first tap does any work; every tap that does not throw then
                            // hides the button.
                            if (!dailyPrizeBusy) {
                                dailyPrizeBusy = true;
                                // The prize is recorded as taken before the coin-limit check.
                                DailyPrizeMgr.update();
                                final int maxCoins = CoinMgr.getCoinLimit(UserMgr.isSubscribed());
                                // The limit depends on subscription; a user already at the limit
                                // gets an error sound and a warning instead of coins.
                                if (UserMgr.getCoins() < maxCoins) {
                                    final int prize2Add = (Integer) v.getTag();
                                    // Only the two tag values set above add coins.
                                    if (prize2Add == 1 || prize2Add == 5) {
                                        UserMgr.addCoins(prize2Add);
                                    }
                                    // The 5-coin prize unlocks COINS_04. Marked achievements are
                                    // sent to Play Games only for Google accounts with an attached
                                    // activity.
                                    if (prize2Add == 5 && SoodexApp.getAchievementMgr().markToSend(AchievementMgr.Achievements.COINS_04)) {
                                        if (UserMgr.isGoogleAccount() && getActivity() != null) {
                                            SoodexApp.getAchievementMgr().sendToPlayGames(getActivity());
                                        }
                                    }
                                    // The "+N" label is shown when the animation starts, with the
                                    // coin sound, and hidden again when it ends.
                                    collectedCoinsLayout = getView().findViewById(R.id.main_layCollectedCoins);
                                    if (collectedCoinsLayout != null) {
                                        final TextView_Soodex tvCollectedCoins = collectedCoinsLayout.findViewById(R.id.main_tvCollectedCoins);
                                        tvCollectedCoins.setText("+" + prize2Add);
                                        final Animation animationUpFade = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_up_and_fade);
                                        animationUpFade.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                                SoodexApp.getSoundMgr().playCoins();
                                                collectedCoinsLayout.setVisibility(View.VISIBLE);
                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                try {
                                                    collectedCoinsLayout.setVisibility(View.GONE);
                                                    collectedCoinsLayout.setAnimation(null);

                                                } catch (Exception e) {
                                                    SoodexApp.logException(e);
                                                }
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                        });
                                        collectedCoinsLayout.startAnimation(animationUpFade);
                                    }
                                } else {
                                    SoodexApp.getSoundMgr().playErrorSound();
                                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.WARNING, getString(R.string.errmsg_maxCoinsReached));
                                }
                            }
                            v.setVisibility(View.INVISIBLE);
                        } catch (Exception err) {
                            // A failure reopens the claim: busy is cleared and the button shown
                            // again so the tap can be retried.
                            dailyPrizeBusy = false;
                            v.setVisibility(View.VISIBLE);
                            SoodexApp.logException(err);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Marks the coin button as broken so the next view creation takes the dialog path
            // instead.
            SoodexApp.getSpMgr().putBoolean("sp7", true);
        }
    }

    /**
     * Offers sign-in once per fragment instance, and only when the prompt has never been answered,
     * the player index is above zero and there is no aid code. YES opens the login dialog; any
     * answer stores the key so the prompt never shows again.
     */
    private void maybeShowSignInPrompt() {
        if (!signInPromptShown) {
            if (!SoodexApp.getSpMgr().getBoolean("css.g.MF_0123", false) && UserMgr.getPlayerIndex() > 0 && UserMgr.getAidCode() == null) {
                final YesNoDialog yesNoDialog = new YesNoDialog();
                Bundle args;
                args = new Bundle();
                args.putInt("dialogType", 5);
                args.putString("dialogTitle", getString(R.string.DGSI_title));
                args.putString("dialogText", getString(R.string.DGSI_description));
                args.putInt("dialogBtns", 0);
                yesNoDialog.setArguments(args);
                yesNoDialog.setCallback(new YesNoDialog.YesNoDialog_Callbacks() {
                    public void onDialogResult(int dialogResult) {
                        if (dialogResult == YesNoDialog.DIAGLOG_RES_YES) {
                            SDX_Login sdxLogin = new SDX_Login();
                            ((MainActivity) getActivity()).showDialogFragment(sdxLogin, "css.g_sdxL", false);
                        }
                        SoodexApp.getSpMgr().putBoolean("css.g.MF_0123", true);
                    }
                });
                ((MainActivity) getActivity()).showDialogFragment(yesNoDialog, "css.g_YND", false);
            }
            // Set even when the conditions fail, so they are not checked again for this instance.
            signInPromptShown = true;
        }
    }

    /**
     * Hides the lake and fades it in over 2000 ms. Any failure is ignored.
     */
    private void fadeInLake() {
        try {
            getView().findViewById(R.id.main_ivSudokuLake).setVisibility(View.INVISIBLE);
            final Animation lakeFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_fade_in);
            lakeFadeIn.setDuration(2000);
            getView().findViewById(R.id.main_ivSudokuLake).startAnimation(lakeFadeIn);
        } catch (Exception ignore) {
        }
        // Set outside the try so the lake ends up visible even if the animation could not start.
        getView().findViewById(R.id.main_ivSudokuLake).setVisibility(View.VISIBLE);
    }

    /**
     * Starts GameActivity for sudoku_id 0, through an interstitial ad when AdsMgr asks for one. If
     * the fragment is not added, the launch is deferred by setting pendingGameLaunch, which
     * onAttach checks.
     */
    private void launchGame() {
        if (isAdded()) {
            pendingGameLaunch = false;
            final Intent gameIntent = new Intent(getActivity(), GameActivity.class);
            gameIntent.putExtra("sudoku_id", 0);
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The activity status is set to started here only on the direct path.
            if (AdsMgr.shouldShowInterstitial()) {
                ((MainActivity) getActivity()).showInterstitialAd(gameIntent);
            } else {
                startActivity(gameIntent);
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.started);
            }
        } else {
            // Deferred until onAttach runs launchGame again.
            pendingGameLaunch = true;
        }
    }

    /**
     * Redraws the trophy, then sets up the challenge button. With no daily challenge manager the
     * button is disabled, the synchronize label shows and the trophy history asks for sign-in.
     * Otherwise it is enabled, the history opens trophies, and the background marks whether the
     * challenge is unlocked.
     */
    private void updateDailyChallengeButton() {
        View view = getView().findViewById(R.id.main_btnDailyChallenge_ivBackground);
        updateDailyChallengeIcon();
        // A null manager means challenge data has not been synced yet.
        if (SoodexApp.getDailyChallengeMgr() == null) { //PLEASE SYNCHRONIZE
            view.setEnabled(false);
            getView().findViewById(R.id.main_tvDailyChallengeSynchronize).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.main_btnDailyChallengeHistory).setOnClickListener(signInListener);
            final ImageView trophyBtn = getView().findViewById(R.id.main_btnDailyChallengeHistory_icon);
            trophyBtn.setImageResource(R.drawable.icb_trophy_disconnected);
        } else {
            view.setEnabled(true);
            getView().findViewById(R.id.main_tvDailyChallengeSynchronize).setVisibility(View.GONE);
            getView().findViewById(R.id.main_btnDailyChallengeHistory).setOnClickListener(trophyListener);
            final ImageView trophyBtn = getView().findViewById(R.id.main_btnDailyChallengeHistory_icon);
            trophyBtn.setImageResource(R.drawable.icb_trophy);
            // Locked challenges get the plus background.
            if (SoodexApp.getDailyChallengeMgr().isUnlocked()) {
                ((ImageView) view).setImageResource(R.drawable.btn_menu_vertical);
            } else {
                ((ImageView) view).setImageResource(R.drawable.btn_menu_vertical_plus);
            }
        }
    }

    /**
     * Records a crash breadcrumb, applies the chosen language and switches the window to
     * fullscreen before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        LanguageMgr.applyLanguage(getActivity());
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The background is decoded before the view is returned, so the first frame already has it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main, container, false);
        loadBackground(view);
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return view;
    }

    /**
     * Unbinds drawables under splash_rootView, ignoring any exception, and always requests garbage
     * collection afterwards.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            SoodexTools.unbindDrawables(getView().findViewById(R.id.splash_rootView));
        } catch (Exception ignore) {

        } finally {
            System.gc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Plays music track 1 and redraws the daily challenge button on every resume, since challenge
     * state can change while the screen is away.
     */
    @Override
    public void onResume() {
        super.onResume();
        SoodexApp.getSoundMgr().playMusic(1);
        updateDailyChallengeButton();
    }

    /**
     * Refreshes all buttons, then binds listeners. After that it chooses the prize path, then
     * either the language dialog or the sign-in prompt.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshUi();
        bindClickListeners();
        // sp7 switches to the dialog prize. The coin prize is offered only when a prize is
        // available and the mode is 1 to 5.
        if (SoodexApp.getSpMgr() != null && SoodexApp.getSpMgr().getBoolean("sp7", false)) {
            setupDailyPrizeDialog(view);
        } else if (DailyPrizeMgr.isPrizeAvailable()) {
            final int gameMode = GameModeMgr.getGameMode();
            if (gameMode >= 1 && gameMode <= 5) {
                setupDailyPrize(view);
            }
        }

        // The sign-in prompt is considered only when no language setup is needed, so at most one
        // of these two dialogs opens here.
        if (SoodexApp.getSpMgr() != null && LanguageMgr.isLanguageSetupNeeded()) {
            ((MainActivity) getActivity()).showDialogFragment(new SetupLanguageDialog(), "css.g_SLD", false);
        } else {
            maybeShowSignInPrompt();
        }
    }

    /**
     * Mode 0 shows the map icon with an empty label. Modes 1 to 5 show the classic icon with a
     * difficulty label. Other values set the classic icon and leave the label as it was.
     */
    public void updateGameModeLabel() {
        int gameMode = GameModeMgr.getGameMode();

        switch (gameMode) {
            case 0:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_map);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText("");
                break;
            case 1:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_easy);
                break;
            case 2:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_normal);
                break;
            case 3:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_hard);
                break;
            case 4:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_veryHard);
                break;
            case 5:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                ((TextView_Soodex) getView().findViewById(R.id.main_tvGameMode)).setText(R.string.GM_master);
                break;
            default:
                ((ImageView) getView().findViewById(R.id.main_btnGameModeIcon)).setImageResource(R.drawable.icb_classic);
                break;
        }
    }

    /**
     * Runs each update step once; nested calls made during a refresh are ignored.
     */
    public void refreshUi() {
        if (!refreshing) {
            refreshing = true;
            updateGameModeLabel();
            updateShopButton();
            updateMailBetaIcon();
            updateDailyChallengeButton();
            updateEventButton();
            updateOptionsIcon();
            // Runs last because replaying a pending click needs listeners that the earlier steps
            // attach, such as the medal listener set by updateEventButton.
            updateGameServicesButtons();
            refreshing = false;
        }
    }

    /**
     * Prize button for users with unlimited coins. It is reached from onViewCreated only when sp7
     * is set; each tap, handled or not, hides the button.
     */
    public void setupDailyPrizeDialog(View view) {
        try {
            // Without unlimited coins nothing is set up, and sp7 keeps its value.
            if (CoinMgr.isUnlimited()) {
                if (view == null) {
                    view = getView();
                }
                view.findViewById(R.id.main_ivDailyPrize).setVisibility(View.VISIBLE);
                view.findViewById(R.id.main_ivDailyPrize).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (!dailyPrizeBusy) {
                            dailyPrizeBusy = true;
                            SoodexApp.getSoundMgr().playClickSound();
                            // The prize dialog is added only when it can show. In that case sp7 is
                            // cleared, dialogs under the listed tags are removed first so this one
                            // opens alone, and the day's prize is claimed, so the dialog shows it.
                            if (DailyPrizeMgr.isPrizeAvailable()) {
                                SoodexApp.getSpMgr().remove("sp7");
                                ((MainActivity) getActivity()).removeFragment("css.g_SGD", true);
                                ((MainActivity) getActivity()).removeFragment("css.g_SLD", true);
                                ((MainActivity) getActivity()).removeFragment("css.g_DPD", true);
                                ((MainActivity) getActivity()).removeFragment("css.g_MGD", true);
                                ((MainActivity) getActivity()).removeFragment("css.g_PD", true);
                                ((MainActivity) getActivity()).removeFragment("css.g_ID", true);
                                DailyPrizeDialog.claimDailyPrize();
                                ((MainActivity) getActivity()).addFragment(new DailyPrizeDialog(), "css.g_DPD", true, true);
                            }
                        }
                        v.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            // Setup failures keep the dialog path selected for the next view creation.
            SoodexApp.getSpMgr().putBoolean("sp7", true);
        }
    }
}
