/*
 * Turns the UI state of an app run under Robolectric into text lines on standard output, and can
 * draw the activity's window to a PNG. print reports the activity, the texts of its shown dialogs,
 * its views that have app ids, the animation engine's state read by reflection, the active
 * notifications and any toast that is new since the last call. Dialogs come from Robolectric's
 * list of shown dialogs, kept only if they are showing and belong to the activity. Views are
 * walked depth-first and kept only if every ancestor up to the root is visible. The toast count is
 * the only state kept from one print to the next.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.notification.StatusBarNotification;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.AnimationList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the screen shows, as text after each step and as a picture at the end */
final class Screen {

    private final Application app;
    /**
     * Number of toasts already reported; if several appear between prints, only the latest text is
     * printed.
     */
    private int toasts;

    Screen(Application app) {
        this.app = app;
    }

    void print(Activity activity, boolean started) {
        if (activity == null) {
            System.out.println("  no activity: the app is closed");
        } else {
            System.out.println("  activity: " + activity.getClass().getSimpleName() + (started ? "" : " (stopped)"));
            for (Dialog dialog : dialogs(activity)) {
                // Dialogs are listed with ids=false: every non-empty text, with no id names.
                System.out.println("  dialog:" + texts(dialog.getWindow().getDecorView(), false));
            }
            // ids=true lists only views whose id belongs to the app's own package, plus web views
            // that have loaded data.
            System.out.println("  views:" + texts(activity.getWindow().getDecorView(), true));
            System.out.println("  " + engine(activity));
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notifications are printed even when no activity is open.
        for (StatusBarNotification sbn : shadowOf(manager).getActiveNotifications()) {
            System.out.println("  notification " + sbn.getId() + ":" + notification(sbn.getNotification()));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
    }

    /** The dialog in front of the activity, or null */
    static Dialog topDialog(Activity activity) {
        List<Dialog> dialogs = dialogs(activity);
        // dialogs puts the front dialog last, so the last entry is the one on top.
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The activity's shown dialogs, each once, the front one last (those of finished activities went with their windows) */
    static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Removing before adding moves a dialog shown again to the end; the list A,B,A gives
            // B,A.
            shown.remove(dialog);
            // A null activity gives an empty list.
            if (dialog.isShowing() && activity != null && owner(dialog) == activity) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private static Activity owner(Dialog dialog) {
        // An owner activity set on the dialog wins over its context.
        if (dialog.getOwnerActivity() != null) {
            return dialog.getOwnerActivity();
        }
        Context c = dialog.getContext();
        // Stops at an Activity, since an Activity is itself a ContextWrapper and would otherwise
        // be unwrapped past.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The window with its surfaces and dialogs (dimmed behind, centred), as PNG */
    boolean writePng(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A window not yet laid out has nothing to draw, so no file is written and false comes
        // back.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogs(activity)) {
            View d = dialog.getWindow().getDecorView();
            // Each dialog dims everything drawn so far, earlier dialogs included, so stacked
            // dialogs darken step by step.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog; a 1080-wide bitmap and an 800-wide dialog give an x offset of
            // 140.
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        // The absolute form gives even a bare file name a parent directory, which is created if it
        // is missing.
        File dir = file.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown views: those of the app by id name (ids=true), or every text; buttons in [] */
    private String texts(View root, boolean ids) {
        StringBuilder s = new StringBuilder();
        for (View v : views(root)) {
            if (!shown(v, root)) {
                continue;
            }
            String name = null;
            if (v.getId() != View.NO_ID && ids) {
                try {
                    // Only ids from the app's own package get a name; framework ids such as those
                    // of the decor's containers are skipped.
                    if (app.getPackageName().equals(app.getResources().getResourcePackageName(v.getId()))) {
                        name = app.getResources().getResourceEntryName(v.getId());
                    }
                } catch (RuntimeException e) {
                    // an id made in code
                }
            }
            // Views that are not TextViews start with empty text.
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
            // Button extends TextView; a button is always shown in brackets, even as "[]".
            if (v instanceof Button) {
                text = "[" + text + "]";
            } else if (!text.isEmpty()) {
                text = "\"" + text + "\"";
            } else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                text = "(" + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() + ")";
            }
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
                // what the page says (the host draws no web pages)
                name = name == null ? "web" : name;
                // The regex removes tags only; HTML entities stay as written.
                text = "\"" + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>", "") + "\"";
            }
            if (v instanceof SurfaceView) {
                // Relies on each SurfaceView's holder being a HostSurfaceView.Surface.
                HostSurfaceView.Surface surface = (HostSurfaceView.Surface) ((SurfaceView) v).getHolder();
                text = surface.isCreated() ? "(" + surface.getFrames() + " frames drawn)" : "(no surface)";
            }
            // In id mode, views without a name are skipped even if they have text; e.g. " title
            // \"Hello\"" or " ok [OK]".
            if (name != null || (!ids && !text.isEmpty())) {
                s.append(' ').append(name == null ? "" : name + (text.isEmpty() ? "" : " ")).append(text);
            }
        }
        return s.toString();
    }

    private String notification(Notification n) {
        CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
        // If either one is set, both are printed, a missing one as "null".
        if (title != null || text != null) {
            return " \"" + title + "\" \"" + text + "\"";
        }
        if (n.contentView != null) {
            // A custom content view is inflated against the app context and its texts are listed.
            return texts(n.contentView.apply(app, null), false);
        }
        // Last fallback; with no ticker text it prints "null".
        return " \"" + n.tickerText + "\"";
    }

    /** The animation engine's state and animation (its fields, as a debugger would show them) */
    private static String engine(Activity activity) {
        try {
            AnimationEngine engine = null;
            // Only fields declared on the activity's own class are searched, and the last match
            // wins.
            for (Field f : activity.getClass().getDeclaredFields()) {
                if (f.getType() == AnimationEngine.class) {
                    f.setAccessible(true);
                    engine = (AnimationEngine) f.get(activity);
                }
            }
            if (engine == null) {
                return "engine: none";
            }
            // Private fields are read by name; a renamed field throws NoSuchFieldException, which
            // lands in the catch and is printed.
            AnimationList list = (AnimationList) field(field(engine, "mScreenUpdater"), "mCurrentAnimationList");
            return "engine: " + field(engine, "mState") + ", animation "
                    + (list == null ? "none" : list.getAnimationTypeName() + "/" + list.getName())
                    + (engine.isReplayMode() ? ", replaying" : "");
        } catch (ReflectiveOperationException e) {
            return "engine: " + e;
        }
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones.
        Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** Visible, and so is every view up to the root */
    static boolean shown(View v, View root) {
        // Walks from v up to root, checking root too, and stops there even if root has parents.
        for (; v != null; v = v == root ? null : (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** The view and all below it, in drawing order */
    static List<View> views(View root) {
        // Pre-order: a parent comes before its children, and the children come in index order.
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) {
                all.addAll(views(((ViewGroup) root).getChildAt(c)));
            }
        }
        return all;
    }
}
