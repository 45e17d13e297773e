/*
 * Sets up process-wide state when the application starts: it stores the application context and a
 * DeviceName built from the app name in DirectRuntime's static fields. It then applies the saved
 * diagnostic-log switch and registers a lifecycle tracker for every Activity.
 */
package com.quavebex.receiver;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import unnamed.DirectRuntime;
import unnamed.FileLog;
import unnamed.LifecycleTracker;
import unnamed.DeviceName;

public final class QuaveBexApp extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // 保存应用上下文及以应用名创建的 DeviceName。
        DeviceName deviceName = new DeviceName(
                Objects.requireNonNull(getString(R.string.quavebex_app_name)), (byte) 0);
        // These statics are set before the preference read below, which goes through
        // DirectRuntime.
        DirectRuntime.appContext = getApplicationContext();
        DirectRuntime.deviceName = deviceName;

        // 按已保存的设置应用诊断日志开关
        Context context = getApplicationContext();
        // The default of false for "diagnostic_log" must match the default that SettingsActivity
        // shows.
        FileLog.setEnabled(context,
                ((SharedPreferences) DirectRuntime.wrapContext(getApplicationContext()).storage)
                        .getBoolean("diagnostic_log", false));

        // 注册 Activity 生命周期回调
        registerActivityLifecycleCallbacks(new LifecycleTracker());
    }
}
