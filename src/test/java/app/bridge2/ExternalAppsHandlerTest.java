/*
 * Drives the external_apps method channel of a launched TestApp against Robolectric's package
 * manager. The install helper registers a package with a label, a small bitmap icon and,
 * optionally, a granted INTERNET permission. The call helper sends a method name and argument
 * through the channel and returns the reply value. One test covers saving, listing and deleting
 * stored entries and how uninstalled packages are left out. The other checks that listing all apps
 * returns only those holding INTERNET, each as JSON with a base64 PNG icon.
 */
package app.bridge2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import app.TestApp;
import app.storage.SettingsStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExternalAppsHandlerTest {
    TestApp app;
    ShadowPackageManager pm;

    @Before
    public void setUp() {
        app = TestApp.launch();
        pm = shadowOf(app.activity.getPackageManager());
    }

    void install(String pkg, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Sets both the label and the name to L- plus the package name, which the listing test
        // reads back.
        info.applicationInfo.nonLocalizedLabel = info.applicationInfo.name = "L-" + pkg;
        if (internet) {
            info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        pm.installPackage(info);
        // A 2 by 2 bitmap gives the handler an icon to encode as PNG.
        pm.setApplicationIcon(pkg, new BitmapDrawable(app.activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
    }

    Object call(String method, Object args) {
        return app.call("external_apps", method, args).value;
    }

    /**
     * Saved entries are JSON strings, and the list call returns them exactly as given.
     */
    static String appJson(String pkg) {
        return "{\"label\":\"L\",\"packageName\":\"" + pkg + "\",\"icon\":\"aWNvbg\"}";
    }

    @Test
    public void savesListsAndDeletesApps() {
        install("com.example.a", true);
        install("com.example.b", false);
        call("save-external-app", appJson("com.example.a"));
        // This package is never installed, so it is absent from the list below.
        call("save-external-app", appJson("com.example.gone"));
        call("save-external-app", appJson("com.example.b"));
        // Saved apps come back in the order they were saved.
        assertEquals(Arrays.asList(appJson("com.example.a"), appJson("com.example.b")), call("get-saved-external-apps", null));
        pm.deletePackage("com.example.b");
        // Once b is uninstalled it drops out of the list, and storage then holds a single app.
        assertEquals(Collections.singletonList(appJson("com.example.a")), call("get-saved-external-apps", null));
        assertEquals(1, SettingsStore.getExternalApps().size());
        // Deletion takes the package name as its argument.
        call("delete-external-app", "com.example.a");
        assertEquals(Collections.emptyList(), call("get-saved-external-apps", null));
    }

    @Test
    public void listsAppsHoldingInternet() {
        install("com.example.net", true);
        install("com.example.offline", false);
        String found = null;
        for (Object o : (List<?>) call("get-all-external-apps", null)) {
            JsonObject j = JsonParser.parseString((String) o).getAsJsonObject();
            // Apps without a granted INTERNET permission are left out.
            assertNotEquals("com.example.offline", j.get("packageName").getAsString());
            if (j.get("packageName").getAsString().equals("com.example.net")) {
                found = j.get("label").getAsString();
                byte[] png = Base64.decode(j.get("icon").getAsString(), Base64.DEFAULT);
                // Bytes 1 to 3 of a PNG file spell PNG, which confirms the icon was encoded in
                // that format.
                assertEquals("PNG", new String(png, 1, 3));
            }
        }
        assertEquals("L-com.example.net", found);
    }
}
