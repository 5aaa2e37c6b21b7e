package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renratec.vmv_android.MainActivity;
import com.tencent.mmkv.MMKV;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a device would and plays the Dart side through the Flutter stand-in's messenger. */
public final class TestApp {
    public final MainActivity activity;
    public final BinaryMessenger messenger;

    private TestApp(MainActivity activity) {
        this.activity = activity;
        this.messenger = activity.delegate.engine.getDartExecutor();
    }

    /** Android's part (WorkManager's startup provider) first, with the stores emptied. */
    public static Context prepare() {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        MMKV.initialize(context);
        for (String id : new String[] {"USER_COUNTRY", "DEFAULT_RULES", "EXTERNAL_APPS", "MAIN", "CHECK_NEW_VERSION_ROUTE_STORAGE",
                "DNS_SERVER", "SERVER_AFF", "SERVER_CONFIG", "ROUTE", "SETTING", "SUB", "USER_SUBS", "USER_INFO", "SERVER_RAW"}) {
            MMKV.mmkvWithID(id).clearAll();
        }
        return context;
    }

    public static TestApp launch() {
        prepare();
        return start();
    }

    /** Launches MainActivity on what is stored now. */
    public static TestApp start() {
        return new TestApp(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Sends a call from Dart and waits (running the main looper) until the reply arrives. */
    public BinaryMessenger.Reply call(String channel, String method, Object arguments) {
        BinaryMessenger.Reply reply = messenger.send(channel, method, arguments);
        long end = System.currentTimeMillis() + 10000;
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply;
    }
}
