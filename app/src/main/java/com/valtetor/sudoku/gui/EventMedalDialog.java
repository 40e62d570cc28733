package com.valtetor.sudoku.gui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku.utils.UserEventHistory;
import com.valtetor.sudoku2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// Dialog fragment to allow the user to see a human readable and graphical representation of the data
// behind the user's event history

public class EventMedalDialog extends SDX_DialogFragment {


    private View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        rootView = inflater.inflate(R.layout.dialog_event_medal, container, false);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // populateMedals returns true on its only return path, so the close button is always
        // bound.
        if (populateMedals()) {
            bindCloseButton();
        }
    }


    /**
     * Adds one table row per event except NONE, ordered by title ignoring case. Events with medals
     * get a postcard and one medal view per entry. The rest show a locked postcard.
     */
    private boolean populateMedals() {

        final UserEventHistory history = new UserEventHistory();
        final TableLayout layout = (TableLayout) getView().findViewById(R.id.eventMedal_tblMedals);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // loop through Event Enum alphabetically inflating an EventHistory layout for each event
        // populate it with the data from the UserEventHistory object and stick it in the layout

        // we need to sort the events alphabetically based on text
        // so add them to an arraylist - with the event title first and the enum index 2nd, then sort
        List<String> eventTitles = new ArrayList<String>();
        for (int i=0; i<EventMgr.EventId.values().length; i++) {
            // Entries have the form "title|ordinal", for example "Title|3", so the enum index
            // survives sorting by text.
            eventTitles.add(getString(EventMgr.lookupTitleResIdAt(i)) + "|" + i);
        }



        // sort ArrayList
        Collections.sort(eventTitles, new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                // The whole entry is compared, so equal titles are ordered by the ordinal as text
                // ("|10" before "|2").
                return lhs.compareToIgnoreCase(rhs);
            }
        });


        String[] s;
        for (int i=0; i<eventTitles.size(); i++) {

            // split data in array
            s = SoodexTools.splitString(eventTitles.get(i), '|');


            // s[1] is the ordinal only when the title itself contains no '|'.
            EventMgr.EventId id = EventMgr.EventId.values()[Integer.parseInt(s[1])];

            // skip none
            if (id != EventMgr.EventId.NONE) {
                // Inflated without a parent, so the row's root layout_ attributes are dropped and
                // addView gives it default TableLayout parameters.
                TableRow row = (TableRow) inflater.inflate(R.layout.row_event, null, false);

                // fill in the basic details about the event
                ((TextView_Soodex) row.findViewById(R.id.rowEvent_tvEventName)).setText(s[0]);

                // A null or empty list is treated as "not finished".
                ArrayList<UserEventHistory.UserEventHistoryData> eventMedals = history.getMedals(id);


                // populate the container with medals -- hide the not finished text
                if (eventMedals != null && !eventMedals.isEmpty()) {

                    // load postcard
                    ImageView iv = (ImageView) row.findViewById(R.id.rowEvent_ivPostcard);
                    // The postcard is only requested for events that have medals.
                    loadPostcard(id, iv);


                    for (int j = 0; j < eventMedals.size(); j++) {

                        ConstraintLayout medalWon = (ConstraintLayout) inflater.inflate(R.layout.medal_won, null, false);
                        UserEventHistory.UserEventHistoryData medal = eventMedals.get(j);

                        // year
                        TextView_Soodex tv = (TextView_Soodex) medalWon.findViewById(R.id.medalWon_tvYear);
                        tv.setText(String.valueOf(medal.getYear()));


                        // medal
                        ImageView ivMedal = (ImageView) medalWon.findViewById(R.id.medalWon_ivMedal);
                        // The medal image depends on the event and on the medal type derived from
                        // this year's result.
                        int medalId = EventMgr.lookupMedalResId(id, EventMgr.getMedalType(id, medal.getResult()));
                        ivMedal.setImageResource(medalId);


                        // add to linear layout container
                        ((LinearLayout) row.findViewById(R.id.rowEvent_layMedals)).addView(medalWon);
                    }

                    // hide text
                    row.findViewById(R.id.rowEvent_tvEventNotFinished).setVisibility(View.GONE);
                }
                else {

                    // hide postcard
                    row.findViewById(R.id.rowEvent_ivPostcard).setBackgroundResource(R.color.sdx_black100);
                    // Locked rows get a black background and the lock overlay, and no image is
                    // requested.
                    row.findViewById(R.id.rowEvent_ivPostcardLocked).setVisibility(View.VISIBLE);
                }


                // add to layout container
                layout.addView(row);
            }
        }

        return true;
    }



    // bind the close button
    private void bindCloseButton() {

        // Lets the anonymous listener reach the dialog, because inside it this is the listener.
        final EventMedalDialog me = this;

        getView().findViewById(R.id.eventMedal_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();

                me.dismiss();
            }
        });
    }


    // load the postcard image into the image view
    private void loadPostcard(EventMgr.EventId eventId, ImageView iv) {

        try {
            // The image name comes from the event and the event year, formatted into the
            // event image URL.
            String sPostcard = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.EVENT), EventMgr.buildImageName(eventId, SoodexApp.getEventMgr().getYear()));

            GlideApp
                .with(EventMedalDialog.this)
                .load(sPostcard)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Returning false lets Glide display the postcard.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // if the download fails, just log it
                        try {
                            SoodexApp.logDebug("css.g_EMD", "Postcard Download fail :" + e.getMessage());
                        }
                        catch (Exception e2){
                            SoodexApp.reportException(e2, "GlideException:" + e.getMessage());
                        }


                        // Returning true consumes the failure, so Glide's own failure handling on
                        // the target is skipped.
                        return true;
                    }
                })
                .into(iv);
        }
        catch (Exception e) {
            // report the exception
            SoodexApp.reportException(e, "Failed glide");
        }
    }




}
