/*
 * Downloads the promotional images of the games in the catalogue into Glide's cache, localized by
 * the current language code, and remembers in shared preferences when every game has been handled.
 * A game counts at once when it has no ad or is this app itself, or counts when its image preload
 * succeeds; failed loads do not count. When the count reaches the catalogue size a per-language
 * flag is stored, after which the work is redone only when a random draw falls in the top 5 of 100
 * values. The retained-fragment lifecycle and fixed result 4 match the other cache tasks.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtetor.library.GamesSoodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;

import java.io.File;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("CanBeFinal")
public class TF_ownAdsCache extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;
    private Context context;
    /**
     * Games handled in this fragment instance; it is raised both by the worker loop and by the
     * Glide listeners, and compared with getGameCount() to decide when to store the flag.
     */
    private int adsLoaded = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.callbacks = (TaskCallbacks) context;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        setRetainInstance(true);
        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        context = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if(SoodexApp.isNetworkAvailable() && context != null) {
                try {
                    // The flag key is the fixed prefix plus the language code, so each language
                    // keeps its own completion state.
                    String appNameKey = "css.t_OAC_001" + LanguageMgr.getLanguageCode(context);
                    boolean isCompleted = SoodexApp.getSpMgr().getBoolean(appNameKey, false);

                    // Once all ads are cached, check again only now and then
                    if(!isCompleted || (new Random()).nextInt(100) >= 95) {
                        // Runs when the flag is unset, or when nextInt(100) lands on 95 to 99,
                        // five values out of 100.
                        for (int i = 0; i < GamesSoodex.getGameCount(); i++) {
                            // Checked on every pass because onDetach can null the context while
                            // the loop is still running.
                            if (context != null) {
                                GamesSoodex game = new GamesSoodex(context, GamesSoodex.getGameByIndex(i), GamesSoodex.GameID.NONE);

                                // Games without an ad, and the entry matching this app's own game
                                // id, need no download and are counted as done straight away.
                                if (!game.isAdAvailable() || game.getGameId().equals(SoodexApp.getGameIdEnum())) {
                                    adsLoaded++;

                                    // With e.g. 6 games, the flag is written only when the sixth
                                    // game is counted, whichever path counted it.
                                    if (adsLoaded == GamesSoodex.getGameCount()) {
                                        SoodexApp.getSpMgr().putBoolean("css.t_OAC_001" + LanguageMgr.getLanguageCode(context), true);
                                    }

                                    continue;
                                }

                                // The ad URL pattern takes the game's image key and a file name
                                // made from the lowercased language code followed by _ads.png.
                                String remoteFilename = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.AD),
                                        game.getImageKey(), LanguageMgr.getLanguageCode(context).toLowerCase(Locale.ROOT) + "_ads.png");
                                GlideApp.with(context)
                                        .asFile()
                                        .listener(new RequestListener<File>() {
                                            @Override
                                            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                                // Called once Glide has the file; returning false
                                                // lets Glide carry on with its normal handling.
                                                SoodexApp.logDebug("OwnAdsCache", "Success: " + model.toString());
                                                adsLoaded++;

                                                if (adsLoaded == GamesSoodex.getGameCount()) {
                                                    SoodexApp.getSpMgr().putBoolean("css.t_OAC_001" + LanguageMgr.getLanguageCode(context), true);

                                                }

                                                return false;
                                            }

                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                                // A failed load leaves adsLoaded unchanged, so this
                                                // run cannot reach the total and the flag is not
                                                // written.
                                                SoodexApp.logDebug("OwnAdsCache", "Failed: " + model.toString());
                                                return false;
                                            }
                                        })
                                        .load(remoteFilename)
                                        .preload();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed; the host still gets result 4.
                    SoodexApp.logException(e);
                }
            }

            return 4;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if(callbacks != null) {
                callbacks.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callbacks != null) {
                callbacks.onTaskResult(result, errorCode, "css.t_OAC");
            }
        }

        @Override
        protected void onCancelled() {
            if(callbacks != null) {
                callbacks.onTaskCancelled();
            }
        }
    }
}
