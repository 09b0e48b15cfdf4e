/*
 * Lists users who liked something, newest like first. The constructor sorts the given list in
 * place with compareByTime, so the caller's own list is reordered too, and the positions used by
 * onBindViewHolder index that sorted order. Each row shows a circular avatar, username, flag and
 * country. A tap goes through onLikeUserClicked to the listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.Collections;
import java.util.List;

import app.util.CircleTransform;

import model.LikeUser;

public class LikeUsersAdapter extends RecyclerView.Adapter<LikeUsersAdapter.LikeUserViewHolder> {

    /**
     * A single circle-crop transform is reused for every avatar.
     */
    private final CircleTransform circleTransform = new CircleTransform();
    private final List<LikeUser> likers;
    private LikeUserClickListener listener;

    public LikeUsersAdapter(List<LikeUser> likers) {
        this.likers = likers;
        // Sorting happens only here. Items added to the list later are not re-sorted by this
        // adapter.
        sortByTime(likers);
    }

    @Override
    public void onBindViewHolder(@NonNull LikeUserViewHolder holder, int position) {
        LikeUser liker = likers.get(position);
        // The picture path is appended to a fixed host prefix, with a gray circle shown until the
        // image loads.
        Picasso.get().load("https://social.example" + liker.getProfilePicture()).placeholder(R.drawable
                .bg_circle_high_transparent_gray).transform(circleTransform).into(holder.avatar);
        holder.username.setText(liker.getUsername());
        // The flag drawable comes from the shared cache, keyed by the liker's flag key.
        holder.flag.setImageDrawable(AppController.drawableCache.get(liker.getFlagKey()));
        holder.country.setText(liker.getCountryName());
        holder.itemView.setOnClickListener(v -> onLikeUserClicked(liker, v));
    }

    @NonNull
    @Override
    public LikeUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LikeUserViewHolder(LayoutInflater.from(parent.getContext())
                                              .inflate(R.layout.item_like_users, parent, false));
    }

    /**
     * The listener is used without a null check, so it must be set before rows are tapped.
     */
    private void onLikeUserClicked(LikeUser liker, View v) {
        listener.onLikeUserClick(liker);
    }

    // Newest first
    private static int compareByTime(LikeUser o1, LikeUser o2) {
        // The arguments are swapped to get descending order: times 100, 300, 200 become 300, 200,
        // 100. Long.compare also avoids the overflow that subtracting two longs could cause.
        return Long.compare(o2.getTime(), o1.getTime());
    }

    private void sortByTime(List<LikeUser> list) {
        Collections.sort(list, LikeUsersAdapter::compareByTime);
    }

    public void setListener(LikeUserClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return likers.size();
    }

    public interface LikeUserClickListener {
        void onLikeUserClick(LikeUser liker);
    }

    static class LikeUserViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView username;
        TextView country;
        ImageView flag;

        LikeUserViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            country = itemView.findViewById(R.id.country_name);
            flag = itemView.findViewById(R.id.country_flag);
        }
    }
}
