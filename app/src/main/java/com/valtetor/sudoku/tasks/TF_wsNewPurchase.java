/*
 * Sends a pending in-app purchase, kept in shared preferences, to the web service and deletes it
 * once the service accepts it. savePurchase writes product id, receipt, payload and signature
 * under fixed keys, and the constructor reads them back, so only a purchase saved before the
 * fragment is constructed is sent. The background task runs only when there is network and both
 * product id and receipt are present; it returns 801 on acceptance and 804 otherwise, and every
 * failure leaves the stored purchase in place so a later fragment can send it again.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsNewPurchase extends TF_ws {

    /**
     * Preference keys for the four parts of a pending purchase, used by savePurchase, loadPurchase
     * and clearPurchase alike.
     */
    private static final String KEY_PRODUCT_ID = "TFwsNP001";
    private static final String KEY_RECEIPT = "TFwsNP002";
    private static final String KEY_PAYLOAD = "TFwsNP003";
    private static final String KEY_SIGNATURE = "TFwsNP004";

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;
    private String productId, receipt, payload, signature;

    public TF_wsNewPurchase() {
        // Loaded in the constructor, before attach or onCreate, so the task works on the purchase
        // stored at construction time.
        loadPurchase();
    }

    private void clearPurchase() {
        SoodexApp.getSpMgr().remove(KEY_PRODUCT_ID);
        SoodexApp.getSpMgr().remove(KEY_RECEIPT);
        SoodexApp.getSpMgr().remove(KEY_PAYLOAD);
        SoodexApp.getSpMgr().remove(KEY_SIGNATURE);
    }

    private void loadPurchase() {
        productId = SoodexApp.getSpMgr().getString(KEY_PRODUCT_ID, null);
        receipt = SoodexApp.getSpMgr().getString(KEY_RECEIPT, null);
        // Payload and signature default to empty strings, unlike product id and receipt, so they
        // never block isComplete.
        payload = SoodexApp.getSpMgr().getString(KEY_PAYLOAD, "");
        signature = SoodexApp.getSpMgr().getString(KEY_SIGNATURE, "");
    }

    /**
     * Static so a purchase can be stored without a fragment instance; values written later are not
     * seen by a fragment already constructed.
     */
    public static void savePurchase(String product, String receiptData, String payloadData, String signatureData) {
        SoodexApp.getSpMgr().putString(KEY_PRODUCT_ID, product);
        SoodexApp.getSpMgr().putString(KEY_RECEIPT, receiptData);
        SoodexApp.getSpMgr().putString(KEY_PAYLOAD, payloadData);
        SoodexApp.getSpMgr().putString(KEY_SIGNATURE, signatureData);
    }

    /**
     * Only product id and receipt decide whether a purchase is ready to send.
     */
    public boolean isComplete() {
        return productId != null && receipt != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.callbacks = (TaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // Without network or a complete purchase, 804 is returned without calling the service.
            if(SoodexApp.isNetworkAvailable() && isComplete()) {
                WSMgr wsMgr = new WSMgr();

                publishProgress();

                WSClass.NewPurchase requestClass;

                try {
                    requestClass = wsMgr.newPurchase(productId, receipt, payload, signature);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return 804;
                }

                if(isCancelled()) {
                    return 804;
                }

                if(requestClass == null) {
                    return 804;
                }

                if(requestClass.errorCode != 0) {
                    errorCode = requestClass.errorCode;
                    return 804;
                }

                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());
                // Cleared only after the service answered with errorCode 0, so any failure keeps
                // the purchase for a retry.
                clearPurchase();

                return 801;
            }

            return 804;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            if(callbacks != null) {
                callbacks.onTaskResult(returnCode, errorCode, "TFwsNP");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if(callbacks != null) {
                callbacks.onTaskStarted();
            }
        }

        @Override
        protected void onCancelled() {
            if(callbacks != null) {
                callbacks.onTaskCancelled();
            }
        }
    }
}
