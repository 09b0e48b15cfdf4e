/*
 * Shows user profiles as grid cells. The constructor and updateUsers each copy the given
 * collection into a new ArrayList. Later changes to the caller's collection therefore do not reach
 * the grid, and positions follow the collection's iteration order at the time of the copy. Binding
 * loads a circular avatar from the app host, sets the name, cached flag and country, and formats
 * the last-seen time; a tap passes the bound profile to the listener.
 */
package adapter;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.util.AppUtils;
import app.util.CircleTransform;
import model.UserProfile;

/**
 * Grid of available users, each with avatar, name, flag, country and when they were last seen.
 * The rows are a copy of the collection given, in its iteration order.
 */
public class UserGridAdapter extends RecyclerView.Adapter<UserGridAdapter.UserViewHolder> {

    private final Activity activity;
    /**
     * Created once and reused for every avatar load instead of a new transform on each bind.
     */
    private final CircleTransform circleTransform = new CircleTransform();
    private List<UserProfile> users;
    private OnUserClickListener listener;

    public UserGridAdapter(Collection<UserProfile> users, Activity activity) {
        // The copy gives every user a fixed index for users.get(position), whatever kind of
        // Collection the caller passes.
        this.users = new ArrayList<>(users);
        this.activity = activity;
    }

    /**
     * Replaces the rows with the given users; the caller notifies the change.
     */
    public void updateUsers(Collection<UserProfile> users) {
        // Swaps in a new list instead of editing the old one, so a list handed in earlier stays
        // untouched.
        this.users = new ArrayList<>(users);
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_user_grid,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        UserProfile user = users.get(position);

        // The profile picture is appended to the app host. The default picture shows until the
        // image arrives and is cropped to a circle.
        Picasso.get().load("https://app.example" + user.getProfilePicture())
                .placeholder(R.drawable.icon_default_profile_picture)
                .transform(circleTransform)
                .into(holder.profilePicture);

        holder.username.setText(user.getUsername());
        // Flags come from the app-wide drawable cache, looked up by the user's flag key.
        holder.countryFlag.setImageDrawable(AppController.drawableCache.get(user.getFlagKey()));
        holder.countryName.setText(user.getCountryName());
        // A last-seen time that did not parse leaves the text empty.
        holder.lastSeen.setText(user.getLastSeen() != null ? AppUtils.formatLastSeen(activity, user.getLastSeen()) : "");

        // Set again on every bind so that a recycled cell reports the user it is bound to now.
        holder.itemView.setOnClickListener(v -> onUserClick(user, v));
    }

    private void onUserClick(UserProfile user, View v) {
        // The listener must be set before any cell is tapped, because it is called directly.
        listener.onUserClick(user);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public void setOnUserClickListener(OnUserClickListener listener) {
        this.listener = listener;
    }

    public interface OnUserClickListener {
        void onUserClick(UserProfile user);
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        ImageView profilePicture;
        ImageView countryFlag;
        TextView username;
        TextView countryName;
        TextView lastSeen;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            countryFlag = itemView.findViewById(R.id.country_flag);
            username = itemView.findViewById(R.id.username);
            countryName = itemView.findViewById(R.id.country_name);
            lastSeen = itemView.findViewById(R.id.last_seen);
        }
    }
}
