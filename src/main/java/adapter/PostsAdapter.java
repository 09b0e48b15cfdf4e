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
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.lantafen.BaseActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;

import java.io.File;
import java.util.List;

import screen.ScreenUtils;
import app.util.AppUtils;

import model.ArchivedPost;

/**
 * The user's own sent or archived posts: text, image, voice clip, time and the recipients with
 * their status. Voice playback works as in PostAdapter: one clip plays at a time, playingPosition
 * is its row or -1, currentHolder is the row showing its controls, and this adapter, as the
 * Handler callback, moves that row's seek bar. Tapping a post, or one of its recipients, reports
 * the post.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostViewHolder>
        implements Handler.Callback {

    private final BaseActivity activity;
    private final int maxImageHeight;
    private final List<ArchivedPost> posts;
    private final SparseArray<String> voicePaths;
    private final Drawable playIcon;
    private final Drawable pauseIcon;
    private final Handler handler;
    private int playingPosition;
    private PostViewHolder currentHolder;
    private MediaPlayer player;
    private OnPostClickListener listener;

    public PostsAdapter(BaseActivity activity, List<ArchivedPost> posts) {
        this.activity = activity;
        this.posts = posts;
        playingPosition = -1;
        playIcon = ContextCompat.getDrawable(activity, R.drawable.icon_play);
        pauseIcon = ContextCompat.getDrawable(activity, R.drawable.icon_pause);
        voicePaths = new SparseArray<>();
        handler = new Handler(this);
        // The same image height cap as the received posts: five quarters of the screen width plus
        // 15 px.
        maxImageHeight = (ScreenUtils.getDisplayMetrics(activity).widthPixels / 4) * 5 + 15;
    }

    private void resetVoiceControls(PostViewHolder holder) {
        if (holder == currentHolder) handler.removeMessages(1845);
        holder.seekBar.setEnabled(false);
        holder.seekBar.setProgress(0);
        holder.playPauseButton.setImageDrawable(playIcon);
    }

    private void updateVoiceControls() {
        // Needs both player and currentHolder set. While playing, it starts the 100 ms tick; when
        // paused, it stops it.
        currentHolder.seekBar.setMax(player.getDuration());
        currentHolder.seekBar.setProgress(player.getCurrentPosition());
        currentHolder.seekBar.setEnabled(true);
        if (player.isPlaying()) {
            handler.sendEmptyMessageDelayed(1845, 100);
            currentHolder.playPauseButton.setImageDrawable(pauseIcon);
        } else {
            handler.removeMessages(1845);
            currentHolder.playPauseButton.setImageDrawable(playIcon);
        }
    }

    private void releasePlayer() {
        if (currentHolder != null) resetVoiceControls(currentHolder);
        player.release();
        player = null;
        playingPosition = -1;
    }

    private void startPlayback(String path) {
        player = MediaPlayer.create(activity, Uri.parse(path));
        // create gives null for a missing or unreadable file; the row then stays idle.
        if (player == null) {
            playingPosition = -1;
            return;
        }
        player.setOnCompletionListener(mp -> onPlaybackCompleted(mp));
        player.start();
    }

    // Periodic seek bar progress update while a voice clip is playing
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == 1845) {
            currentHolder.seekBar.setProgress(player.getCurrentPosition());
            handler.sendEmptyMessageDelayed(1845, 100);
            return true;
        }
        return false;
    }

    /**
     * The bound position is kept in voicePaths and compared with playingPosition, which lint flags
     * by default.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        ArchivedPost post = posts.get(position);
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
            holder.voiceContainer.setVisibility(View.VISIBLE);
            // The screens download each clip to voicesPath/<post id>.aac before showing the list.
            voicePaths.append(position, AppController.voicesPath + File.separator + post.getId() + ".aac");
            if (position == playingPosition) {
                currentHolder = holder;
                updateVoiceControls();
            } else {
                resetVoiceControls(holder);
            }
        } else {
            holder.voiceContainer.setVisibility(View.GONE);
        }
        holder.time.setText(AppUtils.formatChatDate(activity, post.getTime()));

        // A direct post has one recipient and uses the single-recipient row.
        RecipientAdapter recipientAdapter = new RecipientAdapter(post.getRecipients(), activity, post.isDirect());
        recipientAdapter.setListener(recipient -> onPostClicked(post, holder.itemView));
        holder.recipients.setAdapter(recipientAdapter);

        holder.itemView.setOnClickListener(v -> onPostClicked(post, v));
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PostViewHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_posts,
                                                                 parent, false));
    }

    public void stopPlayback() {
        // Does nothing when no player exists.
        if (player != null) releasePlayer();
    }

    private void onPostClicked(ArchivedPost post, View v) {
        listener.onPostClick(post);
    }

    private void onPlaybackCompleted(MediaPlayer mp) {
        releasePlayer();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    public void setOnPostClickListener(OnPostClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inner rather than static because it reads the adapter's player and playingPosition.
     */
    class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            SeekBar.OnSeekBarChangeListener {
        EmojiAppCompatTextView text;
        ImageView image;
        View voiceContainer;
        ImageView playPauseButton;
        SeekBar seekBar;
        TextView time;
        RecyclerView recipients;

        PostViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.text);
            image = itemView.findViewById(R.id.image);
            image.setMaxHeight(maxImageHeight);
            voiceContainer = itemView.findViewById(R.id.voice_container);
            playPauseButton = itemView.findViewById(R.id.play_pause_voice);
            playPauseButton.setOnClickListener(this);
            seekBar = itemView.findViewById(R.id.seek_bar);
            seekBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(Color.BLACK,
                                                                                   PorterDuff.Mode.SRC_IN));
            seekBar.getThumb().setColorFilter(new PorterDuffColorFilter(Color.BLACK,
                                                                        PorterDuff.Mode.SRC_IN));
            seekBar.setOnSeekBarChangeListener(this);
            time = itemView.findViewById(R.id.time);
            recipients = itemView.findViewById(R.id.rv_recipients);
            recipients.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
            recipients.setNestedScrollingEnabled(false);
        }

        @Override
        public void onClick(View v) {
            // Tapping the playing row toggles pause and resume. Tapping another row releases the
            // old player, resets its row and starts the new clip.
            if (getAdapterPosition() == playingPosition) {
                if (player.isPlaying()) player.pause();
                else player.start();
            } else {
                playingPosition = getAdapterPosition();
                if (player != null) {
                    if (currentHolder != null) resetVoiceControls(currentHolder);
                    player.release();
                }
                currentHolder = this;
                startPlayback(voicePaths.get(playingPosition));
            }
            if (player != null) updateVoiceControls();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek; the ticks' own setProgress calls also arrive here.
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

    public interface OnPostClickListener {
        void onPostClick(ArchivedPost post);
    }
}
