/*
 * Tests CustomerUpdateManager's update flow: checking the portal's manifest, downloading the APK
 * into the cache, verifying it and opening the system installer. setUp makes the package manager
 * report the cached APK as this app's package, signed like the installed app, and allows package
 * installs. A download that passes the app's own checks can therefore reach the installer.
 * Progress is read through CustomerUpdateManager.status, whose result field the tests poll while
 * running the main looper.
 */
package nl.telrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;

import nl.telrolor.stub.PortalStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cache path where the downloaded update is expected to land; its archive info is
     * registered for exactly this path.
     */
    private final File apk = new File(context.getCacheDir(), "updates/HIVE-AI-1.4.0.apk");
    private PortalStub portal;
    private ShadowPackageManager packages;

    /** The host's part: the downloaded file parses as a package signed like the installed one. */
    @Before
    public void setUp() throws Exception {
        portal = App.portal();
        packages = shadowOf(context.getPackageManager());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature("48495645")});
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signing;
        PackageInfo next = new PackageInfo();
        next.packageName = context.getPackageName();
        next.signingInfo = signing;
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), next);
        packages.setCanRequestPackageInstalls(true);
        // Auto-update starts switched off, so each test decides when a download happens.
        CustomerUpdateManager.setAutoUpdateEnabled(context, false);
    }

    /**
     * Polls for up to 10 seconds, running the main looper, and the final assert reports the actual
     * result on timeout.
     */
    private void waitForResult(String result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(40)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (result.equals(CustomerUpdateManager.status(context).optString("result"))) return;
        }
        assertEquals(result, CustomerUpdateManager.status(context).optString("result"));
    }

    /** The installer's intent among those the app started, past the notification permission's. */
    private static Intent installer(MainActivity app) {
        // Skips earlier started activities, such as the notification permission request, and
        // returns the first ACTION_VIEW intent, or null when there is none.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void checkNowDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        MainActivity app = App.signedIn(App.CUSTOMER, "klant123");
        // Signing in triggers a check that finds the newer version and asks about it in a dialog
        // titled with that version.
        waitForResult("update_beschikbaar");
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("HIVE AI update 1.4.0", shadowOf(asked).getTitle().toString());
        asked.dismiss();

        App.click(app, "Updates");
        App.waitFor(app, "Nieuwste versie: 1.4.0");
        String screen = App.screen(app);
        assertTrue(screen.contains("Geïnstalleerd: 1.3.0 (13)") && screen.contains("Resultaat: update beschikbaar"));
        assertTrue(screen.contains("1.4.0 · 2026-12-01\nSnellere chats en uitgestelde antwoorden."));

        // With auto-update on, checking now downloads and verifies the file, then starts the
        // installer with a content URI, the package-archive type and read permission granted.
        App.click(app, "Automatisch bijwerken");
        assertTrue(CustomerUpdateManager.autoUpdateEnabled(app));
        App.click(app, "Nu controleren");
        assertTrue(App.screen(app).contains("Resultaat: controleren"));
        waitForResult("installatie_klaar");
        App.waitFor(app, "Resultaat: installatie klaar");
        Intent install = installer(app);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://nl.telrolor.customer.fileprovider/updates/HIVE-AI-1.4.0.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aFileThatDiffersAnotherPackageAndAnInstalledVersionAreNotInstalled() throws Exception {
        CustomerUpdateManager.setAutoUpdateEnabled(context, true);
        // With the manifest's sha256 replaced, the downloaded file fails verification: the result
        // is update_mislukt, no APK is kept and no installer is started.
        portal.manifestOverride.put("sha256", "0".repeat(64));
        MainActivity app = App.start();
        waitForResult("update_mislukt");
        assertFalse(apk.exists());
        assertEquals(null, installer(app));

        // A manifest naming another package already fails at the check.
        portal.manifestOverride.put("packageName", "nl.telrolor.other");
        CustomerUpdateManager.checkAsync(app, false);
        waitForResult("controle_mislukt");

        portal.manifestOverride.remove("packageName");
        portal.manifestOverride.remove("sha256");
        CustomerUpdateManager.setAutoUpdateEnabled(context, false);
        CustomerUpdateManager.checkAsync(app, false);
        waitForResult("update_beschikbaar");
        // Raising the installed version code afterwards changes the status result to bijgewerkt
        // without a new check.
        packages.getInternalMutablePackageInfo(context.getPackageName()).setLongVersionCode(14);
        assertEquals("bijgewerkt", CustomerUpdateManager.status(context).optString("result"));
    }
}
