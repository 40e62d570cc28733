package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.games.PlayGames;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanelStatePersister;
import com.valtetor.sudoku.gui.inputmethod.IMNumpad;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {
    private ViewGroup rootView;
    private SudokuBoard board;
    private IMControlPanel controlPanel;
    private IMControlPanelStatePersister controlPanelPersister;
    private IMNumpad numpad;
    private IMSingleNumber singleNumberInput;
    private GameTimer gameTimer;

    private SPMgr prefs;
    private KonfettiMgr confetti;
    private ClipDrawable clipDrawable;
    private float[] trophyProgress;

    private final String label;
    private SudokuGame game;
    private SudokuDatabase database;

    Runnable pendingAction;
    ActivityResultLauncher resultLauncher;

    private boolean autoCompleteEnabled;
    private boolean rewardEarned;
    private int maxHints;
    private int[] defaultCounts;
    private final int boardSize;
    private final int cellPadding;
    private final int starCount;
    private final int maxErrors;
    private final int baseScore;
    private final int bonusScore;
    private final int penaltyScore;
    private final int levelCount;
    private final int hintCost;
    private final int adInterval;
    private final int baseCount;
    private final int animDuration;
    private boolean adsPaused, adShown;



    //General methods-----------------------------------------------------------------------------------------------------------------------------
    private void updateStarsAndCoins() {

        try {

            //Stars
            final int stars = game.D();
            // A value of -1 skips the stars entirely. Star 3 goes dark once D() is above 0, star 2
            // above 1 and star 1 above 2; with D() at 2, only star 1 stays lit.
            if (stars != -1) {

                if (stars == 0) {
                    findViewById(R.id.gameSB_ivBtnWatchAd2).setVisibility(View.GONE);
                    findViewById(R.id.gameSB_ivBtnBuyStar2).setVisibility(View.GONE);
                    findViewById(R.id.game_sb_tvErrorLabel).setVisibility(View.VISIBLE);
                }
                ImageView starView = findViewById(R.id.game_sb_ivStar3);
                if (null != starView) {
                    if (stars > 0) {
                        // defaultCounts[2] records whether star 3 is shown lit (1) or dark (0).
                        // The 500 ms transition plays only when that state flips, so repeated
                        // refreshes set the static drawable and don't replay it.
                        if (defaultCounts[2] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[2] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars == 0) {
                        if (defaultCounts[2] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[2] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small));
                        }
                    }

                    starView = findViewById(R.id.game_sb_ivStar2);
                    // Same rule as star 3, tracked in defaultCounts[1]; this star is dark once D()
                    // reaches 2.
                    if (stars > 1) {
                        if (defaultCounts[1] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[1] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars < 2) {
                        if (defaultCounts[1] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[1] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small));
                        }
                    }

                    starView = findViewById(R.id.game_sb_ivStar1);
                    // Same rule again, tracked in defaultCounts[0]; this star is dark once D()
                    // reaches 3.
                    if (stars > 2) {
                        if (defaultCounts[0] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[0] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars < 3) {
                        if (defaultCounts[0] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[0] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.g(this, R.drawable.ic_star_small));
                        }
                    }
                }
            }

            //Coins
            if (null == findViewById(R.id.game_sb_tvCoins)) return;

            // The coin count is read back from what the view shows, so the animation starts at the
            // displayed number. Text that fails to parse leaves 0, and the count animates up from
            // zero.
            int currentCoins = 0;
            try {
                if (CoinMgr.e()) currentCoins = Integer.parseInt(((TextView_Soodex) findViewById(R.id.game_sb_tvCoins)).getText().toString());
                else currentCoins = SoodexApp.s(((TextView_Soodex) findViewById(R.id.game_sb_tvCoins)).getText().toString());
            } catch (NumberFormatException e) { //NOSONAR Nothing to do, we don't care about this error
            }

            // A displayed 0 is animated even when it equals UserMgr.p(), so the text is always
            // written for a zero balance.
            if ((currentCoins != UserMgr.p()) || currentCoins == 0) {
                final ValueAnimator animation = new ValueAnimator();
                animation.setObjectValues(currentCoins, UserMgr.p());
                animation.setDuration(600);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        try {
                        	String textToWrite;
                        	if (CoinMgr.e()) textToWrite = animation.getAnimatedValue().toString();
                        	else textToWrite = String.format(getString(R.string.sdx_currentCoins_totalCoins), Integer.parseInt(animation.getAnimatedValue().toString()), CoinMgr.d(UserMgr.Y()));
                            ((TextView_Soodex) rootView.findViewById(R.id.game_sb_tvCoins)).setText(textToWrite);
                        } catch (Exception e) {
                            // On any failure while writing, the animator is stopped and its
                            // listeners dropped so the error isn't hit again on every frame.
                            if (animation != null) {
                                animation.removeAllUpdateListeners();
                                animation.end();
                            }
                        }
                    }
                });
                animation.start();
            }
        } catch (Exception e) {
            SoodexApp.J(e);
        }
    }

    private void markSp26Flag() {
        prefs.m("sp26", true);
    }

    //Input methods-------------------------------------------------------------------------------------------------------------------------------
    private void setupControlPanel() {
        controlPanel = findViewById(R.id.input_methods);
        // Clearing the panel first keeps a repeated setup from stacking a second set of input
        // views.
        controlPanel.removeAllViews();
        controlPanel.l(board, game);
        controlPanel.setCallbacks_Listener(new IMControlPanel.IMControlPanel_Callbacks() {
            @Override
            public void a(TutorialMgr.Tutorial tutorial) {
                showTutorial(tutorial);
            }

            @Override
            public void b() {
                SoodexApp.H().p();
                // GameSetupMgr.d() picks the hint flow: 0 asks through a dialog, anything else
                // spends coins on a quick hint right away.
                if (GameSetupMgr.d() == 0) {
                    showHintModeDialog();
                } else {

                	int coinsRequiredToUseQH;
                	// With coins on, the cost is LevelMgr.e(level) times game.u(), truncated to
                	// int; e.g. 2.5 × 3 becomes 7. With coins off, a hint costs 1.
                	if (CoinMgr.e()) coinsRequiredToUseQH = (int) (LevelMgr.e(game.t()) * game.u());
					else coinsRequiredToUseQH = 1;

					if (UserMgr.p() >= coinsRequiredToUseQH) {
                        // E0 returns the revealed cell, or null when no hint was given; in that
                        // case game.f() is called instead.
                        final Cell cell = game.E0(null, coinsRequiredToUseQH);
                        if (cell != null) {   //Hint has been given
                            SoodexApp.H().q();
                            // The board selection follows the hint only when input method 0, the
                            // numpad, is active.
                            if (controlPanel.getActiveMethodIndex() == 0) board.setSelectedCell(cell);
                            FirebaseMgr.E("hint_random", null);
                        }
                        else game.f(); //quick hint has not been successful
                        
                        // Called whether or not a hint was given.
                        removeStatusListener();
                    } else if (!UserMgr.W()) {
						showHintDialog();
                    } else {
						showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_notEnoughCoins));
					}
                }
            }

            @Override
            public void c() {
                // This callback does something only when GameSetupMgr.d() is 2.
                if (GameSetupMgr.d() == 2) {
                	showHintDialog();
                }
            }
        });
       
        // enable State Persister
        controlPanelPersister = new IMControlPanelStatePersister(this);
        // The casts rely on the control panel holding the numpad at index 0 and the single-number
        // input at index 1. Limits are applied only after both are set.
        numpad = (IMNumpad) controlPanel.j(0);
        singleNumberInput = (IMSingleNumber) controlPanel.j(1);
        updateInputLimits();
    }

    //Game management-----------------------------------------------------------------------------------------------------------------------------

    private void reportGameOver() {

        // showGameOver runs before the try block, so the screen appears even when scoring or the
        // ad call throws.
        int levelCompleted = SoodexApp.e().h(this);
        SoodexApp.H().w();
        showGameOver(levelCompleted, true);
        try {
            // Leaderboards apply only in modes 1, 3 and 4, and only when at least one star remains
            // (D() below 3).
            int gameMode = GameModeMgr.b();

            //Submit the score to the leaderboard, or keep it locally when it cannot be submitted
            if ((gameMode == 1 || gameMode == 3 || gameMode == 4) && game.D() < 3) {
                int sudokuLevel = game.t();
                // Level 4 with A() above 100 is scored and ranked as level 5, the same rule used
                // on the game-over screen.
                if (game.A() > 100 && game.t() == 4) {
                    sudokuLevel = 5;
                }
                final String idLbUSL = LevelMgr.g(this, sudokuLevel);
                if (idLbUSL != null) {
                    // Same sum as the game-over screen shows: the level base plus L, M and J for
                    // this mode.
                    final int finalScore = LevelMgr.l(sudokuLevel)
                            + game.L(gameMode)
                            + game.M(gameMode)
                            + game.J();
                    // When the score can't be submitted, only the best one is kept locally
                    // together with its leaderboard ID. With the stored default of 0, a score of
                    // zero or less is never kept.
                    if (finalScore > 0 && SoodexApp.T()) {
						PlayGames.getLeaderboardsClient(this).submitScore(idLbUSL, finalScore);
					} else {
						if (finalScore > SoodexApp.B().b("sp_usl002", 0)) { //Stored score is smaller
							SoodexApp.B().j("sp_usl002", finalScore); //Store the score
							SoodexApp.B().l("sp_usl001", idLbUSL); //Store the leaderboard ID
						}
					}
                }
            }

            //Rewarded ad on game over
            if (!UserMgr.W()) {
				// The event name gets "_noin" appended when SoodexApp.R() is false.
				final String eventName = "rwd_2_visible" + (SoodexApp.R() ? "" : "_noin");
				FirebaseMgr.E(eventName, null);
                AdsMgr.C(AdsMgr.RewardedLocation.GAME_OVER);
            }
            
        } catch (Exception e) {
            SoodexApp.J(e);
        }
    }

    private void animateGameOverScreen() {
        int gameMode = GameModeMgr.b();
        // Stars start at offsets of 0, 100 and 200 ms and the title at 600 ms. Each star is lit at
        // its animation end only if D() is below 3, 2 or 1 respectively.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.ani_star1);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (game != null && game.D() < 3 && rootView != null) { //The activity may be gone when the animation ends
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar1)).setImageResource(R.drawable.ic_star);
                    // The confetti count shrinks with lost stars: D() of 0, 1 or 2 gives 6, 4 or
                    // 2.
                    int ms = (6 - (game.D() * 2));
                    confetti.a(ms, ms, 0.1f, 0.9f, 0.1f, 0.5f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.ani_star2);
        anim2.setStartOffset(100);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (game != null && game.D() < 2 && rootView != null) {
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar2)).setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.ani_star3);
        anim3.setStartOffset(200);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (game != null && game.D() < 1 && rootView != null) {
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar3)).setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar1)).startAnimation(anim);
        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar2)).startAnimation(anim2);
        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar3)).startAnimation(anim3);
        final Animation anim4 = AnimationUtils.loadAnimation(this, R.anim.ani_scale_up);
        anim4.setStartOffset(600);
        findViewById(R.id.gameOver_tvTitle).startAnimation(anim4);

        // Each score part is added and written only when it is non-zero, so a zero part leaves its
        // view as laid out. The base score counts only if a star remains, or in mode 2.
        int finalScore = 0;
        if (game.D() < 3 || gameMode == 2) {
            int sudokuLevel = game.t();
            if ((game.A() > 100) && (game.t() == 4)) {
                sudokuLevel = 5;
            }
            finalScore = LevelMgr.l(sudokuLevel);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvSolved)).setText(String.format(LanguageMgr.e(this), "%,d", LevelMgr.l(sudokuLevel)));
        }
        if (game.L(gameMode) != 0) {
            finalScore = finalScore + game.L(gameMode);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestart)).setText(String.format(LanguageMgr.e(this), "%,d", game.L(gameMode)));
        }
        if (game.M(gameMode) != 0) {
            finalScore = finalScore + game.M(gameMode);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTimeScore)).setText(String.format(LanguageMgr.e(this), "%,d", game.M(gameMode)));
        }
        if (game.J() != 0) {
            finalScore = finalScore + game.J();
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrors)).setText(String.format(LanguageMgr.e(this), "%,d", game.J()));
        }
        // The score, coin and trophy animations all run only when the total is above 0.
        if (finalScore > 0) {
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScoreDetail)).setText(String.format(LanguageMgr.e(this), "%,d", finalScore));
            final ValueAnimator animation = new ValueAnimator();
            animation.setObjectValues(0, finalScore);
            animation.setDuration(1100);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    try {
                        String m = String.format(LanguageMgr.e(GameActivity.this), "%,d", animation.getAnimatedValue());
                        ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText(m);
                    } catch (Exception e) {
                        if (animation != null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            animation.start();

            //Coins if they are activated
            if (gameMode != 4 && (CoinMgr.e() || UserMgr.W())) {
            	
                // Integer division by the level's divisor, using game.t() without the level 5
                // adjustment; e.g. 2,500 over 1,000 gives 2. Without CoinMgr.e(), the stored
                // "sp_sg001" value replaces it.
                int earnedCoins = finalScore / LevelMgr.a(game.t());
                if (!CoinMgr.e()) earnedCoins = SoodexApp.B().b("sp_sg001", 0);
                if (earnedCoins > 0) {
                    final ValueAnimator coinsAnimation = new ValueAnimator();
                    coinsAnimation.setObjectValues(0, earnedCoins);
                    coinsAnimation.setDuration(1100);
                    coinsAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                            try {
                                ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvLastCoins)).setText(animation.getAnimatedValue().toString());
                            } catch (Exception e) {
                                if (animation != null) {
                                    animation.removeAllUpdateListeners();
                                    animation.end();
                                }
                            }
                        }
                    });
                    coinsAnimation.start();
                }
            }

            //Trophy progress
            if (gameMode == 3 && trophyProgress[1] > trophyProgress[0]) {
                // trophyProgress holds the old [0] and new [1] percentages. The bar animates only
                // in mode 3, and only when progress went up.
                final ValueAnimator progressUpdate = new ValueAnimator();
                progressUpdate.setObjectValues(trophyProgress[0], trophyProgress[1]);
                progressUpdate.setDuration(2200);
                progressUpdate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        try {
                            ((ImageView) findViewById(R.id.gameOver_DC_ivTrophyCompleted)).setImageDrawable(clipDrawable);
                            // Percent times 100 gives the ClipDrawable level in its 0 to 10000
                            // range; e.g. 42.5 gives level 4250 and the text "43%".
                            int level = Math.round(Float.parseFloat(animation.getAnimatedValue().toString()) * 100f);
                            clipDrawable.setLevel(level);
                            String text = String.valueOf(Math.round(Float.parseFloat(animation.getAnimatedValue().toString()))).concat("%");
                            ((TextView_Soodex) findViewById(R.id.gameOver_DC_tvTrophyCompleted)).setText(text);
                            findViewById(R.id.gameOver_groupDCTrophy).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            if (animation != null) {
                                animation.removeAllUpdateListeners();
                                animation.end();
                            }
                        }

                    }
                });
                progressUpdate.start();
            }
        }
    }
}
