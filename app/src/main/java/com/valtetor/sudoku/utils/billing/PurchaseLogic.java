/*
 * Gathers what BillingManager finds while processing purchases and turns it into the user's pro
 * status and purchased flag. A pass is beginProcessing, any number of recordAcknowledgedPurchase
 * calls, then finishProcessing, which applies the flags for inapp or subs and does nothing for any
 * other type. ProUnifier merges in-app and subscription results since the last initProUnifier: pro
 * status is granted when either type finds an order and revoked only once both report none.
 * Consumed purchases skip passes and go to onPurchaseConsumed.
 */
package com.valtetor.sudoku.utils.billing;

import com.android.billingclient.api.Purchase;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;

import java.util.List;

/**
 * Tracks what was found while processing a list of purchases and updates
 * the user's pro state and purchased flag from it.
 */
public class PurchaseLogic {
	private final List inAppSkus;
	private final List subscriptionSkus;

	/**
	 * Only the first consumable id is kept, and it is null when no consumable ids are given.
	 */
	private final String consumableSku;
	private String processingType;
	private boolean gpaOrderFound;  // whether any GPA order has been found
	/**
	 * Turned on when an acknowledged purchase includes targetSku; finishProcessing copies it to
	 * UserMgr only in an inapp pass.
	 */
	private boolean productPurchased;
	/**
	 * Null until initProUnifier; finishProcessing for inapp or subs needs it set.
	 */
	private ProUnifier proUnifier;
	private final String targetSku;

	public PurchaseLogic(List inAppSkus, List consumableSkus, List subscriptionSkus, String targetSku) {
		this.inAppSkus = inAppSkus;
		this.consumableSku = (consumableSkus != null && !consumableSkus.isEmpty()) ? (String)consumableSkus.get(0) : null;
		this.subscriptionSkus = subscriptionSkus;
		this.targetSku = targetSku;
	}

	public void beginProcessing(String productType) {
		this.processingType = productType;
		this.gpaOrderFound = false;
		this.productPurchased = false;
	}

	public void finishProcessing() {
		if ("inapp".equals(processingType)) {
			proUnifier.applyInAppState(gpaOrderFound);
			UserMgr.setProductPurchased(productPurchased);
		} else if ("subs".equals(processingType))
			proUnifier.applySubsState(gpaOrderFound);
	}

	public void initProUnifier() {
		proUnifier = new ProUnifier();
	}

	private boolean containsTargetSku(Purchase purchase) {
		try {
			List<String> products = purchase.c();
			for (String product : products)
				if (product.equals(targetSku))
					return true;
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		return false;
	}

	/**
	 * True when a PURCHASED purchase has an id from the in-app or subscription list and its a()
	 * value starts with "GPA."; an id listed only as consumable never matches, and an exception
	 * counts as false.
	 */
	private boolean isGpaOrder(Purchase purchase) {
		try {
			List<String> products = purchase.c();
			for (String product : products ) {
				for (String sku : (List<String>) inAppSkus)
					if ((sku.equals(product)) && (purchase.d() == Purchase.PurchaseState.PURCHASED)) {
						if ((purchase.a() != null) && (purchase.a().startsWith("GPA.")))
							return true;
					}
				for (String sku : (List<String>) subscriptionSkus)
					if ((sku.equals(product)) && (purchase.d() == Purchase.PurchaseState.PURCHASED)) {
						if ((purchase.a() != null) && (purchase.a().startsWith("GPA.")))
							return true;
					}
			}
		} catch (Exception e) {
			SoodexApp.reportException(e, purchase.b());
		}
		return false;
	}

	/**
	 * Both flags only turn on within a pass; a later purchase that fails the checks does not clear
	 * them.
	 */
	public void recordAcknowledgedPurchase(Purchase purchase) {
		SoodexApp.logInfo("css.u.b_PL", "Acknowledged Purchase: " + purchase.c().get(0) + " OrderID:" + purchase.a());
		if (isGpaOrder(purchase)) gpaOrderFound = true;
		if (containsTargetSku(purchase)) productPurchased = true;
	}

	/**
	 * Credits one consumable for each id equal to the kept consumable id; if the loop throws, one
	 * is credited anyway.
	 */
	public void onPurchaseConsumed(Purchase purchase) {
		try {
			List<String> products = purchase.c();
			for (String sku : products ) {
				if (sku.equals(consumableSku)) {
					UserMgr.onConsumablePurchased();
					SoodexApp.logInfo("css.u.b_PL", "Purchase consumed successfully");
				}
			}
		} catch (Exception ig) {
			UserMgr.onConsumablePurchased();
			SoodexApp.logException(ig);
		}
	}

	/**
	 * A null field means that type has not reported since initProUnifier. Example: in-app false
	 * arrives while subs is null, leaving status unchanged; subs false then sets status 0, while
	 * subs true would set 1.
	 */
	private static class ProUnifier {
		private Boolean inAppPurchased = null;
		private Boolean subsPurchased = null;

		public void applyInAppState(boolean purchased) {
			inAppPurchased = purchased;
			if (purchased)
				UserMgr.setProStatus(1);
			else if (subsPurchased != null && !subsPurchased) {
				UserMgr.setProStatus(0);
			}
		}

		public void applySubsState(boolean purchased) {
			subsPurchased = purchased;
			if (purchased) {
				UserMgr.setProStatus(1);
			} else if (inAppPurchased != null && !inAppPurchased) {
				UserMgr.setProStatus(0);
			}
		}
	}
}
