/*
 * Shows the app's info dialog: one section reports the user's ad-consent or privacy-options state,
 * and a set of buttons opens sharing, the Facebook page, legal pages, contact, more games and
 * consent screens. Once the layout is inflated, onViewCreated fills the consent section first and
 * then attaches every click handler, because both need getView(). Several handlers call back into
 * MainActivity by casting the host activity and then dismiss this dialog. The only state held
 * across taps is lastShareTime, which throttles the share button.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.ump.ConsentInformation;
import com.valtetor.library.ContactMgr;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.ConsentMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.IABTCF_helper;
import com.valtetor.sudoku2.R;

import java.util.Date;

public class InfoDialog extends SDX_DialogFragment
{
    /**
     * Wall-clock milliseconds of the last share tap that was accepted. Because it starts at 0, the
     * first tap always passes the 3000 ms check. For example, with an accepted tap at time t, a
     * tap at t+2500 is ignored and a tap at t+3001 is accepted.
     */
    private long lastShareTime = 0;

    /**
     * Every lookup goes through getView(), so this can only run after onCreateView has returned a
     * view, which is why onViewCreated calls it.
     */
    private void setupListeners()
    {
        getView().findViewById(R.id.info_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });

        getView().findViewById(R.id.info_btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Ignore repeated taps within 3 seconds
                    if (System.currentTimeMillis() > lastShareTime + 3000) {
                        // The timestamp is stored before the link and intent are built. If a later
                        // step throws, further taps stay throttled for the full 3 seconds anyway.
                        lastShareTime = System.currentTimeMillis();

                        // This fallback stays in the link and campaign values whenever the
                        // language lookup below throws.
                        String lang = "na";

                        try {
                            lang = LanguageMgr.getLanguageCode(getActivity());
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }

                        // Fills the placeholders of the MG_googlePlay_URI resource in order: the
                        // app package, then the source-prefixed and language-tagged campaign
                        // values built from MG_source and lang.
                        String webpage = getString(R.string.MG_googlePlay_URI, SoodexApp.getAppPackage(), "sdx_" + getString(R.string.MG_source), "share_" + lang, getString(R.string.MG_source) + "_" + lang);

                        SoodexApp.getSoundMgr().playClickSound();
                        String subject = String.format(getString(R.string.SH_subject), getString(R.string.app_name));
                        String text = String.format(getString(R.string.SH_text), getString(R.string.app_name), webpage);

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        // The chooser lets the user pick the target app. If no app accepts
                        // text/plain, the exception is logged by the outer catch.
                        startActivity(Intent.createChooser(intent, getString(R.string.SH_title)));

                        // The language code is looked up again here instead of reusing lang. If
                        // this lookup throws, the share sheet is already showing and only the
                        // analytics event is lost.
                        FirebaseMgr.logPrefixedEvent(getString(R.string.MG_source) + "_share_" + LanguageMgr.getLanguageCode(getActivity()), null);
                    }
                } catch (Exception ex) {
                    SoodexApp.logException(ex);
                }
            }
        });

        getView().findViewById(R.id.info_btnFollowUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = null;

                try {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + getString(R.string.FACEBOOK_PAGE_ID)));
                    facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(facebookIntent);
                } catch (Exception e) {
                    // Facebook app not available: fall back to the web page
                    try {
                        // The same intent is reused with only its data replaced, so
                        // FLAG_ACTIVITY_NEW_TASK still applies to the web fallback.
                        facebookIntent.setData(Uri.parse(getString(R.string.FACEBOOK_URL)));
                        getActivity().startActivity(facebookIntent);
                    } catch (Exception e1) {
                        SoodexApp.logException(e);
                    }
                }
            }
        });

        getView().findViewById(R.id.info_btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                openUrl(getString(R.string.URL_PRIVACY));
            }
        });

        getView().findViewById(R.id.info_btnTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                openUrl(getString(R.string.URL_TERMS));
            }
        });

        getView().findViewById(R.id.info_btnContactUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                // createContactIntent can return null, and the chooser is started only when an
                // intent comes back.
                Intent crIntent = ContactMgr.createContactIntent(getContext(), SoodexApp.buildContactInfo(null), UserMgr.isBetaTester());

                if (crIntent != null) {
                    getActivity().startActivity(Intent.createChooser(crIntent, getString(R.string.IN_contactUs)));
                }
            }
        });

        getView().findViewById(R.id.info_btnMoreGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // The more-games dialog is shown through MainActivity under the tag "css.g_MGD"
                // before this dialog closes itself.
                MoreGamesDialog dialog = new MoreGamesDialog();
                ((MainActivity) getActivity()).showDialogFragment(dialog, "css.g_MGD", false);
                dismiss();
            }
        });

        getView().findViewById(R.id.info_btnGPDRConsent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                // The consent flag is cleared before MainActivity is asked to run the consent
                // update again.
                SoodexApp.setConsentFlag(false);
                ((MainActivity) getActivity()).requestConsentUpdate(true, false);
                dismiss();
            }
        });

        getView().findViewById(R.id.info_btnEEUUPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                ((MainActivity) getActivity()).showPrivacyOptions();
                dismiss();
            }
        });
    }

    /**
     * Opens a URL with ACTION_VIEW in a new task. If no activity can handle it, the exception is
     * logged and the dialog stays open.
     */
    private void openUrl(String url)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        } catch (Exception e)
        {
            SoodexApp.logException(e);
        }
    }

    /**
     * Picks one of three layouts for the consent section. If consent is required, it shows whether
     * ads are personalized and the consent time. If only privacy options are required, it prepares
     * the consent form, swaps the consent button for the privacy-options button and hides the
     * timestamp. Otherwise it hides the whole section. Any exception is logged, and the views stay
     * as they were.
     */
    public void updateGdprStatus()
    {
        try
        {
            if(ConsentMgr.requiresConsent())
            {
                getView().findViewById(R.id.info_layGPDR).setVisibility(View.VISIBLE);

                // Only the FULL configuration is reported as personalized ads; every other
                // configuration shows the non-personalized text.
                if (ConsentMgr.getAdConfiguration() == IABTCF_helper.AdConfiguration.FULL) {
                    ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRStatus)).setText(getString(R.string.GDPR_personalizedAds));
                } else {
                    ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRStatus)).setText(getString(R.string.GDPR_nonPersonalizedAds));
                }

                Date d = new Date();
                // The stored consent time is passed to Date.setTime, so it is read as milliseconds
                // since the epoch and shown in Date.toString's default format.
                d.setTime(ConsentMgr.getConsentTime());
                ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRTimestamp)).setText(d.toString());
            }
            else if(ConsentMgr.getPrivacyOptionsStatus().equals(ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED))
            {
                ((MainActivity)getActivity()).initConsentForm();

                // In this branch the consent button is hidden and the privacy-options button is
                // shown in the same place.
                getView().findViewById(R.id.info_btnGPDRConsent).setVisibility(View.GONE);
                getView().findViewById(R.id.info_btnEEUUPrivacy).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.info_layGPDR).setVisibility(View.VISIBLE);

                ((TextView_Soodex) getView().findViewById(R.id.info_tvGPDRStatus)).setText(getString(R.string.GDPR_consentOptions));
                getView().findViewById(R.id.info_tvGPDRTimestamp).setVisibility(View.GONE);
            }
            else
            {
                getView().findViewById(R.id.info_layGPDR).setVisibility(View.GONE);
            }
        } catch (Exception e)
        {
            SoodexApp.logException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        // Records the class name as a crash breadcrumb before the layout is inflated.
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState)
    {
        super.onViewCreated(view, savedState);

        // The consent section is filled before the listeners are attached, and both run only once
        // the view exists.
        updateGdprStatus();
        setupListeners();
    }
}
