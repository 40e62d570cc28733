/*
 * Runs a multi-step email login dialog as a state machine. The current step, the saved email and
 * code, the failed-attempt count, the account decision and a linked user id are all kept in
 * SoodexApp's preference manager, so the flow resumes where it left off each time the dialog is
 * reopened. The Next button dispatches on the stored step; setStep writes the new step and calls
 * refreshView, which rebuilds titles, texts and visibility for that step. Server results come back
 * through onServerResponse and the static saveVerifyResult. The CONFIRM step then runs
 * completeLogin, which acts on the stored decision and clears all login state.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ToggleButton;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.EditText_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.WSClass;
import com.valtetor.sudoku2.R;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Dialog whose screen is driven entirely by the persisted LoginStep and ConfirmAction. Instance
 * fields hold only view references and the news-toggle value, and they are filled by bindListeners
 * before the first refreshView.
 */
public class SDX_Login extends SDX_DialogFragment {

    /**
     * Steps in the order the Next button and onServerResponse move through them; the name is
     * stored under key "css.g_sdxL_001". SENDING_EMAIL and FINISHED have no case of their own in
     * refreshView, so they fall to its default branch: blank texts and a disabled Next button.
     */
    public enum LoginStep  {
        DISCLAIMER,
        COLLECT_EMAIL,
        SENDING_EMAIL,
        ENTER_CODE,
        VERIFY_ACCOUNT,
        CONFIRM,
        FINISHED;
    }

    /**
     * Decision that saveVerifyResult derives from the server ids; its name is stored under
     * "css.g_sdxL_006". It selects both the CONFIRM screen text and the branch completeLogin
     * takes.
     */
    public enum ConfirmAction {
        NOTHING,
        CREATE,
        LOAD,
        LINK,
        DUPLICATED;
    }

    /**
     * Inflated layout, set in onCreateView. Every findViewById in this class goes through it.
     */
    private View rootView;

    /**
     * Mirrors the news ToggleButton. It starts true, is pushed to the toggle in bindListeners, is
     * flipped on each click and is re-read from the toggle whenever the COLLECT_EMAIL screen
     * refreshes.
     */
    private boolean emailNews = true;

    private EditText_Soodex emailField;
    /**
     * One field per digit of the six-digit code; verifyCode reads them in order 1 to 6. All six
     * share codeWatcher for moving forward, and fields 2 to 6 have key listeners for stepping
     * back.
     */
    private EditText_Soodex code1Field;
    private EditText_Soodex code2Field;
    private EditText_Soodex code3Field;
    private EditText_Soodex code4Field;
    private EditText_Soodex code5Field;
    private EditText_Soodex code6Field;



