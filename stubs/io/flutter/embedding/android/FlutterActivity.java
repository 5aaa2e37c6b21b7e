// Stand-in for Flutter's FlutterActivity: hands its lifecycle to the activity's delegate (the public field
// "delegate", set before onCreate), which runs the engine stand-in.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FlutterActivity extends Activity {
    public interface Delegate {
        void onAttach();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onDetach();
    }

    private Delegate delegate() {
        try {
            // The delegate is read by reflection, so the field must be public. Without one, every
            // lifecycle callback throws. Flutter's own activity creates its delegate itself.
            return (Delegate) getClass().getField("delegate").get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The activity has no delegate", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate().onAttach();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        delegate().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        delegate().onDetach();
        super.onDestroy();
    }
}
