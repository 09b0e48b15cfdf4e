/*
 * Shows received posts with author info, optional text, an optional image and an optional voice
 * clip, plus info, options, conversation and skip buttons that call a PostActionListener. Voice
 * playback is shared across the list: there is one MediaPlayer, playingPosition holds the adapter
 * position it belongs to, and currentHolder holds the row showing it. A tap on a row's play button
 * in PostViewHolder.onClick starts, pauses or switches playback, and updateVoiceControls syncs
 * that row's seek bar and icon. While audio plays, the Handler reposts a progress tick every 100
 * ms. onBindViewHolder reattaches the controls when the playing row is rebound, and releasePlayer
 * returns everything to idle on completion or on stopPlayback.
 */
package adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.io.File;
import java.util.List;

import screen.ScreenUtils;
import app.util.AppUtils;
import app.util.CircleTransform;

import model.Post;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.PostViewHolder>
        implements Handler.Callback {

    private final BaseActivity activity;
    private final CircleTransform circleTransform = new CircleTransform();
    /**
     * Computed once in the constructor and applied to each image view when its holder is created.
     */
    private final int maxImageHeight;
    private final List<Post> posts;
    /**
     * Maps an adapter position to a voice file path. It is filled while binding and read when a
     * play button is tapped.
     */
    private final SparseArray<String> voicePaths;
    private final Drawable playIcon;
    private final Drawable pauseIcon;
    /**
     * Built with this adapter as its callback, so delayed messages arrive in handleMessage on the
     * thread that created the adapter.
     */
    private final Handler handler;
    /**
     * -1 means no voice clip is loaded.
     */
    private int playingPosition;
    /**
     * The row that progress ticks update. It changes when the playing position is rebound into
     * another recycled holder.
     */
    private PostViewHolder currentHolder;
    private MediaPlayer player;
    private PostActionListener listener;

    public PostAdapter(BaseActivity activity, List<Post> posts) {
        this.activity = activity;
        this.posts = posts;
        playingPosition = -1;
        playIcon = ContextCompat.getDrawable(activity, R.drawable.icon_play);
        pauseIcon = ContextCompat.getDrawable(activity, R.drawable.icon_pause);
        voicePaths = new SparseArray<>();
        handler = new Handler(this);
        // Caps images at a little over 5/4 of the screen width. A 1080-pixel-wide screen gives
        // 1080 / 4 = 270, then 270 * 5 + 15 = 1365. Integer division happens first, so widths from
        // 1080 to 1083 all give 1365.
        maxImageHeight = (ScreenUtils.getDisplayMetrics(activity).widthPixels / 4) * 5 + 15;
    }

    private void resetVoiceControls(PostViewHolder holder) {
        // Ticks only ever update currentHolder, so they are cancelled only when that holder is
        // reset. Resetting any other row leaves the running clip's updates alone.
        if (holder == currentHolder) handler.removeMessages(1845);
        holder.seekBar.setEnabled(false);
        holder.seekBar.setProgress(0);
        holder.playPauseButton.setImageDrawable(playIcon);
    }

    private void updateVoiceControls() {
        // The duration becomes the seek bar maximum, so progress values use the same milliseconds
        // as the player position.
        currentHolder.seekBar.setMax(player.getDuration());
        currentHolder.seekBar.setProgress(player.getCurrentPosition());
        currentHolder.seekBar.setEnabled(true);
        if (player.isPlaying()) {
            // While playing, the next tick is scheduled and the pause icon shown. When paused,
            // ticking stops and the play icon is shown.
            handler.sendEmptyMessageDelayed(1845, 100);
            currentHolder.playPauseButton.setImageDrawable(pauseIcon);
        } else {
            handler.removeMessages(1845);
            currentHolder.playPauseButton.setImageDrawable(playIcon);
        }
    }

    private void releasePlayer() {
        // The row's controls are reset before the release so its seek bar and icon return to idle.
        if (currentHolder != null) resetVoiceControls(currentHolder);
        player.release();
        player = null;
        // Going back to -1 makes the next tap on any row, including the same one, start fresh
        // playback.
        playingPosition = -1;
    }

    private void startPlayback(String path) {
        player = MediaPlayer.create(activity, Uri.parse(path));
        // create gives null for a missing or unreadable file; the row then stays idle.
        if (player == null) {
            playingPosition = -1;
            return;
        }
        // When the clip ends, the player is released and the row returns to idle.
        player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        player.start();
    }

    // Periodic seek bar progress update while a voice post is playing
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Only this message id is handled. Returning false for any other message lets the Handler
        // pass it on to its own handleMessage.
        if (msg.what == 1845) {
            currentHolder.seekBar.setProgress(player.getCurrentPosition());
            // Reposting the message forms the 100 ms loop. removeMessages in resetVoiceControls or
            // updateVoiceControls ends it.
            handler.sendEmptyMessageDelayed(1845, 100);
            return true;
        }
        return false;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        Post post = posts.get(position);
        holder.infoContainer.setOnClickListener(v -> onInfoClicked(post, v));
        Picasso.get().load("https://social.example" + post.getProfilePicture()).placeholder(R.drawable
                .bg_circle_high_transparent_gray).transform(circleTransform).into(holder.avatar);
        holder.username.setText(post.getUsername());
        holder.country.setText(post.getCountryName());
        holder.flag.setImageDrawable(AppController.drawableCache.get(post.getFlagKey()));
        holder.time.setText(AppUtils.formatChatDate(activity, post.getTime()));
        holder.options.setOnClickListener(v -> onOptionsClicked(post, v));
        // Text and image are shown only when the post has them. The GONE branches keep a recycled
        // row from showing its previous post's content.
        if (post.getText() != null) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(post.getText());
        } else {
            holder.text.setVisibility(View.GONE);
        }
        if (post.getImage() != null) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.get().load("https://social.example" + post.getImage()).placeholder(R.drawable
                    .icon_image_place_holder).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        if (post.getVoice() != null) {
            holder.itemView.findViewById(R.id.voice_container).setVisibility(View.VISIBLE);
            // The path is derived from the post id, so post 42 maps to voicesPath/42.aac. It is
            // stored under this position for onClick to find.
            voicePaths.append(position, AppController.voicesPath + File.separator + post.getId() + ".aac");
            // If this position holds the playing clip, the recycled holder becomes currentHolder
            // so ticks follow the visible row. All other voice rows are reset.
            if (position == playingPosition) {
                currentHolder = holder;
                updateVoiceControls();
            } else {
                resetVoiceControls(holder);
            }
        } else
            holder.itemView.findViewById(R.id.voice_container).setVisibility(View.GONE);
        holder.conversationButton.setOnClickListener(v -> onConversationClicked(post, v));
        holder.skipButton.setOnClickListener(v -> onSkipClicked(post, v));
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_received_posts,
                                                                 parent, false));
    }

    public void stopPlayback() {
        // Does nothing when no player is loaded.
        if (player != null) releasePlayer();
    }

    private void onInfoClicked(Post post, View v) {
        listener.onInfoClick(post);
    }

    private void onOptionsClicked(Post post, View v) {
        listener.onOptionsClick(post);
    }

    private void onConversationClicked(Post post, View v) {
        listener.onConversationClick(post);
    }

    private void onSkipClicked(Post post, View v) {
        listener.onSkipClick(post);
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        releasePlayer();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public void setListener(PostActionListener listener) {
        this.listener = listener;
    }

    /**
     * Non-static so it can read and change the adapter's playback state. It listens to its own
     * play button and seek bar.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {
        LinearLayout infoContainer;
        ImageView avatar;
        ImageView flag;
        TextView username;
        TextView country;
        TextView time;
        EmojiAppCompatTextView text;
        PhotoView image;
        ImageView options;
        ImageView playPauseButton;
        SeekBar seekBar;
        LinearLayout conversationButton;
        LinearLayout skipButton;

        PostViewHolder(View itemView) {
            super(itemView);
            infoContainer = itemView.findViewById(R.id.info_container);
            flag = itemView.findViewById(R.id.country_flag);
            avatar = itemView.findViewById(R.id.profile_picture);
            username = itemView.findViewById(R.id.username);
            country = itemView.findViewById(R.id.country_name);
            time = itemView.findViewById(R.id.time);
            options = itemView.findViewById(R.id.options);
            image = itemView.findViewById(R.id.image);
            // The precomputed cap is applied at creation, so it holds for every post this holder
            // later shows.
            image.setMaxHeight(maxImageHeight);
            text = itemView.findViewById(R.id.text);
            playPauseButton = itemView.findViewById(R.id.play_pause_voice);
            playPauseButton.setOnClickListener(this);
            seekBar = itemView.findViewById(R.id.seek_bar);
            // Tints the seek bar's track and thumb black. SRC_IN keeps each drawable's shape and
            // replaces its colour.
            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.BLACK,
                                                                                   PorterDuff.Mode.SRC_IN));
            seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(Color.BLACK,
                                                                        PorterDuff.Mode.SRC_IN));
            seekBar.setOnSeekBarChangeListener(this);
            conversationButton = itemView.findViewById(R.id.start_a_conversation);
            skipButton = itemView.findViewById(R.id.skip);
        }

        @Override
        public void onClick(View v) {
            // A tap on the row whose clip is already loaded toggles pause and play on the existing
            // player.
            if (getAdapterPosition() == playingPosition) {
                if (player.isPlaying()) player.pause();
                else player.start();
            } else {
                // For a different row, the new position is recorded first. The old player is then
                // freed and the old row's controls reset, and currentHolder is pointed at this
                // row. player.release() is called directly because releasePlayer would put
                // playingPosition back to -1 right after it was set.
                playingPosition = getAdapterPosition();
                if (player != null) {
                    if (currentHolder != null) resetVoiceControls(currentHolder);
                    player.release();
                }
                currentHolder = this;
                startPlayback(voicePaths.get(playingPosition));
            }
            // Skipped when startPlayback could not create a player.
            if (player != null) updateVoiceControls();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags cause a seek. Progress set by ticks arrives with fromUser false and
            // is ignored, so ticks never feed back into seeking.
            if (fromUser) player.seekTo(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //Just for implementation
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //Just for implementation
        }
    }

    public interface PostActionListener {
        void onInfoClick(Post post);

        void onConversationClick(Post post);

        void onOptionsClick(Post post);

        void onSkipClick(Post post);
    }
}
