/*
 * Checks the singleton ConnectionTracker's bookkeeping of service bindings against Robolectric's
 * record of bound and unbound connections. The binding test covers repeated binds, unbinding, a
 * component that refuses binding and a package flagged as stopped. The second test covers the
 * equality, hash and text form of app.config.Result.
 */
package app.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import app.config.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerTest {
    /**
     * A do-nothing connection whose identity alone serves as the bindings key.
     */
    static final class Conn implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    @Test
    public void bindsUnbindsAndRefusesStoppedPackages() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectionTracker tracker = ConnectionTracker.getInstance();
        Conn conn = new Conn();
        Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(), "app.Svc"));
        // Binding the same connection twice succeeds both times, leaving one map entry keyed and
        // valued by the connection.
        assertTrue(tracker.bindService(app, intent, conn, 1) && tracker.bindService(app, intent, conn, 1));
        assertSame(conn, tracker.bindings.get(conn));
        // Unbinding removes the entry, and the platform records one unbound connection.
        tracker.unbindService(app, conn);
        assertFalse(tracker.bindings.containsKey(conn));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        shadowOf(app).declareComponentUnbindable(intent.getComponent());
        // When the platform refuses the bind, the tracker returns false and records nothing.
        assertFalse(tracker.bindService(app, intent, conn, 1));
        assertTrue(tracker.bindings.isEmpty());

        PackageInfo stopped = new PackageInfo();
        stopped.packageName = "com.example.stopped";
        stopped.applicationInfo = new ApplicationInfo();
        stopped.applicationInfo.packageName = stopped.packageName;
        // FLAG_STOPPED marks the package as stopped, and the tracker refuses to bind to it.
        stopped.applicationInfo.flags = ApplicationInfo.FLAG_STOPPED;
        shadowOf(app.getPackageManager()).installPackage(stopped);
        assertFalse(tracker.bindService(app, new Intent().setComponent(new ComponentName(stopped.packageName, "S")), conn, 1));
        // The platform's count of bound connections stays at 2 after the refused binds.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void resultEqualsHashCodeAndToString() {
        Result ok = new Result("ok", true);
        assertEquals(ok, new Result("ok", true));
        assertNotEquals(ok, new Result("ok", false));
        assertNotEquals(ok, new Result("no", true));
        // A true status adds 31 to the content's hash; a false status leaves the content hash as
        // it is.
        assertEquals("ok".hashCode() + 31, ok.hashCode());
        assertEquals("ok".hashCode(), new Result("ok", false).hashCode());
        // The text form lists status before content.
        assertEquals("Result(status=false, content=ok)", new Result("ok", false).toString());
    }
}
