package br.com.welribex.plugin.masterpasslightbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import br.com.belrelia.enterprise.degust.appconsumidor.bobs.MainActivity;
import br.com.belrelia.enterprise.degust.appconsumidor.bobs.Manifest;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QkrActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest resolves for a callback URI of the lightbox. */
    private Activity callback(String query) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("masterpasslightbox://callback?" + query))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // With no matching intent filter this returns null, and the next line fails with a
        // NullPointerException.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        // Loading the resolved class lets buildActivity create the exact type; asSubclass throws
        // if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).create().get();
    }

    /** The results are written on background threads: waits for the value, with a deadline. */
    private void assertSaved(String key, Object expected) throws InterruptedException {
        // Polling every 10 ms for 10 seconds allows about 1000 checks before giving up.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!expected.equals(prefs().get(key)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Repeated after the loop so a timeout still reports the expected and actual values.
        assertEquals(expected, prefs().get(key));
    }

    /**
     * getAll is read again on each call, so polling sees writes made after the test started.
     */
    private java.util.Map<String, ?> prefs() {
        return app.getSharedPreferences(QkrActivity.PREFS_NAME, Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void loginAndRegistrationSaveTheAccessToken() throws Exception {
        // isFinishing being true shows the activity finishes itself during create.
        assertTrue(callback("action0=LOGIN_SUCCESS&access_token0=T1").isFinishing());
        assertSaved("ACCESS_TOKEN", "T1");
        // Registration writes the same key, so T2 replaces T1.
        callback("action0=REGISTER_SUCCESS&access_token0=T2");
        assertSaved("ACCESS_TOKEN", "T2");
    }

    @Test
    public void expressCheckoutConsentIsSaved() throws Exception {
        callback("action0=EXPRESS_CHECKOUT_AGREED");
        assertSaved("EXPRESS_CHECKOUT_AGREED", true);
        // Disagreeing stores false under the same key rather than removing it.
        callback("action0=EXPRESS_CHECKOUT_DISAGREED");
        assertSaved("EXPRESS_CHECKOUT_AGREED", false);
    }

    @Test
    public void checkoutSuccessIsSaved() throws Exception {
        callback("action0=CHECKOUT_SUCCESS");
        assertSaved("CHECKOUT_SUCCESS", true);
    }

    @Test
    public void closeIsSavedAndReturnsToTheAppsMainActivity() throws Exception {
        Activity activity = callback("action0=CLOSE");
        assertSaved("CLOSE", true);
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("welribex.plugin.masterpasslightbox.CLOSE", started.getAction());
        // CLEAR_TOP makes an existing MainActivity come forward with the activities above it
        // removed, instead of stacking a new one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // MATCH_DEFAULT_ONLY requires MainActivity's filter for this action to include the DEFAULT
        // category.
        ResolveInfo info = app.getPackageManager().resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void theAppDeclaresAndUsesItsPermissions() throws Exception {
        PackageManager pm = app.getPackageManager();
        List<String> used = Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String name : new String[] {Manifest.permission.C2D_MESSAGE, Manifest.permission.RECEIVE_ADM_MESSAGE}) {
            assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(name, 0).getProtection());
            assertTrue(used.contains(name));
        }
    }

    @Test
    public void actionsAreReadInOrderUntilTheFirstMissingOne() throws Exception {
        // Indices 0, 1 and 2 are consecutive, so all three are read; access_token1 pairs with
        // action1.
        callback("action0=CHECKOUT_SUCCESS&action1=LOGIN_SUCCESS&access_token1=T&action2=CLOSE");
        assertSaved("CHECKOUT_SUCCESS", true);
        assertSaved("ACCESS_TOKEN", "T");
        assertSaved("CLOSE", true);

        // commit writes synchronously, so the next check starts from an empty file.
        app.getSharedPreferences(QkrActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
        // Without action0 nothing is read, even though action1 is present, yet the activity still
        // finishes.
        assertTrue(callback("action1=CLOSE").isFinishing());
        assertTrue(prefs().isEmpty());
    }
}
