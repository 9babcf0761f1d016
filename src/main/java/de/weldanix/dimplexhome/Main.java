/*
 * Hosts the Qt app in an Android activity that keeps the screen on, tracks Google Play purchases,
 * forwards Firebase messages and opens local files in other apps. onCreate connects a
 * BillingClient, and both its update listener and its purchase query replace the shared purchases
 * list. getLastPurchase and GetLastOrderId later search that list by product id. onNewIntent hands
 * messaging intents to MessageForwardingService, while the static file opener works through the
 * current Qt activity and a FileProvider URI rather than through this instance.
 */
package de.weldanix.dimplexhome;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.messaging.MessageForwardingService;

import java.io.File;
import java.util.List;

import org.qtproject.qt5.android.QtNative;
import org.qtproject.qt5.android.bindings.QtActivity;

public class Main extends QtActivity
{
    private BillingClient billingClient;
    /**
     * Stays null until the first billing callback arrives, so until then both getters return null.
     */
    private List<Purchase> purchases = null;
    /**
     * Product type passed to queryPurchasesAsync; "subs" is the Play Billing subscription type.
     */
    private static final String TYPE_INAPP = "subs";
    private PurchasesUpdatedListener purchaseUpdateListener;
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
    /**
     * Checked before the "message_id" key when reading a new intent's extras.
     */
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_FROM = "from";
    /**
     * Must match the authority of a FileProvider registered for the app, otherwise getUriForFile
     * throws and the file opener returns.
     */
    private static String AUTHORITY = "de.weldanix.dimplexhome.provider";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result,
                                           List<Purchase> purchases) {
                // Replaces the cached list with whatever the library reports instead of merging
                // into it.
                Main.this.purchases = purchases;
            }
        };
        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseUpdateListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Existing purchases are queried only after a successful setup; on any other code
                // the cached list stays unchanged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(TYPE_INAPP, new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                            // Writes the same field as the update listener, so whichever callback
                            // runs last wins.
                            Main.this.purchases = list;
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String messageId = extras.getString(EXTRA_MESSAGE_ID_KEY);
            String from = extras.getString(EXTRA_FROM);
            // Falls back to the second message id key.
            if (messageId == null) {
                messageId = extras.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }
            // Only intents carrying both a message id and a sender are forwarded; all others just
            // become the current intent.
            if (messageId != null && from != null) {
                Intent forwardIntent = new Intent(this,
                        MessageForwardingService.class);
                // Uses the Firebase receive action so the service treats the extras as an incoming
                // message.
                forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                forwardIntent.putExtras(intent);
                startService(forwardIntent);
            }
        }
        // Lets later getIntent calls see this intent instead of the one that launched the
        // activity.
        setIntent(intent);
    }

    public static void OpenFileFromExternalStorage(String file, String mimeType) {
        System.out.println("OpenFileFromExternalStorage called with file path " + file);

        // Returns silently when no Qt activity exists, the file lies outside the provider's
        // paths or no app can view it.
        if(QtNative.activity() == null) return;

        // The ShareCompat builder adds calling-package extras to the intent, and its send action
        // is then overwritten with ACTION_VIEW.
        Intent intent = ShareCompat.IntentBuilder.from(QtNative.activity()).getIntent();
        intent.setAction(Intent.ACTION_VIEW);
        File destination = new File(file);

        Uri uri;
        try {
            // Throws IllegalArgumentException when the path lies outside the provider's configured
            // roots.
            uri = FileProvider.getUriForFile(QtNative.activity(), AUTHORITY,destination);
        } catch (IllegalArgumentException e) {
            return;
        }
        // FileProvider derives the type from the file extension, so "report.pdf" gives
        // "application/pdf".
        if((mimeType == null) || (mimeType.isEmpty()))
        {
            mimeType = QtNative.activity().getContentResolver().getType(uri);
        }

        intent.setDataAndType(uri,mimeType);
        // The grant lets the receiving app open the content URI without its own storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            QtNative.activity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return;
        }
    }

    /**
     * Returns the JSON of the first purchase whose first SKU equals id, or null when there is no
     * list or no match.
     */
    public String getLastPurchase(String id) {
        // Reads the field once so the loop runs over a single list even if a callback swaps it
        // meanwhile.
        List<Purchase> purchases = this.purchases;
        if (purchases == null) return null;
        for (Purchase p : purchases) {
            if (p.getSkus().get(0).equals(id)) {
                return p.getOriginalJson();
            }
        }
        return null;
    }

    /**
     * Same lookup as getLastPurchase, but returns the order id.
     */
    public String GetLastOrderId(String id) {
        List<Purchase> purchases = this.purchases;
        if (purchases == null) return null;
        for (Purchase p : purchases) {
            if (p.getSkus().get(0).equals(id)) {
                return p.getOrderId();
            }
        }
        return null;
    }
}
