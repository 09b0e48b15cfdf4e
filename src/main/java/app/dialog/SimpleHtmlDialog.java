/*
 * Renders an HTML string, given through withHtml, as styled text with an okay button.
 * Html.fromHtml converts the markup when the view is created. Okay dismisses the dialog and then
 * calls the optional listener.
 */
package app.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class SimpleHtmlDialog extends DialogFragment {
    private String html;
    private OkayListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_simple_html, container, false);

        ((TextView) view.findViewById(R.id.html)).setText(Html.fromHtml(html));
        view.findViewById(R.id.okay).setOnClickListener(this::onOkayClicked);

        DialogStyler.styleDefault(getDialog());

        return view;
    }

    private void onOkayClicked(View v) {
        dismiss();
        // Without a listener, okay just closes the dialog.
        if (listener != null) {
            listener.onOkay();
        }
    }

    /**
     * The markup is read only in onCreateView, so this must be called before showIn.
     */
    public SimpleHtmlDialog withHtml(String html) {
        this.html = html;
        return this;
    }

    public void showIn(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "SimpleHtmlDialog");
    }

    public interface OkayListener {
        void onOkay();
    }
}
