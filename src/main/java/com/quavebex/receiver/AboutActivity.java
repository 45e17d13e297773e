/*
 * Builds the About screen entirely in code: a scrolling root from CodeUtils gets the title,
 * version, flavor, source, license and component texts, then one row per file found under the
 * licenses asset folder. Rows are sorted by CaseInsensitiveComparator before they are added, and each row is
 * wired to a NavigationClickListener that carries the raw file name. The scroll view becomes the
 * content only after every child is attached.
 */
package com.quavebex.receiver;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.CaseInsensitiveComparator;
import unnamed.CodeUtils;
import unnamed.NavigationClickListener;
import unnamed.Pair;
import unnamed.StringsKt;

/** "关于"页：应用信息、版本、源码地址、依赖与开源许可证清单。 */
public final class AboutActivity extends Activity {

    /** 软件版本号。 */
    private static final String APP_VERSION = "1.0.0";

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Pair<ScrollView, LinearLayout> layout = CodeUtils.createRoot(this);
        ScrollView scroll = layout.first;
        LinearLayout root = layout.second;

        // 应用信息
        root.addView(CodeUtils.makeTitle(this, getString(R.string.about_title)));
        root.addView(CodeUtils.makeText(this, getString(R.string.about_version, APP_VERSION)));
        root.addView(CodeUtils.makeText(this, getString(R.string.about_flavor_lite)));

        // 源码地址（为空时显示占位文案）
        root.addView(CodeUtils.makeHeader(this, getString(R.string.about_source)));
        // An empty trimmed value falls back to the placeholder string, so the source line is never
        // left blank.
        String source = StringsKt.trimWhitespace("").toString();
        if (source.length() == 0) {
            source = getString(R.string.about_source_none);
        }
        root.addView(CodeUtils.makeText(this, source));

        // 开源许可证
        root.addView(CodeUtils.makeHeader(this, getString(R.string.about_licenses)));
        root.addView(CodeUtils.makeText(this, getString(R.string.about_license_lite)));

        // 依赖组件
        root.addView(CodeUtils.makeText(this, getString(R.string.about_components)));
        root.addView(CodeUtils.makeText(this, getString(R.string.about_component_lite)));

        // assets/licenses 下的许可证文件逐项列出，点击进入 LicenseActivity 查看全文。
        String[] assetFiles;
        try {
            assetFiles = getAssets().list("licenses");
        } catch (IOException e) {
            // Because T is inferred as RuntimeException here, the checked IOException escapes
            // without being declared; the throw keyword tells the compiler that assetFiles is
            // always assigned past this point.
            throw rethrowUnchecked(e);
        }
        // A null listing becomes an empty list, so the loop simply adds no rows; Arrays.asList is
        // fixed-size but sorts in place.
        List<String> files = Arrays.asList(assetFiles != null ? assetFiles : new String[0]);
        Collections.sort(files, new CaseInsensitiveComparator());
        for (String file : files) {
            // The label uses the file name without its .txt extension, while the listener still
            // receives the full name, e.g. "MIT.txt".
            String label = getString(R.string.about_view_license, StringsKt.stripTxtExtension(file));
            View row = CodeUtils.makeRow(this, label, null, null);
            row.setOnClickListener(new NavigationClickListener(this, file, (byte) 0));
            root.addView(row);
        }

        setContentView(scroll);
    }

    /** 原样抛出受检异常，不做包装。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
