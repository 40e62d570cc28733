package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import com.applovin.mediation.ads.MaxAdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.valtetor.library.ContactMgr;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

import java.util.Locale;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {

    private final String label;

    private SudokuDatabase database;

    private final int baseCount;
    private final int delayMs;

    private int[] defaultCounts;
    private final int boardSize;

    private GameTimeFormat timeFormat;

    private final int codeNone;
    private final int codeL;
    private final int codeP;
    private final int codeG;
    private final int codeI;
    private final int codeOne;

    private ViewGroup rootView;

    private SudokuBoard board;
    private IMControlPanel controlPanel;
    private IMSingleNumber singleNumberInput;

    private TextView infoText;
    private TextView scoreText;
    private LinearLayout adContainer;
    private MaxAdView maxAdView;

    private SPMgr prefs;

    private SudokuGame game;
    private Handler handler;
    private int elapsedSeconds;
    private int retryCount;
    private int gameState;
    private boolean isFinished;
    private int pendingAction2;
    private String adPlacement;
    private String levelTitle;
    private boolean stateFlag;

    private AppRateDialog appRateDialog;

    private InterstitialAd interstitialAd;

    private KonfettiMgr confetti;

    View.OnClickListener onNoteClick;

    View.OnClickListener buyStarClickListener;

    View.OnClickListener closeClickListener;

    private final Runnable autoCompleteRunnable;

    ActivityResultLauncher resultLauncher;

    /**
     * Inflates the game layout and wires up its views, sizes and click handlers.
     */
    private void initViews() {
        String levelStr = "", title = "";

        // Theme and language are set up before setContentView, so whatever they change is already
        // in place when the layout is inflated. A new random theme is picked only when gameState
        // is 1.
        if (gameState == 1) {
            ThemeMgr.rotateRandomTheme();
        }
        ThemeMgr.applyTheme(this, game.getPage());

        LanguageMgr.applyLanguage(this);

        // If inflation runs out of memory or throws InflateException, the activity is marked
        // destroyed, the error is logged, the activity finishes and the whole app restarts.
        try {
            setContentView(R.layout.activity_game);
        } catch (OutOfMemoryError om) {
            showToast(MainActivity.MsgType.ERROR, "LOW MEMORY!! Restarting...)");
            SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
            SoodexApp.logException(om);
            finish();
            SoodexApp.restartApp();
        } catch (InflateException in) {
            showToast(MainActivity.MsgType.ERROR, "LOW MEMORY!!) Restarting...");
            SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
            SoodexApp.logException(in);
            finish();
            SoodexApp.restartApp();
        }

        // The confetti manager must be created after setContentView, because it looks up its view
        // in the inflated layout.
        confetti = new KonfettiMgr((KonfettiView) findViewById(R.id.game_konfettiView));

        updateTimerVisibility();

        if (UserMgr.isRefreshNeeded()) {
            findViewById(R.id.gameDP_groupBtnMailBeta).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.gameSB_groupBtnBuy).setVisibility(View.VISIBLE);
        // Both in-game buy buttons and the DR buy button carry cost entry 0 as their tag. Their
        // price labels read the same entry, so the tag and the shown price stay in step.
        findViewById(R.id.gameSB_ivBtnBuyStar).setTag(game.getCoinCosts()[0]);
        findViewById(R.id.gameSB_ivBtnBuyStar2).setTag(game.getCoinCosts()[0]);
        // Users who are neither subscribed nor premium get the btn_common_inv background on every
        // buy button. The same check repeats for each dialog below.
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameSB_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
            findViewById(R.id.gameSB_ivBtnBuyStar2).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameSB_tvBtnBuyStarPrice)).setText(String.valueOf(game.getCoinCosts()[0]));
        ((TextView_Soodex) findViewById(R.id.gameSB_tvBtnBuyStar2Price)).setText(String.valueOf(game.getCoinCosts()[0]));

        findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.VISIBLE);
        // The game-over map button is the only one tagged and priced with cost entry 1.
        findViewById(R.id.gameOver_Map_ivBtnBuyStar).setTag(game.getCoinCosts()[1]);
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameOver_Map_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnBuyStarPrice)).setText(String.valueOf(game.getCoinCosts()[1]));

        findViewById(R.id.gameDR_groupBtnBuyStar).setVisibility(View.VISIBLE);
        findViewById(R.id.gameDR_ivBtnBuyStar).setTag(game.getCoinCosts()[0]);
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameDR_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnBuyStarPrice)).setText(String.valueOf(game.getCoinCosts()[0]));

        // Only users who are neither subscribed nor premium get a banner. For everyone else
        // adContainer stays null, and the pre-draw listener below checks for that. Subscribers who
        // are not premium keep their watch-ad buttons; only premium hides them.
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            adContainer = findViewById(R.id.game_layAdsBanner);

            showBanner();
        } else {
            findViewById(R.id.game_groupBanner).setVisibility(View.GONE);
            if (UserMgr.isPremium()) {
                findViewById(R.id.gameSB_ivBtnWatchAd).setVisibility(View.GONE);
                findViewById(R.id.gameSB_ivBtnWatchAd2).setVisibility(View.GONE);
                findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.GONE);
                findViewById(R.id.gameDR_groupWatchAd).setVisibility(View.GONE);
            }
        }

        // This runs once, on the first frame, when the layout has its real size. The listener
        // removes itself at once so it does not fire again on later frames, and it returns true so
        // the frame still draws.
        findViewById(R.id.game_layAdsBanner).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                                                            @Override
                                                                                            public boolean onPreDraw() {
                                                                                                //We need to remove the listener
                                                                                                findViewById(R.id.game_layAdsBanner).getViewTreeObserver().removeOnPreDrawListener(this);

                                                                                                try {
                                                                                                    DisplayMetrics metrics = new DisplayMetrics();
                                                                                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                                                                                    int height;

                                                                                                    float density = metrics.density;
                                                                                                    // Despite the name, this is the screen height in dp.
                                                                                                    // For example, 2400 px at density 3.0 gives 800 dp,
                                                                                                    // which is above 720, so the target is 90 dp, or
                                                                                                    // ceil(3.0 * 90) = 270 px.
                                                                                                    int pixelsPerADP = (int) (metrics.heightPixels / density);

                                                                                                    if (pixelsPerADP <= 400) {
                                                                                                        height = (int) Math.ceil(density * 32.0);
                                                                                                    } else if (pixelsPerADP <= 720) {
                                                                                                        height = (int) Math.ceil(density * 50.0);
                                                                                                    } else {
                                                                                                        height = (int) Math.ceil(density * 90.0);
                                                                                                    }

                                                                                                    if (adContainer != null && height > 0) {
                                                                                                        // only if it fits within 16% of the screen height
                                                                                                        if (height <= (int) Math.ceil(metrics.heightPixels * 0.16)) adContainer.setMinimumHeight(height);
                                                                                                    }

                                                                                                    // The ad library's banner height for the current
                                                                                                    // orientation replaces the size-based height only
                                                                                                    // when it is taller and strictly below the same 16%
                                                                                                    // cap. Here the comparison is strict, while the
                                                                                                    // check above uses at-or-under.
                                                                                                    int bannerHeight = AdsMgr.getBannerHeight(getResources().getConfiguration().orientation);

                                                                                                    if (adContainer != null && metrics.heightPixels > 0 && bannerHeight > 0) {
                                                                                                        // a taller banner height wins if it stays below 16% of the screen height
                                                                                                        if (bannerHeight > height && bannerHeight < (int) Math.ceil(metrics.heightPixels * 0.16)) adContainer.setMinimumHeight(bannerHeight);
                                                                                                    }
                                                                                                } catch (Exception e) {
                                                                                                    // Any failure in sizing is only logged; the banner
                                                                                                    // container keeps its layout height.
                                                                                                    try {
                                                                                                        SoodexApp.logException(e);
                                                                                                    } catch (Exception je) {
                                                                                                        SoodexApp.logException(je);
                                                                                                    }
                                                                                                }

                                                                                                return true;
                                                                                            }
                                                                                        }
        );

        rootView = findViewById(R.id.game_rootView);

        board = findViewById(R.id.game_sudokuBoard);
        // This runs once on the first frame, after the board has been measured against the current
        // screen.
        findViewById(R.id.game_sudokuBoard).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                                                           @Override
                                                                                           public boolean onPreDraw() {
                                                                                               try {
                                                                                                   SudokuBoard board = findViewById(R.id.game_sudokuBoard);
                                                                                                   //We need to remove the listener
                                                                                                   board.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                                                   DisplayMetrics metrics = new DisplayMetrics();
                                                                                                   getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                                                                                   if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                                                                                       // In portrait, a board as wide as the whole display
                                                                                                       // gets new constraint params with MATCH_PARENT width
                                                                                                       // and a height of 0, which leaves the height to its
                                                                                                       // constraints. The input panel is then re-laid out
                                                                                                       // below it.
                                                                                                       if (board.getWidth() == metrics.widthPixels) {
                                                                                                           SoodexApp.logInfo("Board", "Readjusted constraints");
                                                                                                           // This is a 2 dp margin rounded up to whole pixels.
                                                                                                           // At density 2.75 it is ceil(5.5) = 6 px on every
                                                                                                           // side of the input panel.
                                                                                                           int margin = (int) Math.ceil(metrics.density * 2.0);

                                                                                                           ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
                                                                                                           lp.j = R.id.guideline_top;
                                                                                                           lp.t = R.id.game_rootView;
                                                                                                           lp.v = R.id.game_rootView;
                                                                                                           board.setLayoutParams(lp);

                                                                                                           lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
                                                                                                           lp.setMargins(margin, margin, margin, margin);
                                                                                                           lp.j = R.id.game_sudokuBoard;
                                                                                                           lp.k = R.id.game_bannerSeparatorView;
                                                                                                           lp.t = R.id.game_rootView;
                                                                                                           lp.v = R.id.game_rootView;
                                                                                                           findViewById(R.id.input_methods).setLayoutParams(lp);
                                                                                                       }
                                                                                                   } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                                                                       IMControlPanel panel = findViewById(R.id.input_methods);
                                                                                                       ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) panel.getLayoutParams();

                                                                                                       // This adds the pause button height, the panel
                                                                                                       // height and the panel's top and bottom margins.
                                                                                                       // When the board height equals that sum exactly, the
                                                                                                       // board is re-laid out with WRAP_CONTENT width and a
                                                                                                       // constraint-driven height.
                                                                                                       int requiredWidth = findViewById(R.id.game_layBtnPause).getHeight() + panel.getHeight() + ((ViewGroup.MarginLayoutParams) lp).topMargin + ((ViewGroup.MarginLayoutParams) lp).bottomMargin;

                                                                                                       if (board.getHeight() == requiredWidth) {
                                                                                                           lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
                                                                                                           lp.i = R.id.game_rootView;
                                                                                                           lp.k = R.id.game_bannerSeparatorView;
                                                                                                           lp.t = R.id.game_rootView;
                                                                                                           board.setLayoutParams(lp);
                                                                                                       }
                                                                                                   }
                                                                                               } catch (Exception e) {
                                                                                                   SoodexApp.logException(e);
                                                                                               }

                                                                                               return true;
                                                                                           }
                                                                                       }
        );

        infoText = findViewById(R.id.game_sb_tvTimerMin);
        scoreText = findViewById(R.id.game_sb_tvTimerSec);

        // Saved mode 2 takes its label from the current game mode's difficulty. Mode 1 shows a
        // padded level number and a title based on elapsedSeconds. Every other mode shows the
        // level number and the game's difficulty.
        if (GameModeMgr.getSavedGameMode() == 2) {
            title = UserMgr.getDifficultyLabel(this, GameModeMgr.getGameMode());
            levelStr = title;
        } else if (GameModeMgr.getSavedGameMode() == 1) {
            // Locale.ROOT keeps the digits ASCII in every language. For example, level id 7 shows
            // as "<level word> 007", while 1234 shows all four digits.
            levelStr = String.format(Locale.ROOT, "%s %03d", getString(R.string.G_level), game.getLevelId());
            title = UserMgr.getLevelName(this, elapsedSeconds);
        } else {
            try {
                // If reading the level or difficulty fails, an error toast is shown and the
                // activity finishes. The labels keep whatever was set before the exception.
                levelStr = game.getLevel() + ". ";

                title = UserMgr.getDifficultyLabel(this, game.getDifficulty());
            } catch (Exception e) {
                SoodexApp.logException(e);

                showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            }
        }
        // Modes 3 and 4 append the title to the level text, so it reads "N. <difficulty>".
        if (GameModeMgr.getSavedGameMode() == 3 || GameModeMgr.getSavedGameMode() == 4)
            levelStr += title;

        ((TextView_Soodex) findViewById(R.id.game_sb_tvLevel)).setText(levelStr);
        ((TextView_Soodex) findViewById(R.id.gameDP_tvDifficulty)).setText(title);

        findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);

        // The board is given the game before the control panel is set up.
        board.setGame(game);

        setupControlPanel();

        findViewById(R.id.gameOver_Map_ivBtnMap).setOnClickListener(closeClickListener);

        // In mode 4 the game-over map button becomes a medal icon with back text. The click
        // handler stays closeClickListener.
        if (GameModeMgr.getSavedGameMode() == 4) {
            ((ImageView) findViewById(R.id.gameOver_Map_ivBtnMap)).setImageResource(R.drawable.icb_medal_small);
            ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnMap)).setText(R.string.EV_btnGameOverBack);
        }

        if (GameModeMgr.getSavedGameMode() == 3)
            showDailyChallengeTrophy();

        findViewById(R.id.gameOver_ivBtnScoreDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                // The trophy group and the detail button itself are hidden. INVISIBLE keeps the
                // button's space in the layout, so nothing shifts. In portrait the score text is
                // hidden as well, then the detail group is shown.
                findViewById(R.id.gameOver_groupDCTrophy).setVisibility(View.GONE);
                v.setVisibility(View.INVISIBLE);
                try {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        findViewById(R.id.gameOver_tvScore).setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                findViewById(R.id.gameOver_groupDetail).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.gameOverWon_ivBtnMenu).setOnClickListener(closeClickListener);

        findViewById(R.id.gameOver_Map_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameDR_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameSB_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameSB_ivBtnWatchAd2).setOnClickListener(onNoteClick);

        findViewById(R.id.gameDR_ivBtnBuyStar).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameSB_ivBtnBuyStar).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameSB_ivBtnBuyStar2).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameOver_Map_ivBtnBuyStar).setOnClickListener(buyStarClickListener);

        findViewById(R.id.game_layBtnPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                pauseGame();

                // Pausing is when an interstitial gets loaded, if none is held yet, so it can be
                // ready for the resume or exit buttons.
                if (interstitialAd == null)
                    maybeLoadInterstitial();
            }
        });
        findViewById(R.id.game_layBtnPause).setLayerType(View.LAYER_TYPE_HARDWARE, null);

        findViewById(R.id.game_layBtnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                openSettings();
            }
        });
        findViewById(R.id.game_layBtnSettings).setLayerType(View.LAYER_TYPE_HARDWARE, null);

        findViewById(R.id.gameDP_ivBtnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                // pendingAction2 is 1 for resume and 2 for exit. When showInterstitial returns
                // false, the action runs right away. When it returns true, the action stays
                // pending in pendingAction2.
                pendingAction2 = 1;

                if (!showInterstitial())
                    handlePendingAction();
            }
        });

        findViewById(R.id.gameDP_ivBtnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();

                // With exactly one mistake, exit does not leave the game. The pause dialog is
                // swapped for the rewarded dialog, and a rewarded ad is prepared for that exit
                // location. The event name gets "_noin" appended when the device is offline.
                if (game.getMistakes() == 1) {
                    findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
                    findViewById(R.id.game_dialogRewarded).setVisibility(View.VISIBLE);

                    FirebaseMgr.logPrefixedEvent("rwd_1_visible" + (SoodexApp.isOnline() ? "" : "_noin"), null);
                    AdsMgr.prepareRewarded(AdsMgr.RewardedLocation.EXIT_2_STARS);

                } else {
                    pendingAction2 = 2;

                    if (!showInterstitial())
                        handlePendingAction();
                }
            }
        });

        findViewById(R.id.gameDP_btnMailBeta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                // The contact info carries the level id, difficulty, validation mode and mistake
                // count of the current game.
                String info = "ID: " + game.getLevelId() + " DF: " + game.getDifficulty() + " VM: " + game.getValidationMode() + " ER: " + game.getMistakes();
                Intent intent = ContactMgr.createContactIntent(GameActivity.this, SoodexApp.buildContactInfo(info), UserMgr.isRefreshNeeded());
                // A null intent means nothing is started.
                if (intent != null) startActivity(Intent.createChooser(intent, getString(R.string.IN_contactUs)));
            }
        });

        findViewById(R.id.gameDR_ivBtnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                // Exiting from the DR dialog finishes the activity directly, with no interstitial
                // and no pending action.
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            }
        });

        findViewById(R.id.gameDRI_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getInstance().playClickSound();
                // The game-over report is made only after the rewarded-interstitial dialog is
                // closed.
                rootView.findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.INVISIBLE);
                reportGameOver();
            }
        });

        // swallows clicks while an ad is shown
        findViewById(R.id.game_AdLocking).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.game_layBtnAutoComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled first, so repeated taps cannot queue the runnable more
                // than once.
                v.setEnabled(false);

                SoodexApp.getInstance().playClickSound();
                // The runnable is posted, so it runs after this click handler returns. The
                // isCompleted check below therefore sees the game as it was before auto-complete
                // ran.
                new Handler().post(autoCompleteRunnable);
                // While auto-complete runs, the lock view covers the board and input. It is hidden
                // again at once only if the game is already completed.
                findViewById(R.id.game_view_lock_board_and_input_method).setVisibility(View.VISIBLE);
                if (game.isCompleted()) {
                    findViewById(R.id.game_view_lock_board_and_input_method).setVisibility(View.GONE);
                }

                FirebaseMgr.logPrefixedEvent("autocomplete", null);
            }
        });

        // swallows clicks on the board and input while it is locked
        findViewById(R.id.game_view_lock_board_and_input_method).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }

}
