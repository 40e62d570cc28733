/*
 * Shows the ads-consent form as a dialog whose variant comes from the "dialogType" argument: 1
 * shows the custom form with a partner list, 2 swaps in alternate texts, and any other value
 * dismisses at once. onViewCreated reads the type and picks the event prefix, then adjusts the
 * views, then wires the buttons, so every logged event already uses the right prefix. Each button
 * records its choice in the action field, and onDismiss logs that choice under the prefix. The
 * continue and consent buttons save consent through ConsentMgr and notify MainActivity before
 * dismissing.
 */
package com.valtetor.sudoku.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.ConsentMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.utils.AdPartners;
import com.valtetor.sudoku.utils.IABTCF_helper;
import com.valtetor.sudoku2.R;

public class ConsentDialog extends SDX_DialogFragment {
    /**
     * Read from the arguments in onViewCreated; 1 means custom, 2 means the alternate-text
     * variant, and anything else makes updateViewsForType dismiss the dialog.
     */
    private int dialogType;
    /**
     * Name of the last choice, logged after formPrefix in onDismiss; it stays "none" when the
     * dialog closes without a button press, unless setAction changed it.
     */
    private String action = "none";
    /**
     * Becomes "custom_form_" for dialog type 1, so the consent button there logs
     * "custom_form_consent" instead of "gdpr_form_consent".
     */
    private String formPrefix = "gdpr_form_";
    private View rootView;

