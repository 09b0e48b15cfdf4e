/*
 * Shows a gift image and the people who sent it, with one row per sender and how many times each
 * sent it. A tapped sender is forwarded to an OnSenderSelectedListener. The caller supplies the
 * senders, the gift path and the listener through the fluent setters before showDialog.
 * onCreateView loads the image, and populateSenders folds the raw list into counted rows.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adapter.GiftSendersAdapter;

import model.GiftSender;

import ui.DialogStyler;

public class GiftSendersDialog extends DialogFragment {
    private List<GiftSender> senders;
    private String giftUrl;
    private OnSenderSelectedListener listener;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_gift_senders, container, false);

        recyclerView = rootView.findViewById(R.id.rv_senders);
        recyclerView.setHasFixedSize(true);

        ImageView giftView = rootView.findViewById(R.id.gift);
        // giftUrl is appended to a fixed host prefix, so it holds a path rather than a full URL.
        Picasso.get().load("https://media.example" + giftUrl).into(giftView);

        populateSenders();

        DialogStyler.styleDefault(getDialog());

        return rootView;
    }

    /**
     * Counts entries per sender id and keeps the last GiftSender seen for each id, then builds one
     * new GiftSender per id carrying that count. For ids [4, 9, 4], sender 4 gets count 2 and
     * sender 9 gets count 1. Row order follows HashMap iteration, not the order of the input list.
     */
    private void populateSenders() {
        Map<Long, Integer> countSenders = new HashMap<>();
        Map<Long, GiftSender> senderMap = new HashMap<>();

        for (GiftSender giftSender : senders) {
            if (countSenders.containsKey(giftSender.getId())) {
                countSenders.put(giftSender.getId(), countSenders.get(giftSender.getId()) + 1);
            } else {
                countSenders.put(giftSender.getId(), 1);
            }

            senderMap.put(giftSender.getId(), giftSender);
        }

        ArrayList<GiftSender> senderList = new ArrayList<GiftSender>() {
            {
                for (GiftSender sender : senderMap.values()) {
                    add(new GiftSender(sender.getId(), sender.getUsername(), sender.getProfilePicture(), sender.getCountryId(), countSenders.get(sender.getId())));
                }
            }
        };

        GiftSendersAdapter adapter = new GiftSendersAdapter(senderList);
        adapter.setListener(this::onSenderClicked);

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Does not dismiss; closing is left to the listener or the user.
     */
    private void onSenderClicked(GiftSender giftSender) {
        listener.onSenderSelected(giftSender);
    }

    public GiftSendersDialog setSenders(List<GiftSender> senders) {
        this.senders = senders;

        return GiftSendersDialog.this;
    }

    public GiftSendersDialog setGiftUrl(String giftUrl) {
        this.giftUrl = giftUrl;

        return GiftSendersDialog.this;
    }

    public GiftSendersDialog setListener(OnSenderSelectedListener listener) {
        this.listener = listener;

        return GiftSendersDialog.this;
    }

    public void showDialog(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), "GiftSendersDialog");
    }

    public interface OnSenderSelectedListener {
        void onSenderSelected(GiftSender giftSender);
    }
}
