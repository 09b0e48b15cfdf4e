package ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window styles for the app's dialogs:
 * - styleDefault: at view creation, no title and a transparent window background, so the layout
 *   draws the whole dialog;
 * - styleOptions: at view creation of an options sheet, whose full-screen "content" view is its
 *   own backdrop, so the window is not dimmed as well;
 * - styleOnStart: in onStart, after super.onStart() has shown the dialog, the window fills the
 *   screen.
 */
public class DialogStyler {

    public static void styleDefault(Dialog dialog) {
        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static void styleOptions(Dialog dialog) {
        styleDefault(dialog);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static void styleOnStart(Dialog dialog) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }
}
