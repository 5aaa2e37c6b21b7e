/*
 * Connects a Flutter app to the native VPN core. On engine attach it registers a broadcast
 * receiver for VPN status changes, creates five method channels and binds each to its handler,
 * initializes MMKV, reports an initial VPN state, schedules an hourly server fetch and seeds
 * default routes. State changes reach Dart through VpnStateUpdateFunction objects and
 * updateVpnState, which all write to vpnControlChannel, so that channel has to exist before they
 * run. Activity attach and detach only set the activity seen by PermissionResultHandler, and
 * engine detach removes the channel handlers and unregisters the receiver.
 */
package app.vpn3;

import com.google.gson.Gson;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;

import app.bridge2.ExternalAppsHandler;

import callbacks.PermissionRequester;

import com.tencent.mmkv.MMKV;
import com.branoria.vpn_core_lib.core.ServerFetchWorker;
import com.branoria.vpn_core_lib.core.XRayVpnService;
import com.branoria.vpn_core_lib.setup.models.RouteRule;

import app.bridge.NativeBridge;

import app.vpn.VpnController;

import core.AppInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Logger;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import logs.LogSettingsHandler;

import kotlin.jvm.internal.Intrinsics;

import models.VpnState;

import receivers.StatusReceiver;

import app.routing.RouteRuleHandler;

import app.config.VpnServiceControl;

import app.vpn.handler.DispatchHandler;

import app.storage.SettingsStore;


public final class XrayVpnPlugin implements FlutterPlugin, ActivityAware {
  public MethodChannel vpnControlChannel;
  public MethodChannel logSettingsChannel;
  public MethodChannel vpnSettingsChannel;
  public MethodChannel routeRuleChannel;
  public MethodChannel externalAppsChannel;
  public ExternalAppsHandler externalAppsMethodHandler;

  public StatusReceiver vpnStatusReceiver;

  /**
   * Static, so a later attach from another engine overwrites the binding stored by an earlier one.
   */
  public static FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

  public final DispatchHandler vpnSettingsHandler = new DispatchHandler(9);
  public final NativeBridge vpnControlHandler = new NativeBridge(new PermissionRequester(4, this));
  public final LogSettingsHandler logSettingsHandler = new LogSettingsHandler();

  /**
   * Lives as long as the plugin; each activity binding gets it as a listener, and detaching only
   * clears its activity, so a pending permission request survives a configuration change.
   */
  public final PermissionResultHandler permissionHandler = new PermissionResultHandler();

  public final RouteRuleHandler routeRuleHandler = new RouteRuleHandler();

