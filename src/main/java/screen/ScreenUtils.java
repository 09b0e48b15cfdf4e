package screen;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * The metrics of the display the context's resources describe, e.g. widthPixels in pixels.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
