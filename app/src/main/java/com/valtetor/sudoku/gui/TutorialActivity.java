/*
 * Runs an eight-step Sudoku tutorial whose current step lives in TutorialMgr rather than in this
 * activity. Each onResume calls showStep, which reads the stored progress, clamps it to 1..8 and
 * passes it to the board view. It then loads the title and description strings by building
 * resource names, and for steps 1, 3, 5, 6, 7 and 8 turns |...| markers in the description into
 * coloured spans using parseMarkers and getStepColors. The buttons change the stored progress and
 * re-render, or clear the tutorial and call finishTutorial, which logs analytics and sets the
 * activity result before closing.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.tools.SudokuBoardTutorial;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class TutorialActivity extends FragmentActivity
{
    /**
     * Set only by the Play button and by a confirmed Skip; finishTutorial uses it to choose
     * between a cancelled result and an OK result with data.
     */
    private boolean     skipped                     = false;
    /**
     * Makes TUTORIAL_BEGIN fire once even though showStep runs again on every resume; it is saved
     * and restored so a recreated activity does not log it again.
     */
    private boolean     tutorialGameEventSent       = false;
    private int         step                        = 0;
    private int         stepColors[]                = {1, 1, 1};

    // Tutorial constants
    private final int                       stateIdle	        = 0;
    private final int                       stateActive         = 1;
    private final int                       stateDone	        = 2;

    private final int                       delayMillis	        = 500;
    /**
     * Sent back as the "css.g_TA_res" extra when the tutorial completes without being skipped.
     */
    int result=0;
    // region ================================================ GUI Routines ================================================================
    /* ============================================================================================================================================
    /* showStep                                                                                                                                   =
    /* ============================================================================================================================================*/
    private void showStep()
    {
        // Variables
        int  iStep = TutorialMgr.getTutorialProgress();
        // Stays null when the localized string lookup fails, and each marker case then substitutes
        // its own English text.
        String sDescription;

        // Uses the raw stored progress before clamping, so a progress of 0 keeps the intro choice
        // layout and leaves the board hidden.
        if (iStep > 0) { showBoard(); }
        // Clamping means progress 0 still renders step 1 text into the hidden views, and a value
        // such as 9 renders step 8.
        if (iStep < 1) { iStep = 1; }
        // The upper bound also keeps the "TU_0" + step resource names to one digit, so 8 gives
        // TU_08Title.
        if (iStep > 8) { iStep = 8; }

        ((SudokuBoardTutorial)findViewById(R.id.tutorial_sudokuBoard)).setTutorialStep(iStep);

        // Title
        int resourceID;
        try
        {
            // getIdentifier returns 0 when no such string exists, and setText(0) then throws
            // Resources.NotFoundException, which sends control to the catch block and shows
            // "Sudoku" instead.
            resourceID = getResources().getIdentifier("TU_0" + String.valueOf(iStep) + "Title", "string", SoodexApp.getAppPackage());
            ((TextView_Soodex)findViewById(R.id.tutorial_tvStepTitle)).setText(resourceID);
        }
        catch(Exception e)
        {
            ((TextView_Soodex)findViewById(R.id.tutorial_tvStepTitle)).setText("Sudoku");
            // The report names the missing resource and the package used for the lookup, which may
            // itself be null.
            SoodexApp.reportException(e, "RES: TU_0" + String.valueOf(iStep) + "Title\n" + "PKG :" + (SoodexApp.getAppPackage() != null ? SoodexApp.getAppPackage() : "null"));
        }

        // Description
        try { sDescription = getString(getResources().getIdentifier("TU_0" + String.valueOf(iStep) + "Description","string", SoodexApp.getAppPackage())); }
        catch(Exception e)
        {
            // Adds a Crashlytics breadcrumb with the step and language code; it has its own try so
            // a logging failure cannot skip the exception report below.
            try { FirebaseCrashlytics.getInstance().log("TutStep:" + String.valueOf(iStep) + " Lng:" + LanguageMgr.getLanguageCode(this));} catch(Exception ex){}
            SoodexApp.reportException(e, "RES: TU_0" + String.valueOf(iStep) + "Description\n" + "PKG :" + (SoodexApp.getAppPackage() != null ? SoodexApp.getAppPackage() : "null"));
            // Null here tells the switch below to use its built-in fallback text.
            sDescription = null;
        }

        // Colors
        int[] iColor = getStepColors(iStep);



        // Tutorial Stepping
        switch (iStep)
        {
            // Steps 1 and 3 share the same layout: three marked words, with the first made bold as
            // well as coloured.
            case 1:
            // Step 3 falls through into the step 1 branch, and the iStep check below keeps the
            // begin event tied to step 1 only.
            case 3:
                // Only step 1 may log TUTORIAL_BEGIN, and the flag stops a repeat when onResume
                // re-renders the same step.
                if (iStep == 1 && tutorialGameEventSent == false)
                {
                    // Logs the standard Firebase tutorial-begin event with no parameters.
                    FirebaseMgr.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null);
                    // Marking the event as sent here is what the saved instance state later
                    // carries across recreation.
                    tutorialGameEventSent = true;
                }
                // The fallback holds exactly three |...| pairs, matching the marker count passed
                // to parseMarkers on the next line.
                if (sDescription == null) { sDescription = "Sudoku rules are simple.\\nComplete with numbers from 1 to 9 only once per |row|, |column| and 3x3 |region|.\\n\\nWhile the game uses numbers, the deduction is not mathematical but logical."; }
                // Returns {text, start1, end1, start2, end2, start3, end3}. For "a |row| b" the
                // first bar is removed at index 2 and the second at index 5, giving "a row b" with
                // the span 2..5.
                String[] sResult = parseMarkers(sDescription,3);

                // The span is built on the cleaned text, so the marker indices line up with what
                // is displayed.
                SpannableString sStringSpannable = new SpannableString(sResult[0]);
                // The description must contain at least the requested number of pairs, because any
                // index slot left null makes Integer.valueOf throw here, outside parseMarkers' own
                // catch.
                sStringSpannable.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(sResult[1]), Integer.valueOf(sResult[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The first marked word gets both the bold style and iColor[0], over the same
                // range.
                sStringSpannable.setSpan(new ForegroundColorSpan(iColor[0]),Integer.valueOf(sResult[1]),Integer.valueOf(sResult[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The second and third marked words are only coloured, not bolded.
                sStringSpannable.setSpan(new ForegroundColorSpan(iColor[1]),Integer.valueOf(sResult[3]),Integer.valueOf(sResult[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable.setSpan(new ForegroundColorSpan(iColor[2]),Integer.valueOf(sResult[5]),Integer.valueOf(sResult[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sStringSpannable);
                break;
                
            // Step 5 has three marked words, and in the default language order the second and
            // third both use the column colour.
            case 5:
                // This fallback holds three marker pairs, matching the count of 3 passed to
                // parseMarkers below.
                if (sDescription == null) { sDescription = "When a cell can only contain one number, that number is a \"sole candidate\". This happens when all the other numbers, except the candidate, already exist in the same |row| or |column|.\\n\\nIn this example, the marked cell can only contain the number 1, since the other numbers were used in the same |column|."; }
                // With a count of 3 the result array has seven slots, for the text and three
                // start/end pairs.
                String[] sResult5 = parseMarkers(sDescription,3);

                // The span is built on the cleaned text, so the marker indices line up with what
                // is displayed.
                SpannableString sStringSpannable5 = new SpannableString(sResult5[0]);
                // As in steps 1 and 3, only the first marked word is made bold.
                sStringSpannable5.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(sResult5[1]), Integer.valueOf(sResult5[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable5.setSpan(new ForegroundColorSpan(iColor[0]),Integer.valueOf(sResult5[1]),Integer.valueOf(sResult5[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable5.setSpan(new ForegroundColorSpan(iColor[1]),Integer.valueOf(sResult5[3]),Integer.valueOf(sResult5[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable5.setSpan(new ForegroundColorSpan(iColor[2]),Integer.valueOf(sResult5[5]),Integer.valueOf(sResult5[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sStringSpannable5);
                break;
                
            // Step 6 has only two marked words, both in the region colour, so iColor[2] and the
            // later slots are not read.
            case 6:
                // This fallback holds two marker pairs, matching the count of 2 passed to
                // parseMarkers below.
                if (sDescription == null) { sDescription = "Another variant of the sole candidate happens when all the other numbers, except the candidate, already exist in the same |region|.\\n\\nIn this example, the marked cell can only contain the number 1, since the other numbers were used in the same |region|."; }
                // A count of 2 yields five slots: the text, then two start/end pairs.
                String[] sResult6 = parseMarkers(sDescription,2);
                // The span is built on the cleaned text, so the marker indices line up with what
                // is displayed.
                SpannableString sStringSpannable6 = new SpannableString(sResult6[0]);
                // The first marked word is bold and region-coloured, and the second gets the
                // region colour only.
                sStringSpannable6.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(sResult6[1]), Integer.valueOf(sResult6[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable6.setSpan(new ForegroundColorSpan(iColor[0]),Integer.valueOf(sResult6[1]),Integer.valueOf(sResult6[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable6.setSpan(new ForegroundColorSpan(iColor[1]),Integer.valueOf(sResult6[3]),Integer.valueOf(sResult6[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sStringSpannable6);
                break;

            // Step 7 marks six words, which is why getStepColors returns an array of six.
            case 7:
                // This fallback holds six marker pairs, matching the count of 6 passed to
                // parseMarkers below.
                if (sDescription == null) { sDescription = "The most complex variant occurs when all other numbers, except the candidate, already exist in the same |row| or |column| or |region|.\\n\\nIn this example, the marked cell can only contain the number 1, since the other numbers were used in the same |row| or |column| or |region|."; }
                // A count of 6 yields thirteen slots, indices 0 to 12, read in pairs below.
                String[] sResult7 = parseMarkers(sDescription,6);
                // The span is built on the cleaned text, so the marker indices line up with what
                // is displayed.
                SpannableString sStringSpannable7 = new SpannableString(sResult7[0]);

                // Only the first of the six marked words is made bold.
                sStringSpannable7.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(sResult7[1]), Integer.valueOf(sResult7[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The six colours are applied to the six marked words in the order they appear in
                // the text.
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[0]),Integer.valueOf(sResult7[1]),Integer.valueOf(sResult7[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[1]),Integer.valueOf(sResult7[3]),Integer.valueOf(sResult7[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[2]),Integer.valueOf(sResult7[5]),Integer.valueOf(sResult7[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[3]),Integer.valueOf(sResult7[7]),Integer.valueOf(sResult7[8]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[4]),Integer.valueOf(sResult7[9]),Integer.valueOf(sResult7[10]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable7.setSpan(new ForegroundColorSpan(iColor[5]),Integer.valueOf(sResult7[11]),Integer.valueOf(sResult7[12]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sStringSpannable7);
                break;

            // Step 8 is the last step: it colours four marked words and turns the Next control
            // into the final play action.
            case 8:
                // This fallback holds four marker pairs, matching the count of 4 passed to
                // parseMarkers below.
                if (sDescription == null) { sDescription = "The easiest way to start a Sudoku is by scanning |rows| and |columns| within each |region| to eliminate numbers and cells until finding a cell that can only contain a particular number.\\n\\nIn this example, we will perform the scanning of number 9 to determine the only cell in the |region| where this value can be placed."; }
                // A count of 4 yields nine slots, indices 0 to 8.
                String[] sResult8 = parseMarkers(sDescription,4);
                // The span is built on the cleaned text, so the marker indices line up with what
                // is displayed.
                SpannableString sStringSpannable8 = new SpannableString(sResult8[0]);

                // Only the first marked word is made bold; the other three are only coloured.
                sStringSpannable8.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(sResult8[1]), Integer.valueOf(sResult8[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable8.setSpan(new ForegroundColorSpan(iColor[0]),Integer.valueOf(sResult8[1]),Integer.valueOf(sResult8[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable8.setSpan(new ForegroundColorSpan(iColor[1]),Integer.valueOf(sResult8[3]),Integer.valueOf(sResult8[4]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable8.setSpan(new ForegroundColorSpan(iColor[2]),Integer.valueOf(sResult8[5]),Integer.valueOf(sResult8[6]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sStringSpannable8.setSpan(new ForegroundColorSpan(iColor[3]),Integer.valueOf(sResult8[7]),Integer.valueOf(sResult8[8]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sStringSpannable8);
                ((ImageView) findViewById(R.id.tutorial_ivBtnNext)).setImageResource(R.drawable.icb_play);
                ((ImageView) findViewById(R.id.tutorial_ivBtnNext)).setRotationY(0);
                ((TextView_Soodex) findViewById(R.id.tutorial_tvBtnNext)).setText(R.string.TU_option03Button);
                // Skip is hidden on the final step because the next click on Next already ends the
                // tutorial.
                findViewById(R.id.tutorial_layBtnSkip).setVisibility(View.GONE);
                break;

            // Steps 2 and 4 show plain text with no markers, and a failed lookup leaves the
            // description empty.
            default:
                ((TextView_Soodex) findViewById(R.id.tutorial_tvStepDescription)).setText(sDescription == null ? "" : sDescription);
                break;
        }
    }

    /* ============================================================================================================================================
    /* showBoard                                                                                                                                  =
    /* ============================================================================================================================================*/
    private void showBoard()
    {
        // Hides the intro choice panel and reveals every view that the stepping UI needs.
        findViewById(R.id.tutorial_layAboutYou).setVisibility(View.GONE);
        findViewById(R.id.tutorial_laySudokuBoardLock).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial_sudokuBoard).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial_tvStepTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial_svStep).setVisibility(View.VISIBLE);
        findViewById(R.id.tutorial_layButtons).setVisibility(View.VISIBLE);
    }

    // endregion

    // region ================================================ Navigation Routines =========================================================================
    /* ============================================================================================================================================
    /* finishTutorial                                                                                                                                   =
    /* ============================================================================================================================================*/
    private void finishTutorial()
    {
        // Analytics calls sit inside the try so that a logging failure never stops the activity
        // from finishing.
        try
        {
            // A skipped run returns RESULT_CANCELED with no data.
            if (skipped == true)
            {
                FirebaseMgr.logPrefixedEvent("sdx_tutorialSkipped", null);
                // Uses the platform cancelled code, so the caller receives no result intent.
                setResult(RESULT_CANCELED);
            }
            else
            {
                // Only a run that reaches the end through Next logs the completed event.
                FirebaseMgr.logPrefixedEvent("sdx_tutorialCompleted", null);
                // Only this path attaches an Intent, carrying the result field as an extra.
                Intent intent = new Intent();
                intent.putExtra("css.g_TA_res",result);
                // The result set here is what the starting activity receives once finish() runs
                // below.
                setResult(RESULT_OK,intent);
            }
            // TUTORIAL_COMPLETE is logged on both the skipped and the completed paths.
            FirebaseMgr.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null);
        }
        catch(Exception e) { SoodexApp.logException(e); }
        // Sits outside the try, so the activity closes even when analytics throws.
        finish();
    }
    /* ============================================================================================================================================
    /* getStepColors                                                                                                                              =
    /* ============================================================================================================================================*/
    private int[] getStepColors(int aStep)
    {
        // Has six slots for step 7's six markers, and they start at zero. Steps 2 and 4 therefore
        // get all zeros, which showStep never reads.
        int[] iColor = new int[6];
        // Colours are bound to marker positions in the text, so language ids whose strings place
        // the row, column and region words in another order get a permuted array.
        switch (aStep)
        {
            case 1:
                // Colour order for step 1 depends on the current language id.
                switch(LanguageMgr.getLanguageId(this))
                {
                    // Step 1 default order: rows, columns, regions.
                    default:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                    // Language id 14 puts the region colour first for step 1.
                    case 14:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_cols);
                        break;
                    // Language id 9 reverses the step 1 order to regions, columns, rows.
                    case 9:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        break;
                }
                break;
            // Step 3 has only one alternate order, keyed on language id 9.
            case 3:
                // Colour order for step 3 depends on the current language id.
                switch(LanguageMgr.getLanguageId(this))
                {
                    default:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                    case 9:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                }
                break;

            // Step 5 has only one alternate order, keyed on language id 9.
            case 5:
                // Colour order for step 5 depends on the current language id.
                switch(LanguageMgr.getLanguageId(this))
                {
                    default:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_cols);
                        break;
                    case 9:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_cols);
                        break;
                }
                break;

            // Step 6 uses the region colour for both markers whatever the language, so it has no
            // language switch.
            case 6:
                iColor[0] = getResources().getColor(R.color.sdx_tutorial_regions);
                iColor[1] = getResources().getColor(R.color.sdx_tutorial_regions);
                break;

            // Step 7 repeats a three-colour cycle twice to match its six markers, and language id
            // 9 swaps the first two colours of each cycle.
            case 7:
                // Colour order for step 7 depends on the current language id.
                switch(LanguageMgr.getLanguageId(this))
                {
                    default:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[3] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[4] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[5] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                    case 9:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[3] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[4] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[5] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                }
                break;

            // Step 8 has three orders: a region-first group of language ids, id 9, and the
            // default.
            case 8:
                // Colour order for step 8 depends on the current language id.
                switch(LanguageMgr.getLanguageId(this))
                {
                    // Ids 6, 10, 14, 19 and 20 all share the region, rows, columns, region order.
                    case 6:
                    case 10:
                    case 14:
                    case 19:
                    case 20:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[3] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                    case 9:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[3] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                    // The default for step 8 ends with two region colours in a row.
                    default:
                        iColor[0] = getResources().getColor(R.color.sdx_tutorial_text_rows);
                        iColor[1] = getResources().getColor(R.color.sdx_tutorial_cols);
                        iColor[2] = getResources().getColor(R.color.sdx_tutorial_regions);
                        iColor[3] = getResources().getColor(R.color.sdx_tutorial_regions);
                        break;
                }
                break;
        }

        // Slots that no case assigned stay 0.
        return iColor;
    }
    /* ============================================================================================================================================
    /* parseMarkers                                                                                                                               =
    /* ============================================================================================================================================*/
    // Strips each |...| marker pair; returns the clean text followed by the start/end index of every marked span.
    private String[] parseMarkers(String aDescription, int aMarkersCount)
    {
        // The next slot to fill; slot 0 is reserved for the cleaned text.
        int iMarkerIndex = 1;

        // For n markers the array has 1 + 2n slots, so 3 markers give 7.
        String[] sResult = new String[1 + aMarkersCount*2];
        // Any failure is logged and the partly filled array is still returned.
        try {
            // Each pass removes one opening bar and its matching closing bar, working from the
            // left.
            for (int iMarkerCount = 0; iMarkerCount < aMarkersCount; iMarkerCount++) {
                // Found in text whose earlier bars are already gone, so the index is already valid
                // in the final string.
                int iStart = aDescription.indexOf("|");
                // Removes the opening bar, which shifts every later character left by one.
                aDescription = aDescription.substring(0, iStart) + aDescription.substring(iStart + 1, aDescription.length());
                // Measured after that shift, so this is directly the exclusive end of the marked
                // word.
                int iEnd = aDescription.indexOf("|");
                // Removes the closing bar.
                aDescription = aDescription.substring(0, iEnd) + aDescription.substring(iEnd + 1, aDescription.length());
                // Refreshed on every pass. With a count of 0 it is never set and stays null.
                sResult[0] = aDescription;
                // Start and end are stored as strings in consecutive slots and are parsed back
                // with Integer.valueOf by the caller.
                sResult[iMarkerIndex++] = String.valueOf(iStart);
                // If a pass finds no bar, indexOf gives -1 and substring throws, so this pair and
                // all later pairs keep null slots.
                sResult[iMarkerIndex++] = String.valueOf(iEnd);
            }
        } catch (Exception e) {SoodexApp.logDebug("SpanError",e.getMessage());SoodexApp.logException(e);   }


        // Slot 0 holds the text as cleaned after the last complete pair.
        return sResult;
    }

    //endregion

    // region ================================================ Generic Routines ============================================================================
    /* ============================================================================================================================================
    /* hideSystemUi                                                                                                                               =
    /* ============================================================================================================================================*/
    private void hideSystemUi()
    {
        // Sticky immersive mode lets a swipe bring the bars back for a short time. onCreate and
        // onResume both call this, so fullscreen is re-applied whenever the activity returns.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
    }
    /* ============================================================================================================================================
    /* setupButtons                                                                                                                               =
    /* ============================================================================================================================================*/
    private void setupButtons()
    {
        // Starts the full tutorial from step 1.
        findViewById(R.id.tutorial_tvBtnTutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Each button handler plays the click sound before doing anything else.
                SoodexApp.getSoundMgr().playClickSound();
                // Progress must be stored before showStep, because showStep reads it back from
                // TutorialMgr.
                TutorialMgr.setTutorialProgress(1);
                // Because progress is now above 0, showStep also calls showBoard.
                showStep();
                // Path-choice analytics are only logged while the user is at level 1.
                if (UserMgr.getCurrentLevel() == 1) { FirebaseMgr.logPrefixedEvent("tut_full", null); }
            }
        });
        // Jumps straight to the solving techniques at step 5, skipping the rules steps.
        findViewById(R.id.tutorial_tvBtnTechniques).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoodexApp.getSoundMgr().playClickSound();
                // Progress must be stored before showStep below, which reads it back.
                TutorialMgr.setTutorialProgress(5);
                // -1 means no difficulty was chosen yet, and this path defaults it to 1.
                if (UserMgr.getSelectedDifficulty() == -1) { UserMgr.setSelectedDifficulty(1); }
                if (UserMgr.getCurrentLevel() == 1) { FirebaseMgr.logPrefixedEvent("tut_tech", null); }
                showStep();
                showBoard();
            }
        });
        // Leaves the tutorial at once and marks it as skipped, so the caller gets RESULT_CANCELED.
        findViewById(R.id.tutorial_tvBtnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoodexApp.getSoundMgr().playClickSound();
                // Clears the gameplay tutorial so that later checks in TutorialMgr treat it as
                // done.
                TutorialMgr.clearTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                skipped = true;
                // Defaults an unset difficulty to 2, where the techniques path uses 1.
                if (UserMgr.getSelectedDifficulty() == -1) { UserMgr.setSelectedDifficulty(2); }
                if (UserMgr.getCurrentLevel() == 1) { FirebaseMgr.logPrefixedEvent("tut_play", null); }
                finishTutorial();
            }
        });
        // Asks for confirmation before skipping; onBackPressed also routes here by calling
        // performClick.
        findViewById(R.id.tutorial_ivBtnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view)
            {
                SoodexApp.getSoundMgr().playClickSound();
                YesNoDialog dialog = new YesNoDialog();
                Bundle      bundle = new Bundle();

                // YesNoDialog reads the arguments under these keys; the numeric type value is
                // passed through as it stands.
                bundle.putInt("dialogType", 5);
                bundle.putString("dialogTitle", getString(R.string.TU_skipConfirmationTitle));
                bundle.putString("dialogText", getString(R.string.TU_skipConfirmationDescription));

                dialog.setArguments(bundle);
                // Only a YES result acts. Any other result leaves progress and the skipped flag
                // unchanged.
                dialog.setCallback(new YesNoDialog.YesNoDialog_Callbacks()
                {
                    @Override
                    public void onDialogResult(int result)
                    {
                        // The comparison uses the YesNoDialog constant exactly as it is spelled.
                        if (result == YesNoDialog.DIAGLOG_RES_YES)
                        {
                            // The order mirrors the Play button: set the flag, clear the tutorial,
                            // then finish.
                            skipped = true;
                            TutorialMgr.clearTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                            finishTutorial();
                        }
                    }
                });
                // The fixed tag lets showDialog replace an earlier confirmation instead of
                // stacking a second one. The dialog is animated but not added to the back stack.
                showDialog(dialog, "css.g_YND", false, true);
            }
        });
        // Advances one step at a time, and after step 8 it ends the tutorial as completed.
        findViewById(R.id.tutorial_ivBtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                SoodexApp.getSoundMgr().playClickSound();
                // After step 8 this gives 9, which takes the finishing branch below.
                int iStep = TutorialMgr.getTutorialProgress() + 1;

                // Steps up to 8 are stored and rendered.
                if (iStep <= 8)
                {
                    // Progress must be stored before showStep, because showStep reads it back from
                    // TutorialMgr.
                    TutorialMgr.setTutorialProgress(iStep);
                    showStep();
                }
                else
                {
                    // skipped is still false here, so finishTutorial reports RESULT_OK with the
                    // result extra.
                    TutorialMgr.clearTutorial(TutorialMgr.Tutorial.GAMEPLAY);
                    finishTutorial();
                }
            }
        });
    }
    /**
     * Its public void method(View) form is the signature a layout's android:onClick attribute can
     * bind to; the body does nothing.
     */
    public void dummy_OnClick(View view)
    {
        // Intentionally empty.
    }

    // endregion
    // region ================================================ Activity routines ===========================================================================
    /* ============================================================================================================================================
    /* onBackPressed                                                                                                                              =
    /* ============================================================================================================================================*/
    @Override public void onBackPressed() { if (TutorialMgr.shouldShowTutorial(TutorialMgr.Tutorial.GAMEPLAY) == false) { findViewById(R.id.tutorial_ivBtnSkip).performClick(); } else { super.onBackPressed(); } }
    /* ============================================================================================================================================
    /* onCreate                                                                                                                                   =
    /* ============================================================================================================================================*/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The framework requires super.onCreate to run first.
        super.onCreate(savedInstanceState);
        // Records the activity's class name with the crash reporter.
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // Applies the chosen language before any resource strings are read.
        LanguageMgr.applyLanguage(this);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Hides the status bar through the window flags as well as through hideSystemUi.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        // Sets the title from the app_name string.
        setTitle(R.string.app_name);

        // Set before setContentView so the layout is inflated with the tutorial theme.
        setTheme(R.style.Theme_Tutorial);
        // The language is applied a second time here, after the theme change and before inflation.
        LanguageMgr.applyLanguage(this);

        // Set Content
        try { setContentView(R.layout.activity_tutorial); }
        catch (OutOfMemoryError e)
        {
            // The same toast text is shown for an out-of-memory error and for any other inflation
            // failure.
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            // finish() is called before the early return so the activity closes without any views.
            finish();
            // Asks the VM to collect garbage after the failed inflation.
            System.gc();
            SoodexApp.logException(e);
            // Returning here skips setupButtons, whose findViewById calls would find no views.
            return;
        }
        catch (Exception e)
        {
            // Any other inflation failure gets the same handling as running out of memory.
            SoodexApp.showToast(this, getString(R.string.errmsg_low_memory));
            finish();
            System.gc();
            SoodexApp.logException(e);
            // Returning here skips setupButtons, which needs the inflated layout.
            return;
        }

        // Runs only after the layout exists, and the first render waits for onResume.
        setupButtons();
    }
    /* ============================================================================================================================================
    /* onPause                                                                                                                                    =
    /* ============================================================================================================================================*/
    @Override
    protected void onPause()
    {
        // The framework requires super.onPause to be called.
        super.onPause();
        // Pauses the music that onResume starts.
        SoodexApp.getSoundMgr().pauseMusic();
    }
    /* ============================================================================================================================================
    /* onRestoreInstanceState                                                                                                                     =
    /* ============================================================================================================================================*/
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Restores the framework state before the field is read back.
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag so a recreated activity does not log TUTORIAL_BEGIN a second time.
        if (savedInstanceState != null) { tutorialGameEventSent = savedInstanceState.getBoolean("tutorialGameEventSent", false); }
    }
    /* ============================================================================================================================================
    /* onResume                                                                                                                                   =
    /* ============================================================================================================================================*/
    @Override
    protected void onResume()
    {
        // The framework requires super.onResume to be called.
        super.onResume();

        // Music restarts on every resume, paired with the pause in onPause.
        SoodexApp.getSoundMgr().playMusic(1);
        // The first render happens here rather than in onCreate, and every return to the activity
        // re-renders from the stored progress.
        showStep();
        // Re-applies immersive mode, which can be lost while the activity is in the background.
        hideSystemUi();
    }
    /* ============================================================================================================================================
    /* onSaveInstanceState                                                                                                                        =
    /* ============================================================================================================================================*/
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The flag is written before calling super so it is part of the saved bundle.
        outState.putBoolean("tutorialGameEventSent", tutorialGameEventSent);
        // Lets the framework save its own state as well.
        super.onSaveInstanceState(outState);
    }
    /* ============================================================================================================================================
    /* showDialog                                                                                                                                 =
    /* ============================================================================================================================================*/
    public void showDialog(DialogFragment aDialog, String aDialogTag, boolean aAddToBackStack, boolean aAnimate)
    {
        // Removal, animation, back stack and show all go through this one transaction.
        FragmentTransaction transactionDialog   = getSupportFragmentManager().beginTransaction();
        // Looks for a dialog already showing under the same tag.
        Fragment            dialogOld           = getSupportFragmentManager().findFragmentByTag(aDialogTag);

        // Removes any existing fragment with the same tag in the same transaction, so only one
        // copy is shown.
        if (dialogOld != null)   { transactionDialog.remove(dialogOld); }
        // The four animations cover enter, exit, pop-enter and pop-exit.
        if (aAnimate == true)    { transactionDialog.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out); }
        // When added, the back button pops the dialog transaction.
        if (aAddToBackStack)     { transactionDialog.addToBackStack(null); }
        // show(transaction, tag) adds the dialog under the tag and commits the transaction; a
        // failure is only logged and no dialog appears.
        try                      { aDialog.show(transactionDialog, aDialogTag); }
        catch (Exception e)      { SoodexApp.logException(e); }
    }
    //endregion
}
