package com.valtetor.sudoku.gui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

/**
 * Main gameplay screen.
 */
public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {
	private ViewGroup rootView;
	private SudokuBoard board;
	/**
	 * The currently active input method control panel
	 */
	private IMControlPanel controlPanel;
	/**
	 * Single number input method
	 */
	private IMSingleNumber singleNumberInput;
	GameHintDialog.GameHintDialog_Callbacks hintCallbacks;
	GameHintDialog hintDialog;
	/** The rewarded ad, null while none is available */
	private RewardedAd rewardedAd;
	private SudokuGame game;
	private final String logTag;
	private final int baseCount;
	private int[] defaultCounts;
	private final int maxHints;
	private final int cellPadding;
	private final int boardSize;
	private final int maxMistakes;
	private final int rewardSlots;
	private int screenState;
	private final int animationDelay;
	private final int toastDuration;
	private final int minGamesForRate;
	private final int extraChanceCount;
	private boolean inputLocked;
	private int currentProgress;
	/** Placement of the rewarded ad that is about to be shown */
	private String adPlacement;
	/** Whether the settings icon still shows the new goodie badge */
	private boolean newSettingsGoodie;
	/** Guards against applying more than one hint from the same dialog */
	private boolean hintBusy;
	/** Listener for the rewarded ad */
	OnUserEarnedRewardListener rewardListener;
	Runnable pendingAction;
	private long lastTimestamp;

	/**
	 * Shows game over screen
	 *
	 * @param gameResult  result of the finished game
	 * @param flagsUpdate should sounds, rating and interstitial be triggered?
	 */
	private void showGameOver(int gameResult, boolean flagsUpdate) {
		int gameMode = GameModeMgr.getGameMode();
		// State 3 marks the game over screen as showing.
		screenState = 3;
		// Map Mode Buttons
		rootView.findViewById(R.id.gameOver_Map_groupBtnMap).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.gameOver_Map_tvExtraChance).setVisibility(View.GONE);
		rootView.findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.GONE);
		rootView.findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.GONE);
		// Quick Mode Buttons
		rootView.findViewById(R.id.gameOver_QuickGame_groupBtns).setVisibility(View.GONE);
		// Interstitial layout
		rootView.findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.GONE);
		// Three or more mistakes end the game as lost, except in mode 2, which never shows the
		// lost screen. A finished mode 2 game gets the quick game buttons instead of the map
		// button.
		if (game.getMistakes() >= 3 && gameMode != 2) {
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTitle)).setText(R.string.GO_title_lost);
			// With flagsUpdate false the screen is rebuilt silently: no sound, no rating prompt
			// and no interstitial. Those side effects must only fire once per finished game.
			if (flagsUpdate) {
				SoodexApp.getSoundMgr().playLose();
			}
			rootView.findViewById(R.id.gameOver_Map_tvExtraChance).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.VISIBLE);
			if(!UserMgr.isPremium()){
				rootView.findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.VISIBLE);
			}
		} else {
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTitle)).setText(game.getGameOverMessageId());
			if (flagsUpdate) {
				// The rating dialog and the interstitial are never both shown. The interstitial
				// runs only when showIfNeeded reports that no rating dialog was opened.
				if (!AppRateDialog.showIfNeeded(this)) {
					showInterstitial();
				}
				SoodexApp.getSoundMgr().playWin();
			}
			if (gameMode == 2) {
				rootView.findViewById(R.id.gameOver_Map_groupBtnMap).setVisibility(View.GONE);
				rootView.findViewById(R.id.gameOver_QuickGame_groupBtns).setVisibility(View.VISIBLE);
			}
		}
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestartDesc)).setText(getString(R.string.GO_restartScore).replace("%d", String.valueOf(game.getLastMoveIndex())));
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrorDesc)).setText(getString(R.string.GO_errors).replace("%d", String.valueOf(game.getMistakes())));
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvSolved)).setText("");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestart)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTimeScore)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrors)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText("0");
		// The last-coins counter is hidden in mode 4. Otherwise it shows when the coin system is
		// on, or when it is off for a premium user whose "sp_sg001" count is above zero.
		if (gameMode != 4 && 
		    (CoinMgr.isCoinSystemEnabled() || 
			(!CoinMgr.isCoinSystemEnabled() && 
			UserMgr.isPremium() && 
			SoodexApp.getPrefs().getInt("sp_sg001", 0) > 0))) {
			// Show number of coins in the last click
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvLastCoins)).setText("0");
			rootView.findViewById(R.id.gameOver_tvLastCoins).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.gameOver_ivLastCoins).setVisibility(View.VISIBLE);
		}

		final View layMain = rootView.findViewById(R.id.gameOver_layMain);
		layMain.setVisibility(View.VISIBLE);
		// Swallow clicks so they don't reach the board underneath
		layMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Animate GameOver screen
		animateGameOverScreen();
		// This check runs after the branches above, so the event is logged only when the watch-ad
		// button ended up visible (lost game, non-premium). The "_noin" suffix marks an offline
		// device.
		if (findViewById(R.id.gameOver_Map_groupBtnWatchAd).getVisibility() == View.VISIBLE) {
			FirebaseMgr.logEvent("rwd_2_visible" + (!SoodexApp.isOnline() ? "_noin" : ""), null);
		}
	}

	/**
	 * Handle click in settings button
	 */
	private void openSettings() {
		Intent settings = new Intent(this, GameSetupActivity.class);
		// Bring an existing settings screen to the front instead of stacking a new one
		settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Wait for result from game Settings activity
		startActivityForResult(settings, 9600);
		// Only the badge reset is guarded. Settings has already been launched, so a failure here
		// is just logged.
		try {
			// The badge is cleared the first time settings is opened. The stored flag is removed
			// together with the in-memory one.
			if (newSettingsGoodie) {
				newSettingsGoodie = false;
				SoodexApp.getPrefs().remove("spupg175");
				TypedValue typedValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.statusBar_settings_icon, typedValue, true);
				final ImageView ivBtnSettingsIcon = (ImageView) findViewById(R.id.game_ivBtnSettingsIcon);
				ivBtnSettingsIcon.setImageResource(typedValue.resourceId);
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Shows hint dialog, and executes selected hint method
	 */
	private void showHintDialog() {
		if (CoinMgr.isCoinSystemEnabled()) {
			// Coin Mode Hint Dialog
			final Dialog dialog = new Dialog(this);
			try {
				// The window feature must be requested before setContentView, or Android throws.
				// Any setup failure is logged and no dialog is shown.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().setWindowAnimations(R.style.dialog_animation_in);
				dialog.setContentView(R.layout.dialog_game_hint);
			} catch (Exception e) {
				SoodexApp.logException(e);
				return;
			}
			// This is reset for each new dialog. Every button handler sets it on first use, so a
			// second tap that lands before the dismiss takes effect applies no second hint or
			// charge.
			hintBusy = false;
			int coins = UserMgr.getCoins();
			int level = game.getLevel();
			// The base price is scaled by the game's factor, and the int cast truncates it. For
			// example, 25 * 1.5 = 37.5 gives a price of 37.
			int randomPrice = (int) (LevelMgr.getRandomHintPrice(level) * game.getHintPriceFactor());
			int selectedPrice = (int) (LevelMgr.getSelectedHintPrice(level) * game.getHintPriceFactor());
			int notesPrice = LevelMgr.getNotesHintPrice(level);
			// The indices 0, 2 and 1 are the same ones later passed to isHighlightHintUsed and
			// applyHighlightHint. They must stay paired with their buttons.
			int highlightNotesPrice = LevelMgr.getHighlightPrice(level, 0);
			int rowColPrice = LevelMgr.getHighlightPrice(level, 2);
			int equalSelectedPrice = LevelMgr.getHighlightPrice(level, 1);
			LinearLayout btnRandom = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintRandom);
			LinearLayout btnSelected = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintSelected);
			LinearLayout btnNotes = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintNotes);
			LinearLayout btnHighlightNotes = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnNotes);
			LinearLayout btnRowCol = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnRowCol);
			LinearLayout btnEqualSelected = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnEqualSelected);
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvCoins)).setText(String.valueOf(coins));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvRandomPrice)).setText(String.valueOf(randomPrice));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvSelectedPrice)).setText(String.valueOf(selectedPrice));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvNotesPrice)).setText(String.valueOf(notesPrice));
			// Level hints with no price are not offered
			if (highlightNotesPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightNotesPrice)).setText(String.valueOf(highlightNotesPrice));
			} else {
				btnHighlightNotes.setVisibility(View.GONE);
			}
			if (rowColPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightRowColPrice)).setText(String.valueOf(rowColPrice));
			} else {
				btnRowCol.setVisibility(View.GONE);
			}
			if (equalSelectedPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvEqualSelectedPrice)).setText(String.valueOf(equalSelectedPrice));
			} else {
				btnEqualSelected.setVisibility(View.GONE);
			}
			// The "level hints" header is hidden only when none of the three level hints has a
			// price.
			if (highlightNotesPrice + rowColPrice + equalSelectedPrice == 0) {
				dialog.findViewById(R.id.gameHint_tvLevelHints).setVisibility(View.GONE);
			}
			// An unaffordable hint gets no click listener and shows its price in red. An
			// affordable one stores its price in the tag, and the handler parses that price back
			// out when tapped.
			if (coins < randomPrice) {
				btnRandom.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvRandomPrice)).setTextColor(Color.RED);
			} else {
				btnRandom.setTag(Integer.valueOf(randomPrice));
				btnRandom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							Cell cell = game.giveHint(null, Integer.parseInt(v.getTag().toString()));
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								// The selection follows the hinted cell only while input method 0
								// is active.
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								refreshAfterHint();
							}
							// The status listener is removed even when giveHint returns no cell.
							removeStatusListener();
						}
					}
				});
			}
			if (coins < selectedPrice) {
				btnSelected.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvSelectedPrice)).setTextColor(Color.RED);
			} else if (board.getSelectedCell() != null && board.getSelectedCell().isEditable()) {
				dialog.findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.GONE);
				btnSelected.setTag(Integer.valueOf(selectedPrice));
				btnSelected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							Cell cell = game.giveHint(board.getSelectedCell(), Integer.valueOf(v.getTag().toString()));
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								refreshAfterHint();
							}
							removeStatusListener();
						}
					}
				});
			} else {
				dialog.findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.VISIBLE);
				btnSelected.setEnabled(false);
			}
			if (coins < notesPrice) {
				btnNotes.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvNotesPrice)).setTextColor(Color.RED);
			} else {
				btnNotes.setTag(Integer.valueOf(notesPrice));
				btnNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.showPossibleNotes(Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							removeStatusListener();
						}
					}
				});
			}
			// Each level hint can be used once per game. A used hint is disabled without the red
			// price, because cost is not the reason.
			if (game.isHighlightHintUsed(0)) {
				btnHighlightNotes.setEnabled(false);
			} else if (coins < highlightNotesPrice) {
				btnHighlightNotes.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightNotesPrice)).setTextColor(Color.RED);
			} else {
				btnHighlightNotes.setTag(Integer.valueOf(highlightNotesPrice));
				btnHighlightNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.applyHighlightHint(0, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							removeStatusListener();
						}
					}
				});
			}
			if (game.isHighlightHintUsed(1)) {
				btnEqualSelected.setEnabled(false);
			} else if (coins < equalSelectedPrice) {
				btnEqualSelected.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvEqualSelectedPrice)).setTextColor(Color.RED);
			} else {
				btnEqualSelected.setTag(Integer.valueOf(equalSelectedPrice));
				btnEqualSelected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playHint();
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.applyHighlightHint(1, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							removeStatusListener();
						}
					}
				});
			}
			if (game.isHighlightHintUsed(2)) {
				btnRowCol.setEnabled(false);
			} else if (coins < rowColPrice) {
				btnRowCol.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightRowColPrice)).setTextColor(Color.RED);
			} else {
				btnRowCol.setTag(Integer.valueOf(rowColPrice));
				btnRowCol.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playHint();
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.applyHighlightHint(2, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							removeStatusListener();
						}
					}
				});
			}
			((Button_Soodex) dialog.findViewById(R.id.gameHint_ivBtnClose)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClick();
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// Regular Mode Hint Dialog
			hintDialog = new GameHintDialog();
			hintCallbacks = new GameHintDialog.GameHintDialog_Callbacks() {
				@Override
				public void onClosed() {
					removeStatusListener();
				}

				@Override
				public void onWatchAd() {
					adPlacement = "6";
					// The opt-in event is logged after handleRewardOutcome. "_ok" means an ad was
					// loaded, "_noin" means offline, and "_noad" means online with no ad loaded.
					handleRewardOutcome(2);
					if(rewardedAd != null) {
						FirebaseMgr.logEvent("sdx_rwd_6_optin_ok", null);
					} else {
						FirebaseMgr.logEvent("sdx_rwd_6_optin" + (!SoodexApp.isOnline() ? "_noin" : "_noad"), null);
					}
				}

				@Override
				public void onHintChosen(int type, int value) {
					Cell cell;
					switch (type) {
						case 2: // Show possible values only
							if (game.showPossibleNotes(value)) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_notes", null);
							}
							// The notes hint closes the dialog whether or not notes were shown.
							hintDialog.dismiss();
							break;
						case 1: // Hint in the selected cell
							cell = game.giveHint(board.getSelectedCell(), value);
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_selected", null);
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								// A cell hint closes the dialog only when a cell was filled;
								// otherwise the dialog stays open.
								hintDialog.dismiss();
							}
							break;
						case 0: // Random Hint
							cell = game.giveHint(null, value);
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_random", null);
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								hintDialog.dismiss();
							} else { // No cell available
								// When no cell can be hinted, the board may already be complete,
								// so the finish check runs.
								game.checkFinish();
							}
							break;
					}
				}
			};
			// The regular dialog offers the selected-cell hint only for an empty cell (value 0),
			// which is stricter than the editable check used in coin mode.
			hintDialog.setSelectedCellAvailable(board.getSelectedCell() != null && board.getSelectedCell().getValue() == 0);
			// Ad status 2 offers the watch-ad option and 0 withholds it, depending only on whether
			// a rewarded ad is loaded.
			if(rewardedAd != null){ // A rewarded ad is ready to be watched
				hintDialog.setAdStatus(2);
			} else {
				hintDialog.setAdStatus(0);
			}
			hintDialog.setCallbacks(hintCallbacks);
			showDialog(hintDialog, "css.g_GHD", false, true);
		}
	}
}
