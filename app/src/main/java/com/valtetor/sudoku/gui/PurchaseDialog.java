/*
 * Shows a full-screen purchase dialog with subscription plans and a consumable coin refill, driven
 * by product details and billing state that the billing manager delivers as LiveData.
 * onViewCreated gets the billing manager, decrypts the two product ids and registers observers.
 * The subscription observer keeps the cheapest usable offer per base plan in offersById, adds one
 * plan view per offer sorted by price, and styles them through refreshPlanSelection. The state
 * observer maps billing states to LockCode values, and applyLockState picks the overlay to show.
 * Buttons act only while lockCode is UNLOCKED, and selectedPlanId decides which offer token is
 * purchased.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.billing.BillingManager;
import com.valtetor.sudoku2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * Fragment bound to the view lifecycle: every LiveData observer uses getViewLifecycleOwner(), so
 * the observers are removed when the view is destroyed. Most methods return early or fail if
 * rootView is not yet inflated.
 */
public class PurchaseDialog extends SDX_DialogFragment {

    /**
     * Lock codes that applyLockState turns into overlay visibility. Only UNLOCKED lets the
     * subscribe, refill and terms handlers act. Each other code leaves them ignoring taps until a
     * later state change sets UNLOCKED again.
     */
    public enum LockCode { UNLOCKED, LOADING, WAITING_PAYMENT, PURCHASING, PURCHASE_OK, PURCHASE_PENDING, PURCHASE_CANCELLED, ERROR_UNAVAILABLE, ERROR_INTERNET, ERROR_ACCOUNT, ERROR }

    // Local
    private Context context;
    /**
     * Inflated dialog layout; every view lookup in this class goes through it, so it must be set
     * by onCreateView before any observer or handler runs.
     */
    private View rootView;
    /**
     * Taken from the application in onViewCreated; when it is null the dialog sets up no observers
     * or listeners at all.
     */
    private BillingManager billingManager;
    /**
     * Created in bindClickListeners and used by the state observer on PURCHASE_COMPLETED.
     */
    private KonfettiMgr konfettiMgr;

    /**
     * Side of an unselected plan view in dp; stylePlanView converts it to pixels and scales it up
     * for the selected plan.
     */
    private final float planSize = 120f;
    /**
     * Text sizes in dp for the plan title, price and trial line, scaled in stylePlanView for the
     * selected plan.
     */
    private final float titleTextSize = 24f;
    private final float priceTextSize = 24f;
    private final float trialTextSize = 15f;

    private final float defaultGap = 20f;

    /**
     * Product ids decrypted from string resources in onViewCreated; subsSku is used both to fetch
     * subscription details and to launch the subscription purchase.
     */
    private String subsSku;
    private String refillSku;
    /**
     * Base plan id of the highlighted plan. It is restored from saved state, or set to the
     * cheapest plan when the first list is built. It is also copied into the subscribe button tag.
     */
    private String selectedPlanId;

    /**
     * Cheapest kept offer for each base plan id. It is never cleared, so it also decides which
     * plan views refreshPlanSelection restyles and which offer token the subscribe button sends.
     */
    private final Map<String, OfferPlanData> offersById = new HashMap<>();

    /**
     * Limits the automatic reconnect on SERVICE_UNAVAILABLE to one try for the life of this dialog
     * instance.
     */
    private boolean unavailableRetried = false;

