package ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window styles for the app's dialogs. The dialogs call them under three groups of names, one
 * group per style:
 * - applyDefaultStyle, setupDialog, styleDefault: at view creation, no title and a transparent
 *   window background, so the layout draws the whole dialog;
 * - applyCreateStyle, setupOptionsDialog, styleOptions: at view creation of an options sheet,
 *   whose full-screen "content" view is its own backdrop, so the window is not dimmed as well;
 * - applyStartStyle, setupWindow, styleOnStart: in onStart, after super.onStart() has shown the
 *   dialog, the window fills the screen.
 */
public class DialogStyler {

    public static void applyDefaultStyle(Dialog dialog) {
        removeTitleAndBackground(dialog);
    }

    public static void setupDialog(Dialog dialog) {
        removeTitleAndBackground(dialog);
    }

    public static void styleDefault(Dialog dialog) {
        removeTitleAndBackground(dialog);
    }

    public static void applyCreateStyle(Dialog dialog) {
        styleOptionsSheet(dialog);
    }

    public static void setupOptionsDialog(Dialog dialog) {
        styleOptionsSheet(dialog);
    }

    public static void styleOptions(Dialog dialog) {
        styleOptionsSheet(dialog);
    }

    public static void applyStartStyle(Dialog dialog) {
        fillScreen(dialog);
    }

    public static void setupWindow(Dialog dialog) {
        fillScreen(dialog);
    }

    public static void styleOnStart(Dialog dialog) {
        fillScreen(dialog);
    }

    private static void removeTitleAndBackground(Dialog dialog) {
        // The title feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private static void styleOptionsSheet(Dialog dialog) {
        removeTitleAndBackground(dialog);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private static void fillScreen(Dialog dialog) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }
}