  /**
   * Detaches every channel handler in this order, then unregisters the status receiver. A channel still null, such
   * as when onAttachedToEngine never ran, throws and leaves the remaining channels attached.
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "binding");
    MethodChannel channel = this.vpnSettingsChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("vpnSettingsChannel");
      throw null;
    }
    channel.setMethodCallHandler(null);

    channel = this.vpnControlChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("vpnControlChannel");
      throw null;
    }
    channel.setMethodCallHandler(null);

    channel = this.logSettingsChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("logSettingsChannel");
      throw null;
    }
    channel.setMethodCallHandler(null);

    channel = this.routeRuleChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("routeRuleChannel");
      throw null;
    }
    channel.setMethodCallHandler(null);

    channel = this.externalAppsChannel;
    if (channel != null) {
      channel.setMethodCallHandler(null);
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("externalAppsChannel");
      throw null;
    }
    // Reached only when all five channel checks above passed; it uses the same application context
    // the receiver was registered on in onAttachedToEngine.
    flutterPluginBinding.getApplicationContext().unregisterReceiver(this.vpnStatusReceiver);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
    XrayVpnPlugin.flutterPluginBinding = flutterPluginBinding;

    // Id 1 selects the VpnState branch of VpnStateUpdateFunction, so the function handed to the
    // receiver sends each VpnState to Dart as UPDATE_VPN_STATE_HANDLER.
    this.vpnStatusReceiver = new StatusReceiver(5, new VpnStateUpdateFunction(1, this, XrayVpnPlugin.class, "updateVPNStateHandler", "updateVPNStateHandler(Lcom/branoria/vpn_core_lib/models/VpnState;)V", 0, 1));
    IntentFilter intentFilter = new IntentFilter("xray_flutter.vpn_status_changed.action");
    Context context = flutterPluginBinding.getApplicationContext();
    // From API 33 on the receiver is registered as not exported, so broadcasts from other apps do
    // not reach it; older versions use the plain registration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      StatusReceiver receiver = this.vpnStatusReceiver;
      if (receiver == null) {
        Intrinsics.throwUninitializedPropertyAccessException("vpnStatusReceiver");
        throw null;
      }
      ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    } else {
      StatusReceiver receiver = this.vpnStatusReceiver;
      if (receiver == null) {
        Intrinsics.throwUninitializedPropertyAccessException("vpnStatusReceiver");
        throw null;
      }
      context.registerReceiver(receiver, intentFilter);
    }

    this.externalAppsMethodHandler = new ExternalAppsHandler(8);
    BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
    // These names are the channel names the Dart side must use; a mismatch leaves calls
    // unanswered.
    vpnSettingsChannel = new MethodChannel(messenger, "vpn_settings");
    // The channel every VPN state and always-on update is written to; the update functions throw
    // while it is still null.
    vpnControlChannel = new MethodChannel(messenger, "vpn_control");
    logSettingsChannel = new MethodChannel(messenger, "log_settings");
    routeRuleChannel = new MethodChannel(messenger, "route_settings");
    externalAppsChannel = new MethodChannel(messenger, "external_apps");


    MethodChannel channel = this.routeRuleChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("routeRuleChannel");
      throw null;
    }
    channel.setMethodCallHandler(this.routeRuleHandler);

    channel = this.vpnSettingsChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("vpnSettingsChannel");
      throw null;
    }
    channel.setMethodCallHandler(vpnSettingsHandler);

    channel = this.vpnControlChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("vpnControlChannel");
      throw null;
    }
    channel.setMethodCallHandler(vpnControlHandler);

    channel = this.logSettingsChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("logSettingsChannel");
      throw null;
    }
    channel.setMethodCallHandler(logSettingsHandler);


    channel = this.externalAppsChannel;
    if (channel == null) {
      Intrinsics.throwUninitializedPropertyAccessException("externalAppsChannel");
      throw null;
    }
    ExternalAppsHandler externalAppsHandler = this.externalAppsMethodHandler;
    if (externalAppsHandler == null) {
      Intrinsics.throwUninitializedPropertyAccessException("externalAppsMethodHandler");
      throw null;
    }
    channel.setMethodCallHandler(externalAppsHandler);


    // Id 0 selects the VpnAlwaysOn branch; the handler sits in a static field of the service, so
    // the most recently attached plugin receives always-on updates.
    XRayVpnService.updateAlwaysOnHandler = new VpnStateUpdateFunction(1, this, XrayVpnPlugin.class, "updateAlwaysOnHandler", "updateAlwaysOnHandler(Lcom/branoria/vpn_core_lib/models/VpnAlwaysOn;)V", 0, 0);


    Intrinsics.checkNotNullExpressionValue(context, "flutterPluginBinding.applicationContext");

    // MMKV has to be initialized before any MMKV instance is used, which includes the
    // SettingsStore route storage read further down.
    MMKV.initialize(context);
    AppInfo.packageName = context.getPackageName();

    // VpnService.prepare returns null when VPN permission is already granted; the state is then
    // Active or Disable depending on VpnServiceControl.isActive, and without permission
    // NoConfigFile is reported.
    Intent intent = VpnService.prepare(context);
    if (intent == null) {
      VpnController.updateState(context, VpnServiceControl.isActive(context) ? VpnState.Active : VpnState.Disable);
    } else {
      VpnController.updateState(context, VpnState.NoConfigFile);

    }


    // Schedules ServerFetchWorker every hour as unique periodic work.
    {
      final TimeUnit timeUnit = TimeUnit.HOURS;
      PeriodicWorkRequest.Builder serverFetchWorker = new PeriodicWorkRequest.Builder(ServerFetchWorker.class, 1, timeUnit);
      WorkSpec workSpec = serverFetchWorker.getWorkSpec$work_runtime_release();
      // Traced with the values here: flexMillis starts at one hour, 3,600,000 ms, which is not
      // below 900,000, so intervalMillis becomes 3,600,000; it is not below 300,000 and not above
      // the interval, so interval and flex both end at 3,600,000 ms and the run may fall anywhere
      // in each hour.
      long flexMillis = timeUnit.toMillis(1L);
      // Starts at the 900,000 ms minimum and is replaced by flexMillis only when flexMillis
      // reaches that minimum.
      long intervalMillis = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
      String logTag = Logger.tagWithPrefix("WorkSpec");
      if (flexMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
        Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        flexMillis = PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS;
      }
      if (flexMillis < PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS) {
        Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
      } else {
        intervalMillis = flexMillis;
      }
      if (flexMillis < PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS) {
        Logger.get().warning(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
        flexMillis = PeriodicWorkRequest.MIN_PERIODIC_FLEX_MILLIS;
      }
      if (flexMillis > intervalMillis) {
        Logger.get().warning(logTag, "Flex duration greater than interval duration; Changed to " + intervalMillis);
        flexMillis = intervalMillis;
      }
      // Written straight into the builder's WorkSpec, so these values replace those set by the
      // Builder constructor and go into the request that build() returns.
      workSpec.intervalDuration = intervalMillis;
      workSpec.flexDuration = flexMillis;

      PeriodicWorkRequest workRequest = serverFetchWorker.build();
      WorkManager workManager = WorkManager.getInstance(context);

      // The work is enqueued under the name "ServerFetchWork" each time onAttachedToEngine runs, so the name, not
      // the request object, identifies this job.
      String workName = "ServerFetchWork";
      // KEEP leaves an existing job with this name untouched and drops the new request, so
      // repeated attaches do not restart the hourly schedule.
      workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    // Seeds the selected routes when none are stored yet.
    MMKV storage = SettingsStore.getRouteMmkv();
    // A null storage also counts as "nothing stored". If getDefaultRouteRules is empty, nothing is
    // written and this check runs again on the next attach.
    if ((storage != null ? storage.decodeString("SELECTED_ROUTE") : null) == null) {
      // Each iteration fetches the list from SettingsStore.getRouteRules again, appends one
      // default rule and writes the whole list as JSON, so N default rules mean N writes under
      // SELECTED_ROUTE and the last write is what stays stored.
      for (RouteRule rule : (ArrayList<RouteRule>) SettingsStore.getDefaultRouteRules()) {
        List selectedRoutes = SettingsStore.getRouteRules();
        selectedRoutes.add(rule);
        SettingsStore.getRouteMmkv().encode("SELECTED_ROUTE", new Gson().toJson(selectedRoutes));
      }
    }

  }


  /**
   * Throws if onAttachedToEngine has not created the control channel yet.
   */
  public static final void updateVpnState(XrayVpnPlugin xrayVpnPlugin, VpnState state) {
    // Sends under the same method name as the VpnState branch of VpnStateUpdateFunction, so Dart
    // gets updates after a permission grant and updates from status broadcasts through one
    // handler.
    MethodChannel channel = xrayVpnPlugin.vpnControlChannel;
    if (channel != null) {
      channel.invokeMethod("UPDATE_VPN_STATE_HANDLER", state.value);
    } else {
      Intrinsics.throwUninitializedPropertyAccessException("vpnControlChannel");
      throw null;
    }
  }

  @Override
  public final void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
    Intrinsics.checkNotNullParameter(activityPluginBinding, "binding");
    PermissionResultHandler permissionResultHandler = this.permissionHandler;
    // The cast assumes a FlutterActivity host; any other activity type throws ClassCastException
    // here, before the listener is added.
    permissionResultHandler.activity = (FlutterActivity) activityPluginBinding.getActivity();
    activityPluginBinding.addActivityResultListener(permissionResultHandler);
  }

  @Override
  public final void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
    Intrinsics.checkNotNullParameter(activityPluginBinding, "binding");
    // A configuration change reuses the normal attach path, storing the new activity and adding
    // the listener to the new binding.
    onAttachedToActivity(activityPluginBinding);
  }

  @Override
  public final void onDetachedFromActivity() {
    // Only the activity is cleared; with it null, PermissionResultHandler answers a later result
    // with NeedAcceptPermission and reports it unhandled, and pendingResult stays as it is until
    // then.
    permissionHandler.activity = null;
  }

  @Override
  public final void onDetachedFromActivityForConfigChanges() {
    // A configuration-change detach is handled like a full detach;
    // onReattachedToActivityForConfigChanges sets the activity again.
    onDetachedFromActivity();
  }

}
