package app.vpn3;

import A3.J_2;
import A3.f_2;

import F0.h_2;

import V2.m_2;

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

import controller.ActiveVpn;
import app.vpn.VpnController;

import core.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import l.s0_2;
import l.s_2;

import logs.LogSettingsHandler;

import m4.Intrinsics;

import models.VpnState;

import receivers.StatusReceiver;

import app.routing.RouteRuleHandler;

import app.config.VpnServiceControl;

import app.vpn.handler.DispatchHandler;

import app.storage.SettingsStore;

import y0.p_2;
import y0.q_2;
import y0.w_2;

import z0.k_2;

public final class XrayVpnPlugin implements G3.a_2, H3.a_2 {
  public J_2 vpnControlChannel;
  public J_2 logSettingsChannel;
  public J_2 vpnSettingsChannel;
  public J_2 routeRuleChannel;
  public J_2 externalAppsChannel;
  public ExternalAppsHandler externalAppsMethodHandler;

  public StatusReceiver vpnStatusReceiver;

  public static h_2 flutterPluginBinding;

  public final DispatchHandler vpnSettingsHandler = new DispatchHandler(9);
  public final NativeBridge vpnControlHandler = new NativeBridge(new PermissionRequester(4, this));
  public final LogSettingsHandler logSettingsHandler = new LogSettingsHandler();

  public final PermissionResultHandler permissionHandler = new PermissionResultHandler();

  public final RouteRuleHandler routeRuleHandler = new RouteRuleHandler();

  /**
   * Detaches every channel handler in this order. A channel still null, such as when l never ran,
   * throws and leaves the remaining channels attached.
   */
  @Override
  public void h(h_2 flutterPluginBinding) {
    Intrinsics.e(flutterPluginBinding, "binding");
    J_2 channel = this.vpnSettingsChannel;
    if (channel == null) {
      Intrinsics.i("vpnSettingsChannel");
      throw null;
    }
    channel.D(null);

    channel = this.vpnControlChannel;
    if (channel == null) {
      Intrinsics.i("vpnControlChannel");
      throw null;
    }
    channel.D(null);

    channel = this.logSettingsChannel;
    if (channel == null) {
      Intrinsics.i("logSettingsChannel");
      throw null;
    }
    channel.D(null);

    channel = this.routeRuleChannel;
    if (channel == null) {
      Intrinsics.i("routeRuleChannel");
      throw null;
    }
    channel.D(null);

    channel = this.externalAppsChannel;
    if (channel != null) {
      channel.D(null);
    } else {
      Intrinsics.i("externalAppsChannel");
      throw null;
    }
  }

