/*
 * Shows a dialog that promotes another game. It reads a game ordinal and a campaign label from the
 * fragment arguments, or from the saved state after recreation, builds a GamesSoodex from them,
 * and fills the title, description and footer from its data. Three screenshots load through Glide.
 * Each slot shows a progress indicator while loading and a retry button if loading fails, and the
 * retry button reloads only that slot through loadScreenshot. The download button opens the game's
 * store page, logs a store event and dismisses the dialog; its handlers read game and
 * campaignMedium, which onViewCreated sets first.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku2.R;

import java.util.Locale;

public class DownloadGameDialog extends SDX_DialogFragment {


    /**
     * Defaults to the NONE ordinal, so a dialog created without arguments fails the range check
     * below and dismisses itself.
     */
    private int gameOrdinal = GamesSoodex.GameID.NONE.ordinal();
    private GamesSoodex game;
    /**
     * Campaign label passed into the store URI. It falls back to "na" when neither the arguments
     * nor the saved state contain it.
     */
    private String campaignMedium;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        return inflater.inflate(R.layout.dialog_download_game, container, false);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving both values lets onViewCreated rebuild the same game after recreation by reading
        // savedInstanceState instead of the arguments.
        outState.putInt("gameOrdinal", gameOrdinal);
        outState.putString("campaignMedium", campaignMedium);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // check for a game ID
        try {
            // A null savedInstanceState means this is the first creation, so the values come from
            // the arguments. If getArguments() returns null, the exception is caught below and the
            // dialog is dismissed.
            if (savedInstanceState == null) {
                gameOrdinal = getArguments().getInt("gameOrdinal",GamesSoodex.GameID.NONE.ordinal());
                campaignMedium = getArguments().getString("campaignMedium","na");
            } else {
                gameOrdinal = savedInstanceState.getInt("gameOrdinal",GamesSoodex.GameID.NONE.ordinal());
                campaignMedium = savedInstanceState.getString("campaignMedium","na");
            }

            // Only ordinals strictly above NONE's and below values().length pass, which keeps the
            // values() lookups below within bounds.
            if ((gameOrdinal > GamesSoodex.GameID.NONE.ordinal())
                    && (gameOrdinal < GamesSoodex.GameID.values().length)) {

                GamesSoodex.GameID gameID;

                if (savedInstanceState == null) {
                    gameID = GamesSoodex.GameID.values()[getArguments().getInt("gameOrdinal")];
                } else {
                    gameID = GamesSoodex.GameID.values()[savedInstanceState.getInt("gameOrdinal",1)];
                }

                // On every invalid path game stays null.
                game = new GamesSoodex(getActivity(), gameID, GamesSoodex.GameID.NONE);
            } else {
                // must have valid game id - dismiss immediately
                SoodexApp.logException(new Exception("Invalid gameOrdinal (" + gameOrdinal + ")"));
                dismiss();
            }
        }
        catch (Exception e) {
            // invalid game ID
            SoodexApp.reportException(e, "Invalid gameOrdinal (" + gameOrdinal + ")");
            dismiss();
        }

        // dismiss() does not end this method, so returning here stops the code below from using a
        // null game.
        if (game == null) {
            return;
        }


        // Captured so the anonymous click listeners can dismiss this fragment.
        final DownloadGameDialog me = this;


        // setup title and descriptive text
        ((TextView_Soodex) getView().findViewById(R.id.dmg_tvTitle)).setText(game.getData(GamesSoodex.DataField.TITLE));
        ((TextView_Soodex) getView().findViewById(R.id.dmg_tvHeader)).setText(game.getData(GamesSoodex.DataField.DESCRIPTION));
        ((TextView_Soodex) getView().findViewById(R.id.dmg_tvFooter)).setText(game.getData(GamesSoodex.DataField.FOOTER));


        // populate images using glide

        for (int i=1; i<4; i++) {
            // Indexes 1 to 3 match the three slots handled by loadScreenshot's switch; any other
            // value is only logged.
            loadScreenshot(i);
        }



        View.OnClickListener retryClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playClickSound();

                    // Each retry button's tag must hold its slot number as text. parseInt turns it
                    // back into loadScreenshot's index, so tag "2" reloads the second screenshot.
                    int index = Integer.parseInt(view.getTag().toString());

                    loadScreenshot(index);
                }
            };

        // hook up retry buttons
        getView().findViewById(R.id.dmg_btnRetry1).setOnClickListener(retryClickListener);
        getView().findViewById(R.id.dmg_btnRetry2).setOnClickListener(retryClickListener);
        getView().findViewById(R.id.dmg_btnRetry3).setOnClickListener(retryClickListener);


        // hook up close button
        getView().findViewById(R.id.dmg_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();

                me.dismiss();
            }
        });


        // hook up download button
        getView().findViewById(R.id.dmg_btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();


                // Starts empty so the fallback path can tell whether the formatted URI was built
                // before the failure.
                String sUri = "";
                try {
                    String lang;
                    try {
                        lang = LanguageMgr.getLanguageCode(getActivity());
                    }
                    catch (Exception e) {
                        SoodexApp.logException(e);
                        // Using "na" keeps the URI formattable even when the language lookup
                        // throws.
                        lang = "na";
                    }
                    // Fills the resource template with the package, a source tag prefixed with
                    // "sdx_", the campaign medium, and the source joined to the language. For
                    // example, source "x" and language "en" give "sdx_x" and "x_en".
                    sUri = getString(R.string.MG_googlePlay_URI, game.getData(GamesSoodex.DataField.PACKAGE), "sdx_" + getString(R.string.MG_source), campaignMedium, getString(R.string.MG_source) + "_" + lang);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(sUri));
                    // Restricting the intent to the Play Store package makes startActivity throw
                    // when that app is absent, which moves control to the fallback below.
                    i.setPackage("com.android.vending");
                    startActivity(i);
                }
                catch (Exception e2) {
                    // if Play Store throws an exception then just show our store page on the web
                    try {
                        // When sUri was built, it is reopened without a package restriction so any
                        // handler, such as a browser, can take it. Otherwise a fixed developer
                        // page address is used.
                        if (sUri != null && sUri.length() > 0) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUri)));
                        } else {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
                        }
                    }
                    catch (Exception e3) {
                        SoodexApp.reportException(e3, sUri);
                    }
                }

                // The event name is built from the image key, so key "7" gives "ownads_g7_store".
                // It is logged even when both launch attempts failed.
                FirebaseMgr.logPrefixedEvent("ownads_g" + game.getImageKey() + "_store", null);

                me.dismiss();
            }
        });


        // Logged each time onViewCreated reaches this point, which happens only when a valid game
        // was built; a recreated dialog logs it again.
        FirebaseMgr.logPrefixedEvent("ownads_g" + game.getImageKey() + "_shown", null);

    }


    /**
     * Resets one slot to its loading state, builds that slot's screenshot URL and starts the Glide
     * request; the listener then hides the progress indicator, or shows the retry controls on
     * failure.
     */
    private void loadScreenshot(int index) {

        int ivId;

        try {
            switch (index) {
                case 1:
                    getView().findViewById(R.id.dmg_pbLoading1).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.dmg_tvRetry1).setVisibility(View.GONE);
                    getView().findViewById(R.id.dmg_btnRetry1).setVisibility(View.GONE);
                    ivId = R.id.dmg_ivScreenshot1;
                    break;
                case 2:
                    getView().findViewById(R.id.dmg_pbLoading2).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.dmg_tvRetry2).setVisibility(View.GONE);
                    getView().findViewById(R.id.dmg_btnRetry2).setVisibility(View.GONE);
                    ivId = R.id.dmg_ivScreenshot2;
                    break;
                case 3:
                    getView().findViewById(R.id.dmg_pbLoading3).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.dmg_tvRetry3).setVisibility(View.GONE);
                    getView().findViewById(R.id.dmg_btnRetry3).setVisibility(View.GONE);
                    ivId = R.id.dmg_ivScreenshot3;
                    break;
                default:
                    // An out-of-range index starts no request, so the slot keeps whatever
                    // visibility it had.
                    SoodexApp.logException(new IndexOutOfBoundsException("Index: " + String.valueOf(index)));
                    return;
            }


            // Fills the SoodexApp screenshot URL template with the game's image key and a file
            // name made from the lowercase language, for example "en_screenshot_02.png" for
            // language "en" and index 2.
            String sScreenshot = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.SCREENSHOT), game.getImageKey(), LanguageMgr.getLanguageCode(getActivity()).toLowerCase(Locale.ROOT) + "_screenshot_0" + String.valueOf(index) + ".png");

            GlideApp
                .with(DownloadGameDialog.this)
                .load(sScreenshot)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            // The slot comes from the ImageView's tag rather than from the
                            // enclosing index, so the three screenshot views must carry tags "1"
                            // to "3". The cast relies on into(ImageView) having produced a
                            // DrawableImageViewTarget.
                            ImageView iv = (ImageView) ((DrawableImageViewTarget) target).getView();
                            int index = Integer.valueOf(iv.getTag().toString());

                            // getView() is null when the dialog closed before the load finished;
                            // the visibility updates are then skipped.
                            if (getView() != null) {
                                switch (index) {
                                    case 1:
                                        getView().findViewById(R.id.dmg_pbLoading1).setVisibility(View.GONE);
                                        break;
                                    case 2:
                                        getView().findViewById(R.id.dmg_pbLoading2).setVisibility(View.GONE);
                                        break;
                                    case 3:
                                        getView().findViewById(R.id.dmg_pbLoading3).setVisibility(View.GONE);
                                        break;
                                }
                            }
                        }
                        catch (Exception e) {}


                        // Returning false lets Glide put the drawable into the ImageView as usual.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        try {
                            SoodexApp.logDebug("MapDownloader Failed", e.getMessage());

                            ImageView iv = (ImageView) ((DrawableImageViewTarget) target).getView();
                            int index = Integer.valueOf(iv.getTag().toString());

                            if (getView() != null) {
                                switch (index) {
                                    case 1:
                                        getView().findViewById(R.id.dmg_pbLoading1).setVisibility(View.GONE);
                                        getView().findViewById(R.id.dmg_tvRetry1).setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.dmg_btnRetry1).setVisibility(View.VISIBLE);
                                        break;
                                    case 2:
                                        getView().findViewById(R.id.dmg_pbLoading2).setVisibility(View.GONE);
                                        getView().findViewById(R.id.dmg_tvRetry2).setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.dmg_btnRetry2).setVisibility(View.VISIBLE);
                                        break;
                                    case 3:
                                        getView().findViewById(R.id.dmg_pbLoading3).setVisibility(View.GONE);
                                        getView().findViewById(R.id.dmg_tvRetry3).setVisibility(View.VISIBLE);
                                        getView().findViewById(R.id.dmg_btnRetry3).setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        }
                        catch (Exception e2) {}

                        // Returning true marks the failure as handled, so Glide does not apply its
                        // own error handling to the target; the retry controls shown above take
                        // its place.
                        return true;
                    }
                })
                .into((ImageView) getView().findViewById(ivId));

        }
        catch (Exception e) {
            // Catches failures raised before the request starts, such as a null getView() when the
            // dialog is no longer attached.
            SoodexApp.reportException(e, "Failed glide");
        }
    }


}
