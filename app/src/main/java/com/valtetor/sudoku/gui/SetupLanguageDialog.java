/*
 * Lists the supported languages in two tables: ones whose strings are present, and ones that must
 * be downloaded first. Tapping a present language switches to it and removes this dialog. Tapping
 * a missing one starts a Play Core split install. The install's success callback and the session
 * state listener share selectedLanguage and installSessionId, so the language switch and activity
 * restart happen once that session reports it is installed. onViewCreated creates the listeners
 * before building rows, because each row keeps whatever listener reference it is given. The state
 * listener is registered there and unregistered in onDestroyView.
 */
package com.valtetor.sudoku.gui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku2.R;

import java.util.Locale;

public class SetupLanguageDialog extends SDX_DialogFragment{

    /**
     * Set by the inactive-row click from the row's tag. It is read later by the install callbacks,
     * which may run after the click handler has returned.
     */
    private String selectedLanguage;
	
    private View rootView;
	
	/*
	 * Objects
	 */		
	//Other Languages Click Listener
	private View.OnClickListener activeLanguageClickListener;

	//Dynamic Languages Click Listener
	private View.OnClickListener inactiveLanguageClickListener;

	//Split install state
	private SplitInstallManager splitManager;
	private SplitInstallStateUpdatedListener installListener;
	/**
	 * Stays 0 until startInstall succeeds with a non-zero id. The state listener ignores updates
	 * for any other session.
	 */
	private int installSessionId;
	
	/*
	 * Initialization
	 */
	private void populateLanguages(){
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		
		TableLayout activeTable = ((TableLayout)rootView.findViewById(R.id.setupLang_tblActiveLanguages));
		TableLayout inactiveTable = ((TableLayout)rootView.findViewById(R.id.setupLang_tblInactiveLanguages));		
		TableRow languageRow;
		TextView_Soodex description;
		int deselectedColor = getResources().getColor(R.color.sdx_text_title_shadow);
		
    	// The current language code. The row with a matching code is highlighted.
    	String language = LanguageMgr.getLanguageCode(getActivity());

    	Locale aLocale;
    	Configuration config;
    	
    	// Both tables are emptied first so the rows can be rebuilt from scratch.
    	activeTable.removeAllViewsInLayout();
    	inactiveTable.removeAllViewsInLayout();    	
    	
    	//Go through each supported language
		Boolean inactiveFound = false;
		for (int lnX=0;lnX<LanguageMgr.languageCount;lnX++){
			String localization;
	    	//Display the other languages
			config = new Configuration(getResources().getConfiguration());
			localization = LanguageMgr.getLanguageCode(lnX);				
			// A code longer than two characters is split into language and country. For example,
			// pt_BR becomes Locale("pt","BR"). The split uses fixed positions, so such codes need
			// at least five characters.
			if (localization.length()>2){
				aLocale = new Locale(localization.substring(0, 2), localization.substring(3, 5));
			}else{
				aLocale = new Locale(localization);
			}
			config.locale = aLocale;

			// A configuration context gives Resources for that locale, so the description string
			// is read in that language.
			Resources resources = getActivity().createConfigurationContext(config).getResources();
			String descriptionString = resources.getString(R.string.SL_languageDescription);

			// Any language other than index 3 whose localized description comes back equal to
			// languageNames[3] is treated as not installed. Index 3 always lands in the active
			// table.
			if ((lnX != 3) && (descriptionString.equals(LanguageMgr.languageNames[3]))){
				//Inactive language found
				languageRow = (TableRow) mInflater.inflate(R.layout.row_language, inactiveTable, false);
				// The tag holds the language code, which the click listeners read back.
				languageRow.setTag(LanguageMgr.getLanguageCode(lnX));
				languageRow.setOnClickListener(inactiveLanguageClickListener);
				description = (TextView_Soodex)languageRow.findViewById(R.id.rowLanguage_tvDescription);
				// Inactive rows show the name from languageNames, greyed out, instead of the
				// resolved string.
				description.setText(LanguageMgr.languageNames[lnX]);
				description.setTextColor(deselectedColor);
				inactiveTable.addView(languageRow);
				inactiveFound = true;
			}else{
				//Active Language
				languageRow = (TableRow) mInflater.inflate(R.layout.row_language, activeTable, false);
				languageRow.setTag(LanguageMgr.getLanguageCode(lnX));
				languageRow.setOnClickListener(activeLanguageClickListener);
		    	// The current language's row gets the selected frame.
		    	if (language.equals(LanguageMgr.getLanguageCode(lnX))){
		    		languageRow.setBackgroundResource(R.drawable.btn_frame_lang_selected);
		    	}
				description = (TextView_Soodex)languageRow.findViewById(R.id.rowLanguage_tvDescription);
				description.setText(descriptionString);			
				activeTable.addView(languageRow);
			}
			
			// Rows and descriptions are centered in both tables.
			languageRow.setGravity(Gravity.CENTER);
			//Make sure they are centered
			description.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			description.setGravity(Gravity.CENTER);
		}		

		//Remove titles if no dynamic languages
		if (!inactiveFound){
			// When every language is active, the section labels and the inactive table are hidden.
			getView().findViewById(R.id.setupLang_tvActiveLabel).setVisibility(View.GONE);
			getView().findViewById(R.id.setupLang_tvInactiveLabel).setVisibility(View.GONE);
			getView().findViewById(R.id.setupLang_tvInactiveLabelDescription).setVisibility(View.GONE);
			getView().findViewById(R.id.setupLang_tblInactiveLanguages).setVisibility(View.GONE);
		}
	}
	
