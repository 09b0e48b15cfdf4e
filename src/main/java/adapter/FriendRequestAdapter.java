/*
 * Shows friend requests in a RecyclerView, one row per request, with an avatar, username, country
 * flag and name, and an icon for the request's direction. onCreateViewHolder inflates the row
 * layout, and the holder looks up its child views once. onBindViewHolder fills those views from
 * the request at the given position and wires a tap that goes through onRequestClicked to the
 * listener given to setListener. The list is held by reference rather than copied, so getItemCount
 * always reports its current size.
 */
package adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.util.List;

import app.util.CircleTransform;

import model.FriendRequest;

public class FriendRequestAdapter extends RecyclerView.Adapter<FriendRequestAdapter.FriendRequestViewHolder> {

    /**
     * One transform instance is shared by every avatar load and crops each picture to a circle.
     */
    private final CircleTransform circleTransform = new CircleTransform();
    private final List<FriendRequest> requests;
    private final Drawable inIcon;
    private final Drawable outIcon;
    private RequestClickListener listener;

    public FriendRequestAdapter(List<FriendRequest> requests, Activity activity) {
        this.requests = requests;
        // Both direction icons are loaded once here and reused for every row instead of on each
        // bind.
        inIcon = ContextCompat.getDrawable(activity, R.drawable.icon_in);
        outIcon = ContextCompat.getDrawable(activity, R.drawable.icon_out);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendRequestViewHolder holder, int position) {
        FriendRequest request = requests.get(position);
        // The stored picture path is appended to a fixed host prefix. The gray circle shows until
        // the download arrives, or stays if it fails.
        Picasso.get().load("https://social.example" + request.getProfilePicture()).placeholder(R.drawable
                .bg_circle_high_transparent_gray).transform(circleTransform).into(holder.avatar);
        holder.username.setText(request.getUsername());
        // Flag drawables come from the app-wide cache, looked up by the request's flag key,
        // instead of being loaded for each row.
        holder.flag.setImageDrawable(AppController.drawableCache.get(request.getFlagKey()));
        holder.country.setText(request.getCountryName());
        // Sent requests get the outgoing icon and all others the incoming one. Both branches set
        // an image, so a recycled row never keeps the previous request's icon.
        if (request.isSent()) holder.status.setImageDrawable(outIcon);
        else holder.status.setImageDrawable(inIcon);
        holder.itemView.setOnClickListener(v -> onRequestClicked(request, v));
    }

    @NonNull
    @Override
    public FriendRequestViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FriendRequestViewHolder(LayoutInflater.from(parent.getContext())
                                                   .inflate(R.layout.item_friend_requests,
                                                            parent, false));
    }

    /**
     * The listener is called without a null check, so setListener must be called before any row
     * can be tapped.
     */
    private void onRequestClicked(FriendRequest request, View v) {
        listener.onRequestClick(request);
    }

    public void setListener(RequestClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    public interface RequestClickListener {
        void onRequestClick(FriendRequest request);
    }

    /**
     * Holds the row's child views so binding does not search the layout each time.
     */
    static class FriendRequestViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView username;
        TextView country;
        ImageView flag;
        ImageView status;

        FriendRequestViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            country = itemView.findViewById(R.id.country_name);
            flag = itemView.findViewById(R.id.country_flag);
            status = itemView.findViewById(R.id.status);
        }
    }
}
