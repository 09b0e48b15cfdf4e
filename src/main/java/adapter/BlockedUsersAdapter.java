/*
 * Turns a list of blocked users into RecyclerView rows. onCreateViewHolder inflates
 * item_blocked_users and keeps its four views in a holder, and onBindViewHolder fills them from
 * the user at that position. A row tap goes to the one listener set through
 * setOnItemClickListener. The list is kept as passed in, not copied, so whoever changes it must
 * call this adapter's notify methods afterwards.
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

import java.util.List;

import app.util.CircleTransform;
import model.BlockedUser;

/**
 * Blocked users with avatar, name, flag and country. Tapping a row reports that user.
 */
public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.BlockedUserViewHolder> {

    private final List<BlockedUser> blockedUsers;
    /**
     * Created once and reused for every avatar load instead of a new transform on each bind.
     */
    private final CircleTransform circleTransform = new CircleTransform();
    /**
     * Must be set before any row is tapped, because the click handler calls it without checking.
     */
    private OnItemClickListener listener;

    public BlockedUsersAdapter(List<BlockedUser> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    @NonNull
    @Override
    public BlockedUserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BlockedUserViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_blocked_users,
                        parent,
                        false
                )
        );
    }

    @Override
    public void onBindViewHolder(@NonNull BlockedUserViewHolder holder, int position) {
        BlockedUser blockedUser = blockedUsers.get(position);

        Picasso.get().load("https://social.example" + blockedUser.getProfilePicture())
                .placeholder(R.drawable.bg_circle_high_transparent_gray)
                .transform(circleTransform)
                .into(holder.profilePicture);

        holder.username.setText(blockedUser.getUsername());
        // Flags come from the app-wide drawable cache, looked up by the user's flag key.
        holder.countryFlag.setImageDrawable(AppController.drawableCache.get(blockedUser.getFlagKey()));
        holder.countryName.setText(blockedUser.getCountryName());

        // The lambda captures this row's user and is set again on every bind, so a recycled holder
        // always reports the user it was bound to last.
        holder.itemView.setOnClickListener(v -> onBlockedUserClick(blockedUser, v));
    }

    private void onBlockedUserClick(BlockedUser blockedUser, View v) {
        listener.onItemClick(blockedUser);
    }

    @Override
    public int getItemCount() {
        return blockedUsers.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(BlockedUser blockedUser);
    }

    static class BlockedUserViewHolder extends RecyclerView.ViewHolder {

        ImageView profilePicture;
        ImageView countryFlag;
        TextView username;
        TextView countryName;

        BlockedUserViewHolder(@NonNull View itemView) {
            super(itemView);
            profilePicture = itemView.findViewById(R.id.profile_picture);
            countryFlag = itemView.findViewById(R.id.country_flag);
            username = itemView.findViewById(R.id.username);
            countryName = itemView.findViewById(R.id.country_name);
        }
    }
}