	/*
	 * Events
	 */	
	private void bindListeners(){
		rootView.findViewById(R.id.setupLang_btnClose).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				dismiss();
			}			
		});
		
		/*
		 * Click event when selecting an active language
		 */
		activeLanguageClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (v.getTag() != null){
					SoodexApp.getSoundMgr().playClickSound();

					// Nothing changes if the tapped language is already current, compared ignoring
					// case. Otherwise the language is set and the dialog's fragment, tag
					// css.g_SLD, is removed.
					if (!(LanguageMgr.getLanguageCode(getActivity()).equalsIgnoreCase(v.getTag().toString()))) {
							LanguageMgr.setLanguage(v.getTag().toString());						
		                   ((MainActivity)getActivity()).removeFragment("css.g_SLD", true);							
					}
	        		try{
	        			// Any exception from dismiss is caught and ignored, for example if the
	        			// fragment was already removed just above.
	        			dismiss();
	        		}catch (Exception ex){}
				}				
			}
		};		

		// Finishes the language switch once the started session has installed the split.
		installListener = new SplitInstallStateUpdatedListener(){
			@Override
			public void onStateUpdate(SplitInstallSessionState state) {
				// Updates from other sessions are dropped, as are updates arriving before
				// installSessionId is set.
				if (state.sessionId() != installSessionId) return;
				try{
					// Only INSTALLED, FAILED and CANCELED act. Any other status, such as a
					// download in progress, leaves the installing layout shown.
					if (state.status() == SplitInstallSessionStatus.INSTALLED){
						SoodexApp.logDebug("LANGUAGE","Installation successful");
						if (!(LanguageMgr.getLanguageCode(getActivity()).equalsIgnoreCase(selectedLanguage))){
							LanguageMgr.setLanguage(selectedLanguage);
							((MainActivity)getActivity()).restartActivity();
						}
					}else if (state.status() == SplitInstallSessionStatus.FAILED || state.status() == SplitInstallSessionStatus.CANCELED){
						rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.GONE);
						SoodexApp.logDebug("LANGUAGE", "Installation failure");
						((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_update));
					}
				}catch (Exception ex){
					SoodexApp.logException(ex);
				}
			}
		};

		/*
		 * Click Event when selecting inactive language
		 */
		inactiveLanguageClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SoodexApp.getSoundMgr().playClickSound();
				
				//Keep selected language
				selectedLanguage = v.getTag().toString();

				//Install the split based on the selected language
				// The request asks only for the language resources of the chosen tag.
				SplitInstallRequest request = SplitInstallRequest.newBuilder().addLanguage(Locale.forLanguageTag(selectedLanguage.replace('_', '-'))).build();

				//Display the Installing Layout
				rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.VISIBLE);
				
				// The returned task only reports whether the session started. Completion arrives
				// through installListener.
				splitManager.startInstall(request)
				.addOnSuccessListener(new OnSuccessListener<Integer>(){
					@Override
					public void onSuccess(Integer id) {
						try{
							// A non-zero id only means the session started; the state listener
							// switches the language once the split is installed.
							if (id != 0){
								installSessionId = id;
								return;
							}
							// When the id is 0, the switch happens here directly, with the same
							// steps as the listener's INSTALLED branch.
							SoodexApp.logDebug("LANGUAGE","Installation successful");

							if (!(LanguageMgr.getLanguageCode(getActivity()).equalsIgnoreCase(selectedLanguage))){
								//Install successful, restart the activity
								LanguageMgr.setLanguage(selectedLanguage);

								((MainActivity)getActivity()).restartActivity();
							}
						}catch (Exception ex){
							SoodexApp.logException(ex);
				    	}
					}
				})
				.addOnFailureListener(new OnFailureListener(){
					@Override
					public void onFailure(Exception e) {
						try{
							//Hide layout Installing
							rootView.findViewById(R.id.setupLang_layInstalling).setVisibility(View.GONE);								SoodexApp.logDebug("LANGUAGE", "Installation failure");
							((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_update));
						}catch (Exception ex){
							SoodexApp.logException(ex);
				    	}
					}
				});
			}
		};
	}
	
	/*
	 * Dialog Methods
	 */
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// Records this class's simple name for crash reports.
    	SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
    	rootView = inflater.inflate(R.layout.dialog_setup_language, container, false);

    	return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Relies on splitManager having been created in onViewCreated. The listener is removed
		// before super is called.
		splitManager.unregisterListener(installListener);
		super.onDestroyView();
		// The visible flag is cleared before the host checks for a language change.
		LanguageMgr.setLanguageDialogVisible(false);
		((MainActivity)getActivity()).checkLanguageChange();
	}
	
	@Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
    	super.onViewCreated(v, savedInstanceState);    	
    	
	    //Now initialize the interface elements
	    bindListeners();
	    // Created after bindListeners, so installListener is not null when it is registered.
	    splitManager = SplitInstallManagerFactory.create(getActivity());
	    splitManager.registerListener(installListener);
	    // Rows are built last because each row stores the click listener reference it is given. If
	    // this ran earlier, the rows would get null listeners.
	    populateLanguages();
    }    
}
