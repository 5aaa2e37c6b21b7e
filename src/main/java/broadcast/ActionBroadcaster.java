package broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a broadcast with a message code ("what") and its text ("content"); receiver.ActionReceiver reads them.
 */
public final class ActionBroadcaster {

    public static void send(Context context, String action, int what, String content) {
        context.sendBroadcast(new Intent(action).putExtra("what", what).putExtra("content", content));
    }
}
