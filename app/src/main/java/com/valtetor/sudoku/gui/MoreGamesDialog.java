/*
 * Lists other games as rows in a table, adding one row per GamesSoodex entry that reports
 * isAvailable. Each row's tag holds its game's ordinal, and a shared listener uses it to open
 * DownloadGameDialog with campaign medium "list", closing this dialog first.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

public class MoreGamesDialog extends SDX_DialogFragment
{
    private View rootView;

    /**
     * One listener handles every row, so the game is identified only by the tapped row's tag.
     */
    View.OnClickListener gameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            try
            {
                // The row tag holds the game's ordinal
                if (v.getTag() != null)
                {
                    SoodexApp.getSoundMgr().playClickSound();

                    DownloadGameDialog dgd = new DownloadGameDialog();
                    Bundle bdl = new Bundle();
                    // The tag is parsed back into the int ordinal that DownloadGameDialog receives
                    // as "gameOrdinal".
                    bdl.putInt("gameOrdinal", Integer.valueOf(v.getTag().toString()));
                    bdl.putString("campaignMedium", "list");
                    dgd.setArguments(bdl);
                    // This dialog is dismissed before MainActivity shows the download dialog under
                    // the tag "css.g_DGD".
                    dismiss();
                    ((MainActivity) getActivity()).showDialogFragment(dgd, "css.g_DGD", false);
                }
            } catch (Exception e)
            {
                SoodexApp.logException(e);
            }
        }
    };

    private void populateGames()
    {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        GamesSoodex tmp = null;

        TableLayout tblGames = rootView.findViewById(R.id.dialogMoreGames_tblMoreGames);
        // The table is cleared first, so a repeated call does not add the rows twice.
        tblGames.removeAllViewsInLayout();

        for (int i = 0; i < GamesSoodex.getGameCount(); i++)
        {
            try
            {
                tmp = new GamesSoodex(getContext(), GamesSoodex.getGameByIndex(i), GamesSoodex.GameID.NONE);
            } catch (Exception e)
            {
                SoodexApp.logException(e);
                // If creating a game entry throws, the error is logged and dismissal is requested,
                // and the loop carries on.
                dismiss();
            }

            if (tmp != null && tmp.isAvailable())
            {
                TableRow row = (TableRow) inflater.inflate(R.layout.row_game, null, false);
                // The tag is the ordinal of the row's GameID, which gameClickListener reads back.
                row.setTag(tmp.getGameId().ordinal());
                row.setOnClickListener(gameClickListener);

                ((TextView_Soodex) row.findViewById(R.id.rowGame_tvGameName)).setText(tmp.getData(GamesSoodex.DataField.TITLE));
                ((ImageView) row.findViewById(R.id.rowGame_ivGameIcon)).setImageResource(tmp.getIconResId());

                tblGames.addView(row);
            }
        }
    }

    private void setupButtons()
    {
        rootView.findViewById(R.id.dialogMoreGames_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_more_games, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        populateGames();
        setupButtons();
    }
}