    /**
     * Shared by every plan view: the view tag holds its base plan id, which becomes the new
     * selection before all plan views are restyled.
     */
    private View.OnClickListener planClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClickSound();
            selectedPlanId = v.getTag().toString();
            refreshPlanSelection();
        }
    };

    /**
     * Gate checked by the purchase, refill and terms handlers; written only by applyLockState.
     */
    private LockCode lockCode = LockCode.UNLOCKED;

    //========================= PRIVATE PURCHASE FUNCTIONS ====================================================================

    @SneakyThrows
    private void stylePlanView(String id, boolean selected) {
        // Resizes one plan view and its three labels for the selected or unselected look.
        // @SneakyThrows lets the wrapped checked exception escape undeclared, and
        // refreshPlanSelection catches it. Worked numbers: selected gives 168 x 144 dp with title
        // 31.2, price 33.6 and trial 19.5; unselected stays 120 x 120 with 24, 24 and 15.
        View b = null;
        float w, h, t, p, tr;
        int planFrame = R.drawable.btn_frame_grey;
        try {
            // Looks up the plan view by its base plan id tag; a missing view leaves b null and the
            // first use below throws.
            b = rootView.findViewWithTag(id);

            TextView_Soodex tvTitle;
            TextView_Soodex tvPrice;
            TextView_Soodex tvTrial;
            ViewGroup.LayoutParams lp;

            w = planSize;
            h = planSize;
            t = titleTextSize;
            p = priceTextSize;
            tr = trialTextSize;

            if (selected) {
                w *= 1.4;
                h *= 1.2;
                t *= 1.3;
                p *= 1.4;
                tr *= 1.3;

                planFrame = R.drawable.btn_frame_purple;
                final String planId = id;
                // Scrolls the list once the selected view has been laid out, since its x position
                // is only correct after layout. The listener removes itself on the first pass so
                // it runs once. Returning false cancels that one drawing pass.
                b.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        try {
                            View v = rootView.findViewWithTag(planId);
                            ViewTreeObserver obs = v.getViewTreeObserver();
                            obs.removeOnPreDrawListener(this);
                            ((HorizontalScrollView) rootView.findViewById(R.id.purchase_svSubscriptions)).smoothScrollTo((int) v.getX(), 0);
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                        return false;
                    }
                });
                // Smooth scroll to the selected plan when it was selected
                ((HorizontalScrollView)rootView.findViewById(R.id.purchase_svSubscriptions)).smoothScrollTo(b.getScrollX(), 0);
            }

            // Sizes are given in dp and converted to pixels with the current resources before they
            // are written to the layout params.
            lp = b.getLayoutParams();
            lp.width = (int) SoodexTools.dpToPx(getResources(), w);
            lp.height = (int) SoodexTools.dpToPx(getResources(), h);
            b.setLayoutParams(lp);

            b.setBackgroundResource(planFrame);

            tvTitle = b.findViewById(R.id.subscriptionPlan_tvTitle);
            // setOriginalTextSize of TextView_Soodex receives the converted pixel size, not the dp
            // value.
            tvTitle.setOriginalTextSize(SoodexTools.dpToPx(getResources(), t));

            tvPrice = b.findViewById(R.id.subscriptionPlan_tvPrice);
            tvPrice.setOriginalTextSize(SoodexTools.dpToPx(getResources(), p));

            tvTrial = b.findViewById(R.id.subscriptionPlan_tvTrial);
            tvTrial.setOriginalTextSize(SoodexTools.dpToPx(getResources(), tr));
        }
        catch(Exception e) {
            // The message records whether the tag lookup found a view, so a failed lookup can be
            // told apart from a failure further down.
            throw new Exception("planView:" + (b == null ? "NULL" : "NOT NULL"), e);
        }
    }

    /**
     * True only when internet is available and UserMgr.getPlayerIndex() is above zero. Otherwise the
     * login prompt or a no-internet toast is shown, and no purchase is launched.
     */
    private boolean checkPurchasePrerequisites() {
        // The purchase cannot be done if: user is not logged in OR internet connection is not available
        if (SoodexApp.isNetworkAvailable()) {
            // context is cast to MainActivity on both failure paths, so the dialog must be
            // attached to that activity.
            if (UserMgr.getPlayerIndex() > 0) return true;
            else ((MainActivity) context).showLoginIfNeeded();
        }
        else ((MainActivity) context).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));

        return false;
    }

    // Swallow taps so they do not bubble up (no dismiss here)
    private static void swallowUnavailableClick(@SuppressWarnings("unused") View v) {
        // no-op
    }

    private static void swallowLockClick(@SuppressWarnings("unused") View v) {
        // no-op
    }

    private static void swallowErrorClick(@SuppressWarnings("unused") View v) {
        // no-op
    }

    /**
     * Registers three observers on the billing manager and returns false only if registering them
     * throws. Product details and state are then delivered later through the callbacks, while the
     * view lifecycle is at least started.
     */
    private boolean loadSubscriptionPlans() {
        try {
            // Subscription plans (subs0 as base plan)
            // ---------
            billingManager.getProductDetails(subsSku).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(@Nullable ProductDetails pd) {
                    // Ignores product details that are null or hold no offers, so the plan list
                    // from the previous delivery stays on screen.
                    if (pd == null || pd.e() == null || pd.e().isEmpty()) return;

                    final LayoutInflater inflater = LayoutInflater.from(getActivity());
                    final LinearLayout lay = rootView.findViewById(R.id.purchase_laySubscriptions);
                    // Clears the plan views from any earlier delivery before rebuilding the list
                    // from these details.
                    lay.removeAllViews();
                    // Collect offers for base plan id
                    ArrayList<OfferPlanData> planOffers = new ArrayList<>();

                    SoodexApp.logDebug("css.g_PD", "Subscription: " + pd.f() + "(" + pd.c() + ")\nOffers found: " + pd.e().size());
                    for (ProductDetails.SubscriptionOfferDetails o : pd.e()) {
                        SoodexApp.logDebug("css.g_PD", "(Offer) BasePlan: " + o.a() + " OfferID: " + o.b() + " Tags: " + o.c().toString());

                        // Parse pricing phases
                        OfferPlanData od = new OfferPlanData(o.a(), o.b(), o.d());
                        // A phase whose value passed as priceMicros is positive overwrites the
                        // price info, so the last such phase wins. Any phase that is not positive
                        // marks the offer as a trial. An offer with only free phases keeps
                        // priceMicros at 0 and is dropped below.
                        for (ProductDetails.PricingPhase ph : o.e().a()) {
                            if (ph.b() > 0) od.setPriceInfo(ph.b(), ph.a());
                            else od.markTrial();
                        }

                        // Take offer only if trial or cheaper than already processed offer
                        if (od.getPriceMicros() > 0) {
                            // Keeps one offer per base plan. A new offer is skipped when its price
                            // is not lower and it would not bring a trial the stored one lacks.
                            // Example: stored non-trial at 4990000 micros and new trial at 5990000
                            // gives (false || false), so the trial offer replaces it. A stored
                            // trial at 4990000 against a non-trial at 5990000 is skipped.
                            OfferPlanData stored = offersById.get(od.getBasePlanId());
                            if (stored != null) {
                                if ((stored.isTrial() || !od.isTrial()) && stored.getPriceMicros() <= od.getPriceMicros()) continue;
                                // Replace the previous offer of this base plan
                                planOffers.remove(stored);
                            }

                            // Store the cheapest plan for each subscription plan
                            offersById.put(od.getBasePlanId(), od);
                            // Only offers that survive the check reach planOffers; a replaced
                            // offer was removed from the list first, so no base plan gets two
                            // views.
                            planOffers.add(od);
                        }
                    }

                    // Sort offers by price
                    Collections.sort(planOffers, new Comparator<OfferPlanData>() {
                        @Override
                        public int compare(OfferPlanData p1, OfferPlanData p2) {
                            // Ascending by price in micros. Collections.sort is stable, so plans
                            // with equal prices keep the order in which the offers arrived.
                            return Long.valueOf(p1.getPriceMicros()).compareTo(p2.getPriceMicros());
                        }
                    });

                    // Add plans to the UI
                    for (OfferPlanData p : planOffers) {
                        // Select the first plan if none is selected
                        String id = p.getBasePlanId();
                        // After sorting, the first plan is the cheapest, so it becomes the default
                        // only when nothing was restored from saved state.
                        if (selectedPlanId == null) selectedPlanId = id;

                        // Plan title
                        String planTitle = getString(context.getResources().getIdentifier("PU_subs_" + id + "_title", "string", SoodexApp.getAppPackage()));
                        // Plan text is looked up by resource name built from the base plan id. The
                        // ids must therefore match the PU_subs_<id>_title and PU_subs_<id>_trial
                        // string names.
                        if (planTitle == null) planTitle = id;

                        // Free trial optional text
                        String planTrial = "";
                        if (p.isTrial()) {
                            planTrial = getString(context.getResources().getIdentifier("PU_subs_" + id + "_trial", "string", SoodexApp.getAppPackage()));
                        }

                        // Formatted price taken from the last positive pricing phase; the
                        // superscript check below needs at least three characters.
                        String shownPrice = p.getFormattedPrice();

                        ViewGroup v;

                        // Create price and make the last two characters (the decimals) superscript when preceded by a non-digit
                        SpannableString ss = new SpannableString(shownPrice);
                        // Superscripts the last two characters only when the third from the end is
                        // not a digit. Example: "$4.99" has length 5; substring(2, 3) is ".", so
                        // "99" is raised and shrunk to 60%. "4,99 €" gives "9" at that position,
                        // so it is left plain.
                        if (!shownPrice.substring(shownPrice.length()-3, shownPrice.length()-2).matches("[0-9]")) {
                            ss.setSpan(new SuperscriptSpan(), shownPrice.length()-2, shownPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss.setSpan(new RelativeSizeSpan(0.6f), shownPrice.length() - 2, shownPrice.length(), 0); // set size
                        }

                        // Add plan element
                        v = (ConstraintLayout) inflater.inflate(R.layout.subscription_plan, lay, false);
                        // The tag carries the base plan id; the click listener, stylePlanView and
                        // refreshPlanSelection all find or identify plans by it.
                        v.setTag(id); // Base plan id
                        v.setOnClickListener(planClickListener);
                        ((TextView_Soodex)v.findViewById(R.id.subscriptionPlan_tvTitle)).setText(planTitle);
                        ((TextView_Soodex)v.findViewById(R.id.subscriptionPlan_tvTrial)).setText(planTrial);
                        ((TextView_Soodex)v.findViewById(R.id.subscriptionPlan_tvPrice)).setText(ss);
                        lay.addView(v);
                    }

                    // Restyles all plans and sets the subscribe button tag once the list is
                    // rebuilt. This throws, and refreshPlanSelection dismisses, if offersById
                    // holds a base plan with no view in the current list.
                    refreshPlanSelection();

                }
            });

            // Refill pack prices (cons0)
            // -----------
            billingManager.getProductDetails(refillSku).observe(getViewLifecycleOwner(), new Observer<ProductDetails>() {
                @Override
                public void onChanged(@Nullable ProductDetails pd) {
                    // Unlike the subscription observer, this one only checks for null details
                    // before reading the price.
                    if (pd == null) return;

                    SoodexApp.logDebug("css.g_PD", pd.a() );

                    // Same superscript rule as the plan prices: the last two characters are raised
                    // when the third from the end is not a digit.
                    String shownPrice = pd.b().a();
                    SpannableString ss = new SpannableString(shownPrice);
                    if (!shownPrice.substring(shownPrice.length()-3, shownPrice.length()-2).matches("[0-9]")) {
                        ss.setSpan(new SuperscriptSpan(), shownPrice.length()-2, shownPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ss.setSpan(new RelativeSizeSpan(0.6f), shownPrice.length()-2, shownPrice.length(), 0); // set size
                    }

                    ((TextView_Soodex)rootView.findViewById(R.id.purchase_tvRefill_price)).setText(ss);

                    // Enable button unless the refill is in legacy mode
                    if (!CoinMgr.isUnlimited()) rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setEnabled(true);

                    // Runs after the enable step so it can disable the refill button again when
                    // coins already reach the limit or refill is unlimited.
                    updatePurchaseAvailability();
                }
            });

            // Billing state listener
            // ----------------------
            billingManager.getBillingState().observe(getViewLifecycleOwner(), new Observer<BillingManager.BillingState>() {
                @Override
                public void onChanged(BillingManager.BillingState state) {
                    // Each billing state sets one lock code; states not listed leave the current
                    // lock unchanged.
                    if (state == null) return;
                    try {
                        // Map the billing states to lock codes
                        switch (state) {
                            case SERVICE_UNAVAILABLE:
                                setLockState(LockCode.ERROR_UNAVAILABLE);
                                // Retry only once
                                if(!unavailableRetried) {
                                    // The flag is set before reconnecting, so a second
                                    // SERVICE_UNAVAILABLE in this dialog only shows the overlay
                                    // and does not reconnect again.
                                    unavailableRetried = true;
                                    billingManager.connectAndRefresh();
                                }
                                break;
                            case SERVICE_READY:
                                setLockState(LockCode.UNLOCKED);
                                break;
                            case PURCHASE_LAUNCHED:
                                setLockState(LockCode.WAITING_PAYMENT);
                                break;
                            case PURCHASE_IN_PROGRESS:
                                setLockState(LockCode.PURCHASING);
                                break;
                            case PURCHASE_PENDING:
                                setLockState(LockCode.PURCHASE_PENDING);
                                break;
                            case PURCHASE_COMPLETED:
                                setLockState(LockCode.PURCHASE_OK);
                                // Celebration on success; applyLockState has already shown the
                                // success text and refreshed which sections are offered.
                                konfettiMgr.startBurst(3000, 200);
                                SoodexApp.getSoundMgr().playSuccess();
                                break;
                            case PURCHASE_CANCELLED:
                                setLockState(LockCode.PURCHASE_CANCELLED);
                                break;
                            case PURCHASE_ERROR:
                                int resultCode;
                                String errorCode;
                                try {
                                    resultCode = billingManager.getLastResultCode();
                                    // A result code of -1 selects the timeout or disconnected
                                    // message, with -1 passed to its format. ITEM_ALREADY_OWNED
                                    // gets a fixed message. The three unavailability codes share
                                    // one formatted message, and any other code is shown through
                                    // the not-defined message. Example: SERVICE_UNAVAILABLE
                                    // formats its code into PU_errorUnavailable.
                                    if (resultCode != -1) {
                                        switch(resultCode) {
                                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                                                errorCode = getString(R.string.PU_errorItemOwned);
                                                break;
                                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                                                errorCode = String.format(getString(R.string.PU_errorUnavailable), resultCode);
                                                break;
                                            default:
                                                errorCode = String.format(getString(R.string.PU_errorNotDefined), resultCode);
                                        }
                                    }
                                    else errorCode = String.format(getString(R.string.PU_errorTimeoutDisconnected), resultCode);
                                } catch (Exception ex) {
                                    SoodexApp.logException(ex);
                                    // Falls back to a generic text so the error overlay is still
                                    // shown when the code or the format fails.
                                    errorCode = getString(R.string.unknown_error);
                                }

                                // Uses applyLockState directly, not setLockState, because ERROR is
                                // the only code that carries a description.
                                applyLockState(LockCode.ERROR, errorCode);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            });

            return true;
        }
        catch (Exception ex) {
            SoodexApp.logException(ex);
            return false;
        }
    }

    /**
     * Creates the confetti manager and wires the close, subscribe, refill and terms buttons, plus
     * three overlays. Giving an overlay any click listener makes it clickable, so taps on it are
     * consumed and do not reach the plan views underneath.
     */
    private void bindClickListeners() {
        // Confetti
        konfettiMgr = new KonfettiMgr((KonfettiView) rootView.findViewById(R.id.purchase_konfettiView));

        // Close button
        rootView.findViewById(R.id.purchase_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                // Clears the unavailable overlay's background before the dialog is dismissed.
                rootView.findViewById(R.id.purchaseUnavailable_layRoot).setBackgroundResource(0);
                dismiss();
            }
        });

        // Purchase button
        rootView.findViewById(R.id.purchase_tvBtnSubscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set only by refreshPlanSelection, so a tap before any plan list was
                // built, or while any lock is shown, does nothing.
                if (v.getTag() == null || lockCode != LockCode.UNLOCKED) return;

                String sub = v.getTag().toString();
                SoodexApp.getSoundMgr().playClickSound();

                // Check if it can buy a plan
                if (checkPurchasePrerequisites()) {
                    try {
                        // The tag holds a base plan id, so the offer token is that of the cheapest
                        // offer kept for the plan. If no offer is found, the exception is logged
                        // and nothing is launched.
                        OfferPlanData offer = offersById.get(sub);
                        String offerToken = offer.getOfferToken();
                        ((SoodexApp) getActivity().getApplication()).getBillingManager().launchPurchaseFlow((MainActivity) context, subsSku, offerToken, subsSku);
                    }
                    catch(Exception ex) {
                        SoodexApp.logException(ex);
                    }
                }
            }
        });

        // Coins refill button
        rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refill purchases pass no offer token; the button's enabled state is managed
                // separately by updatePurchaseAvailability and the refill price observer.
                if (lockCode != LockCode.UNLOCKED) return;
                SoodexApp.getSoundMgr().playClickSound();

                // Check if it can buy the coins refill
                if (checkPurchasePrerequisites()) {
                    try {
                        // Make the purchase
                        ((SoodexApp) getActivity().getApplication()).getBillingManager().launchPurchaseFlow((MainActivity) context, refillSku, null, null);
                    }
                    catch(Exception ex) {
                        SoodexApp.logException(ex);
                    }
                }
            }
        });

        // Open terms and conditions
        rootView.findViewById(R.id.purchase_tvTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even the terms link is blocked while a lock overlay or error overlay is active.
                if (lockCode != LockCode.UNLOCKED) return;
                openUrl(getString(R.string.URL_TERMS));
            }
        });

        // Consume clicks on the overlays
        rootView.findViewById(R.id.purchaseUnavailable_layRoot).setOnClickListener(v -> swallowUnavailableClick(v));
        rootView.findViewById(R.id.purchaseLock_layRoot).setOnClickListener(v -> swallowLockClick(v));
        rootView.findViewById(R.id.purchaseError_layRoot).setOnClickListener(v -> swallowErrorClick(v));
    }

    /**
     * Syncs the subscription section and the refill button with the current subscription and coin
     * state. Any failure dismisses the dialog, so broken layouts are not left half updated.
     */
    private void updatePurchaseAvailability() {
        try {
            if (rootView == null) return;
            // Check for subscription. If it is subscribed the section should not be visible
            if (UserMgr.isSubscribed()) {
                // INVISIBLE keeps the subscription group's space in the layout while the
                // active-subscription label is shown; the label uses GONE when hidden.
                rootView.findViewById(R.id.purchase_groupSubscription).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.purchase_tvSubscriptionActive).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.purchase_groupSubscription).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.purchase_tvSubscriptionActive).setVisibility(View.GONE);
            }

            // Check for coins refill enabling/disabling
            if (!CoinMgr.isUnlimited()) {
                // The refill is not available when the coins already reach the maximum
                if (UserMgr.getCoins() >= CoinMgr.getCoinLimit(UserMgr.isSubscribed())) {
                    rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setEnabled(false);
                    rootView.findViewById(R.id.purchase_tvRefillDisabled).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.purchase_tvRefillDisabled).setVisibility(View.GONE);
                }
            }
            else {
                // Legacy refill: disable consumable purchase
                rootView.findViewById(R.id.purchase_tvBtnBuyRefill).setEnabled(false);
                // Unlimited coins mean no consumable is sold, so the button is disabled and the
                // note text is switched to the legacy message.
                rootView.findViewById(R.id.purchase_tvRefillDisabled).setVisibility(View.VISIBLE);
                ((TextView_Soodex)rootView.findViewById(R.id.purchase_tvRefillDisabled)).setText(R.string.PU_consRefillLegacy);
            }
        }
        catch(Exception e) {
            SoodexApp.logException(e);
            dismiss();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the link in a separate task. A failure to start it, for example
     * with no app to handle the link, is only logged.
     */
    private void openUrl(String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(i);
        }
        catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    /**
     * After 3000 ms asks billingManager to mark the service ready. The Handler is bound to the
     * looper of the calling thread, which here is the main thread through applyLockState. The lock
     * overlay shown for success or cancel stays until another lock code is applied.
     */
    private void scheduleBillingReconnect() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                billingManager.markServiceReady();
            }
        }, 3000);
    }

    private void startFeatureAnimations() {
        try {
            // Start animations
            Animation ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            rootView.findViewById(R.id.purchase_tvProFeature01).startAnimation(ani);
            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(100);
            rootView.findViewById(R.id.purchase_tvProFeature02).startAnimation(ani);
            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(200);
            rootView.findViewById(R.id.purchase_tvProFeature03).startAnimation(ani);
            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(300);
            rootView.findViewById(R.id.purchase_tvProFeature04).startAnimation(ani);
            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(400);
            rootView.findViewById(R.id.purchase_tvProFeature05).startAnimation(ani);
            ani = AnimationUtils.loadAnimation(context, R.anim.ani_right_in);
            ani.setStartOffset(500);
            rootView.findViewById(R.id.purchase_tvProFeature06).startAnimation(ani);
        } catch (Resources.NotFoundException nfe) {
            SoodexApp.logException(nfe);
        }
     }

    //====================================== PUBLIC FUNCTIONS ====================================================

    private void refreshPlanSelection() {
        // Styles every plan in offersById, highlighting the selected one, then points the
        // subscribe button at it. If no plan is selected the tag becomes null and the subscribe
        // handler ignores taps.
        if (rootView == null) return;
        try {
            // Style every plan, highlighting the selected one
            for (Map.Entry<String, OfferPlanData> item : offersById.entrySet()) {
                stylePlanView(item.getKey(), item.getKey().equals(selectedPlanId));
            }

            // Set the purchase button to that plan
            rootView.findViewById(R.id.purchase_tvBtnSubscribe).setTag(selectedPlanId);
            // Enabled here without checking lockCode; the subscribe handler still ignores taps
            // unless the lock is UNLOCKED.
            rootView.findViewById(R.id.purchase_tvBtnSubscribe).setEnabled(true);
        }
        catch(Exception ex) {
            SoodexApp.logException(ex);
            // A failed restyle, such as a plan id with no matching view, closes the dialog instead
            // of leaving the list partly styled.
            dismiss();
        }
    }

    /**
     * Shortcut for lock codes that need no error text.
     */
    public void setLockState(LockCode newLockCode) { applyLockState(newLockCode, null); }

    /**
     * Stores the new lock code and shows at most one of the three overlays. The unavailable
     * overlay is also shown by the error OK button for a pending purchase. Each error case
     * replaces the OK button listener, so its action always matches the latest error. Exceptions
     * are reported with both codes rather than thrown.
     */
    public void applyLockState(LockCode newLockCode, String errorDesc) {
        try {
            if (rootView == null) return;
            // Assigned before the switch, so the click handlers see the new lock even if updating
            // a view below throws.
            lockCode = newLockCode;
            switch (lockCode) {
                case UNLOCKED:
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
                    // Re-enables subscribe only when plans are listed and one is selected;
                    // otherwise the button keeps its previous state.
                    if (((LinearLayout) rootView.findViewById(R.id.purchase_laySubscriptions)).getChildCount() > 0 && selectedPlanId != null) {
                        rootView.findViewById(R.id.purchase_tvBtnSubscribe).setEnabled(true);
                    }
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    break;
                case LOADING:
                    // Loading, waiting and purchasing share the lock overlay with a visible
                    // progress bar and differ only in the description text.
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_loading));
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    break;
                case WAITING_PAYMENT:
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingWaiting));
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    break;
                case PURCHASING:
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasing));
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    break;
                case PURCHASE_OK:
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingOk));
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
                    // Success hides the progress bar, and the text size was raised to 35 sp;
                    // UNLOCKED sets it back to 25 sp.
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    // Refreshes the sections at once, so a new subscription hides the plans before
                    // the delayed ready call.
                    updatePurchaseAvailability();
                    scheduleBillingReconnect();
                    break;
                case PURCHASE_PENDING:
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvTitle)).setText(getString(R.string.PU_errorTitleDelay));
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.PU_purchaseErrorPending));
                    // A pending purchase uses the error overlay with a delay title. Its OK button
                    // switches to the unavailable overlay with the same message, while lockCode
                    // stays PURCHASE_PENDING and purchases remain blocked.
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoodexApp.getSoundMgr().playClickSound();
                            rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.VISIBLE);
                            ((TextView_Soodex) rootView.findViewById(R.id.purchaseUnavailable_tvDescription)).setText(R.string.PU_purchaseErrorPending);
                            rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        }
                    });
                    break;
                case PURCHASE_CANCELLED:
                    ((TextView_Soodex) rootView.findViewById(R.id.purchaseLock_tvDescription)).setText(getString(R.string.PU_purchasingCancelled));
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    scheduleBillingReconnect();
                    break;
                case ERROR_INTERNET:
                    ((TextView_Soodex)rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_NoInternet));
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoodexApp.getSoundMgr().playClickSound();
                            // OK rechecks availability and hides the error overlay, but lockCode
                            // stays ERROR_INTERNET, so purchase buttons keep ignoring taps until a
                            // new state is applied.
                            updatePurchaseAvailability();
                            rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        }
                    });
                    break;
                case ERROR_ACCOUNT:
                    ((TextView_Soodex)rootView.findViewById(R.id.purchaseError_tvDescription)).setText(getString(R.string.errmsg_authentication_reopen));
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoodexApp.getSoundMgr().playClickSound();
                            ((MainActivity)getActivity()).signInPlayGames(true);
                            rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                        }
                    });
                    break;
                case ERROR:
                    // A null description leaves whatever text the error overlay showed before.
                    if (errorDesc != null) ((TextView_Soodex)rootView.findViewById(R.id.purchaseError_tvDescription)).setText(errorDesc);
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseError_tvBtnOk).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SoodexApp.getSoundMgr().playClickSound();
                            // Marks billing ready before closing, so the billing manager does not
                            // stay in the error state after the dialog is gone.
                            billingManager.markServiceReady();
                            dismiss();
                        }
                    });
                    break;
                case ERROR_UNAVAILABLE:
                default:
                    // Any code without its own case shows the unavailable overlay with the
                    // billing-unavailable message and hides the progress bar.
                    rootView.findViewById(R.id.purchaseUnavailable_layRoot).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.purchaseLock_pb).setVisibility(View.INVISIBLE);
                    ((TextView_Soodex)rootView.findViewById(R.id.purchaseUnavailable_tvDescription)).setText(R.string.PU_errorBillingUnavailable);
                    rootView.findViewById(R.id.purchaseLock_layRoot).setVisibility(View.GONE);
                    rootView.findViewById(R.id.purchaseError_layRoot).setVisibility(View.GONE);
                    break;
            }
        } catch (Exception e) {
            // Reported through reportException rather than logException, with the current and
            // requested codes in the message.
            SoodexApp.reportException(e, "CurrentLock:" + lockCode + " LockCode: " + newLockCode);
        }
    }

    /**
     * One subscription offer as reduced by the plan observer: its base plan id, the token sent to
     * the purchase flow, a trial flag and the price of the last positive pricing phase.
     */
    private class OfferPlanData {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        /**
         * Starts false and only ever turns true, so one free phase makes the whole offer count as
         * a trial.
         */
        private boolean trial = false;
        /**
         * Stays 0 when no phase was positive; the observer drops such offers.
         */
        private long priceMicros;
        private String formattedPrice;

        public OfferPlanData(String bp, String id, String token) {
            basePlanId = bp;
            offerId = id;
            offerToken = token;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public boolean isTrial() {
            return trial;
        }

        public void markTrial() {
            this.trial = true;
        }

        public long getPriceMicros() {
            return priceMicros;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        /**
         * Stores both values together, so the shown price always matches the price used for
         * sorting and comparison.
         */
        public void setPriceInfo(long priceMicros, String formattedPrice) {
            this.priceMicros = priceMicros;
            this.formattedPrice = formattedPrice;
        }

        public String getOfferToken() { return offerToken; }
    }

    //========================================= LIFE ====================================================================

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for MainActivity casts, resource lookups and animations; the later calls need the
        // dialog to be attached to MainActivity.
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Crash recording
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        // Inflated without attaching; the fragment adds the returned view itself.
        rootView = inflater.inflate(R.layout.dialog_purchase, container, false);

        // Full screen with transparent background
        getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // These flags and the transparent background are applied to the host activity's window,
        // not to a separate dialog window.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the selected base plan id so a recreated dialog highlights the same plan; it may
        // be null if no list was built yet.
        outState.putString("css.g_PD_sp", selectedPlanId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Layout setup
        super.onViewCreated(view, savedInstanceState);

        // The billing manager is owned by the application, so it outlives this dialog and can
        // already hold product details and state.
        billingManager = ((SoodexApp) getActivity().getApplication()).getBillingManager();

        if(billingManager != null) {
            // Restore selection state
            if (savedInstanceState != null) {
                // Restored before the observers are registered, so the first plan list keeps this
                // selection instead of choosing the cheapest plan.
                selectedPlanId = savedInstanceState.getString("css.g_PD_sp");
            }
            // Get SKUs
            try {
                subsSku = SoodexCrypt.decrypt(SoodexApp.getAppHash(), getString(R.string.PU_sku_subs0));
                refillSku = SoodexCrypt.decrypt(SoodexApp.getAppHash(), getString(R.string.PU_sku_cons0));
            } catch (Exception e) {
                SoodexApp.logException(e);
                // Dismissal is only requested; setup below still runs, with the SKUs still unset.
                dismiss();
            }

            // Set initial lock state
            setLockState(LockCode.UNLOCKED);

            // Initialise UI
            if (!loadSubscriptionPlans()) dismiss();
            // Runs after the observers are registered but before any data reaches them, because
            // LiveData delivers only once the view lifecycle has started. That order ensures
            // konfettiMgr exists when PURCHASE_COMPLETED arrives.
            bindClickListeners();
            // Sets the initial section visibility before any product details arrive; the refill
            // observer runs it again once a price is known.
            updatePurchaseAvailability();
            startFeatureAnimations();
        }
        else {
            ((MainActivity)getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.PU_errorTimeoutDisconnected));
        }
    }
}
