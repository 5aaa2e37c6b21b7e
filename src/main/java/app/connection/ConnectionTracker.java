/*
 * Callers take the lazily created single instance from getInstance, bind through bindService,
 * which passes the context's class name and no executor to bindInternal, and release through
 * unbindService. bindInternal first refuses targets whose package is flagged stopped, then either
 * binds an ExemptConnection directly or records the connection in the shared map before binding.
 * The map entry is what links a bind to its matching unbind.
 */
package app.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import app.auth.Assertions;
import app.auth.ExemptConnection;

import app.pkg.PackageHelper;

/**
 * 单例，记录经由它绑定的 ServiceConnection：
 *   重复绑定时输出警告，绑定失败或解绑时移除记录。
 *   app.auth.ExemptConnection 类型的连接不做记录，直接绑定/解绑。
 */
public final class ConnectionTracker {

    /**
     * Guards only the first creation of instance.
     */
    public static final Object LOCK = new Object();

    public static volatile ConnectionTracker instance;

    /**
     * 已绑定的连接，线程安全
     */
    public final ConcurrentHashMap<ServiceConnection, ServiceConnection> bindings = new ConcurrentHashMap<>();


    /**
     * 单例
     *
     * @return 实例
     */
    public static ConnectionTracker getInstance() {
        // Double-checked creation: the volatile field lets the unlocked first read see a fully
        // built tracker, and the second check under LOCK stops two threads from each creating one.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker tracker = instance;
        Assertions.checkNotNull(tracker);
        return tracker;
    }

    /**
     * 绑定服务
     *
     * @param context    上下文
     * @param intent     意图
     * @param serviceConnection 连接
     * @param flags      类型
     */
    public final boolean bindService(Context context, Intent intent, ServiceConnection serviceConnection, int flags) {
        // The caller's class name is used only in the duplicate-binding warning.
        String localClassName = context.getClass().getName();
        return bindInternal(context, localClassName, intent, serviceConnection, flags, null);
    }

    /**
     * 解绑服务
     *
     * @param context    上下文
     * @param serviceConnection 连接
     */
    public final void unbindService(Context context, ServiceConnection serviceConnection) {
        // The outer catch swallows the same exceptions from the direct unbind paths, so unbinding
        // an already unbound connection never throws out of here.
        try {
            if (serviceConnection instanceof ExemptConnection) {
                context.unbindService(serviceConnection);
                return;
            }
            // A connection that was never recorded, or was already removed, is still unbound
            // directly on the context.
            if (!bindings.containsKey(serviceConnection)) {
                context.unbindService(serviceConnection);
                return;
            }
            try {
                // The stored value is the connection itself, since bindInternal maps each
                // connection to itself.
                ServiceConnection mappedServiceConnection = bindings.get(serviceConnection);
                context.unbindService(mappedServiceConnection);
            } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException exception) {
                // Ignored.
            } finally {
                // Removal runs in finally so the record is dropped even when unbinding throws,
                // letting a later bind start clean.
                bindings.remove(serviceConnection);
            }
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException exception) {
            // Ignored.
        }
    }

    /**
     * 绑定应用服务
     *
     * @param context     上下文
     * @param localClassName 类名
     * @param intent      意图
     * @param serviceConnection  连接
     * @param flags       类型
     * @param executor    并发线程池
     */
    public final boolean bindInternal(Context context, String localClassName,
                                 Intent intent, ServiceConnection serviceConnection,
                                 int flags, Executor executor) {
        // Only an explicit component names a package to check; an intent without one skips the
        // stopped-package test.
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            String packageName = componentName.getPackageName();
            "com.google.android.gms".equals(packageName);
            boolean stopped = true;
            try {
                // The bind is refused only when the package flags have FLAG_STOPPED set; a
                // NameNotFoundException gives no verdict and binding proceeds.
                if ((PackageHelper.from(context).getPackageInfo(0, packageName).flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                    stopped = false;
                }
                if (stopped) {
                    Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                    return false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 找不到包时按未停止处理
            }
        }
        if (serviceConnection instanceof ExemptConnection) {
            if (null == executor) {
                executor = null;
            }
            // The executor overload needs API 29; bindService always passes a null executor, so
            // its calls reach the three-argument form.
            return Build.VERSION.SDK_INT >= 29 && executor != null
                    ? context.bindService(intent, flags, executor, serviceConnection)
                    : context.bindService(intent, serviceConnection, flags);
        }
        // putIfAbsent keeps the first recorded connection; the warning fires only when an equal
        // but distinct object is already present, so rebinding the very same instance logs
        // nothing.
        ServiceConnection previousConnection = bindings.putIfAbsent(serviceConnection, serviceConnection);
        if (previousConnection != null && serviceConnection != previousConnection) {
            Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.",
                    serviceConnection, localClassName, intent.getAction()));
        }
        if (null == executor) {
            executor = null;
        }
        boolean success = false;
        try {
            success = Build.VERSION.SDK_INT >= 29 && executor != null
                    ? context.bindService(intent, flags, executor, serviceConnection)
                    : context.bindService(intent, serviceConnection, flags);
            return success;
        } finally {
            // If binding returns false or throws, the record is removed so unbindService will not
            // find it; any exception still propagates after this.
            if (!success) {
                bindings.remove(serviceConnection, serviceConnection);
            }
        }
    }
}