  @Override
  public void l(h_2 flutterPluginBinding) {
    Intrinsics.e(flutterPluginBinding, "flutterPluginBinding");
    XrayVpnPlugin.flutterPluginBinding = flutterPluginBinding;

    // handlerId 1 picks the VpnState branch of VpnStateUpdateFunction, so status broadcasts reach
    // the control channel as state updates.
    this.vpnStatusReceiver = new StatusReceiver(5, new VpnStateUpdateFunction(1, this, XrayVpnPlugin.class, "updateVPNStateHandler", "updateVPNStateHandler(Lcom/branoria/vpn_core_lib/models/VpnState;)V", 0, 1));
    IntentFilter intentFilter = new IntentFilter("xray_flutter.vpn_status_changed.action");
    Context context = (Context) flutterPluginBinding.o;
    // Both branches register the same receiver with the same filter. Only the registration call
    // differs by API level.
    if (Build.VERSION.SDK_INT >= 33) {
      StatusReceiver receiver = this.vpnStatusReceiver;
      if (receiver == null) {
        Intrinsics.i("vpnStatusReceiver");
        throw null;
      }
      s_2.g(context, receiver, intentFilter);
    } else {
      StatusReceiver receiver = this.vpnStatusReceiver;
      if (receiver == null) {
        Intrinsics.i("vpnStatusReceiver");
        throw null;
      }
      context.registerReceiver(receiver, intentFilter);
    }

    this.externalAppsMethodHandler = new ExternalAppsHandler(8);
    // All five channels share one messenger and are built before any handler is attached. A
    // handler is attached only after its channel exists.
    K3.f_2 messenger = (K3.f_2) flutterPluginBinding.p;
    vpnSettingsChannel = new J_2(messenger, "vpn_settings", 14);
    vpnControlChannel = new J_2(messenger, "vpn_control", 14);
    logSettingsChannel = new J_2(messenger, "log_settings", 14);
    routeRuleChannel = new J_2(messenger, "route_settings", 14);
    externalAppsChannel = new J_2(messenger, "external_apps", 14);


    J_2 channel = this.routeRuleChannel;
    if (channel == null) {
      Intrinsics.i("routeRuleChannel");
      throw null;
    }
    channel.D(this.routeRuleHandler);

    channel = this.vpnSettingsChannel;
    if (channel == null) {
      Intrinsics.i("vpnSettingsChannel");
      throw null;
    }
    channel.D(vpnSettingsHandler);

    channel = this.vpnControlChannel;
    if (channel == null) {
      Intrinsics.i("vpnControlChannel");
      throw null;
    }
    channel.D(vpnControlHandler);

    channel = this.logSettingsChannel;
    if (channel == null) {
      Intrinsics.i("logSettingsChannel");
      throw null;
    }
    channel.D(logSettingsHandler);


    channel = this.externalAppsChannel;
    if (channel == null) {
      Intrinsics.i("externalAppsChannel");
      throw null;
    }
    ExternalAppsHandler externalAppsHandler = this.externalAppsMethodHandler;
    if (externalAppsHandler == null) {
      Intrinsics.i("externalAppsMethodHandler");
      throw null;
    }
    channel.D(externalAppsHandler);


    // handlerId 0 picks the always-on branch. This is a static hook, so the plugin instance
    // attached last is the one that receives updates.
    XRayVpnService.updateAlwaysOnHandler = new VpnStateUpdateFunction(1, this, XrayVpnPlugin.class, "updateAlwaysOnHandler", "updateAlwaysOnHandler(Lcom/branoria/vpn_core_lib/models/VpnAlwaysOn;)V", 0, 0);


    VpnState currentState = VpnController.state;

    Intrinsics.d(context, "flutterPluginBinding.applicationContext");

    // Runs before the route seeding further down, which reads from SettingsStore storage.
    MMKV.f(context);
    AppInfo.packageName = context.getPackageName();

    // VpnService.prepare returns null once the user has granted VPN consent. Only then is the
    // state taken from whether the service is running; otherwise it becomes NoConfigFile.
    Intent intent = VpnService.prepare(context);
    if (intent == null) {
      VpnController.updateState(context, VpnServiceControl.isActive(context) ? VpnState.Active : VpnState.Disable);
    } else {
      VpnController.updateState(context, VpnState.NoConfigFile);

    }


    // Schedules ServerFetchWorker every hour as unique periodic work.
    {
      // Worked numbers: 1 hour is 3600000 ms. That is not below the 900000 ms interval minimum, so
      // intervalMillis becomes 3600000. Flex is also 3600000, which is above 300000 and not above
      // the interval, so both stay one hour.
      final TimeUnit timeUnit = TimeUnit.HOURS;
      T1.d_2 serverFetchWorker = new q_2(ServerFetchWorker.class, 1);
      H0.h_2 workSpec = (H0.h_2) serverFetchWorker.b;
      long flexMillis = timeUnit.toMillis(1L);
      long intervalMillis = 900000L;
      String logTag = H0.h_2.s;
      // The clamps run in this order so that flex is raised to its floor first and then capped at
      // the interval.
      if (flexMillis < 900000L) {
        p_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
        flexMillis = 900000L;
      }
      if (flexMillis < 900000L) {
        p_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
      } else {
        intervalMillis = flexMillis;
      }
      if (flexMillis < 300000L) {
        p_2.e().h(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
        flexMillis = 300000L;
      }
      if (flexMillis > intervalMillis) {
        p_2.e().h(logTag, "Flex duration greater than interval duration; Changed to " + intervalMillis);
        flexMillis = intervalMillis;
      }
      workSpec.h = intervalMillis;
      workSpec.i = flexMillis;

      w_2 workRequest = (w_2) serverFetchWorker.a();
      k_2 workManager = k_2.A(context);

      // The work is enqueued under the name "ServerFetchWork" each time l runs, so the name, not
      // the request object, identifies this job.
      String workName = "ServerFetchWork";
      List singletonList = Collections.singletonList(workRequest);
      new z0.e_2(workManager, workName, 2, singletonList).v();
    }

    int activeVpnIndex = ActiveVpn.index;

    // Seeds the selected routes when none are stored yet.
    MMKV storage = SettingsStore.getStorage();
    // A null storage also counts as "nothing stored". If getDefaultRoutes is empty, nothing is
    // written and this check runs again on the next attach.
    if ((storage != null ? storage.c("SELECTED_ROUTE") : null) == null) {
      for (RouteRule rule : (ArrayList<RouteRule>) SettingsStore.getDefaultRoutes()) {
        List selectedRoutes = SettingsStore.getSelectedRoutes();
        selectedRoutes.add(rule);
        // The whole list is serialized and rewritten after each added rule, so N default routes
        // cause N writes.
        SettingsStore.getStorage().d("SELECTED_ROUTE", new m_2().g(selectedRoutes));
      }
    }

  }


  /**
   * Throws if l has not created the control channel yet.
   */
  public static final void updateVpnState(XrayVpnPlugin xrayVpnPlugin, VpnState state) {
    J_2 channel = xrayVpnPlugin.vpnControlChannel;
    if (channel != null) {
      channel.x("UPDATE_VPN_STATE_HANDLER", state.value, null);
    } else {
      Intrinsics.i("vpnControlChannel");
      throw null;
    }
  }

  @Override
  public final void c(s0_2 activityPluginBinding) {
    Intrinsics.e(activityPluginBinding, "binding");
    PermissionResultHandler permissionResultHandler = this.permissionHandler;
    permissionResultHandler.activityBinding = (f_2) activityPluginBinding.o;
    ((HashSet) activityPluginBinding.r).add(permissionResultHandler);
  }

  @Override
  public final void d(s0_2 activityPluginBinding) {
    Intrinsics.e(activityPluginBinding, "binding");
    c(activityPluginBinding);
  }

  @Override
  public final void e() {
    // The handler stays registered with the activity. A later result takes its detached path and
    // returns false.
    permissionHandler.activityBinding = null;
  }

  @Override
  public final void f() {
    e();
  }

}
