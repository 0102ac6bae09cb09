/*
 * Fills a prebuilt panel of TextViews with key-value pairs, drawing the key in the light text
 * color and the value in the dark one.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.ralmetro.ble.gr.toolbox.app.dfu.KeyValue;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;

import java.util.ArrayList;
import java.util.List;

public class ImgInfoDisplayHelper {
    /**
     * Text views are gathered two levels deep, from every child of each ViewGroup child in order,
     * and each such child must be a TextView or the cast fails. Pairs go to views by index; spare
     * views are hidden and spare pairs are dropped. For example, the key "Version: " has length 9,
     * so characters 0–8 get the light color and the rest the dark one.
     */
    public static void bind(ViewGroup sysConfigLL, List<KeyValue> keyValueList) {
        ArrayList<TextView> views = new ArrayList<>(keyValueList.size());
        for (int i = 0; i < sysConfigLL.getChildCount(); i++) {
            View view = sysConfigLL.getChildAt(i);
            // Direct children that are not groups are skipped.
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    TextView tv = (TextView) vg.getChildAt(j);
                    views.add(tv);
                }
            }
        }
        int count = Math.min(views.size(), keyValueList.size());
        Context ctx = sysConfigLL.getContext();
        int i = 0;
        for (; i < count; i++) {
            TextView view = views.get(i);
            KeyValue kv = keyValueList.get(i);
            @ColorInt int darkColor = ContextCompat.getColor(ctx, R.color.textColorDark);
            @ColorInt int lightColor = ContextCompat.getColor(ctx, R.color.textColorLight);
            String text = kv.getKey() + kv.getValue();
            int pivot = kv.getKey().length();
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.setSpan(new ForegroundColorSpan(lightColor), 0, pivot, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(darkColor), pivot, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(ssb);
            view.setVisibility(View.VISIBLE);
        }
        // Continues from where the fill stopped, so an empty list hides every view.
        for (; i < views.size(); i++) {
            TextView view = views.get(i);
            view.setVisibility(View.GONE);
        }
    }
}
