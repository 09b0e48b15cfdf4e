/*
 * Edits three social usernames and returns them through SocialLinksListener, with a flag saying
 * whether any of them differs from the starting values. setInitialLinks stores the starting
 * values, onCreateView copies them into the three fields, and the okay handler reads the fields
 * back. If setInitialLinks is never called, the stored values stay null, equals never matches
 * them, and changed is always reported true.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lantafen.R;

import ui.DialogStyler;

public class ChangeSocialLinksDialog extends DialogFragment {
    public SocialLinksListener listener;
    private String facebookUsername;
    private String instagramUsername;
    private String twitterUsername;

    private void onOkayClick(EditText facebookUsernameText, EditText instagramUsernameText, EditText twitterUsernameText,
                             View view) {
        String facebook = facebookUsernameText.getText().toString().trim();
        String instagram = instagramUsernameText.getText().toString().trim();
        String twitter = twitterUsernameText.getText().toString().trim();

        // Blank fields are sent as null, but the changed flag compares the trimmed strings with
        // the stored values, where null was already turned into "". Example: a Facebook link first
        // given as null is stored as "". If the field is left empty, facebook is passed as null
        // and that field counts as unchanged.
        listener.onLinksChanged(facebook.equals("") ? null : facebook,
                instagram.equals("") ? null : instagram,
                twitter.equals("") ? null : twitter,
                !(facebook.equals(facebookUsername) && instagram.equals(instagramUsername) &&
                        twitter.equals(twitterUsername)));
        // Unlike the option sheets, this dialog calls the listener before it is dismissed.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_change_social_links, container, false);
        EditText facebookUsername = v.findViewById(R.id.facebook_username);
        facebookUsername.setText(this.facebookUsername);
        EditText instagramUsername = v.findViewById(R.id.instagram_username);
        instagramUsername.setText(this.instagramUsername);
        EditText twitterUsername = v.findViewById(R.id.twitter_username);
        twitterUsername.setText(this.twitterUsername);
        v.findViewById(R.id.okay).setOnClickListener(view -> onOkayClick(facebookUsername, instagramUsername,
                twitterUsername, view));
        DialogStyler.styleDefault(getDialog());
        return v;
    }

    public void setInitialLinks(String facebookUsername, String instagramUsername, String twitterUsername) {
        // Storing "" instead of null lets an empty field compare equal to a missing link.
        this.facebookUsername = facebookUsername == null ? "" : facebookUsername;
        this.instagramUsername = instagramUsername == null ? "" : instagramUsername;
        this.twitterUsername = twitterUsername == null ? "" : twitterUsername;
    }

    public void setListener(SocialLinksListener listener) {
        this.listener = listener;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "ChangeSocialLinksDialog");
    }

    public interface SocialLinksListener {
        void onLinksChanged(String facebook, String instagram, String twitter, boolean changed);
    }
}
