/*
 * Registers two plugins on an engine: the VPN plugin, and an anonymous plugin that serves the
 * device_info channel through a TaskHandler while attached.
 */
package io.flutter.plugins;

import android.content.Context;

import app.auth.TaskHandler;
import app.vpn3.XrayVpnPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

/**
 * The app's plugin registrant: attaches the VPN plugin and the device-info handler to the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new XrayVpnPlugin());
        flutterEngine.getPlugins().add(new FlutterPlugin() {
            @Override
            public void onAttachedToEngine(FlutterPluginBinding binding) {
                Context context = binding.getApplicationContext();
                // The handler gets the package manager and window service from the application
                // context; 0 and false are passed as fixed values.
                new MethodChannel(binding.getBinaryMessenger(), "dev.fluttercommunity.plus/device_info").setMethodCallHandler(
                        new TaskHandler(context.getPackageManager(), context.getSystemService(Context.WINDOW_SERVICE), 0, false));
            }

            @Override
            public void onDetachedFromEngine(FlutterPluginBinding binding) {
                // Clearing through a fresh channel object works because Flutter keys handlers by
                // channel name on the messenger.
                new MethodChannel(binding.getBinaryMessenger(), "dev.fluttercommunity.plus/device_info").setMethodCallHandler(null);
            }
        });
    }
}