    private void setupListeners() {
        // A no-op listener makes the root view clickable, so taps on it are consumed here instead
        // of falling through to views beneath.
        getView().findViewById(R.id.sdxDialog_rootView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        getView().findViewById(R.id.consent_tvLinkPartners).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Swaps the terms panel for the partner panel; INVISIBLE keeps the hidden panel's
                // layout space, so the dialog does not resize.
                rootView.findViewById(R.id.consent_layPartners).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.consent_layTerms).setVisibility(View.INVISIBLE);
                FirebaseMgr.logEvent(formPrefix + "_partners", null);
            }
        });
        getView().findViewById(R.id.consent_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                rootView.findViewById(R.id.consent_layPartners).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.consent_layTerms).setVisibility(View.VISIBLE);
            }
        });
        getView().findViewById(R.id.consent_ivBtnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // The action is set before the activity finishes, so a later onDismiss logs
                // "exit".
                action = "exit";
                getActivity().finish();
            }
        });
        getView().findViewById(R.id.consent_ivBtnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                action = "continue";

                // Stores GDPR consent at level 3 with an UNCLEAR ad configuration and marks
                // consent as resolved in AdsMgr before any ads setup is attempted.
                ConsentMgr.saveConsent(ConsentMgr.ConsentType.GDPR, 3, IABTCF_helper.AdConfiguration.UNCLEAR);
                AdsMgr.setConsentResolved(true);

                // Only while the ads SDK is not set up yet: let the activity initialise ads, whose
                // success callback loads the interstitial; a detached fragment skips the activity
                // call.
                if (!MainActivity.isAdsSdkReady()) {
                    if (getActivity() != null) {
                        MainActivity.initAdsSdk(getActivity(), ((MainActivity) getActivity()).initAdsCallbacks);
                    }
                }
                // Set before the activity is notified and before dismiss().
                SoodexApp.setConsentFlag(true);
                // The activity is told with false as the first argument, whereas the consent
                // button passes whether the dialog is type 2.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).onConsentClosed(false, true);
                }
                dismiss();
            }
        });
        getView().findViewById(R.id.consent_ivBtnConsent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Only the custom type saves consent here (CUSTOM, level 3, FULL ads); type 2
                // saves nothing and only signals the activity.
                if (dialogType == 1) //custom
                {
                    ConsentMgr.saveConsent(ConsentMgr.ConsentType.CUSTOM, 3, IABTCF_helper.AdConfiguration.FULL);
                    FirebaseMgr.setUserProperty("consent_status", "custom");
                }

                // A null activity or a failed cast is caught and logged, so the action is still
                // recorded and the dialog still dismissed.
                try {
                    ((MainActivity) getActivity()).onConsentClosed(dialogType == 2, true);
                } catch (Exception ex) {
                    SoodexApp.logException(ex);
                }

                action = "consent";

                dismiss();
            }
        });
        getView().findViewById(R.id.consent_ivBtnShop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).showDialogFragment(new PurchaseDialog(), "css.g_PD", false);
                FirebaseMgr.logEvent(formPrefix + "shop", null);
            }
        });
    }

    /**
     * Fills the partner table from a '|'-separated string of names, one inflated row per name; for
     * example "A|B" gives two rows. Rows whose partner has a non-null privacy link get the link as
     * a tag plus a click listener. Null or empty data is logged as an exception, and any failure
     * is logged with the table left as it was.
     */
    private void loadPartnerList() {
        try {
            String rawData = FirebaseMgr.getPartnerList();
            if (rawData != null && rawData.length() > 0) {
                String[] parts = SoodexTools.splitString(rawData, '|');
                if (parts.length > 0) {
                    TableLayout tblPartnerList = (TableLayout) getView().findViewById(R.id.consent_tblPartnerList);
                    // Clears earlier rows so that a repeated call does not duplicate entries.
                    tblPartnerList.removeAllViews();

                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    TableRow tableRow;
                    AdPartners adPartners = new AdPartners();
                    String tmpPartnerPrivacyLink;

                    for (String partner : parts) {
                        tableRow = (TableRow) inflater.inflate(R.layout.row_ad_partner, null, false);
                        ((TextView_Soodex) tableRow.findViewById(R.id.rowPartner_tvName)).setText(partner);

                        tmpPartnerPrivacyLink = adPartners.getPrivacyLink(partner);
                        if (tmpPartnerPrivacyLink != null && tmpPartnerPrivacyLink != "") {
                            tableRow.findViewById(R.id.rowPartner_tvLink).setTag(tmpPartnerPrivacyLink);
                            tableRow.findViewById(R.id.rowPartner_tvLink).setOnClickListener(partnerLinkListener);
                        }
                        tblPartnerList.addView(tableRow);
                    }
                } else {
                    SoodexApp.logException(new Exception("PartnerList Corrupted? RawData: " + rawData));
                }
            } else {
                SoodexApp.logException(new Exception("PartnerList Null/Empty RawData: " + ((rawData == null) ? "null" : rawData)));
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    /**
     * Opens the URL stored in the tapped view's tag by loadPartnerList; a view without a tag
     * throws, and that is caught and logged.
     */
    View.OnClickListener partnerLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClickSound();
            try {
                openUrl(v.getTag().toString());
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }
        }
    };

    private void updateViewsForType() {
        // The exit button is kept only when the ads consent level is DENIED; otherwise it is
        // replaced by the continue button.
        if (FirebaseMgr.getAdsConsentLevel() != FirebaseMgr.ConsentLevel.DENIED) {
            getView().findViewById(R.id.consent_layBtnExit).setVisibility(View.GONE);
            getView().findViewById(R.id.consent_layBtnContinue).setVisibility(View.VISIBLE);
        }

        switch (dialogType) {
            case 1: //custom
                loadPartnerList();
                break;

            case 2: //CO2
                ((TextView_Soodex) getView().findViewById(R.id.consent_tvDisclaimer2)).setText(R.string.CO2_disclaimer2);
                ((TextView_Soodex) getView().findViewById(R.id.consent_tvCookies)).setText(R.string.CO2_cookies);
                ((TextView_Soodex) getView().findViewById(R.id.consent_tvLinkPartners)).setText(R.string.CO2_linkPrivacy);
                ((TextView_Soodex) getView().findViewById(R.id.consent_tvPlayGamesConsent)).setText(R.string.CO2_googlePlayConsent);
                break;

            default:
                // An unknown dialog type closes the dialog right away; setupListeners still runs
                // after this in onViewCreated.
                dismiss();
                break;
        }
    }

    private void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK starts the browser in its own task; if no app can handle the URL, the
            // exception is logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    /**************************
     Setters
     **************************/
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_consent, container, false);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // For example, closing a type 2 dialog with no button pressed logs "gdpr_form_none".
            FirebaseMgr.logEvent(formPrefix + action, null);
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs arguments holding "dialogType"; a missing key reads as 0, which updateViewsForType
        // treats as unknown and dismisses.
        this.dialogType = getArguments().getInt("dialogType");
        if (this.dialogType == 1) {
            formPrefix = "custom_form_";
        }

        updateViewsForType();

        setupListeners();
    }
}
