/*
 * Small working replacement of the LovelyInfoDialog library, which no registry here serves: an
 * info dialog with a coloured top holding the icon, then the title, the message and an OK button
 * that closes it. Only the members that the app calls.
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LovelyInfoDialog {

    private final Dialog dialog;
    private final ImageView top;
    private final TextView title;
    private final TextView message;

    public LovelyInfoDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        top = new ImageView(context);
        top.setPadding(padding, padding, padding, padding);
        title = new TextView(context);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(padding, padding, padding, 0);
        message = new TextView(context);
        message.setPadding(padding, padding, padding, 0);
        Button ok = new Button(context);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(top);
        layout.addView(title);
        layout.addView(message);
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okParams.gravity = Gravity.END;
        layout.addView(ok, okParams);
        dialog.setContentView(layout);
    }

    public LovelyInfoDialog setTopColorRes(int colorRes) {
        top.setBackgroundColor(top.getResources().getColor(colorRes));
        return this;
    }

    public LovelyInfoDialog setIcon(int iconRes) {
        top.setImageResource(iconRes);
        return this;
    }

    public LovelyInfoDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public LovelyInfoDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
