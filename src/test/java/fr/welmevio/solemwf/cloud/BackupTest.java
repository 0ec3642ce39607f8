/*
 * Checks a module's backups in the user's account, reached from the module's information screen.
 * setUp signs a user in, starts a Wi-Fi module on a loopback address, saves it as a product and
 * registers it in the account, whose module record is kept in mInCloud. Tests make a backup from
 * the screen, or put backups straight into the server's list and then restore or delete them
 * through the backup list screen. The last test stops the server to show that the list kept on the
 * phone no longer holds the deleted backup.
 */
package fr.welmevio.solemwf.cloud;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import fr.welmevio.solemwf.R;
import fr.welmevio.solemwf.Screens;
import fr.welmevio.solemwf.http.HttpScreens;
import fr.welmevio.solemwf.activities.BackupActivity;
import fr.welmevio.solemwf.activities.InfoHTTPNGActivity;
import fr.welmevio.stubs.WifiModuleStandIn;
import fr.welmevio.stubs.WifiModuleState;
import fr.welmevio.stubs.cloud.CloudStandIn;
import fr.welmevio.wfblshared.blwfproducts.WFIS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The backups of a module in the user's account, from its information screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * A loopback address that differs from those the other module test classes in this package
     * use.
     */
    private static final String IP = "127.0.88.3";

    private CloudStandIn mCloud;
    private WifiModuleStandIn mModules;
    private WifiModuleState mModule;
    private WFIS mProduct;
    /**
     * The module record as the account holds it; its id keys the server's backups map.
     */
    private JSONObject mInCloud;

    @Before
    public void setUp() throws Exception {
        Cloud.forgetSubscribers();
        mCloud = CloudStandIn.start();
        String anne = mCloud.addUser("Anne", "Martin", "anne@example.com", "secret");
        // The session is stored before inAccount runs.
        Cloud.signedIn(mCloud, anne);
        mModules = new WifiModuleStandIn(IP, 80).start();
        mModule = mModules.add(new WifiModuleState(18, 6, "12060A0B0C0003", "mid-garden", "GARDEN"));
        mProduct = HttpScreens.saved(new WFIS(), mModule);
        // inAccount needs the product already saved, as it writes the account's ids back into it.
        mInCloud = Cloud.inAccount(mCloud, anne, mProduct);
    }

    @After
    public void tearDown() throws Exception {
        mModules.stop();
        mCloud.stop();
        Cloud.forgetSubscribers();
    }

    @Test
    public void aBackupIsMadeFromTheModulesInformation() throws Exception {
        InfoHTTPNGActivity info = Cloud.infoScreen(mProduct, IP);
        // Row 0 of the fourth section asks for a backup name; the name typed is the one looked for
        // on the server.
        Screens.tapRow((ListView) info.findViewById(R.id.section4), 0);
        AlertDialog ask = (AlertDialog) Screens.latestDialog();
        ((TextView) ask.findViewById(R.id.editText)).setText("AVANT TAILLE");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The backup is made in the background, so the server's list is polled for the name.
        Screens.waitFor(() -> backupNamed("AVANT TAILLE"));
    }

    @Test
    public void aListedBackupIsRestoredIntoTheModulesSettings() throws Exception {
        backup("b1", "ETE", "2024-06-01T10:00:00.000Z");
        BackupActivity backups = backupScreen();
        ListView list = backups.findViewById(R.id.backupsListView);
        // The list fills from the server in the background, so its count is awaited before
        // tapping.
        Screens.waitFor(() -> list.getAdapter().getCount() == 1);

        Screens.tapRow(list, 0);
        // The backup's stored module copy was renamed, so the server's module taking that name
        // shows the restore pushed the backup's settings.
        backups.findViewById(R.id.optionTextView).performClick();

        Screens.waitFor(backups::isFinishing);
        assertEquals("ETE", mCloud.moduleBySerial(mModule.msn).getString("name"));
    }

    @Test
    public void aDeletedBackupStaysOutOfTheListKeptForOfflineUse() throws Exception {
        backup("b1", "ETE", "2024-06-01T10:00:00.000Z");
        backup("b2", "HIVER", "2024-12-01T10:00:00.000Z");
        BackupActivity backups = backupScreen();
        ListView list = backups.findViewById(R.id.backupsListView);
        Screens.waitFor(() -> list.getAdapter().getCount() == 2);

        // Row 0 is the later HIVER backup, as the wait below confirms, so the list puts the newest
        // first.
        list.getChildAt(0).performLongClick();
        // The long click opens a plain platform AlertDialog, whose first entry removes the backup.
        Screens.tapRow(((android.app.AlertDialog) Screens.latestDialog()).getListView(), 0);    // "Enlever"
        Screens.waitFor(() -> !backupNamed("HIVER") && list.getAdapter().getCount() == 1);

        // With the server stopped, a freshly opened backup screen can only show the list stored on
        // the phone, which must already lack the deleted entry.
        mCloud.stop();
        backups.finish();
        BackupActivity offline = backupScreen();
        ListView kept = offline.findViewById(R.id.backupsListView);
        assertEquals(1, kept.getAdapter().getCount());
        assertEquals("ETE", ((JSONObject) kept.getAdapter().getItem(0)).getString("name"));
    }

    private boolean backupNamed(String name) {
        // The lock on mCloud is held while the server's backup list is walked.
        synchronized (mCloud) {
            // A module with no backups yet gets an empty list, so the answer is false.
            for (JSONObject backup : mCloud.backups.getOrDefault(mInCloud.optString("id"), new ArrayList<>())) {
                if (name.equals(backup.optString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    private void backup(String id, String name, String createdAt) throws Exception {
        // The toString round trip copies the record, so renaming the copy leaves mInCloud
        // unchanged.
        JSONObject module = new JSONObject(mInCloud.toString()).put("name", name);
        // The first backup for a module creates its list; later ones append to it.
        List<JSONObject> list = mCloud.backups.computeIfAbsent(mInCloud.getString("id"), k -> new ArrayList<>());
        list.add(new JSONObject().put("id", id).put("name", name).put("createdAt", createdAt)
                .put("module", mInCloud.getString("id")).put("backup", module));
    }

    private BackupActivity backupScreen() {
        InfoHTTPNGActivity info = Cloud.infoScreen(mProduct, IP);
        // Row 1 of the fourth section opens the backup list screen.
        Screens.tapRow((ListView) info.findViewById(R.id.section4), 1);
        return Screens.openNext(BackupActivity.class);
    }
}