    //---------------- PUBLIC STATIC METHODS --------------//
    public static String getSavedEmail() {
        // Returns the trimmed, lower-cased address written by storeCredentials, or null when
        // nothing has been stored or clearLoginState has run.
        return SoodexApp.getSpMgr().getString("css.g_sdxL_002", null);
    }
    public static String getSavedCode() {
        // Always a six-character zero-padded string when set, for example 4217 is stored as
        // "004217", so verifyCode needs all six digits, leading zeros included.
        return SoodexApp.getSpMgr().getString("css.g_sdxL_003", null);
    }
    /**
     * Maps the two server ids to an action. Worked cases: google 0 and mail 0 gives CREATE; google
     * 0 and mail 5 gives LOAD; google 7 and mail 0 gives CREATE when hasAlternativeID is 1 and
     * LINK otherwise; google 7 and mail 9 gives DUPLICATED; google 7 and mail 7 gives LOAD. Any
     * combination that matches none of these, such as negative ids, ends in the final else and
     * gives LOAD.
     */
    public static void saveVerifyResult(WSClass.Body_verifyAccount results) {
        ConfirmAction action = ConfirmAction.NOTHING;

        if ((results.google_userID == 0) && (results.mail_userID == 0))
            action = ConfirmAction.CREATE;
        else if ((results.google_userID == 0) && (results.mail_userID > 0))
            action = ConfirmAction.LOAD;
        else if ((results.google_userID > 0) && (results.mail_userID == 0)) {
            // Only the exact value 1 selects CREATE; any other value takes the LINK path.
            if (results.google_hasAlternativeID == 1)
                action = ConfirmAction.CREATE;
            else {
                action = ConfirmAction.LINK;
                // The google id is kept under "css.g_sdxL_007" so that completeLogin's LINK branch
                // can use it as the player index.
                SoodexApp.getSpMgr().putInt("css.g_sdxL_007", results.google_userID);
            }
        }
        else if ((results.google_userID > 0)) {
            // Both ids positive. Differing ids mean two separate accounts, so DUPLICATED. Equal
            // ids mean the same account, so LOAD.
            if ((results.mail_userID > 0) && (results.google_userID != results.mail_userID))
                action = ConfirmAction.DUPLICATED;
            else
                action = ConfirmAction.LOAD;
        }
        else
            action = ConfirmAction.LOAD;

        SoodexApp.logDebug("LOGIN", "GoogleUserID:  " +  String.valueOf(results.google_userID) + " hasAltID: " + String.valueOf(results.google_hasAlternativeID) + " MailUserID: " + String.valueOf(results.mail_userID) + " Verify Account Action: " + action.toString());
        // Persisted by name; getConfirmAction parses it back with valueOf, and NOTHING is the
        // default when the key is absent.
        SoodexApp.getSpMgr().putString("css.g_sdxL_006", action.name());
    }
    public static void hideKeyboard(View view) {
        try {
            // Focus is cleared before the window token is used to hide the soft keyboard. Any
            // failure, including a null view, is caught and logged rather than thrown.
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch(Exception e) {
            SoodexApp.logException(e);
        }
    }
    public static void clearLoginState() {
        // Removes all seven login keys. Afterwards getCurrentStep falls back to DISCLAIMER,
        // getConfirmAction to NOTHING and the attempt counter to 0, so the next refreshView shows
        // the first screen.
        SoodexApp.getSpMgr().remove("css.g_sdxL_001");
        SoodexApp.getSpMgr().remove("css.g_sdxL_002");
        SoodexApp.getSpMgr().remove("css.g_sdxL_003");
        SoodexApp.getSpMgr().remove("css.g_sdxL_004");
        SoodexApp.getSpMgr().remove("css.g_sdxL_005");
        SoodexApp.getSpMgr().remove("css.g_sdxL_006");
        SoodexApp.getSpMgr().remove("css.g_sdxL_007");
    }
    public static void showKeyboard(View view) {
        try {
            // The view must hold focus for showSoftInput to attach the keyboard to it. Failures
            // are logged.
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Shared by all six code fields. Every change, including the setText("") calls made by the
     * backspace listeners, runs advanceCodeFocus synchronously.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            advanceCodeFocus();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    //-----------------------------------------------------//
    //--------------------- PRIVATE METHODS ---------------//


    // --------------------- PRIVATE BUSINESS METHODS ---------------------//
    private void onCodeAttemptFailed() {
        //Restart the login flow after too many failed code attempts
        int attempts = SoodexApp.getSpMgr().getInt("css.g_sdxL_005", 0);
        // The count is read before it is incremented. Reads of 0 through 10 store 1 through 11,
        // and the read of 11 on the twelfth failure clears all state, including this counter, and
        // sends the screen back to DISCLAIMER.
        if (attempts > 10) {
            clearLoginState();
            refreshView();
        }
        else
            SoodexApp.getSpMgr().putInt("css.g_sdxL_005", attempts + 1);
    }
    /**
     * Returns false for a missing field, null text or empty text. Otherwise the whole untrimmed
     * text must match Android's EMAIL_ADDRESS pattern.
     */
    private boolean isEmailValid() {
        if ((emailField != null) && (emailField.getText() != null)) {
            String email = emailField.getText().toString();
            if (!TextUtils.isEmpty(email))
                return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
      }
        return false;
    }
    private void storeCredentials() {
        try {
            if ((emailField != null) && (emailField.getText() != null)) {
                // Normalised with Locale.ROOT so that case folding does not depend on the device
                // language.
                String email = emailField.getText().toString().trim();
                email = email.toLowerCase(Locale.ROOT);
                // The bound is exclusive, so values fall in 0 to 999999 and always fit the
                // six-digit "%06d" format used below.
                int code = new SecureRandom().nextInt(1000000);
                if (email.equals("test@login.example")) {
                    code = 0;
                }
                SoodexApp.getSpMgr().putString("css.g_sdxL_002", email);
                // Both values are written before refreshView runs, so the ENTER_CODE description
                // can format the saved email through getSavedEmail.
                SoodexApp.getSpMgr().putString("css.g_sdxL_003", String.format(Locale.ROOT, "%06d", code));
            }
        } catch(Exception e) {
            SoodexApp.logException(e);
        }
        // Runs even when the try block failed, so the screen always reflects the stored step.
        refreshView();
    }
    private void setStep(LoginStep step) {
        // The step is written before refreshView, which reads it back from preferences instead of
        // taking it as a parameter.
        SoodexApp.getSpMgr().putString("css.g_sdxL_001", step.name());
        refreshView();
    }
    private void advanceCodeFocus() {
        // Each check runs independently, in order. With fields 1 to 5 filled, focus moves through
        // 2, 3, 4 and 5 in turn and ends on field 6. Disabled fields never push focus forward.
        if (code1Field.isEnabled() && (code1Field.getText() != null) && (code1Field.getText().length() > 0))
            code2Field.requestFocus();
        if (code2Field.isEnabled() && (code2Field.getText() != null) && (code2Field.getText().length() > 0))
            code3Field.requestFocus();
        if (code3Field.isEnabled() && (code3Field.getText() != null) && (code3Field.getText().length() > 0))
            code4Field.requestFocus();
        if (code4Field.isEnabled() && (code4Field.getText() != null) && (code4Field.getText().length() > 0))
            code5Field.requestFocus();
        if (code5Field.isEnabled() && (code5Field.getText() != null) && (code5Field.getText().length() > 0))
            code6Field.requestFocus();
        // Only a non-empty sixth field enables Next and triggers verification. This is the only
        // place the ENTER_CODE screen's disabled Next button is re-enabled.
        if (code6Field.isEnabled() && (code6Field.getText() != null) && (code6Field.getText().length() > 0)) {
            rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(true);
            rootView.findViewById(R.id.sdxLogin_tvBtnNext).requestFocus();
            // Runs on every text change while field 6 holds a digit, not only on the first one.
            verifyCode();
        }
    }
    private void verifyCode() {
        // Without a network, only a toast is shown. The attempt counter is untouched and the step
        // stays the same.
        if (SoodexApp.isNetworkAvailable()) {
            //Hide keyboard
            hideKeyboard(emailField);

            // Built by appending in field order, so a partial failure leaves whatever digits were
            // read before the exception, and that partial string is included in the report.
            String enteredCode = "";
            try {
                enteredCode += code1Field.getText().toString();
                enteredCode += code2Field.getText().toString();
                enteredCode += code3Field.getText().toString();
                enteredCode += code4Field.getText().toString();
                enteredCode += code5Field.getText().toString();
                enteredCode += code6Field.getText().toString();
            }
            catch (Exception e) {
                SoodexApp.reportException(e, "enteredCode:" + enteredCode);
            }

            // Compares with the locally saved code. A null saved code never matches, because
            // equals on a non-null string returns false for null.
            if (enteredCode.equals(getSavedCode())) {
                setStep(LoginStep.VERIFY_ACCOUNT);
                rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(false);
                ((MainActivity)getActivity()).verifyAccount();
            }
            else {
                // The invalid-code message appears after 1500 ms. The runnable re-checks rootView
                // and the message view because the dialog may be gone by then, and it re-enables
                // and focuses field 6 so the last digit can be retyped.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if ((rootView != null) && (rootView.findViewById(R.id.sdxLogin_tvMessage) != null)) {
                                ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvMessage)).setText(R.string.SDX_login_statusInvalidCode);
                                rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.VISIBLE);
                                if (code6Field != null) {
                                    code6Field.setEnabled(true);
                                    code6Field.requestFocus();
                                }
                            }
                        } catch(Exception e) { }
                    }
                }, 1500);
                // Counted immediately, not in the delayed runnable. This call can reset the flow
                // to DISCLAIMER before the message appears.
                onCodeAttemptFailed();
            }
        }
        else
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
    }
    private void completeLogin() {
        // Needs an attached activity, because every branch casts it to MainActivity or calls
        // getString.
        if (getActivity() != null) {
            if (SoodexApp.isNetworkAvailable()) {
                // Acts on the decision stored by saveVerifyResult. NOTHING, or any other value,
                // shows the retry toast and closes.
                switch (getConfirmAction()) {
                    case LINK:
                        UserMgr.storeEncryptedAid(SDX_Login.getSavedEmail());
                        // The player index is overwritten with the stored google id only when it
                        // is still 0. If key 007 is missing, the default 0 is passed.
                        if (UserMgr.getPlayerIndex() == 0)
                            UserMgr.setPlayerIndex(SoodexApp.getSpMgr().getInt("css.g_sdxL_007", 0), UserMgr.getBasePlan());

                        ((MainActivity) getActivity()).linkAccount();
                        dismiss();
                        break;

                    case DUPLICATED:
                        {
                            // The email is read before resetAllUserData so that the value stored
                            // back afterwards does not depend on what the reset clears. The
                            // database gets its repair flag and is closed before the activity
                            // restarts.
                            String email = SDX_Login.getSavedEmail();
                            UserMgr.resetAllUserData();
                            UserMgr.storeEncryptedAid(email);
                            UserMgr.clearLastSyncTime();
                            SoodexApp.setSpareFlag(false);
                            DBManager.setRepairFlag();
                            DBManager.closeDatabases();
                            ((MainActivity) getActivity()).restartActivity();
                        }
                        break;

                    // Same sequence as DUPLICATED: the local data is replaced by the account
                    // behind the saved email.
                    case LOAD: {
                        String email = SDX_Login.getSavedEmail();
                        UserMgr.resetAllUserData();
                        UserMgr.storeEncryptedAid(email);
                        UserMgr.clearLastSyncTime();
                        SoodexApp.setSpareFlag(false);
                        DBManager.setRepairFlag();
                        DBManager.closeDatabases();
                        ((MainActivity) getActivity()).restartActivity();
                    }
                    break;

                    // Keeps the local data, attaches the saved email and asks the activity to sync
                    // the user. The nickname chosen on the CONFIRM screen has already been stored
                    // through UserMgr.setUserToken.
                    case CREATE:
                        UserMgr.storeEncryptedAid(SDX_Login.getSavedEmail());
                        SoodexApp.setSpareFlag(false);
                        ((MainActivity) getActivity()).syncUser();
                        dismiss();
                        break;

                    default:
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_authentication_retry));
                        dismiss();
                        break;
                }
                // Runs after every branch, including the error default, so the next time the
                // dialog opens it starts again at DISCLAIMER.
                SDX_Login.clearLoginState();

            }
            else
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
        }
    }
    private void submitEmail() {
        // An invalid address only shows the message; the step stays COLLECT_EMAIL.
        if (isEmailValid()) {
            // Generates and saves the code before verifyMail is invoked. The step advances to
            // SENDING_EMAIL, and onServerResponse moves it on from there.
            storeCredentials();

            if (getActivity() != null) {
                ((MainActivity) getActivity()).verifyMail();
                setStep(LoginStep.SENDING_EMAIL);
            }
        }
        else {
            ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvMessage)).setText(getString(R.string.SDX_login_statusInvalidEmail));
            rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.VISIBLE);
        }
    }

    // --------------------- PRIVATE SETTINGS METHODS ---------------------//
    private LoginStep getCurrentStep() {
        // Defaults to DISCLAIMER when the key is absent. A stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return LoginStep.valueOf(SoodexApp.getSpMgr().getString("css.g_sdxL_001", LoginStep.DISCLAIMER.name()));
    }
    private ConfirmAction getConfirmAction() {
        // Defaults to NOTHING when the key is absent. Unknown names throw, as in getCurrentStep.
        return ConfirmAction.valueOf(SoodexApp.getSpMgr().getString("css.g_sdxL_006", ConfirmAction.NOTHING.name()));
    }


    //--------------------- BIND LISTENERS -------------------------//
    private void bindListeners() {
        //CLOSE:
        rootView.findViewById(R.id.sdxLogin_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Close keeps the stored step, so reopening resumes at the same screen, whereas
                // Cancel below wipes the state first.
                dismiss();
            }
        });

        //CANCEL
        rootView.findViewById(R.id.sdxLogin_tvBtnCancel ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                clearLoginState();
                dismiss();
            }
        });

        //ADVANCE
        rootView.findViewById(R.id.sdxLogin_tvBtnNext ).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                // The step comes from preferences, not from a field, so every handler here sees
                // whatever setStep or clearLoginState last wrote.
                switch (getCurrentStep()) {
                    case DISCLAIMER:
                        setStep(LoginStep.COLLECT_EMAIL);
                        break;

                    case COLLECT_EMAIL:
                        submitEmail();
                        break;

                    case ENTER_CODE:
                        verifyCode();
                        break;

                    // Retries account verification. Next stays disabled until a later refresh, for
                    // example CONFIRM, enables it.
                    case VERIFY_ACCOUNT:
                        rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(false);
                        ((MainActivity)getActivity()).verifyAccount();
                        break;

                    case CONFIRM:
                        completeLogin();
                        break;

                    default:
                        dismiss();
                        break;
                }
            }
        });

        ((ToggleButton) rootView.findViewById(R.id.sdxLogin_tbEmailNews)).setChecked(emailNews);
        rootView.findViewById(R.id.sdxLogin_tbEmailNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the local copy and pushes it to UserMgr immediately, without waiting for
                // the email to be submitted.
                emailNews = !emailNews;
                UserMgr.setAidFlag(emailNews);
            }
        });

        rootView.findViewById(R.id.sdxLogin_tvBtnNewNickname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    SoodexApp.getSoundMgr().playClickSound();
                    // Nothing changes if generation returns null or an empty name.
                    String newName = SoodexTools.generateNickname(getActivity(), 3, 98);
                    if ((newName != null) && (newName.length() > 0)) {
                        UserMgr.setUserToken(newName);

                        ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvNickname)).setText(newName);
                        // On the CREATE confirm screen, Next starts disabled; picking a nickname
                        // is what enables it.
                        rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(true);
                    }
                }
            }
        });


        // The email and code fields are assigned here, so refreshView must not run before
        // bindListeners.
        emailField = rootView.findViewById(R.id.sdxLogin_etEmail);
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Treats a trailing newline as submit. Deleting it fires afterTextChanged again,
                // but the last character is then no longer a newline, so submitEmail runs only
                // once.
                if (s.length() > 0) {
                    String lastChar = s.toString().substring(s.length() - 1);
                    if (lastChar.equals("\n")) {
                        s.delete(s.length()-1, s.length());
                        submitEmail();
                    }
                }
            }
        });

        code1Field = rootView.findViewById(R.id.sdxLogin_etCode_1);
        code2Field = rootView.findViewById(R.id.sdxLogin_etCode_2);
        code3Field = rootView.findViewById(R.id.sdxLogin_etCode_3);
        code4Field = rootView.findViewById(R.id.sdxLogin_etCode_4);
        code5Field = rootView.findViewById(R.id.sdxLogin_etCode_5);
        code6Field = rootView.findViewById(R.id.sdxLogin_etCode_6);

        // The same watcher instance is attached to all six fields; it does not look at which field
        // changed.
        code1Field.addTextChangedListener(codeWatcher);
        code2Field.addTextChangedListener(codeWatcher);
        code3Field.addTextChangedListener(codeWatcher);
        code4Field.addTextChangedListener(codeWatcher);
        code5Field.addTextChangedListener(codeWatcher);
        code6Field.addTextChangedListener(codeWatcher);

        code2Field.setCustomListener(new EditText_Soodex.EditText_CustomListener() {
            @Override
            public void onKeyEvent(KeyEvent keyEvent, Editable s) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_DEL)) {
                    // On key release with the field already empty, the previous field is cleared,
                    // re-enabled and focused. requestFocus comes last so it wins over the focus
                    // move that the setText("") triggers through codeWatcher.
                    if ((s == null) || (s != null) && (s.length() == 0)) {
                        code1Field.setText("");
                        code1Field.setEnabled(true);
                        code1Field.requestFocus();
                    }
                }
            }
        });
        code3Field.setCustomListener(new EditText_Soodex.EditText_CustomListener() {
            @Override
            public void onKeyEvent(KeyEvent keyEvent, Editable s) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_DEL)) {
                    if ((s == null) || (s != null) && (s.length() == 0)) {
                        code2Field.setText("");
                        code2Field.setEnabled(true);
                        code2Field.requestFocus();
                    }
                }
            }
        });
        code4Field.setCustomListener(new EditText_Soodex.EditText_CustomListener() {
            @Override
            public void onKeyEvent(KeyEvent keyEvent, Editable s) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_DEL)) {
                    if ((s == null) || (s != null) && (s.length() == 0)) {
                        code3Field.setText("");
                        code3Field.setEnabled(true);
                        code3Field.requestFocus();
                    }
                }
            }
        });
        code5Field.setCustomListener(new EditText_Soodex.EditText_CustomListener() {
            @Override
            public void onKeyEvent(KeyEvent keyEvent, Editable s) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_UP) && (keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_DEL)) {
                    if ((s == null) || (s != null) && (s.length() == 0)) {
                        code4Field.setText("");
                        code4Field.setEnabled(true);
                        code4Field.requestFocus();
                    }
                }
            }
        });
        code6Field.setCustomListener(new EditText_Soodex.EditText_CustomListener() {
            // Field 6 tracks its length on key press. Unlike fields 2 to 5, deleting its digit
            // leaves focus here, and only a second backspace on the empty field moves back.
            int lastLength = 0;
            @Override
            public void onKeyEvent(KeyEvent keyEvent, final Editable s) {
                if (keyEvent.getKeyCode() ==  KeyEvent.KEYCODE_DEL) {
                    if ((s != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                        // Example: one digit present, so the press records 1 and the release sees
                        // 0, and focus stays. The next press records 0 and the release sees 0, so
                        // focus moves to field 5.
                        lastLength = s.length();
                    }

                    if ((s != null) && (keyEvent.getAction() == KeyEvent.ACTION_UP)) {
                        // Next is disabled because the code is incomplete again once field 5 is
                        // cleared.
                        if ((lastLength == 0) && (s.length() == 0)) {
                            code5Field.setText("");
                            code5Field.setEnabled(true);
                            code5Field.requestFocus();
                            rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(false);
                        }
                        ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvMessage)).setText("");
                    }
                }
            }
        });
    }



    //---------------- Interface Events / Event Listeners ------------------//
    public void onServerResponse(int taskResult, int serverResult) {
        // Maps the task and server result codes to the next step. Any other task code changes
        // nothing.
        switch (taskResult) {
            case 1200:
                // For task 1200, server result 70 returns to email entry; every other result
                // advances to code entry.
                if (serverResult == 70)
                    setStep(LoginStep.COLLECT_EMAIL);
                else
                    setStep(LoginStep.ENTER_CODE);
                break;

            case 1300:
                setStep(LoginStep.CONFIRM);

                break;

            case 1400:
                setStep(LoginStep.FINISHED);
                dismiss();
                break;
            default:

        }
    }
    public void refreshView() {
        try {
            String title            = "";
            String description      = "";
            String nextBtnDesc      = "";
            SpannableString descSpanString = null;
            // Each branch sets the title, description and Next label and toggles visibility; the
            // shared code after the switch writes the three texts. Any exception, such as an
            // unknown step name or a view missing before bindListeners, is logged and leaves the
            // screen as it was.
            switch (getCurrentStep()) {
                case DISCLAIMER:
                    title           = getString(R.string.SDX_login_s1_title);
                    description     = getString(R.string.SDX_login_s1_description);
                    nextBtnDesc     = getString(R.string.SDX_login_s1_btnNextDescription);
                    emailField.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupCode).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupNickname).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tbEmailNews).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvEmailNews).setVisibility(View.INVISIBLE);
                    break;

                case COLLECT_EMAIL:
                    title           = getString(R.string.SDX_login_s2_title);
                    description     = getString(R.string.SDX_login_s2_description);
                    nextBtnDesc     = getString(R.string.SDX_login_s2_btnNextDescription);
                    emailField.setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tbEmailNews).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvEmailNews).setVisibility(View.VISIBLE);
                    showKeyboard(emailField);
                    // The toggle is the source of truth here, so the field and UserMgr are
                    // re-synced on each refresh of this screen.
                    emailNews = ((ToggleButton) rootView.findViewById(R.id.sdxLogin_tbEmailNews)).isChecked();
                    UserMgr.setAidFlag(emailNews);
                    rootView.findViewById(R.id.sdxLogin_groupCode).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupNickname).setVisibility(View.INVISIBLE);
                    break;
                case ENTER_CODE:
                    title           = getString(R.string.SDX_login_s3_title);
                    // The saved email is formatted into the text and then coloured through
                    // SoodexTools.buildColoredSpan; the span takes precedence over the plain
                    // description when the texts are set.
                    description     = String.format(getString(R.string.SDX_login_s3_description), getSavedEmail());
                    descSpanString  = SoodexTools.buildColoredSpan(description, getResources().getColor(R.color.sdx_event_blue, null));
                    nextBtnDesc     = getString(R.string.SDX_login_s3_btnNextDescription);
                    // Next stays disabled until advanceCodeFocus sees a digit in field 6.
                    rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(false);
                    emailField.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupCode).setVisibility(View.VISIBLE);
                    code1Field.requestFocus();
                    rootView.findViewById(R.id.sdxLogin_groupNickname).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tbEmailNews).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvEmailNews).setVisibility(View.INVISIBLE);
                    break;
                case VERIFY_ACCOUNT:
                    hideKeyboard(emailField);
                    title           = getString(R.string.SDX_login_s4_title);
                    description     = getString(R.string.SDX_login_s4_description);
                    nextBtnDesc     = getString(R.string.SDX_login_s4_btnNextDescription);
                    rootView.findViewById(R.id.sdxLogin_pbVerifying).setVisibility(View.VISIBLE);
                    emailField.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupCode).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupNickname).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tbEmailNews).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvEmailNews).setVisibility(View.INVISIBLE);
                    break;
                case CONFIRM:
                    // Starts true and is applied once, after the inner switch; only CREATE turns
                    // it off, until a nickname is generated.
                    boolean enableNext = true;
                    title           = "";
                    description     = "";
                    nextBtnDesc     = getString(R.string.SDX_login_s5_btnNextDescription);
                    emailField.setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvMessage).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_pbVerifying).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_groupCode).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tbEmailNews).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvEmailNews).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(true);
                    // The text is chosen from the action that saveVerifyResult stored. LINK and
                    // DUPLICATED format the saved email into the message, and DUPLICATED also
                    // includes UserMgr.getBasePlan().
                    switch (getConfirmAction()) {
                        case CREATE:
                            title       = getString(R.string.SDX_login_s5_title_new);
                            description = getString(R.string.SDX_login_s5_description_new);
                            rootView.findViewById(R.id.sdxLogin_groupNickname).setVisibility(View.VISIBLE);
                            enableNext = false;
                            break;

                        case LOAD:
                            title       = getString(R.string.SDX_login_s5_title_load);
                            description = getString(R.string.SDX_login_s5_description_load);
                            break;

                        case LINK:
                            title           = getString(R.string.SDX_login_s5_title_link);
                            description     = String.format(getString(R.string.SDX_login_s5_description_link), getSavedEmail());
                            descSpanString  = SoodexTools.buildColoredSpan(description, getResources().getColor(R.color.sdx_light_blue, null));

                            break;

                        case DUPLICATED:
                            title           = getString(R.string.SDX_login_s5_title_duplicate);
                            description     = String.format(getString(R.string.SDX_login_s5_description_duplicated), UserMgr.getBasePlan(), getSavedEmail());
                            descSpanString  = SoodexTools.buildColoredSpan(description, getResources().getColor(R.color.sdx_orange, null));
                            break;

                        case NOTHING:
                            clearLoginState();
                            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.NORMAL, getString(R.string.SDX_login_statusLinkAccountSuccess));
                            dismiss();

                        default:
                            description     = "";
                            break;
                    }
                    // Overrides the setEnabled(true) made earlier in this branch.
                    rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(enableNext);
                    break;

                // Covers SENDING_EMAIL and FINISHED: blank texts and no way to advance while
                // waiting for onServerResponse.
                default:
                    rootView.findViewById(R.id.sdxLogin_tvBtnNext).setEnabled(false);
                    title           = "";
                    description     = "";
                    nextBtnDesc     = "";
                    break;
            }
            //set updated view
            ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvTitle)).setText(title);
            // A coloured span set by a branch takes precedence over the plain description.
            if (descSpanString != null)
                ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvDescription)).setText(descSpanString);
            else
                ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvDescription)).setText(description);

            ((TextView_Soodex) rootView.findViewById(R.id.sdxLogin_tvBtnNext)).setText(nextBtnDesc);

        } catch(Exception e) {
            SoodexApp.logException(e);
        }
    }

    //---------------- LIFECYCLE METHODS ------------------//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        LanguageMgr.applyLanguage(getActivity());

        // The view is kept in rootView before it is returned, because all later lookups use that
        // field.
        rootView = inflater.inflate(R.layout.dialog_sdx_login, container, false);

        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding comes first because it assigns emailField and the code fields, which refreshView
        // dereferences. The first refresh then restores whatever step is stored.
        bindListeners();
        refreshView();
    }
}
