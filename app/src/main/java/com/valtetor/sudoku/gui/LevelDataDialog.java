/*
 * Shows a summary of one puzzle level: a title, up to three stars, the best score, the best time,
 * and Resume/Review and Reset buttons that start GameActivity. newInstance stores the level id,
 * level number and daily-challenge flag as arguments. onCreateView reads them back and sets
 * SoodexApp.levelDataDialogOpen, and onDestroyView clears it. onViewCreated wires the buttons and
 * then loads the saved game from SudokuDatabase, dismissing the dialog if the id is not positive
 * or loading fails. loadLevelData stores the game state as the Resume button's tag, and its click
 * handler reads that tag to decide whether to show an ad.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class LevelDataDialog extends SDX_DialogFragment
{
    /**
     * These three values come from the arguments in onCreateView and are read by both the button
     * handlers and loadLevelData.
     */
    private int levelId;
    private int levelNumber;
    private boolean isDailyChallenge;

    /**
     * Held so that setupButtons and loadLevelData can find views in the inflated layout.
     */
    private View rootView;

    private void setupButtons()
    {
        rootView.findViewById(R.id.levelData_ivBtnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SoodexApp.getSoundMgr().playClickSound();
                Intent intent = new Intent(getActivity(), GameActivity.class);
                intent.putExtra("sudoku_id", levelId);
                intent.putExtra("isDC", isDailyChallenge);
                intent.putExtra("doNotPause", true);
                // Only the resume intent carries CLEAR_TOP; the reset intent below does not.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                boolean showAd = true;

                // Tag 2 marks a finished game opened for review: no ad
                try
                {
                    // The tag is the Integer game state stored by loadLevelData. If it is missing
                    // or cannot be parsed, the exception is logged and showAd stays true.
                    if(Integer.parseInt(v.getTag().toString()) == 2)
                    {
                        showAd = false;
                    }
                } catch (Exception e)
                {
                    SoodexApp.logException(e);
                }

                // Without an ad the game starts directly. Otherwise MainActivity receives the
                // intent to start after the interstitial. Either way this dialog closes.
                if(!showAd || !AdsMgr.shouldShowInterstitial())
                {
                    startActivity(intent);
                    dismiss();
                }
                else
                {
                    ((MainActivity)getActivity()).showInterstitialAd(intent);
                    dismiss();
                }
            }
        });

        rootView.findViewById(R.id.levelData_ivBtnReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SoodexApp.getSoundMgr().playClickSound();

                int selDifficulty = UserMgr.getSelectedDifficulty();
                int okDifficulty = LevelMgr.getLevelTier(levelId);

                // Before a restart, the level's result is rewritten to the user's selected
                // difficulty when a difficulty is selected (not -1), it differs from the level's
                // tier, and the tier is not 5. For example, selected 2 with tier 3 stores 2, while
                // tier 5 leaves the result unchanged.
                if(selDifficulty != -1 && okDifficulty != selDifficulty && okDifficulty != 5)
                {
                    DBManager.getInstance().updateLevelResult(levelId, selDifficulty);
                }

                Intent intent = new Intent(getActivity(), GameActivity.class);
                intent.putExtra("sudoku_id", levelId);
                intent.putExtra("isDC", isDailyChallenge);
                intent.putExtra("restartSudoku", true);
                intent.putExtra("doNotPause", true);

                // Reset has no review exception, so it always goes through the interstitial check.
                if(!AdsMgr.shouldShowInterstitial())
                {
                    startActivity(intent);
                }
                else
                {
                    ((MainActivity)getActivity()).showInterstitialAd(intent);
                }

                dismiss();
            }
        });

        rootView.findViewById(R.id.levelData_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });

        // Consume clicks on the dialog body
        rootView.findViewById(R.id.sdxDialog_rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
    }

    /**
     * Storing the values in an arguments Bundle lets a recreated fragment read them again. The
     * keys lID, lNumber and isDC must match the reads in onCreateView.
     */
    public static final LevelDataDialog newInstance(int levelId, int levelNumber, boolean isDC)
    {
        LevelDataDialog f = new LevelDataDialog();

        Bundle bdl = new Bundle();
        bdl.putInt("lID", levelId);
        bdl.putInt("lNumber", levelNumber);
        bdl.putBoolean("isDC", isDC);
        f.setArguments(bdl);

        return f;
    }

    /**
     * Works in two stages. Opening the database and setting the title comes first, and a failure
     * there dismisses the dialog and stops. Loading the saved game comes second; if only that load
     * throws, the Resume group is hidden and the defaults below are used: no stars, no score, no
     * time and state 1.
     */
    public void loadLevelData()
    {
        SudokuDatabase sdb = null;

        try
        {
            sdb = new SudokuDatabase(getActivity());

            if(isDailyChallenge)
            {
                // Daily-challenge levels are read from the "tbl3" table instead of the database's
                // default table.
                sdb.setTableName("tbl3");
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvTitle)).setText(String.format(getString(R.string.LG_levelNameDC), levelNumber));
            }
            else
            {
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvTitle)).setText(String.format(getString(R.string.LD_title), levelNumber));
            }
        } catch (Exception e)
        {
            SoodexApp.logException(e);
            dismiss();
            return;
        }

        try
        {
            SudokuGame sg = null;
            int bestRemaining = 0;
            int bestScore = 0;
            long bestTime = 0;
            int gameState = 1;

            try
            {
                sg = sdb.loadGame(levelId);
                bestRemaining = sg.getBestRemaining();
                bestScore = sg.getBestScore();
                bestTime = sg.getBestTime();
                gameState = sg.getGameState();
            }
            catch (Exception e)
            {
                getView().findViewById(R.id.levelData_groupBtnResume).setVisibility(View.GONE);
            }

            // Fills that many stars counting up from star 1. For example, 2 fills star1 and star2.
            // A value of 0, or anything above 3, leaves all stars at their layout images.
            switch (bestRemaining)
            {
                case 1:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar1)).setImageResource(R.drawable.ic_star);
                    break;
                case 2:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar2)).setImageResource(R.drawable.ic_star);
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar1)).setImageResource(R.drawable.ic_star);
                    break;
                case 3:
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar3)).setImageResource(R.drawable.ic_star);
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar2)).setImageResource(R.drawable.ic_star);
                    ((ImageView) getView().findViewById(R.id.levelData_ivStar1)).setImageResource(R.drawable.ic_star);
                    break;
            }

            if(bestScore > 0)
            {
                // The number is grouped by locale, so 12345 is shown as "12,345" in an English
                // locale.
                String scoreStr = String.format(LanguageMgr.getLocale(getActivity()), "%,d", bestScore);
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvBestScore)).setText(scoreStr);
            }
            else
            {
                getView().findViewById(R.id.levelData_tvBestScore).setVisibility(View.GONE);
            }

            // Best time is shown only when the "sp19" preference, which defaults to true, is on
            // and a positive time exists.
            if(SoodexApp.getSpMgr().getBoolean("sp19", true) && bestTime > 0)
            {
                GameTimeFormat gtf = new GameTimeFormat();
                ((TextView_Soodex) getView().findViewById(R.id.levelData_tvBestTime)).setText(gtf.format(bestTime));
            }
            else
            {
                getView().findViewById(R.id.levelData_tvBestTime).setVisibility(View.GONE);
            }

            ImageView btnResume = rootView.findViewById(R.id.levelData_ivBtnResume);

            // The resume click handler reads this tag at click time, which is why setting it after
            // setupButtons still works.
            btnResume.setTag(gameState);

            // Game state 2 turns the resume button into a review button with its own label, icon
            // and blue background, and hides the in-progress text.
            if(gameState == 2)
            {
                ((TextView_Soodex)rootView.findViewById(R.id.levelData_tvResume)).setText(getString(R.string.LD_btnReview));
                btnResume.setImageResource(R.drawable.icb_review);
                btnResume.setBackgroundResource(R.drawable.icb_common_bg_blue);
                rootView.findViewById(R.id.levelData_tvGameInProgress).setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            SoodexApp.logException(e);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SoodexApp.recordCrashMessage(getClass().getSimpleName());

        // The arguments are read here, so they are set before onViewCreated checks levelId.
        levelId = getArguments().getInt("lID");
        levelNumber = getArguments().getInt("lNumber");
        isDailyChallenge = getArguments().getBoolean("isDC");
        rootView = inflater.inflate(R.layout.dialog_level_data, container, false);
        // This flag stays true from view creation until onDestroyView clears it.
        SoodexApp.levelDataDialogOpen = true;

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        SoodexApp.levelDataDialogOpen = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // A level id of zero or below dismisses the dialog without wiring buttons or loading data.
        if(levelId > 0)
        {
            setupButtons();
            loadLevelData();
        }
        else
        {
            dismiss();
        }
    }
}
