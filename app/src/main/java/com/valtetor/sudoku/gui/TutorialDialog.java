/*
 * Shows one tutorial page in a dialog fragment and tells the hosting activity when it closes.
 * onAttach binds the activity as the callback. onViewCreated reads the tutorial ordinal from the
 * arguments, wires the close button, and fills the texts and an optional example image, whose
 * resource names are found through a prefix built from that ordinal. Any dismissal passes the
 * shown tutorial to the callback once and then drops the reference.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku2.R;

import java.util.Locale;

public class TutorialDialog extends SDX_DialogFragment {
    public interface TutorialDialog_Callbacks {
        void onTutorialClosed(TutorialMgr.Tutorial tutorial);
    }

    private TutorialDialog_Callbacks callbacks;

    /**
     * Set in onViewCreated from the arguments; it stays null if the dialog is dismissed before its
     * view is created, and is passed on to onTutorialClosed as it is.
     */
    private TutorialMgr.Tutorial tutorial;

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        try {
            // Rethrown with a message naming the context, so a host that does not implement the
            // interface fails at attach time rather than on dismiss.
            callbacks = (TutorialDialog_Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TutorialDialog_Callbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_tutorial, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callbacks != null) {
            callbacks.onTutorialClosed(tutorial);
        }
        // Cleared so a second onDismiss before the next onAttach does not report the same tutorial
        // again.
        callbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindCloseButton(view);

        // The int argument "tutorialKey" is a Tutorial ordinal. A missing key reads as 0, the
        // first tutorial. A value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        tutorial = TutorialMgr.Tutorial.values()[getArguments().getInt("tutorialKey")];
        populateContent(view);
    }

    /**
     * Close button.
     */
    private void bindCloseButton(View view) {
        view.findViewById(R.id.dial_tutorial_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
    }
    
    /**
     * Fills texts and example image from the tutorial's resources.
     */
    private void populateContent(View view) {
        // Builds a zero-padded ordinal, e.g. ordinal 3 gives "TUD_03_", so the title string is
        // named TUD_03_Title; Locale.US keeps the digits ASCII on any device locale.
        String tutorial_prefix = "TUD_" + String.format(Locale.US, "%02d", tutorial.ordinal()) + "_";

        // Title.
        ((TextView_Soodex) view.findViewById(R.id.dial_tutorial_tvTitle)).setText(getResources().getIdentifier(tutorial_prefix + "Title", "string", SoodexApp.getAppPackage()));
        ((TextView_Soodex) view.findViewById(R.id.dial_tutorial_tvSubTitle)).setText(getResources().getIdentifier(tutorial_prefix + "SubTitle", "string", SoodexApp.getAppPackage()));
        ((TextView_Soodex) view.findViewById(R.id.dial_tutorial_tvDescription)).setText(getResources().getIdentifier(tutorial_prefix + "Description", "string", SoodexApp.getAppPackage()));

        // Is there a drawable?
        int drawable_res = 0;
        // getString on an identifier of 0 throws Resources.NotFoundException, so every tutorial
        // needs a _Drawable string, which may be empty. An empty value, or a name with no matching
        // drawable, leaves drawable_res at 0 and falls through to the theme attribute.
        String drawable_res_name = getString(getResources().getIdentifier(tutorial_prefix + "Drawable", "string", SoodexApp.getAppPackage()));
        if (drawable_res_name.length() > 0) {
            drawable_res = getResources().getIdentifier(drawable_res_name, "drawable", SoodexApp.getAppPackage());
        }

        // Not? Get attribute.
        if (drawable_res == 0) {
            drawable_res_name = getString(getResources().getIdentifier(tutorial_prefix + "Attr", "string", SoodexApp.getAppPackage()));
            if (drawable_res_name.length() > 0) {
                TypedValue typedValue = new TypedValue();
                // With resolveRefs true, references are followed. resourceId stays 0 when the
                // attribute is unknown or unset in the current theme, which leaves the image
                // hidden.
                getContext().getTheme().resolveAttribute(getResources().getIdentifier(drawable_res_name, "attr", SoodexApp.getAppPackage()), typedValue, true);
                drawable_res = typedValue.resourceId;
            }
        }

        // Got it?
        if (drawable_res != 0) {
            ((ImageView) view.findViewById(R.id.dial_tutorial_ivBtnExample)).setImageResource(drawable_res);

            // Is there a background drawable?
            int drawable_res_bg = 0;
            // Looks up the background in the same order as the image, a named drawable first and
            // then a theme attribute. This happens only once an image was found, so only tutorials
            // with an image need _DrawableBg, and _AttrBg when that yields nothing.
            drawable_res_name = getString(getResources().getIdentifier(tutorial_prefix + "DrawableBg", "string", SoodexApp.getAppPackage()));
            if (drawable_res_name.length() > 0) {
                drawable_res_bg = getResources().getIdentifier(drawable_res_name, "drawable", SoodexApp.getAppPackage());
            }

            // Not? Get attribute.
            if (drawable_res_bg == 0) {
                drawable_res_name = getString(getResources().getIdentifier(tutorial_prefix + "AttrBg", "string", SoodexApp.getAppPackage()));
                if (drawable_res_name.length() > 0) {
                    TypedValue typedValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(getResources().getIdentifier(drawable_res_name, "attr", SoodexApp.getAppPackage()), typedValue, true);
                    drawable_res_bg = typedValue.resourceId;
                }
            }
            if (drawable_res_bg != 0) {
                view.findViewById(R.id.dial_tutorial_ivBtnExample).setBackgroundResource(drawable_res_bg);
            }
        } else {
            // Neither source gave an image, so the view is removed from the layout instead of
            // leaving an empty frame.
            view.findViewById(R.id.dial_tutorial_ivBtnExample).setVisibility(View.GONE);
        }
    }
}
