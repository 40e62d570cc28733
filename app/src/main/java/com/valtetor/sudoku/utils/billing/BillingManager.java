/*
 * Wraps the Play Billing client in one process-wide instance that connects to the service, loads
 * product details, finds owned purchases and runs purchase flows, and reports progress through
 * LiveData. Once the connection setup succeeds, in-app and subscription purchases and product
 * details are queried; launchPurchaseFlow and queryPurchases2 reconnect first when the service is
 * down. Purchase lists from those queries, and from a successful onPurchasesUpdated, go through
 * processPurchases. It consumes consumable items, sends acknowledgements for new ones, and feeds
 * acknowledged ones into PurchaseLogic between beginProcessing and finishProcessing. Two
 * preference slots carry offer text from launchPurchaseFlow to the consume and acknowledge
 * handlers, which pass it to TF_wsNewPurchase.savePurchase and then clear both slots.
 */
package com.valtetor.sudoku.utils.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.tasks.TF_wsNewPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener, ProductDetailsResponseListener {
	private static final String LOG_TAG = "css.u.b_BM";
	/**
	 * Keys of the two saved-purchase slots: launchPurchaseFlow writes them for a chosen
	 * subscription offer, and they are read and then removed after a successful consume or
	 * acknowledge.
	 */
	private static final String PREFERENCE_SAVED_PURCHASE_RESPONSE1 = "css.u.b_BM_001";
	private static final String PREFERENCE_SAVED_PURCHASE_RESPONSE2 = "css.u.b_BM_002";

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile BillingManager instance;

	private BillingClient billingClient;
	/**
	 * Set true only by a successful setup callback and set false on disconnect; runWhenConnected
	 * reads it to decide whether to reconnect before running work.
	 */
	private boolean serviceConnected;  // whether the billing service is connected

	/**
	 * Built from the constructor arrays, with a null array turned into an empty list, so loops and
	 * contains checks never meet null; PurchaseLogic gets the same list objects.
	 */
	private final List inAppProductIds;
	private final List consumableProductIds;
	private final List subscriptionIds;
	private final PurchaseLogic purchaseLogic;
	/**
	 * Two flags: index 0 turns true once an in-app pass of processPurchases has run, index 1 once
	 * a subscription pass has; they say a query finished, not that anything is owned.
	 */
	private final MutableLiveData entitlements = new MutableLiveData<>(new Boolean[]{false, false});
	/**
	 * Countdown armed only by the delayed pending recheck; see its use at the end of
	 * processPurchases.
	 */
	private int pendingCheckCount;

	/**
	 * Both slot getters return the empty string when nothing is stored.
	 */
	public static String getSavedPurchaseSlot2() {
		return SoodexApp.getSpMgr().getString(PREFERENCE_SAVED_PURCHASE_RESPONSE2, "");
	}

	public static String getSavedPurchaseSlot1() {
		return SoodexApp.getSpMgr().getString(PREFERENCE_SAVED_PURCHASE_RESPONSE1, "");
	}

	/**
	 * A null value removes the key instead of storing it, which is how clearSavedPurchases empties
	 * the slots.
	 */
	public static void setSavedPurchaseSlot2(String value) {
		if (value != null)
			SoodexApp.getSpMgr().putString(PREFERENCE_SAVED_PURCHASE_RESPONSE2, value);
		else
			SoodexApp.getSpMgr().remove(PREFERENCE_SAVED_PURCHASE_RESPONSE2);
	}

	public static void setSavedPurchaseSlot1(String value) {
		if (value != null)
			SoodexApp.getSpMgr().putString(PREFERENCE_SAVED_PURCHASE_RESPONSE1, value);
		else
			SoodexApp.getSpMgr().remove(PREFERENCE_SAVED_PURCHASE_RESPONSE1);
	}

	// Cached product details, keyed by product id
	private final Map productDetailsMap = new HashMap<>();

	/**
	 * Hands the built key and two values from the purchase to Security.verifyPurchase; any
	 * exception counts as a failed check, so processPurchases skips only that purchase instead of
	 * aborting the whole list.
	 */
	private boolean isSignatureValid(Purchase purchase) {
		try {
			return Security.verifyPurchase(SoodexApp.buildBillingKey(), purchase.b(), purchase.f());
		} catch (Exception e) {
			SoodexApp.logError(LOG_TAG, "Got an exception trying to validate a purchase: " + e);
			return false;
		}
	}

	/**
	 * Values posted to billingState: a launch posts PURCHASE_LAUNCHED, a consume or acknowledge
	 * request posts PURCHASE_IN_PROGRESS, and the handlers then move to COMPLETED, PENDING,
	 * CANCELLED or ERROR.
	 */
	public enum BillingState {SERVICE_UNAVAILABLE, SERVICE_READY, PURCHASE_LAUNCHED, PURCHASE_IN_PROGRESS, PURCHASE_PENDING, PURCHASE_COMPLETED, PURCHASE_CANCELLED, PURCHASE_ERROR}

	/**
	 * Holds no value until the first connection result or purchase step posts one.
	 */
	private final MutableLiveData billingState = new MutableLiveData<>();
	/**
	 * Purchases with a consume request still outstanding; consumePurchase checks it to avoid a
	 * second request, and handleConsumeResult removes the entry whatever the result.
	 */
	private final Set consumingPurchases = new HashSet<>();
	/**
	 * Since elapsedRealtime is never negative, the elapsed time compared in onActive starts at
	 * more than 14400000, for example 5000 - (-14400000) = 14405000.
	 */
	private long lastProductQueryTime = -14400000L;  // Set in the past so the first observer triggers a query.
	/**
	 * -1 means no purchase result yet, or an OK result that came without a purchase list.
	 */
	private int lastResultCode = -1;

	// Private constructor of the singleton
	private BillingManager(Application application, String[] gpaProductIds, String[] consumableIds, String[] subscriptionIds, String targetSku) {
		SoodexApp.logInfo(LOG_TAG, "Creating Billing client.");

		billingClient = BillingClient.g(application)
				.b().c(this)
				.a();
		this.inAppProductIds = gpaProductIds == null ? new ArrayList<>() : Arrays.asList(gpaProductIds);
		this.consumableProductIds = consumableIds == null ? new ArrayList<>() : Arrays.asList(consumableIds);
		this.subscriptionIds = subscriptionIds == null ? new ArrayList<>() : Arrays.asList(subscriptionIds);
		this.purchaseLogic = new PurchaseLogic(
				this.inAppProductIds, this.consumableProductIds,
				this.subscriptionIds, targetSku);

		// initProductData fills productDetailsMap right after the connection starts, and
		// onProductDetailsResponse can post details only for ids already in that map.
		SoodexApp.logInfo(LOG_TAG, "Starting Service.");
		// Set up connection and refresh
		connectAndRefresh();

		// Initialize the product LiveData for all known products (inapp, consumables, subscriptions),
		// so these LiveData objects are always available for observation.
		initProductData();
	}

	/**
	 * Only the first call's arguments are used; every later call returns the existing instance and
	 * ignores the arrays and target id it is given.
	 */
	public static BillingManager getInstance(Application application, String[] gpaProductIds, String[] consumableIds, String[] subscriptionIds, String targetSku) {
		if (BillingManager.instance == null) {
			synchronized (BillingManager.class) {
				if (BillingManager.instance == null) {
					BillingManager.instance = new BillingManager(application, gpaProductIds, consumableIds, subscriptionIds, targetSku);
				}
			}
		}
		return BillingManager.instance;
	}

	/**
	 * On an OK consume it sends the purchase and both slots to TF_wsNewPurchase.savePurchase,
	 * clears the slots, lets PurchaseLogic credit the consumable, posts PURCHASE_COMPLETED and
	 * adds score for the first product id. On failure it only logs, so the state stays
	 * PURCHASE_IN_PROGRESS.
	 */
	private void handleConsumeResult(Purchase purchase, BillingResult billingResult, String purchaseToken) {
		// Removed before the result is checked, so after a failed consume the next purchase query
		// can send a fresh consume request.
		consumingPurchases.remove(purchase);
		if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
			SoodexApp.logInfo(LOG_TAG, "Consumption successful. Delivering entitlement.");
			TF_wsNewPurchase.savePurchase(purchase.b(), purchase.f(),
					BillingManager.getSavedPurchaseSlot1(), BillingManager.getSavedPurchaseSlot2());
			BillingManager.clearSavedPurchases();
			purchaseLogic.onPurchaseConsumed(purchase);
			billingState.setValue(BillingState.PURCHASE_COMPLETED);
			UserMgr.addPurchaseScore((String) purchase.c().get(0), null);
		} else {
			SoodexApp.logError(LOG_TAG, "Error while consuming: " + billingResult.a());
		}

		SoodexApp.logInfo(LOG_TAG, "End consumption flow.");
	}

	/**
	 * A failed acknowledgement only turns PURCHASE_IN_PROGRESS into PURCHASE_PENDING and records
	 * nothing. A successful one saves and clears the slots, then applies this single purchase to
	 * the pro state at once.
	 */
	private void handleAcknowledgeResult(Purchase purchase, BillingResult billingResult) {
		if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
			if (billingState.getValue().equals(BillingState.PURCHASE_IN_PROGRESS))
				billingState.setValue(BillingState.PURCHASE_PENDING);
			SoodexApp.logInfo(LOG_TAG, "Purchase acknowledged ERROR. Response code:" + billingResult.b());
			return;
		}

		// The slots are read before clearSavedPurchases, so savePurchase still receives the offer
		// text that launchPurchaseFlow stored.
		String savedPurchaseSlot1 = BillingManager.getSavedPurchaseSlot1();
		String savedPurchaseSlot2 = BillingManager.getSavedPurchaseSlot2();
		TF_wsNewPurchase.savePurchase(purchase.b(), purchase.f(), savedPurchaseSlot1, savedPurchaseSlot2);

		BillingManager.clearSavedPurchases();

		billingState.setValue(BillingState.PURCHASE_COMPLETED);
		// A separate one-purchase pass of type subs: beginProcessing resets the found flags, so
		// what finishProcessing hands to applySubsState reflects this purchase alone.
		purchaseLogic.beginProcessing("subs");
		purchaseLogic.recordAcknowledgedPurchase(purchase);
		purchaseLogic.finishProcessing();
		SoodexApp.logInfo(LOG_TAG, "Purchase acknowledged OK!");

		UserMgr.addPurchaseScore((String) purchase.c().get(0), BillingManager.getSavedPurchaseSlot1());
	}

	/**
	 * Each PURCHASED purchase that passes the check is consumed when it holds consumables,
	 * recorded in PurchaseLogic when g() is true, or sent for acknowledgement otherwise. Any other
	 * purchase state posts PURCHASE_PENDING and schedules a recheck. A null expectedProductType,
	 * as from onPurchasesUpdated, makes finishProcessing apply nothing and sets no entitlement
	 * flag.
	 */
	private void processPurchases(List purchases, String expectedProductType) {
		// A null list skips the whole loop but still reaches the entitlement update at the end.
		if (billingClient == null || purchases == null) {
			SoodexApp.logInfo(LOG_TAG, "Empty purchase list.");
		} else {
			SoodexApp.logDebug(LOG_TAG, "processPurchaseList(Product Type: " + expectedProductType + ") Products:" + purchases.size());

			// Resets the found flags for this pass; the purchases below may set them, and
			// finishProcessing applies them once after the loop.
			purchaseLogic.beginProcessing(expectedProductType);
			for (Purchase purchase : (List<Purchase>) purchases) {
				if (purchase.d() == Purchase.PurchaseState.PURCHASED) {
					if (!isSignatureValid(purchase)) {
						SoodexApp.logError(LOG_TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
						continue;
					}
					// Check for consumables
					boolean containsConsumable = false;
					// A consumable id sets the flag, and the first non-consumable id seen after
					// one clears it and stops the scan. For example, ids [c, x] with only c
					// consumable end with false, so the purchase is acknowledged instead of
					// consumed.
					for (String sku : (List<String>) purchase.c()) {
						if (consumableProductIds.contains(sku)) {
							containsConsumable = true;
						} else if (containsConsumable) {
							SoodexApp.logError(LOG_TAG, "Purchase cannot contain a mixture of consumable and non-consumable items: " + purchase.c().toString());
							// A mixed purchase is not consumed; it goes through acknowledgement below.
							containsConsumable = false;
							break;
						}
					}
					// Consumed purchases skip PurchaseLogic here; handleConsumeResult credits them
					// once the consume succeeds.
					if (containsConsumable) {
						consumePurchase(purchase);
						continue;
					}
					// Purchase acknowledge	+ grant entitlement
					if (purchase.g()) {
						// Only sets this pass's flags; the pro state changes when finishProcessing
						// runs after the loop.
						purchaseLogic.recordAcknowledgedPurchase(purchase);
					} else {
						// A failure while building the log text is ignored, so the acknowledge
						// request below is still sent.
						try {
							SoodexApp.logInfo(LOG_TAG, "Purchase to be acknowledged :" + purchase.c().get(0));
						} catch (Exception ig) {
						}
						billingState.setValue(BillingState.PURCHASE_IN_PROGRESS);
						// This purchase is not counted in the current pass;
						// handleAcknowledgeResult records it in a pass of its own when the result
						// arrives.
						billingClient.a(AcknowledgePurchaseParams.b().b(purchase.e()).a(), billingResult -> handleAcknowledgeResult(purchase, billingResult));
					}
				} else {
					// Not purchased yet: mark as pending and re-check the purchases in a minute
					billingState.setValue(BillingState.PURCHASE_PENDING);
					// The no-argument Handler binds to the calling thread's Looper, so the recheck
					// runs on that thread, and the thread must have a Looper.
					new Handler().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									try {
										// The recheck only queries again if nothing has moved the
										// state away from PURCHASE_PENDING during the minute.
										if (billingState.getValue().equals(BillingState.PURCHASE_PENDING)) {
											// Two, one for each pass that queryPurchases2 can
											// start: in-app, and subscriptions when supported.
											pendingCheckCount = 2;
											queryPurchases2();
										}
									} catch (Exception e) {
										SoodexApp.reportException(e, LOG_TAG);
									}
								}
							}, 60000);
				}
			}
			// Example: the recheck sets 2; the in-app pass leaves 1 and the subscription pass
			// leaves 0, and if the state is still PURCHASE_PENDING then, the purchase is treated
			// as cancelled. Without subscription support the count stops at 1 until another pass
			// runs.
			if (pendingCheckCount > 0) {
				pendingCheckCount--;
				if (pendingCheckCount == 0 && billingState.getValue().equals(BillingState.PURCHASE_PENDING))
					billingState.setValue(BillingState.PURCHASE_CANCELLED);
			}
			purchaseLogic.finishProcessing();
		}
		// Initial or refresh query complete
		Boolean[] ent = (Boolean[]) entitlements.getValue();
		// Flags only ever turn true here, and the same array is posted again so observers are
		// notified.
		if ("inapp".equals(expectedProductType)) ent[0] = true;
		else if ("subs".equals(expectedProductType)) ent[1] = true;
		entitlements.setValue(ent);
	}

	/**
	 * Returns whether the given billing feature is supported.
	 */
	public boolean isFeatureSupported(String featureType) {
		// Synchronous check; any response code other than OK counts as unsupported.
		BillingResult billingResult = billingClient.d(featureType);
		return (billingResult.b() == BillingClient.BillingResponseCode.OK);
	}

	/**
	 * Kick off a flow to purchase this product with the given offer.
	 *
	 * @param activity The calling activity, used for launching the purchase flow from
	 * @param productId The product id to purchase.
	 * @param offer              Offer to be purchased.
	 */
	public void launchPurchaseFlow(Activity activity, String productId, String offer, String... upgradeSksToReplace) {
		// If the service is down, runWhenConnected reconnects first; if that setup fails, none of
		// this runs and the state becomes SERVICE_UNAVAILABLE.
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				// Posted before any check, so the missing-product branches below then move it to
				// PURCHASE_ERROR.
				billingState.setValue(BillingState.PURCHASE_LAUNCHED);

				LiveData productDetailsLiveData = (LiveData) productDetailsMap.get(productId);

				// A null LiveData means the id was never passed to the constructor, and a null
				// value means its details have not arrived yet; both end in PURCHASE_ERROR without
				// a launch.
				if (productDetailsLiveData != null) {
					ProductDetails productDetails = (ProductDetails) productDetailsLiveData.getValue();

					if (productDetails != null && billingClient != null) {
						// Check the existing purchases before launching the billing flow
						QueryPurchasesParams params = QueryPurchasesParams.a().b(productDetails.d()).a();
						billingClient.j(params, new PurchasesResponseListener() {
							@Override
							public void onQueryPurchasesResponse(BillingResult billingResult, List list) {
								boolean productAlreadyPurchased = false;
								List<Purchase> heldSubscriptions = new LinkedList<>();
								if (billingResult.b() != BillingClient.BillingResponseCode.OK) {
									SoodexApp.logError(LOG_TAG, "Problem getting purchases: " + billingResult.a());
									billingState.setValue(BillingState.PURCHASE_ERROR);
								} else {
									if (list != null) { // Purchases
										// A purchase owns the product when any of its ids equals
										// productId; it is also added to heldSubscriptions, once,
										// when productId is a subscription id.
										for (Purchase purchase : (List<Purchase>) list) {
											for (String purchasedProductId : (List<String>) purchase.c()) {
												if (purchasedProductId.equals(productId)) {
													// Keep the purchase if the product is a subscription
													for (String subsProductId : (List<String>) subscriptionIds) {
														if (subsProductId.equals(productId) && !heldSubscriptions.contains(purchase))
															heldSubscriptions.add(purchase);
													}
													productAlreadyPurchased = true;
												}
											}
										}
									}

									SoodexApp.logInfo(LOG_TAG, "Product: " + productId + " Purchased?" + productAlreadyPurchased + " HeldSubscriptions: " + heldSubscriptions.size());

									// Launch when the product is not owned yet, or to replace the single held subscription
									if (!productAlreadyPurchased || heldSubscriptions.size() == 1) {
										// For example, an owned in-app product gives
										// productAlreadyPurchased true with no held subscriptions,
										// so nothing launches; one held subscription launches as a
										// replacement; two or more held purchases of the product
										// launch nothing.
										BillingFlowParams.Builder billingBuilder = BillingFlowParams.a();

										ImmutableList productDetailsParamsList;
										// Only subscriptions get the offer string, and the offer
										// whose d() equals it is written to both slots; if none
										// matches, the slots keep whatever they held before.
										if(productDetails.d().equals("subs")) {
											productDetailsParamsList = ImmutableList.of(
													BillingFlowParams.ProductDetailsParams.a().c(productDetails).b(offer).a());
											// Save the plan and the description of the chosen offer
											if (productDetails.e() != null)
												for (ProductDetails.SubscriptionOfferDetails subOffer : (List<ProductDetails.SubscriptionOfferDetails>) productDetails.e()) {
													if (offer.equals(subOffer.d())) {
														setSavedPurchaseSlot1(subOffer.a());
														// Slot 1 holds a() alone, while slot 2 is a readable
														// line with b(), a() and c() of the same offer.
														setSavedPurchaseSlot2("ID: " + subOffer.b() + " Plan: " + subOffer.a() + " Tags: " + subOffer.c());
														break;
													}
												}
										}
										else
											productDetailsParamsList = ImmutableList.of(
													BillingFlowParams.ProductDetailsParams.a()
														.c(productDetails).a());

										billingBuilder.b(productDetailsParamsList);

										// A replacement is set up only for a subscription with
										// exactly one held purchase, using that purchase's e()
										// value and the value 6.
										if (productDetails.d().equals("subs")
												&& heldSubscriptions.size() == 1)
											billingBuilder.c(BillingFlowParams.SubscriptionUpdateParams.a()
													.f(6)
													.b(heldSubscriptions.get(0).e())
													.a());

										// Only the immediate launch result is checked here: a
										// non-OK code posts PURCHASE_ERROR, and an OK one leaves
										// PURCHASE_LAUNCHED in place.
										BillingResult errorCheckBilResult = billingClient.f(activity, billingBuilder.a());
										if (errorCheckBilResult.b() != BillingClient.BillingResponseCode.OK) {
											SoodexApp.logError(LOG_TAG, "Billing failed: + " + errorCheckBilResult.a());
											billingState.setValue(BillingState.PURCHASE_ERROR);
										}
									}
								}
							}}
						);
					} else {
						SoodexApp.logError(LOG_TAG, "ProductDetails not found for: " + productId);
						billingState.setValue(BillingState.PURCHASE_ERROR);
					}
				} else {
					billingState.setValue(BillingState.PURCHASE_ERROR);
				}
			}
		});
	}

	/**
	 * Starts one in-app and, when supported, one subscription query, each ending in its own
	 * processPurchases pass. initProUnifier first creates a fresh ProUnifier, so both passes
	 * combine into one pro state free of earlier results, whichever answers first.
	 */
	public void queryPurchases2() {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				try {
					if (billingClient != null) {
						long startTime = System.currentTimeMillis();
						purchaseLogic.initProUnifier();

						QueryPurchasesParams params = QueryPurchasesParams.a().b("inapp").a();
						billingClient.j(params
								, new PurchasesResponseListener() {
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List mypurchases) {
										long elapsedTime = System.currentTimeMillis() - startTime;
										SoodexApp.logDebug(LOG_TAG, "Querying purchases INAPP elapsed time: " + elapsedTime + "ms");
										// A non-OK response skips processPurchases, so this type's
										// entitlement flag stays as it was and PurchaseLogic is
										// not updated.
										if (billingResult.b() == BillingClient.BillingResponseCode.OK)
											processPurchases(mypurchases, "inapp");
										else
											SoodexApp.logWarning(LOG_TAG, "queryPurchases() got an error response code: " + billingResult.b() + " result:  " + billingResult.a());
									}
								}
						);

						// Without subscription support only the in-app pass runs, so ProUnifier's
						// subscription state stays null and a false in-app result leaves pro
						// status unchanged.
						if (isFeatureSupported("subscriptions")) {
							params = QueryPurchasesParams.a().b("subs").a();
							billingClient.j(params,
									new PurchasesResponseListener() {
										@Override
										public void onQueryPurchasesResponse(BillingResult billingResult, List mypurchases) {
											long elapsedTime = System.currentTimeMillis() - startTime;
											SoodexApp.logDebug(LOG_TAG, "Querying purchases SUBS elapsed time: " + elapsedTime + "ms");
											if (billingResult.b() == BillingClient.BillingResponseCode.OK)
												processPurchases(mypurchases, "subs");
											else
												SoodexApp.logWarning(LOG_TAG, "queryPurchases() got an error response code: " + billingResult.b() + " result:  " + billingResult.a());
										}
									}
							);
						}
					}
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		});
	}

	/**
	 * Connects to the billing service, then queries purchases and product details.
	 */
	public void connectAndRefresh() {
		// Each call starts a new connection attempt; only a successful setup posts SERVICE_READY
		// and runs both queries.
		startConnection(new Runnable() {
			@Override
			public void run() {
				billingState.setValue(BillingState.SERVICE_READY);
				SoodexApp.logInfo(LOG_TAG, "Service Connected. Querying inventory.");
				// Data Sources are ready, so go ahead and query for purchases.
				queryPurchases2();
				queryProductDetails();
			}
		});
	}

	/**
	 * Sets only the state; it neither connects nor queries.
	 */
	public void markServiceReady() {
		billingState.setValue(BillingState.SERVICE_READY);
	}

	// Handle a callback that purchases were updated from the Billing library
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
		// No user manager yet: reset the purchased flag
		if (UserMgr.getInstance() == null)
			UserMgr.setProductPurchased(false);

		// Stored before the switch so getLastResultCode can report it; the OK case without a list
		// then overwrites it with -1.
		lastResultCode = billingResult.b();

		switch (billingResult.b()) {
			case BillingClient.BillingResponseCode.OK:
				// processPurchases gets a null type here, so the pass itself leaves pro state and
				// entitlement flags unchanged; consumed and newly acknowledged purchases take
				// effect through their result handlers.
				if (purchases == null) {
					SoodexApp.logInfo(LOG_TAG, "Null Purchase List Returned from OK response!");
					lastResultCode = -1;
					billingState.setValue(BillingState.PURCHASE_ERROR);
				} else
					processPurchases(purchases, null);
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				SoodexApp.logDebug(LOG_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
				billingState.setValue(BillingState.PURCHASE_CANCELLED);
				break;
			default:
				SoodexApp.logWarning(LOG_TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.b() + " DebugMessage:" +  billingResult.a());
				billingState.setValue(BillingState.PURCHASE_ERROR);
		}
	}

	/**
	 * When disconnected, the runnable runs only after a successful setup; a failed setup drops it.
	 */
	private void runWhenConnected(Runnable runnable) {
		if (serviceConnected) runnable.run();
		else {
			startConnection(runnable);
		}
	}

	/**
	 * At most one consume request per purchase: a query that sees the same purchase while a
	 * request is outstanding returns here instead of consuming again.
	 */
	private void consumePurchase(Purchase purchase) {
		if (consumingPurchases.contains(purchase))
			return; // Already a request outstanding
		consumingPurchases.add(purchase);
		billingState.setValue(BillingState.PURCHASE_IN_PROGRESS);
		ConsumeParams params = ConsumeParams.b().b(purchase.e()).a();
		billingClient.b(params, (br, purchaseToken) -> handleConsumeResult(purchase, br, purchaseToken));
	}

	public static void clearSavedPurchases() {
		setSavedPurchaseSlot1(null);
		setSavedPurchaseSlot2(null);
	}

	/**
	 * Each call registers a new state listener; the runnable, which may be null, runs from the
	 * setup callback only on OK, and on failure it is dropped and SERVICE_UNAVAILABLE is posted.
	 */
	private void startConnection(Runnable billingForeverRunnable) {
		billingClient.k(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult setupBillingResult) {
				SoodexApp.logInfo(LOG_TAG, "Setup finished." + setupBillingResult.a() + " ResponseCode: " + setupBillingResult.b());
				if (setupBillingResult.b() == BillingClient.BillingResponseCode.OK) {
					serviceConnected = true;
					// Billing client is all ready to run
					// Notify anyone waiting for billing to be ready
					if (billingForeverRunnable != null) {
						billingForeverRunnable.run();
					}
				} else {
					billingState.setValue(BillingState.SERVICE_UNAVAILABLE);
					if (UserMgr.getInstance() == null)
						UserMgr.setProductPurchased(false);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// Only clears the flag; no reconnect happens here, and the next runWhenConnected
				// call starts one.
				serviceConnected = false;
			}
		});
	}

	// Query the product details
	private void queryProductDetails() {
		// get up-to-date ProductDetails for in-app and consumable skus
		if (isFeatureSupported("fff")) {
			// In-app and consumable ids go into one request, both typed inapp; no request is sent
			// when both lists are empty.
			final ArrayList skus = new ArrayList<>();
			if (inAppProductIds != null && !inAppProductIds.isEmpty())
				for (String sku : (List<String>) inAppProductIds)
					skus.add(QueryProductDetailsParams.Product.a().b(sku).c("inapp").a());

			if (consumableProductIds != null && !consumableProductIds.isEmpty())
				for (String sku : (List<String>) consumableProductIds)
					skus.add(QueryProductDetailsParams.Product.a().b(sku).c("inapp").a());

			if (!skus.isEmpty()) {
				QueryProductDetailsParams params = QueryProductDetailsParams.a().b(skus).a();
				billingClient.h(params, this);
			}
		}

		// get up-to-date ProductDetails for subscriptions
		if (subscriptionIds != null && !subscriptionIds.isEmpty()  // if there are items
				&& isFeatureSupported("subscriptions")  // if subscriptions are supported by the client
			) {
			// Without subscription support these details never arrive, so their LiveData keep no
			// value and launchPurchaseFlow for those ids ends in PURCHASE_ERROR.
			List<QueryProductDetailsParams.Product> skusSubscription = new ArrayList<>();
			for (String sku : (List<String>) subscriptionIds)
				skusSubscription.add(QueryProductDetailsParams.Product.a().b(sku).c("subs").a());

			QueryProductDetailsParams paramsSubscription = QueryProductDetailsParams.a().b(skusSubscription).a();
			billingClient.h(paramsSubscription, this);
		}
	}

	/**
	 * Receives the result from {@link #queryProductDetails()}.
	 * <p>
	 * Store the ProductDetails and post them in the {@link #productDetailsMap}s.
	 * This allows other parts of the app to use the {@link ProductDetails} to show product information
	 * and make purchases.
	 */
	@Override
	public void onProductDetailsResponse(BillingResult billingResult, List productDetailsList) {
		try {
			int resultCode = billingResult.b();
			String debugMessage = billingResult.a();

			switch (resultCode) {
				case BillingClient.BillingResponseCode.OK:
					SoodexApp.logInfo(LOG_TAG, "onProductDetailsResponse Result: " + resultCode + " List:" + productDetailsList.toString());
					if (productDetailsList == null || productDetailsList.isEmpty()) {
						SoodexApp.logError(LOG_TAG, "onProductDetailsResponse: Found null or empty ProductDetails. "
								+ "Check to see if the SKUs you requested are correctly published "
								+ "in the Google Play Console.");
					} else {
						// Each details object is posted to the LiveData registered under its c()
						// value; ids that were not registered are only logged.
						for (ProductDetails productDetails : (List<ProductDetails>) productDetailsList) {
							// Populate the cached LiveData objects with fresh values.
							if (productDetailsMap != null && !productDetailsMap.isEmpty()) {
								MutableLiveData productLiveData = (MutableLiveData) productDetailsMap.get(productDetails.c());
								if (productLiveData != null)
									productLiveData.setValue(productDetails);
								else {
									SoodexApp.logError(LOG_TAG, "Unknown product: " + productDetails.c());
								}
							}
						}
					}
					break;
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				case BillingClient.BillingResponseCode.ERROR:
					SoodexApp.logError(LOG_TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
					break;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					SoodexApp.logInfo(LOG_TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
					break;
				default:
					Log.wtf(LOG_TAG, "onProductDetailsResponse: " + resultCode + " " + debugMessage);
			}
			if (resultCode == BillingClient.BillingResponseCode.OK) {
				// An OK response restarts the freshness window that onActive checks, even when the
				// returned list was empty.
				lastProductQueryTime = SystemClock.elapsedRealtime();
			} else {
				// Set the query time in the past so that the next observer re-queries immediately
				lastProductQueryTime = -14400000L;
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Gets the last result code from onPurchasesUpdated()
	 */
	public int getLastResultCode() {
		return lastResultCode;
	}
	
	/**
	 * Returns the current billing state.
	 */
	public final LiveData getBillingState() {
		return billingState;
	}

	/**
	 * Returns the LiveData for a given ProductDetails item.
	 *
	 * @param productId single product ID
	 * @return the {@link LiveData} holding the product information, or null for an unknown product.
	 */
	public final LiveData getProductDetails(String productId) {
		// The returned LiveData is the subclass from registerProductLiveData, so gaining an
		// observer can trigger a new query.
		return (LiveData) productDetailsMap.get(productId);
	}

	/**
	 * Starts as [false, false]: in-app query done, subscription query done.
	 */
	public final LiveData getEntitlements() {
		return entitlements;
	}

	/**
	 * Creates a {@link ProductDetails} LiveData for every known product id.
	 */
	private void initProductData() {
		// The map holds one entry per id, so an id listed in more than one array keeps only the
		// LiveData put last.
		registerProductLiveData(inAppProductIds);
		registerProductLiveData(consumableProductIds);
		registerProductLiveData(subscriptionIds);
	}

	private void registerProductLiveData(List productIdList) {
		for (String productId : (List<String>) productIdList) {
			// Every product's LiveData shares lastProductQueryTime, so one stale check re-queries
			// details for all products. Example: at elapsedRealtime 5000 with the initial time,
			// 5000 + 14400000 exceeds 14400000 and a query starts.
			MutableLiveData newDetailsLiveData = new MutableLiveData<ProductDetails>() {
				// Called when the LiveData gains an active observer;
				// requery when the product details are older than four hours.
				@Override
				protected void onActive() {
					if (SystemClock.elapsedRealtime() - lastProductQueryTime > 14400000L) {
						// Set before querying so other LiveData becoming active right after do not
						// start more queries; onProductDetailsResponse sets it again once the
						// result arrives.
						lastProductQueryTime = SystemClock.elapsedRealtime();
						Log.v(LOG_TAG, "Products not fresh, requerying");
						queryProductDetails();
					}
				}
			};
			productDetailsMap.put(productId, newDetailsLiveData);
		}
	}
}
