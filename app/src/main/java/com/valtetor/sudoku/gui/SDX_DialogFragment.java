/*
 * Base class for full-screen dialogs that have no title and a transparent background, with an
 * optional entry animation and an optional listener called after dismissal. setupDialog makes the
 * window not focusable and fullscreen before it appears. Either show overload then calls
 * syncDecorFlags, which copies the activity's system UI visibility onto the dialog and makes it
 * focusable again. withoutAnimation only has an effect if it is called before show, because
 * animateIn is read in setupDialog. onStart stretches the window to fill the screen, and
 * onDestroyView unbinds the drawables under the dialog's root view.
 */
package com.valtetor.sudoku.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku2.R;

public abstract class SDX_DialogFragment extends DialogFragment {

	public interface onDismiss_Listener {
		/** Called after the dialog has been dismissed. */
		void onDialogDismissed();
	}

	/**
	 * Called from onDismiss after the base dismissal; it may be null, and then nothing is called.
	 */
	private onDismiss_Listener dismissListener;
	private boolean animateIn = true;

	/** Checks the current decor flags and syncs them to this dialog.<br>
	 * Also clears the FLAG_NOT_FOCUSABLE flag set in setupDialog(). */
	private void syncDecorFlags(FragmentManager manager) {
		try {
			// Runs the commit that show queued, so getDialog() returns the created dialog before
			// its window is changed.
			manager.executePendingTransactions();
			// Gives the dialog the same system UI flags as the activity, such as hidden bars, so
			// showing it does not change the bars.
			getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
			// Focus is allowed only after the flags above are copied, which ends the not-focusable
			// window set up in setupDialog.
			getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Returns this so it can be chained before show; it turns off the entry animation that
	 * setupDialog would otherwise set.
	 */
	public SDX_DialogFragment withoutAnimation() {
		this.animateIn = false;
		return this;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			SoodexTools.unbindDrawables(getView().findViewById(R.id.sdxDialog_rootView));
		} catch (Exception ignore) { }
		// Asks for garbage collection right after the view's drawables are released.
		System.gc();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (this.dismissListener != null) {
			this.dismissListener.onDialogDismissed();
		}
	}

	//region JAVA Override methods
	@Override
	public void onStart() {
		super.onStart();
		final Dialog dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			// Runs on every start so the dialog window fills the screen instead of wrapping its
			// content.
			dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	@Override
	public void setupDialog(Dialog dialog, int style) {
		super.setupDialog(dialog, style);

		// Keeps the window from taking focus when it first appears, until syncDecorFlags has
		// copied the activity's UI flags.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Keep a static fullscreen status bar.
		LanguageMgr.applyLanguage(getActivity()); // Apply the app language
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature has to come before content is added to the window, which setupDialog does
		// before that.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		if (animateIn) {
			dialog.getWindow().setWindowAnimations(R.style.anim_dialogIn); // Entry animation
		}

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Set transparent background and no title.
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Keeps the back stack id that the base show returns, so the decor sync can run before it
		// is returned.
		int r = super.show(transaction, tag);
		syncDecorFlags(getParentFragmentManager());
		return r;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		syncDecorFlags(manager);
	}
	//endregion
}
