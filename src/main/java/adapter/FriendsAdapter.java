/*
 * Lists friends with a round profile picture, name, country flag and country name, most recently
 * active first, and reports a tap on a row to a listener. The order is set once, by sorting the
 * caller's list in place in the constructor. Rows then follow list positions, so friends added
 * later are not placed by activity unless the caller sorts again.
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
import model.Friend;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendViewHolder> {

    private final List<Friend> friends;
    private final CircleTransform circleTransform;
    private FriendClickListener clickListener;

    public FriendsAdapter(List<Friend> friends) {
        this.friends = friends;
        circleTransform = new CircleTransform();
        // Collections.sort reorders the passed list itself, so the caller sees the new order too.
        sortFriends(friends);
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FriendViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_friends,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
        Friend friend = friends.get(position);

        // The profile path is joined to a fixed base address. A translucent gray circle shows
        // while it loads, and the loaded image is cropped to a circle by the shared transform.
        Picasso.get().load("https://app.example" + friend.getProfilePicture())
                .placeholder(R.drawable.bg_circle_high_transparent_gray)
                .transform(circleTransform)
                .into(holder.profileImage);

        holder.username.setText(friend.getUsername());
        // The flag is looked up in the shared cache by its drawable id; a country with no flag shows none.
        holder.countryFlag.setImageDrawable(AppController.drawableCache.get(friend.getFlagKey()));
        holder.countryName.setText(friend.getCountryName());

        // Captures the Friend bound here. The handler calls the listener without a check, so
        // setListener must run before the first tap.
        holder.itemView.setOnClickListener(v -> onFriendClick(friend, v));
    }

    private void onFriendClick(Friend friend, View v) {
        clickListener.onClick(friend);
    }

    private void sortFriends(List<Friend> friends) {
        Collections.sort(friends, (f1, f2) -> compareByTimeDesc(f1, f2));
    }

    private static int compareByTimeDesc(Friend f1, Friend f2) {
        // The arguments are swapped so that larger times sort first. With f1 at 100 and f2 at 200,
        // Long.compare(200, 100) returns 1, which places f1 after f2. Long.compare also avoids the
        // overflow that subtracting two longs could hit.
        return Long.compare(f2.getLastActivityTime(), f1.getLastActivityTime());
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    /**
     * Finds its five views once per inflated row.
     */
    static class FriendViewHolder extends RecyclerView.ViewHolder {

        ImageView profileImage;
        TextView username;
        TextView countryName;
        ImageView countryFlag;
        ImageView status;

        FriendViewHolder(@NonNull View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            countryName = itemView.findViewById(R.id.country_name);
            countryFlag = itemView.findViewById(R.id.country_flag);
            status = itemView.findViewById(R.id.status);
        }
    }

    public void setListener(FriendClickListener listener) {
        this.clickListener = listener;
    }

    public interface FriendClickListener {

        void onClick(Friend friend);
    }
}
