package com.renratec.vmv_android;

import A3.f_2;

import android.os.Bundle;

import app.vpn.handler.DispatchHandler;

public final class MainActivity extends f_2 {
    public DispatchHandler delegate;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is already assigned while the base onCreate runs.
        delegate = new DispatchHandler(1, this);
        super.onCreate(savedInstanceState);
    }
}
