/*
 * Displays one license file as selectable monospaced text. The file name comes from the "asset"
 * Intent extra and is used both for the title, with .txt stripped, and for the path under
 * licenses/ in assets. A read failure shows a fallback string instead of closing the screen.
 */
package com.quavebex.receiver;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import unnamed.CodeUtils;
import unnamed.Pair;
import unnamed.RegexWrapper;
import unnamed.StringsKt;
import unnamed.WebSocketUtil;

import kotlin.text.Charsets;

/** 许可证查看页：按文件名加载并显示 assets/licenses/ 下的许可证文件。 */
public final class LicenseActivity extends Activity {

    /** 许可证文件名格式：仅字母、数字及 ._-，以 .txt 结尾。 */
    public static final RegexWrapper FILE_PATTERN =
            new RegexWrapper("^[A-Za-z0-9._-]+\\.txt$");

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        String file = getIntent().getStringExtra("asset");
        // A missing extra is treated as an empty name, so the code below never has to deal with
        // null.
        if (file == null) {
            file = "";
        }

        Pair<ScrollView, LinearLayout> layout = CodeUtils.createRoot(this);
        ScrollView scroll = layout.first;
        LinearLayout root = layout.second;

        root.addView(CodeUtils.makeTitle(this, StringsKt.stripTxtExtension(file)));

        // 文件内容以等宽字体作为纯文本展示；读取失败时展示回退提示。
        String text;
        // Try-with-resources closes the reader and the asset stream on both success and failure;
        // the buffer holds 8192 chars.
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(
                        getAssets().open("licenses/" + file), Charsets.UTF_8), 8192)) {
            text = WebSocketUtil.readAll(reader);
        } catch (IOException e) {
            // Any IOException, whether from opening or from reading, gives the same fallback text.
            text = getString(R.string.about_source_none);
        }

        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFE6E6EA);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setTypeface(Typeface.MONOSPACE);
        // Selectable text lets the user copy parts of the license.
        tv.setTextIsSelectable(true);
        root.addView(tv);

        setContentView(scroll);
    }
}
