/*
 * Tests that build the Main activity under Robolectric and check what it does: it keeps the screen
 * on, becomes QtNative's current activity, keeps purchases from a store broadcast for lookup by
 * SKU, forwards push-message intents to MessageForwardingService and opens shared files in a
 * viewer. start() runs before each test and gives it a new controller and activity. The push tests
 * deliver intents through the controller and then read the services that Main started from the
 * activity's shadow.
 */
package de.weldanix.dimplexhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so checks made after it see
        // Main as if it had been shown.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @Test
    public void startKeepsScreenOnBecomesQtActivityAndIsUnpaid() {
        int flags = main.getWindow().getAttributes().flags;
        // A nonzero masked result means that flag is set, whatever other window flags are also
        // set.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(main, QtNative.activity());
        // No purchase broadcast has been sent yet, so every lookup must come back null.
        assertNull(main.getLastPurchase("premium"));
        assertNull(main.GetLastOrderId("premium"));
    }

    @Test
    public void purchasesFromTheStoreAreLookedUpByFirstSku() {
        // In the first record "premium" is only the second SKU, so it is found under "other"
        // alone, which gives GPA.1 below.
        String first = purchase("GPA.1", "\"productIds\":[\"other\",\"premium\"]");
        String second = purchase("GPA.2", "\"productId\":\"premium\"");
        // This record repeats the SKU of the second one, and the checks below expect the earlier
        // record, GPA.2, to win.
        String third = purchase("GPA.3", "\"productId\":\"premium\"");
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", 0)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST",
                        new ArrayList<>(Arrays.asList(first, second, third)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST",
                        new ArrayList<>(Arrays.asList("s1", "s2", "s3")));
        main.sendBroadcast(update);
        // The broadcast is only queued on the main looper, so it has to be run before the lookups
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(second, main.getLastPurchase("premium"));
        assertEquals("GPA.2", main.GetLastOrderId("premium"));
        assertEquals("GPA.1", main.GetLastOrderId("other"));
        assertNull(main.getLastPurchase("unknown"));
        assertNull(main.GetLastOrderId("unknown"));
    }

    private static String purchase(String orderId, String skus) {
        // For example, ("GPA.2", "\"productId\":\"premium\"") gives
        // {"orderId":"GPA.2","productId":"premium","purchaseToken":"tGPA.2"}.
        return "{\"orderId\":\"" + orderId + "\"," + skus + ",\"purchaseToken\":\"t" + orderId + "\"}";
    }

    @Test
    public void pushMessageIsForwardedToTheMessagingService() {
        Intent push = new Intent().putExtra("google.message_id", "m1")
                .putExtra("from", "sender").putExtra("payload", "p");
        // newIntent calls Main's onNewIntent, and the last check expects Main to take this intent
        // as its current one.
        controller.newIntent(push);

        Intent forwarded = shadowOf(main).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(),
                forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m1", forwarded.getStringExtra("google.message_id"));
        assertEquals("sender", forwarded.getStringExtra("from"));
        assertEquals("p", forwarded.getStringExtra("payload"));
        assertSame(push, main.getIntent());
    }

    @Test
    public void pushMessageWithOnlyTheServerMessageIdIsForwarded() {
        // The intent has "message_id" and no "google.message_id", and it is still expected to be
        // forwarded.
        controller.newIntent(new Intent().putExtra("message_id", "m2").putExtra("from", "sender"));

        Intent forwarded = shadowOf(main).getNextStartedService();
        assertEquals("m2", forwarded.getStringExtra("message_id"));
        assertEquals("sender", forwarded.getStringExtra("from"));
    }

    @Test
    public void intentWithoutMessageIdIsNotForwarded() {
        Intent plain = new Intent().putExtra("from", "sender");
        controller.newIntent(plain);

        // An intent with no message id starts no service, but Main still takes it as its current
        // intent.
        assertNull(shadowOf(main).getNextStartedService());
        assertSame(plain, main.getIntent());
    }

    /** One test: FileProvider caches its paths for the process, and each test has new storage. */
    @Test
    public void openFileFromExternalStorageStartsAViewerForSharedFilesOnly() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        report.createNewFile();
        Main.OpenFileFromExternalStorage(report.getPath(), "application/pdf");

        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected URI maps the root of external storage to the provider's "external" path.
        assertEquals("content://de.weldanix.dimplexhome.provider/external/report.pdf",
                view.getData().toString());
        assertEquals("application/pdf", view.getType());
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Masking with both grant bits checks that both are set, whatever other flags the intent
        // carries.
        assertEquals(grants, view.getFlags() & grants);

        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        notes.createNewFile();
        // An empty MIME type must give "text/plain" for this .txt file.
        Main.OpenFileFromExternalStorage(notes.getPath(), "");
        assertEquals("text/plain", shadowOf(main).getNextStartedActivity().getType());

        File secret = new File(main.getFilesDir(), "secret.pdf");
        secret.createNewFile();
        // A file in the app's private files directory lies outside the shared paths, so no viewer
        // may be started for it.
        Main.OpenFileFromExternalStorage(secret.getPath(), "application/pdf");
        assertNull(shadowOf(main).getNextStartedActivity());

        // No viewer app is installed: the call returns instead of throwing.
        shadowOf(main.getApplication()).checkActivities(true);
        Main.OpenFileFromExternalStorage(report.getPath(), "application/pdf");
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
