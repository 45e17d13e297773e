/*
 * Shows the home screen from activity_home and routes each card and entry to a HomeClickListener
 * or NavigationClickListener, told apart by a byte tag. The AirPlay card depends on
 * airplayLauncher: a non-null Class opens that activity, and null greys the card out and gives it
 * a separate handler. Every time the screen resumes, it calls DirectRuntime.shutdown().
 */
package com.quavebex.receiver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.DirectRuntime;
import unnamed.HomeClickListener;
import unnamed.NavigationClickListener;
import unnamed.SafeLazy;
import unnamed.TypedHandler;

/** 首页：功能卡与底部入口。 */
public final class HomeActivity extends Activity {

    // 懒加载 AirPlay 接收页的 Activity 类，不可用时为 null。
    public final SafeLazy airplayLauncher = new SafeLazy(new TypedHandler((byte) 8));

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_home);

        // 默认焦点给第一个功能卡。
        View primary = findViewById(R.id.card_direct);
        // Making the card focusable in touch mode lets requestFocus succeed in touch mode as well,
        // not only under key or remote navigation.
        primary.setFocusableInTouchMode(true);
        primary.requestFocus();

        findViewById(R.id.card_direct).setOnClickListener(new HomeClickListener(this, (byte) 0));

        // AirPlay 接收：不可用时置灰并提示。
        View airplayCard = findViewById(R.id.card_airplay);
        // The lazy value is resolved here, the first time it is needed, and is cast to a Class;
        // null means the receiver is unavailable.
        Class<?> airplayActivity = (Class<?>) airplayLauncher.getValue();
        if (airplayActivity != null) {
            airplayCard.setOnClickListener(new NavigationClickListener(this, airplayActivity, (byte) 2));
        } else {
            ((TextView) findViewById(R.id.airplay_title)).setTextColor(0xFF6E6E74);
            TextView airplayDesc = findViewById(R.id.airplay_desc);
            airplayDesc.setTextColor(0xFF6E6E74);
            airplayDesc.setText(R.string.home_airplay_unavailable);
            // Tag 3 gives the unavailable card its own handler, separate from settings (1) and
            // about (2).
            airplayCard.setOnClickListener(new HomeClickListener(this, (byte) 3));
        }

        // 设置：进入程序配置
        findViewById(R.id.entry_settings).setOnClickListener(new HomeClickListener(this, (byte) 1));
        // 关于：软件版本、软件声明、开源协议等
        findViewById(R.id.entry_about).setOnClickListener(new HomeClickListener(this, (byte) 2));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This runs on every return to the home screen, including after leaving another screen.
        DirectRuntime.INSTANCE.shutdown();
    }
}
