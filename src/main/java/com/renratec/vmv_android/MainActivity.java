/*
 * Flutter host activity that creates a DispatchHandler with 1 and itself before super.onCreate
 * runs, so the handler already exists during Flutter setup.
 */
package com.renratec.vmv_android;

import io.flutter.embedding.android.FlutterActivity;

import android.os.Bundle;

import app.vpn.handler.DispatchHandler;

public final class MainActivity extends FlutterActivity {
    public DispatchHandler delegate;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        delegate = new DispatchHandler(1, this);
        super.onCreate(savedInstanceState);
    }
}
