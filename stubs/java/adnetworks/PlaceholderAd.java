/*
 * For the outside ad network stand-ins (stubs/): the plain placeholder ad that they show over an
 * activity, a text that names the network and the id, and a close button that removes it.
 */
package adnetworks;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

public final class PlaceholderAd {

    private PlaceholderAd() {
    }

    /** Shows the text over the activity; a tap on it runs onTap (when given), the close button removes it and runs onClose */
    public static void show(Activity activity, String text, View.OnClickListener onTap, final Runnable onClose) {
        final FrameLayout layout = new FrameLayout(activity);
        layout.setBackgroundColor(Color.WHITE);
        TextView ad = new TextView(activity);
        ad.setText(text);
        if (onTap != null) {
            ad.setOnClickListener(onTap);
        }
        layout.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) layout.getParent()).removeView(layout);
                onClose.run();
            }
        });
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        activity.addContentView(layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
