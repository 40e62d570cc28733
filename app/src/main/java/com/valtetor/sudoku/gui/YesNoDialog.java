/*
 * Builds one of six message dialogs on a shared layout, chosen in onViewCreated by the int
 * argument "dialogType"; an unknown type dismisses at once. Three types open a store page, the
 * exit type finishes the hosting activity, and the previous-game and custom types record which
 * button was pressed. The caller registers a callback with setCallback. onDismiss hands it the
 * recorded result, which is 0 when no result button was pressed, and then clears it, so each
 * registration is reported at most once.
 */
package com.valtetor.sudoku.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class YesNoDialog extends SDX_DialogFragment {

	/**
	 * Receives DIAGLOG_RES_YES, DIAGLOG_RES_NO, DIAGLOG_RES_OK or 0. Types 1, 2, 3 and 6 never set
	 * a result, so their callback always gets 0.
	 */
	public interface YesNoDialog_Callbacks {
		public void onDialogResult(int result);
	}

	// Dialog results.
	public static final int DIAGLOG_RES_YES		= 1;
	/**
	 * These three values are the only ones ever assigned to result; its initial 0 marks a
	 * dismissal without a result button.
	 */
	public static final int DIAGLOG_RES_NO		= 2;
	public static final int DIAGLOG_RES_OK		= 3;

	// Dialog callbacks.
	YesNoDialog_Callbacks callback;

	// Result of the dialog.
	private int result = 0;

	// Buttons mode.
	private int buttonMode = 0;		// 0=YesNo, otherwise OK

	// Texts.
	private String title;
	/**
	 * Both are read only by setupCustomDialog. A null title hides the title view, while
	 * description goes to setText unchecked.
	 */
	private String description;

	/**
	 * Set dialog callback.
	 */
	public void setCallback(YesNoDialog_Callbacks callback) {
		// The callback is not stored in the arguments, so it has to be set on each new instance;
		// onDismiss clears it after one call.
		this.callback = callback;
	}

	/**
	 * Create dialog content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SoodexApp.recordCrashMessage(getClass().getSimpleName());
		return inflater.inflate(R.layout.dialog_yes_no, container, false);
	}

	/**
	 * On dismiss dialog.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (callback != null) {
			// Runs after the button handlers, which assign result before calling dismiss, so the
			// chosen value is the one delivered here.
			callback.onDialogResult(result);
		};
		callback = null;
	}

	/**
	 * On dialog created.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Get dialog type.
		switch (getArguments().getInt("dialogType")) {
			// Types are 1 exit, 2 new version, 3 Google, 4 previous game, 5 custom and 6 update. A
			// missing key reads as 0 and so falls to the default branch.
			case 1:
				setupExitDialog(view);
				break;

			case 2:
				setupNewVersionDialog(view);
				break;

			case 3:
				setupGoogleDialog(view);
				break;

			case 4:
				setupPreviousGameDialog(view);
				break;

			case 5:
				title = getArguments().getString("dialogTitle");
				description = getArguments().getString("dialogText");
				// Any non-zero value selects the single OK button; 0, which is also the value when
				// the key is absent, gives Yes and No.
				buttonMode = getArguments().getInt("dialogBtns");
				setupCustomDialog(view);
				break;

			case 6:
				setupUpdateDialog(view);
				break;

			default:
				// No content is set up for an unknown type; the dialog closes right after its view
				// is created.
				this.dismiss();
		}
	}

	/**
	 * Setup exit dialog.
	 */
	private void setupExitDialog(View view) {
		// Any failure during setup logs the exception through SoodexApp.logException and closes the dialog instead of
		// leaving it half built.
		try {
			// Set title.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.EXIT_title);	

			// Set description.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.EXIT_description);

			// Yes button.
			getView().findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					// Window animations are cleared so the dialog has no exit animation while the
					// activity finishes underneath it.
					getDialog().getWindow().setWindowAnimations(0);
					getActivity().finish();
				}
			});

			// No button.
			getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					try {
						// Exceptions from dismiss are swallowed so a tap never ends in a crash;
						// the same wrapping recurs throughout this class.
						dismiss();
					} catch (Exception e) {};
				}
			});
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}		
	}

	/**
	 * Setup new version dialog.
	 */
	private void setupNewVersionDialog(View view) {
		// Any "%s" in the description string is replaced with the app name by plain text
		// replacement, not by format arguments, so other specifiers stay literal.
		try {
			// Set title.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NV_title);	

			// Set description.
			String txt = getString(R.string.NV_description).replace("%s", getString(R.string.app_name));
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(txt);

			// Yes button.
			view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					// When SoodexApp.isNetworkAvailable() is false, only an error toast is shown and the dialog stays open.
					if (SoodexApp.isNetworkAvailable()) {
						// Declared outside the try so the fallback can reuse the same intent,
						// flags included, with only its data changed.
						Intent i = null;
						try {
							// First tries the market: scheme, which needs an app that handles it;
							// when none does, startActivity throws and control moves to the web
							// URL below.
							i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackage()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(i);
						}
						catch (Exception e) {
							try {
								// Falls back to the store's https page, which a browser can open;
								// if this also fails, the error is logged and the dialog
								// dismissed.
								i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackage()));
								getActivity().startActivity(i);
							}
							catch (Exception e2) {
								// Log error.
								SoodexApp.logException(e2);

								// Dismiss dialog.
								try {
									dismiss();
								} catch (Exception e3) {};
							}
						}

						try {
							// Reached after the launch attempts whatever their outcome, so the
							// dialog closes once the store page opens or both attempts have
							// failed.
							dismiss();
						} catch (Exception e) {};
					} else {
						((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.ws_no_internet));
					}
				}
			});

			// No button.
			getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					try {
						dismiss();
					} catch (Exception e) {};
				}
			});			
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}		
	}

	/**
	 * Setup update dialog.
	 */
	private void setupUpdateDialog(View view) {
		// Follows the same flow as the new-version dialog, with the OV_ texts and a red title.
		try {
			// Set title.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.OV_title);
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setTextColor(Color.RED);			

			// Set description.
			String txt = getString(R.string.OV_description).replace("%s", getString(R.string.app_name));
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(txt);

			// Yes button.
			view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					// Without a network only the error toast is shown and the dialog stays open;
					// the cast requires the host to be MainActivity.
					if (SoodexApp.isNetworkAvailable()) {
						Intent i = null;
						try {
							i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackage()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(i);
						}
						catch (Exception e) {
							try {
								i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackage()));
								getActivity().startActivity(i);
							}
							catch (Exception e2) {
								// Log error.
								SoodexApp.logException(e2);

								// Dismiss dialog.
								try {
									dismiss();
								} catch (Exception e3) {};
							}
						}

						try {
							dismiss();
						} catch (Exception e) {};
					} else {
						((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.ws_no_internet));
					}
				}
			});

			// No button.
			getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					try {
						dismiss();
					} catch (Exception e) {};
				}
			});			
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}
	}

	/**
	 * Setup Google dialog.
	 */
	private void setupGoogleDialog(View view) {
		// Uses the NPN_ texts with a red title; unlike the other two store dialogs, its target
		// package can differ from the running app's.
		try {
			// Set title.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NPN_title);	
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setTextColor(Color.RED);		

			// Set description.
			String txt;
			// The description text depends on whether UserMgr.getAccountKey() returns null.
			if (UserMgr.getAccountKey() != null) {
				txt = getString(R.string.NPN_descriptionGoogleConnected).replace("%s", getString(R.string.app_name));
			} else {
				txt = getString(R.string.NPN_descriptionGoogleDisconnected).replace("%s", getString(R.string.app_name));
			}
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(txt);

			// Yes button.
			view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					if (SoodexApp.isNetworkAvailable()) {
						Intent i = null;
						try {
							// The target package id comes from SoodexApp.getSpMgr().getString with key "sp_np001" rather
							// than from SoodexApp.getAppPackage() directly. It is fetched again for the web fallback.
							i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getSpMgr().getString("sp_np001", SoodexApp.getAppPackage())));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(i);
						}
						catch (Exception e) {
							try {
								i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getSpMgr().getString("sp_np001", SoodexApp.getAppPackage())));
								getActivity().startActivity(i);
							}
							catch (Exception e2) {
								// Log error.
								SoodexApp.logException(e2);

								// Dismiss dialog.
								try {
									dismiss();
								} catch (Exception e3) {};
							}	
						}

						try {
							dismiss();
						} catch (Exception e) {};
					} else {
						((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.ws_no_internet));
					}
				}
			});

			// No button.
			getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					try {
						dismiss();
					} catch (Exception e) {};
				}
			});			
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}		
	}

	/**
	 * Setup previous game dialog.
	 */
	private void setupPreviousGameDialog(View view) {
		// Yes records DIAGLOG_RES_YES, No records DIAGLOG_RES_NO, and any other dismissal leaves
		// 0.
		try {
			// Set title.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.GM_previousGameTitle);	

			// Set description.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.GM_previousGameDescription);			

			// Yes button.
			view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// result must be set before dismiss, because onDismiss reads it to call
						// the callback.
						result = DIAGLOG_RES_YES;
						dismiss();
					} catch (Exception e) {};
				}
			});

			// No button.
			getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					try {
						result = DIAGLOG_RES_NO;
						dismiss();
					} catch (Exception e) {};
				}
			});			
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}		
	}

	/**
	 * Setup custom dialog.
	 */
	private void setupCustomDialog(View view) {
		// Shows the caller's title and text and, depending on buttonMode, either the Yes/No pair
		// or a single OK button.
		try {
			// Set title.
			if (title != null) {
				((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvTitle)).setText(title);	
			} else {
				// A null title takes the title view out of the layout rather than showing it
				// empty.
				view.findViewById(R.id.dial_yes_no_tvTitle).setVisibility(View.GONE);
			}

			// Set description.
			((TextView_Soodex)view.findViewById(R.id.dial_yes_no_tvDescription)).setText(description);

			// Buttons mode.
			if (buttonMode == 0) {		// YesNo.
				// Yes button.
				getView().findViewById(R.id.dial_yes_no_layBtnYesNo).setVisibility(View.VISIBLE);
				// Both button rows are set explicitly, so the custom dialog does not depend on
				// which row the layout shows by default.
				getView().findViewById(R.id.dial_yes_no_layBtnOK).setVisibility(View.GONE);
				view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playClickSound();
						try {
							result = DIAGLOG_RES_YES;
							dismiss();
						} catch (Exception e) {};
					}
				});

				// No button.
				getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playClickSound();
						try {
							result = DIAGLOG_RES_NO;
							dismiss();
						} catch (Exception e) {};
					}
				});	
			} else {					// OK.
				// OK button.
				getView().findViewById(R.id.dial_yes_no_layBtnYesNo).setVisibility(View.GONE);
				getView().findViewById(R.id.dial_yes_no_layBtnOK).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.dial_yes_no_tvBtnOK).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playClickSound();
						try {
							// OK is the only result possible in this mode, apart from 0 for a
							// dismissal without a tap.
							result = DIAGLOG_RES_OK;
							dismiss();
						} catch (Exception e) {};
					}
				});	
			}
		}
		catch (Exception e) {
			// Log error.
			SoodexApp.logException(e);

			// Dismiss dialog.
			try {
				dismiss();
			} catch (Exception e2) {};
		}
	}
}
