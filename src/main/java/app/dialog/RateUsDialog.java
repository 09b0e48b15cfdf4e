/*
 * Asks for an app rating at most once every half hour, and only while a preference enables the
 * dialog and no rating has been stored. showIfNeeded applies these checks, shows the dialog and
 * records the display time. A rating above 3 opens the Play Store and closes the dialog. A rating
 * from 1 to 3 switches to a second panel with an okay button. A rating of 0 is ignored. Any
 * nonzero rating is saved, which stops future showings.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.DialogFragment;

import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;
import app.util.AppUtils;

import ui.DialogStyler;

public class RateUsDialog extends DialogFragment {
    private BaseActivity activity;

    public void showIfNeeded(BaseActivity activity) {
        // The dialog stays off unless the show_rate_us_dialog preference is true.
        if (!AppController.preferences.getBoolean("show_rate_us_dialog", false)) {
            return;
        }
        // A stored nonzero rating means the user has already rated, so this check always returns
        // early from then on.
        if (AppController.preferences.getInt("rating", 0) != 0) {
            return;
        }

        long now = System.currentTimeMillis();
        // Defaults to 0 when the dialog has never been shown, so the first eligible call always
        // passes the interval check.
        long lastDisplayingDialogTimestamp = AppController.preferences.getLong(
                "last_displaying_rate_us_dialog_timestamp", 0L);
        // Shown at most once every 30 minutes
        if (now - lastDisplayingDialogTimestamp < 1800000L) {
            return;
        }

        this.activity = activity;
        show(activity.getSupportFragmentManager(), "RateUsDialog");

        // Stored only after show, so a call that returned early above does not restart the
        // interval.
        AppController.preferences.edit()
                .putLong("last_displaying_rate_us_dialog_timestamp", now)
                .apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_rate_us, container, false);

        AppCompatRatingBar ratingBar = view.findViewById(R.id.rating_bar);
        view.findViewById(R.id.not_now).setOnClickListener(this::onNotNowClicked);
        view.findViewById(R.id.rate).setOnClickListener(v -> submitRating(ratingBar, view, v));

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void submitRating(AppCompatRatingBar ratingBar, View rootView, View v) {
        // The cast drops fractions. A 3.5-star bar counts as 3, and a bar below one star counts as
        // 0 and is ignored.
        int rating = (int) ratingBar.getRating();
        if (rating == 0) {
            return;
        }

        AppController.preferences.edit()
                .putInt("rating", rating)
                .apply();
        // For example, 4 or 5 stars open the store. Three stars or fewer hide the first panel and
        // reveal the second, whose okay button is wired only here.
        if (rating > 3) {
            AppUtils.openPlayStore(activity);
            dismiss();
        } else {
            rootView.findViewById(R.id.first_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.second_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);
        }
    }

    private void onNotNowClicked(View v) {
        dismiss();
    }

    private void onOkayClicked(View v) {
        dismiss();
    }
}
