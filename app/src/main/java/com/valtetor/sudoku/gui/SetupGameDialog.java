/*
 * Builds the settings dialog: account sign-in, sync, sound and music, tutorials, language, info
 * and account deletion. Every button gets its own click listener, and each one mostly hands off to
 * the hosting MainActivity or to the static SoodexApp and UserMgr managers. The view must exist
 * before anything else runs, so onViewCreated first fills in the current state with refreshContent
 * and then attaches the listeners with bindButtons. Several listeners dismiss this dialog before
 * opening another one, so only one settings dialog is visible at a time. The resync button is
 * disabled while a sync runs and is turned back on by updateResyncState.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class SetupGameDialog extends SDX_DialogFragment{

	/**
	 * Holds the hosting activity. It is set in onViewCreated before bindButtons runs, and the
	 * tutorial intent is built from it.
	 */
	private Context context;
	
	public boolean autoDismiss = true;
	
	/*
	 * Objects
	 */		
	View.OnClickListener toggleClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Only views that carry a tag are handled. The tag's string is the preference key, and
			// the toggle's new checked state is stored as a boolean under it.
			if (v.getTag() != null){
				SoodexApp.getSoundMgr().playClickSound();
				boolean toggle = ((ToggleButton)v).isChecked();
				SoodexApp.getSpMgr().putBoolean(v.getTag().toString(), toggle);
			}
		}
	};

	//Guards against re-entrant refreshes
	private boolean refreshing = false;

	/*
	 * Initialization
	 */

	private void bindButtons(){

		// Acts in two steps. If the options layout is hidden, the first press shows it again, and
		// only a press while it is visible dismisses the dialog.
		getView().findViewById(R.id.setupGame_btnClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				if (getView().findViewById(R.id.setupGame_LayOptions).getVisibility() == View.VISIBLE){
					dismiss();
				}else{
					getView().findViewById(R.id.setupGame_LayOptions).setVisibility(View.VISIBLE);
				}
			}			
		});

		getView().findViewById(R.id.setupGame_btnForceMute).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				SoodexApp.getSoundMgr().toggleForceMute();
			}
		});

		getView().findViewById(R.id.setupGame_btnResetTutorials).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				// The tutorial flags are reset before the tutorial activity starts. CLEAR_TOP
				// drops any activities above an existing instance, and NO_HISTORY keeps the
				// tutorial off the back stack once the user leaves it.
				TutorialMgr.resetAllTutorials();
				Intent intent = new Intent(context, TutorialActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);	

				dismiss();
			}			
		});

		getView().findViewById(R.id.setupGame_btnLanguage).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				// The dialog is dismissed before the language dialog is shown. The tag css.g_SLD
				// is the same one that SetupLanguageDialog later removes through removeFragment.
				dismiss();
				((MainActivity)getActivity()).showDialogFragment(new SetupLanguageDialog(), "css.g_SLD", false);
			}			
		});

		//Info Button
		getView().findViewById(R.id.setupGame_btnInfo).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				dismiss();
				((MainActivity)getActivity()).showDialogFragment(new InfoDialog(), "css.g_ID", false);
			}			
		});

		//Login Google Play button
		getView().findViewById(R.id.setupGame_btnSignIn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				((MainActivity)getActivity()).signInPlayGames(true);
			}			
		});
		
		//Login/Logout Mail
		getView().findViewById(R.id.setupGame_btnMailSignIn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				// Has three cases. With no aid code and player index 0 the user is logged out, so
				// login is shown. With both set, sign-out is confirmed first. Any mixed state,
				// such as an aid code with index 0, falls through to a forced resync.
				if (UserMgr.getAidCode() == null && UserMgr.getPlayerIndex() == 0){
					//Display the login window
					((MainActivity)getActivity()).showLoginIfNeeded();
					dismiss();
				}else if (UserMgr.getAidCode() != null && UserMgr.getPlayerIndex() > 0){
					//Display Sign Out question window
					YesNoDialog signOutDialog = new YesNoDialog();
					Bundle args = new Bundle();
					args.putInt("dialogType", 5);
					args.putString("dialogTitle", getString(R.string.SDX_login_signOut_title));
					args.putString("dialogText", getString(R.string.SDX_login_signOut_description));
					args.putInt("dialogBtns", 0);
					signOutDialog.setArguments(args);
					signOutDialog.setCallback(new YesNoDialog.YesNoDialog_Callbacks(){
						@Override
						public void onDialogResult(int result) {
							// Only a YES result acts. User data is wiped, the repair flag is set
							// and the databases are closed, all before the activity restart.
							if (result == YesNoDialog.DIAGLOG_RES_YES){
								//Signout and restart
								UserMgr.resetAllUserData();
								DBManager.setRepairFlag();
								DBManager.closeDatabases();

								((MainActivity)getActivity()).restartActivity();
							}
						}
					});
					((MainActivity)getActivity()).showDialogFragment(signOutDialog, "css.g_YND", false);
				}else{
					//Sync the current user
					SoodexApp.setSpareFlag(false);
					// The last sync time and the spare flag are cleared before syncUser runs, the
					// same preparation the resync button does.
					UserMgr.clearLastSyncTime();

					((MainActivity)getActivity()).syncUser();
					dismiss();
				}
			}			
		});

		//Logout Google Play
		getView().findViewById(R.id.setupGame_btnSignOut).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				((MainActivity)getActivity()).onAccountDeleted();
			}			
		});

		//Manage Google Play
		getView().findViewById(R.id.setupGame_btnManageSubscriptions).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				openUrl(getString(R.string.URL_GOOGLE_SUBSCRIPTIONS));
			}			
		});

		//Delete account
		getView().findViewById(R.id.setupGame_btnDeleteAccount).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				dismiss();
				((MainActivity)getActivity()).showDialogFragment(new DeleteAccountDialog(), "css.g_DAD", false);
			}			
		});
		
		//Sync button
		getView().findViewById(R.id.setupGame_btnResync).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				// The ad timer is reset on every press, even when there is no network or sync is
				// refused.
				AdsMgr.resetAdTimer();
				
				if (SoodexApp.isNetworkAvailable()){
					
					// While ads are enabled, a sync needs an aid code. With ads disabled, the sync
					// goes ahead even without one.
					if ((!SoodexApp.isAdsDisabled()) && (UserMgr.getAidCode()==null)){
						((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_authentication_reopen));						
					}else{
						// The button stays disabled until updateResyncState re-enables it, which
						// also happens on any refreshContent call.
						v.setEnabled(false);
						
						UserMgr.clearLastSyncTime();
						SoodexApp.setSpareFlag(false);		

						((MainActivity)getActivity()).syncUser();
						((MainActivity)getActivity()).submitAllLeaderboards();						
					}
				}else{
					//No Internet!
					((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
				}
			}
		});
		
		//Sound button
		getView().findViewById(R.id.setupGame_btnSound).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				SoodexApp.getSoundMgr().toggleSound();
				// The icons are redrawn right after the toggle so they match the sound manager's
				// new state.
				updateSoundAndMusicButtons();
			}
		});

		//Music button
		getView().findViewById(R.id.setupGame_btnMusic).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				SoodexApp.getSoundMgr().toggleMusic(1);
				updateSoundAndMusicButtons();
			}
		});		
	}
	
	/*
	 * Support Methods
	 */

	private void updateSoundAndMusicButtons(){
		// Each button takes its icon from the sound manager. The background switches to the
		// inverted drawable whenever that channel is disabled.
		ImageView view = (ImageView)getView().findViewById(R.id.setupGame_btnSound);
		view.setImageResource(SoodexApp.getSoundMgr().getSoundIcon());
		if (SoodexApp.getSoundMgr().isSoundEnabled()){
			view.setBackgroundResource(R.drawable.btn_common);
		}else{
			view.setBackgroundResource(R.drawable.btn_common_inv);
		}

		view = (ImageView)getView().findViewById(R.id.setupGame_btnMusic);
		view.setImageResource(SoodexApp.getSoundMgr().getMusicIcon());
		if (SoodexApp.getSoundMgr().isMusicEnabled()){
			view.setBackgroundResource(R.drawable.btn_common);
		}else{
			view.setBackgroundResource(R.drawable.btn_common_inv);
		}		
	}
	
	private void openUrl(String url){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the viewer open in its own task. Any failure, for example no app able
			// to handle the URL, is logged instead of thrown.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);        
		}catch (Exception ex){
			SoodexApp.logException(ex);
	    }
	}
	
	/*
	 * Interface Methods
	 */		
	
	public void refreshContent(){
		
		// If a refresh is already in progress, this call returns at once and changes nothing.
		if (refreshing) return;
		
		try{
			refreshing = true;
			
			((TextView_Soodex)getView().findViewById(R.id.setupGame_tvGameVersion)).setText(SoodexApp.getVersionName());
			((TextView_Soodex)getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(
					SoodexApp.getSpMgr().getString("sp_us003", ""));

			// Both helpers also write the stored sp_us003 string into the timestamp view, so the
			// text set just above is written again.
			updateResyncState();
			updateSignInState();

			// The button is enabled only when the user is subscribed and a pending promo exists.
			// If either is missing, it is disabled.
			getView().findViewById(R.id.setupGame_btnManageSubscriptions).setEnabled((UserMgr.isSubscribed()) && (UserMgr.getPendingPromo() != null));
			((ToggleButton)getView().findViewById(R.id.setupGame_btnForceMute)).setChecked(SoodexApp.getSoundMgr().isForceMuted());

			updateSoundAndMusicButtons();
			
			//Update Login/Logout Mail
			if (UserMgr.getAidCode() != null && UserMgr.getPlayerIndex() > 0) ((ImageView)getView().findViewById(R.id.setupGame_btnMailSignIn)).setBackgroundResource(R.drawable.btn_mail_logout);

			//I the user is logged in, allow to delete acount
		    getView().findViewById(R.id.setupGame_btnDeleteAccount).setEnabled(UserMgr.getPlayerIndex() > 0);

			//Update logged user email address
			String email = UserMgr.getUserToken();
			// A null token or a player index of 0 or less shows the disconnected text. Otherwise
			// the token is put into the connected-message format string.
			if ((email == null) || (UserMgr.getPlayerIndex() <= 0)){
				((TextView_Soodex)getView().findViewById(R.id.setupGame_tvSignedAccount)).setText(getString(R.string.GP_disconnected_msg));
		    }else{
				((TextView_Soodex)getView().findViewById(R.id.setupGame_tvSignedAccount)).setText(String.format(getString(R.string.GP_connected_msg),email));
		    }
			
			refreshing = false;
		}catch (Exception ex){
			SoodexApp.logException(ex);
		}
	}
	
	/**
	 * Called on every resume as well as from refreshContent. With ads disabled, the Google label
	 * is emptied and the sign-in button is disabled. Otherwise sign-in is made visible and
	 * sign-out is hidden.
	 */
	public void updateSignInState(){
		if (SoodexApp.isAdsDisabled()){
			((TextView_Soodex)getView().findViewById(R.id.setupGame_tvSignGoogle)).setText("");
			getView().findViewById(R.id.setupGame_btnSignIn).setEnabled(false);
		}else{
			//Display the Google Play sign in
			((TextView_Soodex)getView().findViewById(R.id.setupGame_tvSignGoogle)).setText(getString(R.string.GP_login));
			getView().findViewById(R.id.setupGame_btnSignIn).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.setupGame_btnSignOut).setVisibility(View.GONE);

			// When there is no aid code, the stored sp_us003 string is written back into the
			// timestamp view.
			if (UserMgr.getAidCode() == null){
				((TextView_Soodex)getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(SoodexApp.getSpMgr().getString("sp_us003", ""));
			}
		}
	}
	
	/**
	 * Pairs with the resync click handler, which disables the button. Any exception here, such as
	 * a missing view, is logged rather than thrown.
	 */
	public void updateResyncState(){
		try{
			//Enable re-sync button if was disabled
			if (!getView().findViewById(R.id.setupGame_btnResync).isEnabled()) getView().findViewById(R.id.setupGame_btnResync).setEnabled(true);

			//Not care about Sync progress,but update Sync time
			((TextView_Soodex)getView().findViewById(R.id.setupGame_tvResyncTimestamp)).setText(
					SoodexApp.getSpMgr().getString("sp_us003", ""));						
		}catch (Exception ex){
			SoodexApp.logException(ex);
		}
	}
	
	/*
	 * Dialog Methods
	 */		
	
	@Override 
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
   	    // The view is inflated without attaching it to the container. Later lookups go through
   	    // getView().
   	    return inflater.inflate(R.layout.dialog_setup_game, container, false);	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs again each time the dialog resumes, so changes to the ad state made while it was in
		// the background show up.
		updateSignInState();
	}

	@Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    	super.onViewCreated(v, savedInstanceState);    
    	SoodexApp.recordCrashMessage(this.getClass().getSimpleName());    	

    	// Must run before bindButtons, because the tutorial intent is built from this context.
    	context = getActivity();
    	
	    //Now initialize the interface elements
   		refreshContent();
	    // Listeners are attached after refreshContent. Both depend on getView(), which is only
	    // available from this callback onward.
	    bindButtons();
    }
        
}
