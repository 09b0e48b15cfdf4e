/*
 * Builds a post from text, an optional cropped photo from the camera or gallery, and an optional
 * voice clip recorded by holding a button. It uploads the post as a multipart request, either to
 * everyone who matches the saved audience filters or, when a user came in the intent, to that one
 * user. The visibility of the image and voice containers is the shared state that records what the
 * post holds, and submitPost reads it to decide which parts to send. Recording runs through
 * startRecording, prepareRecorder and stopRecording with a one-second timer, and playback uses a
 * MediaPlayer created on first play. While an upload is pending, isIdle blocks back navigation.
 */
package com.lantafen;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.emoji.widget.EmojiAppCompatEditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.lantafen.app.AppController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import app.util.ProgressRequestBody;
import app.util.AppUtils;

import model.UserProfile;

import api.ApiServices;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.dialog.LoadingDialog;
import app.dialog.SimpleAlertDialog;
import app.dialog.PostNotSentDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.PreviewImageDialog;
import dialog.FiltersIntroDialog;

import helpers.PermissionHelper;

public class SendPostActivity extends BaseActivity {
    /**
     * Static, so the flag outlives this activity instance. onCreate always reads the filter
     * preferences and loadPreferences clears the flag, so a resume reads them again only after
     * something (FiltersActivity) sets it back to true.
     */
    public static boolean settingsPending = true;
    /**
     * One dialog instance serves both upload paths. It is shown before the request is enqueued and
     * dismissed with dismissAllowingStateLoss in every callback, because a response can arrive
     * after the activity has saved its state.
     */
    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();
    /**
     * Created while the activity is constructed on the main thread, so updateProgress reposts
     * itself on that thread every 100 ms.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null switches the screen into direct-send mode: the filters are hidden, the back button
     * is shown, and submitPost goes to uploadPostToUser instead of uploadPost.
     */
    private UserProfile targetUser;
    /**
     * Three states: null means no gender filter, so no selected_gender part is sent. True or false
     * is sent as its string form.
     */
    private Boolean selectedGender;
    /**
     * Holds only true or null, because loadPreferences maps a false preference to null. The part
     * is then left out of the request rather than being sent as "false".
     */
    private Boolean selectedPpStatus;
    /**
     * Filled asynchronously by loadInterstitialAd. It stays null for premium users, while the ad
     * is still loading, and after a failed load.
     */
    private InterstitialAd interstitialAd;
    private EmojiAppCompatEditText textInput;
    private TextView textLengthView;
    /**
     * Parsed from a stored list string. For non-premium users loadPreferences first resets that
     * string to "[]", so this list ends up empty.
     */
    private ArrayList<Integer> selectedAgeRange;
    /**
     * The empty initial list is replaced in loadPreferences, which onCreate always calls.
     */
    private ArrayList<Integer> selectedCountryIds = new ArrayList<>();
    private ImageView imagePreview,
            addCameraButton,
            addGalleryButton,
            addVoiceButton,
            playVoiceButton,
            pauseVoiceButton;
    private CardView imageContainer;
    private LinearLayout textContainer,
            voiceContainer,
            cronometerContainer,
            filtersLayout;
    private TextView cronometerText;
    /**
     * Non-null only between a successful prepareRecorder and stopRecording. onVoiceTouch and
     * onDestroy treat a non-null value as "a recording is running".
     */
    private MediaRecorder recorder;
    /**
     * Created on the first play and set back to null by deleteVoice, releasePlayer and
     * onBackPressed. The next play then builds a fresh one.
     */
    private MediaPlayer player;
    private SeekBar seekBar;
    /**
     * A new timer is made for each recording. It is cancelled in stopRecording and in
     * onBackPressed.
     */
    private Timer recordTimer;
    /**
     * False from the moment an upload is enqueued until its callback runs. onBackPressed ignores
     * the back key while it is false.
     */
    private boolean isIdle = true;
    /**
     * audioFile is the latest recording; a clip that is too short deletes it. cameraImageFile is
     * where the camera app writes its photo, and it is kept across recreation.
     */
    private File audioFile, cameraImageFile;
    /**
     * Counts timer ticks, not exact seconds. The first tick runs at once and shows "00:00", then
     * raises the count to 1. The value is read on release to reject short clips.
     */
    private int elapsedSeconds;

    /**
     * targetUser must be read before bindViews, because bindViews hides the filters and shows the
     * back button based on it. Ad loading starts first so the ad has the whole editing time to
     * arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_post);

        // is send to user?
        targetUser = (UserProfile) getIntent().getSerializableExtra("user");

        // init interstitial ad
        loadInterstitialAd();

        // set views
        bindViews();

        // get filter preferences, for every new screen
        loadPreferences();

        // the camera may have been open while this screen was recreated
        if (savedInstanceState != null) {
            // Without this, cameraImageFile would be null when the camera result reaches
            // onActivityResult case 0, and the photo could not be found.
            cameraImageFile = (File) savedInstanceState.getSerializable("camera_image_file");
        }
    }

    /**
     * File is Serializable, so the path is stored directly. It is null when no photo has been
     * requested yet, and onCreate restores whatever is stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("camera_image_file", cameraImageFile);
    }

    /**
     * The first onResume after onCreate skips the reload, because loadPreferences has just cleared
     * the flag. Later resumes pick up filter changes made while another screen was on top, as long
     * as the flag was set back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // get preferences
        if (settingsPending) {
            loadPreferences();
        }
    }

    /**
     * Reads the audience filters into fields that uploadPost sends. Non-premium users have their
     * country and age filters overwritten with "[]", so those never apply, but gender and photo
     * status are still read.
     */
    private void loadPreferences() {
        // reset filters if user is not premium
        if (!AppController.preferences.getBoolean("premium", false)) {
            // apply writes to disk asynchronously, but the in-memory preferences change at once,
            // so the reads below already see "[]".
            AppController.preferences.edit()
                    .putString("selected_countries_ids", "[]")
                    .putString("selected_age_range", "[]")
                    .apply();
        }

        // get selected countries on filters (string data type to array list data type)
        selectedCountryIds = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("selected_countries_ids", "[]")));

        // get selected gender on filters
        // 0: null / 1: true / 2: false
        int oldSelectedGender = AppController.preferences.getBoolean("gender", false) ? 2 : 1;
        // When selected_gender is absent, the default comes from the older boolean "gender": true
        // gives 2, which maps to false, and false gives 1, which maps to true. A stored value
        // outside 0 to 2 leaves selectedGender as it was.
        switch (AppController.preferences.getInt("selected_gender", oldSelectedGender)) {
            case 0:
                selectedGender = null;
                break;
            case 1:
                selectedGender = true;
                break;
            case 2:
                selectedGender = false;
                break;
        }

        // get selected age range on filters (string data type to array list data type)
        selectedAgeRange = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("selected_age_range", "[]")));

        // get selected profile photo status on filters
        selectedPpStatus = AppController.preferences.getBoolean("selected_pp_status", true) ? true : null;

        // filters are loaded
        settingsPending = false;
    }

    /**
     * setDuration overrides the duration in the resource. The animation stays attached to the
     * filters view until clearFiltersAnimation is called, from the intro listener or the not-sent
     * dialog listener.
     */
    private void blinkFilters() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_blink);
        anim.setDuration(500);
        filtersLayout.startAnimation(anim);
    }

    /**
     * Must run after setContentView and after targetUser is set. The voice button gets a touch
     * listener rather than a click listener, so pressing starts a recording and releasing stops
     * it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        // set views on screen
        textInput = findViewById(R.id.text);
        // Focus starts in the text box so the user can type at once.
        textInput.requestFocus();
        textLengthView = findViewById(R.id.text_length);
        imagePreview = findViewById(R.id.image);
        ImageView deleteImageButton = findViewById(R.id.close_image);
        addCameraButton = findViewById(R.id.add_image_from_camera);
        addGalleryButton = findViewById(R.id.add_image_from_gallery);
        addVoiceButton = findViewById(R.id.add_voice);
        ImageView deleteVoiceButton = findViewById(R.id.delete_voice);
        playVoiceButton = findViewById(R.id.play_voice);
        pauseVoiceButton = findViewById(R.id.pause_voice);
        textContainer = findViewById(R.id.text_container);
        imageContainer = findViewById(R.id.image_container);
        voiceContainer = findViewById(R.id.voice_container);
        cronometerContainer = findViewById(R.id.cronometer_container);
        cronometerText = findViewById(R.id.cronometer);
        seekBar = findViewById(R.id.seek_bar);
        filtersLayout = findViewById(R.id.filters);
        LinearLayout backButton = findViewById(R.id.back);

        // send to user
        if (targetUser != null) {
            // Direct sends carry no filter parts (uploadPostToUser sends only target_user_id), so
            // the filters entry is hidden in this mode.
            filtersLayout.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(this::onBackClick);
        }

        // open filters
        filtersLayout.setOnClickListener(this::onFiltersClick);

        // show introduce of filters
        if (!AppController.preferences.getBoolean("filters_are_introduced", false) && targetUser == null) {
            // The intro appears only in broadcast mode and only while "filters_are_introduced" is
            // false. The blink highlights the filters entry until the intro's listener clears it.
            new FiltersIntroDialog()
                    .withListener(this::openFiltersAfterIntro)
                    .showIn(this);
            blinkFilters();
        }

        // display text length of post
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the raw length, spaces included, but submitPost checks the
                // trimmed length. For example, "1005/1000" with five trailing spaces still passes
                // as 1000 characters.
                String length = s.length() + "/1000";
                textLengthView.setText(length);
            }
        });

        // add image from camera
        addCameraButton.setOnClickListener(this::onCameraClick);

        // add image from gallery
        addGalleryButton.setOnClickListener(this::onGalleryClick);

        // remove image
        deleteImageButton.setOnClickListener(this::removeImage);

        // start voice recording
        addVoiceButton.setOnTouchListener(this::onVoiceTouch);

        // play voice
        playVoiceButton.setOnClickListener(this::onPlayClick);

        // pause voice
        pauseVoiceButton.setOnClickListener(this::onPauseClick);

        // delete voice
        deleteVoiceButton.setOnClickListener(this::deleteVoice);

        // send post
        findViewById(R.id.send).setOnClickListener(this::onSendClick);
    }

    /**
     * Stops the blink started for the intro before the filters screen opens.
     */
    private void openFiltersAfterIntro() {
        clearFiltersAnimation();
        startActivity(new Intent(this, FiltersActivity.class));
    }

    /**
     * The camera opens only when permission is already held. Otherwise the press only requests the
     * permission.
     */
    private void onCameraClick(View v) {
        if (PermissionHelper.hasCameraPermission(this)) {
            openCamera();
        } else {
            PermissionHelper.requestCameraPermission(this);
        }
    }

    /**
     * Hiding the image container is what takes the image out of the post, because submitPost sends
     * an image only while the container is visible. The add buttons come back so a new image can
     * be chosen.
     */
    private void removeImage(View v) {
        imageContainer.setVisibility(View.GONE);
        addCameraButton.setVisibility(View.VISIBLE);
        addGalleryButton.setVisibility(View.VISIBLE);
        imagePreview.setImageBitmap(null);
    }

    /**
     * Always returns true. Consuming ACTION_DOWN is what makes the later ACTION_UP and
     * ACTION_CANCEL events reach this listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    private boolean onVoiceTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The keyboard is hidden so the recording timer and voice controls are not
                // covered.
                AppUtils.hideKeyboard(this);
                if (PermissionHelper.hasRecordAudioPermission(this)) {
                    startRecording();
                } else {
                    PermissionHelper.requestRecordAudioPermission(this);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A visible voice container means onRecorderInfo has already stopped the recorder
                // at the 60 s limit, so releasing the button must not stop it again. The null
                // check covers a press that started no recorder because permission was missing,
                // no sample rate was found or prepare failed.
                if (voiceContainer.getVisibility() != View.VISIBLE && recorder != null) {
                    stopRecording();
                    // The count includes the tick at time zero. Releasing at about 2.5 s gives
                    // ticks at 0, 1 and 2, a count of 3, and the clip is rejected. Releasing at
                    // about 3.2 s gives 4 ticks, and the clip is kept.
                    if (elapsedSeconds <= 3) {
                        // voice is too short
                        showToastResourceWithDuration(R.string.voice_is_too_short, Toast.LENGTH_SHORT);
                        addVoiceButton.setVisibility(View.VISIBLE);
                        // The record button comes back and the rejected file is removed, so
                        // audioFile no longer points to a usable clip.
                        audioFile.delete();
                    } else {
                        // voice duration is okay
                        voiceContainer.setVisibility(View.VISIBLE);
                        addVoiceButton.setVisibility(View.GONE);
                    }
                    // Cleared for the next press, although startRecording also resets it.
                    elapsedSeconds = 0;
                }
                break;
        }

        return true;
    }

    /**
     * Listener for the camera crop dialog. It gets the cropped bitmap and passes it through
     * AppUtils.scaleJpegBitmap with 640, 640 and 75. The displayed drawable is what submitPost
     * later turns into bytes. Hiding both add buttons keeps a post to one image.
     */
    private void showCameraImage(Bitmap bitmap) {
        imagePreview.setImageBitmap(
                AppUtils.scaleJpegBitmap(
                        bitmap,
                        640,
                        640,
                        75
                )
        );
        addCameraButton.setVisibility(View.GONE);
        addGalleryButton.setVisibility(View.GONE);
        imageContainer.setVisibility(View.VISIBLE);
    }

    private void onGalleryClick(View v) {
        openGallery();
    }

    private void onPlayClick(View v) {
        startPlayback();
    }

    private void onPauseClick(View v) {
        pausePlayback();
    }

    /**
     * The same as showCameraImage, used as the gallery crop dialog's listener.
     */
    private void showGalleryImage(Bitmap bitmap) {
        imagePreview.setImageBitmap(
                AppUtils.scaleJpegBitmap(
                        bitmap,
                        640,
                        640,
                        75
                )
        );
        addCameraButton.setVisibility(View.GONE);
        addGalleryButton.setVisibility(View.GONE);
        imageContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A sample rate of 0 from findRecordSampleRate means no usable rate was found. prepareRecorder
     * runs before the stopwatch is shown, so a failed prepare leaves the screen unchanged.
     * elapsedSeconds is reset before the recorder and timer start.
     */
    private void startRecording() {
        // check microphone
        int sampleRate = AppUtils.findRecordSampleRate();
        if (sampleRate == 0) {
            showMessageById(R.string.microphone_error);
            return;
        }

        // prepare recorder
        prepareRecorder(sampleRate);
        if (recorder == null) {
            return;
        }

        // begin recording
        cronometerContainer.setVisibility(View.VISIBLE);
        recordTimer = new Timer();
        elapsedSeconds = 0;
        recorder.start();
        // The TimerTask runs on the Timer's own thread and passes its work to the UI thread.
        // elapsedSeconds and the TextView are therefore touched only there. Ticks start at once
        // and repeat every 1000 ms.
        recordTimer.scheduleAtFixedRate(new TimerTask() {
            private void updateTimerText() {
                String timerText;
                // The text is formatted before the count goes up. For example, 7 shows "00:07", 42
                // shows "00:42", and 60 shows "01:00".
                if (elapsedSeconds < 10) {
                    timerText = "00:0" + elapsedSeconds;
                } else {
                    if (elapsedSeconds == 60) {
                        timerText = "01:00";
                    } else {
                        timerText = "00:" + elapsedSeconds;
                    }
                }
                elapsedSeconds++;
                //set timer text in listener
                cronometerText.setText(timerText);
            }

            @Override
            public void run() {
                runOnUiThread(this::updateTimerText);
            }
        }, 0, 1000);
    }

    /**
     * MediaRecorder needs this order: audio source, then output format, then encoder and the
     * rates. The maximum of 60000 ms triggers onRecorderInfo with MAX_DURATION_REACHED. The file
     * name is a UTC timestamp, so two recordings started in the same second get the same path.
     */
    private void prepareRecorder(int sampleRate) {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setMaxDuration(60000); // set max length of voice is 60 seconds
        recorder.setAudioEncodingBitRate(32000); // set sound quality
        recorder.setAudioSamplingRate(sampleRate); // set sampling rate according to standard of device
        recorder.setOnInfoListener(this::onRecorderInfo);
        File path = new File(AppController.voicesPath);
        if (!path.exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.mkdirs();
        }
        // The name format is yyyyMMdd_HHmmss. A recording started at 14:05:09 UTC ends in
        // "_140509.aac".
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String filename = path + File.separator + dateFormatter.format(Calendar.getInstance().getTime()) + ".aac";
        audioFile = new File(filename);
        recorder.setOutputFile(filename);
        // If prepare fails, the error is shown as a toast and the recorder is released, so
        // startRecording starts nothing.
        try {
            recorder.prepare();
        } catch (IOException e) {
            showToastMessage("Media player prepare error!");
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Precondition: recorder and recordTimer are non-null, which callers ensure by checking
     * recorder first. MediaRecorder.stop throws a RuntimeException when no valid data was
     * captured, for example after a very quick release. Catching it lets release and the UI reset
     * still happen.
     */
    private void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            /* Nothing to do */
        }
        // each recording gets a new recorder, so this one frees the microphone now
        recorder.release();
        recorder = null;
        cronometerContainer.setVisibility(View.GONE);
        recordTimer.cancel();
    }

    /**
     * MediaPlayer.create prepares the player synchronously from the file's content uri. The seek
     * bar works in milliseconds, the same unit as getDuration and getCurrentPosition.
     */
    private void preparePlayer() {
        // prepare player
        player = MediaPlayer.create(this, AppUtils.getFileUri(this, audioFile));
        player.setOnPreparedListener(this::onPlayerPrepared);
        player.setOnCompletionListener(this::onPlayerCompletion);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. updateProgress also calls setProgress, and
                // seeking on those calls would fight with playback. Delete and send release the
                // player, and the next play builds a new one.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }
        });
    }

    /**
     * Recurses at most once: preparePlayer sets player, so the second call takes the first branch.
     * updateProgress then starts the 100 ms progress loop.
     */
    private void startPlayback() {
        if (player != null) {
            // start playing
            player.start();
            updateProgress();
            playVoiceButton.setVisibility(View.GONE);
            pauseVoiceButton.setVisibility(View.VISIBLE);
        } else {
            // prepare and start playing
            preparePlayer();
            startPlayback();
        }
    }

    /**
     * After the pause, isPlaying is false, so this updateProgress call does nothing. The callback
     * already posted also ends on its next run.
     */
    private void pausePlayback() {
        player.pause();
        pauseVoiceButton.setVisibility(View.GONE);
        playVoiceButton.setVisibility(View.VISIBLE);
        updateProgress();
    }

    /**
     * Reposts itself every 100 ms only while the player is playing. The loop ends by itself on
     * pause or completion, and on release through the null check.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            seekBar.setProgress(player.getCurrentPosition());
            handler.postDelayed(this::updateProgress, 100);
        }
    }

    private void onSendClick(View v) {
        submitPost();
    }

    /**
     * Text is trimmed first. A post fails only when the trimmed text is empty and neither the
     * image nor the voice container is visible: "   " with no media shows the empty dialog. Text
     * longer than 1000 characters after trimming is refused. Empty text becomes null, so no text
     * part is sent.
     */
    private void submitPost() {
        // get text of post
        String text = Objects.requireNonNull(textInput.getText()).toString().trim();

        // warning: post is empty
        if (text.length() == 0 && imageContainer.getVisibility() == View.GONE && voiceContainer.getVisibility() == View.GONE) {
            showMessageDialog(getString(R.string.post_cannot_be_empty));
            return;
        }

        // check max length of post
        if (text.length() == 0) {
            text = null;
        } else {
            if (text.length() > 1000) {
                showMessageById(R.string.share_text_max_alert);
                return;
            }
        }

        // send post to user
        if (targetUser != null) {
            // close user profile
            if (Objects.nonNull(ShowProfileActivity.instance)) {
                ShowProfileActivity.instance.finish();
            }

            // send
            byte[] image = null;
            byte[] voice = null;
            // Text is sent only while the text container is visible; otherwise it is dropped
            // regardless of its content.
            if (textContainer.getVisibility() != View.VISIBLE) {
                text = null;
            }

            // add image
            if (imageContainer.getVisibility() == View.VISIBLE) {
                // The image bytes come from the drawable currently shown in the preview, which is
                // the scaled crop, not the original file.
                image = AppUtils.drawableToBytes(imagePreview.getDrawable());
            }

            // add voice
            if (voiceContainer.getVisibility() == View.VISIBLE) {
                // The voice bytes are read from the file of the last kept recording.
                voice = AppUtils.readFileBytes(audioFile);
            }

            // send data
            uploadPostToUser(text, image, voice);
            return;
        }

        // send post
        byte[] image = null;
        byte[] voice = null;
        if (textContainer.getVisibility() != View.VISIBLE) {
            text = null;
        }

        // add image
        if (imageContainer.getVisibility() == View.VISIBLE) {
            image = AppUtils.drawableToBytes(imagePreview.getDrawable());
        }

        // add voice
        if (voiceContainer.getVisibility() == View.VISIBLE) {
            voice = AppUtils.readFileBytes(audioFile);
        }

        // send data
        uploadPost(text, image, voice);
    }

    /**
     * The player is stopped only if it is playing. It is then reset and released, and the seek bar
     * goes back to 0. The recording file is deleted and the record button returns, so a new clip
     * can be made.
     */
    private void deleteVoice(View v) {
        // stop and release player
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
                playVoiceButton.setVisibility(View.VISIBLE);
                pauseVoiceButton.setVisibility(View.GONE);
            }
            seekBar.setProgress(0);
            player.reset();
            player.release();
            player = null;
        }

        // delete voice file
        //noinspection ResultOfMethodCallIgnored
        audioFile.delete();

        // show UI
        voiceContainer.setVisibility(View.GONE);
        addVoiceButton.setVisibility(View.VISIBLE);
    }

    /**
     * The photo path uses a local-time timestamp under imagesPath. Read and write grants on its
     * uri go to every activity that can handle the capture intent, because the chosen camera app
     * writes to it. onActivityResult revokes them. Request code 0 matches case 0 there. If no
     * activity resolves, nothing opens, but cameraImageFile is already set.
     */
    private void openCamera() {
        // create file for image
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File sdRoot = new File(AppController.imagesPath);
        if (!sdRoot.exists()) {
            //noinspection ResultOfMethodCallIgnored
            sdRoot.mkdirs();
        }
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        cameraImageFile = new File(sdRoot, dateFormatter.format(Calendar.getInstance().getTime()) + ".jpg");

        // open camera
        Uri mUri = AppUtils.getFileUri(this, cameraImageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // take image from camera and save on cameraImageFile
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Request code 1 matches case 1 in onActivityResult. ActivityNotFoundException is thrown when
     * no app handles ACTION_PICK for images.
     */
    private void openGallery() {
        // send pick photo request
        try {
            startActivityForResult(new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    ),
                    1
            );
        } catch (ActivityNotFoundException e) {
            showToastResource(R.string.not_found_gallery);
        }
    }

    /**
     * Releases any playing clip, then builds the form parts. The user id defaults to 0 and the
     * auth token to "" when not stored. Text, image, voice, gender and photo-status parts are left
     * null when absent, while the country and age lists are always passed. Responses: 200 means
     * success, 403 means no one matched the filters, and 401 goes to handleUnauthorized. Anything
     * else, and any transport failure, shows the connection error dialog.
     */
    private void uploadPost(String text, byte[] image, byte[] voice) {
        // show loading dialog and disable screen touch
        loadingDialog.showDialog(this);

        // disable exit
        isIdle = false;

        // release playback
        releasePlayer();

        // prepare user id
        MultipartBody.Part id = MultipartBody.Part.createFormData(
                "id",
                String.valueOf(AppController.preferences.getLong("user_id", 0))
        );

        // prepare auth token
        MultipartBody.Part authToken = MultipartBody.Part.createFormData(
                "auth_token",
                Objects.requireNonNull(AppController.preferences.getString("auth_token", ""))
        );

        // prepare text of post
        MultipartBody.Part textBody = null;
        if (text != null) {
            textBody = MultipartBody.Part.createFormData("text", text);
        }

        // prepare image
        MultipartBody.Part imageBody = null;
        if (image != null) {
            // Wraps the bytes so upload progress is reported to onImageUploadProgress. The part is
            // named "image" with file name "0.jpg".
            ProgressRequestBody requestFile = new ProgressRequestBody(image, "image",
                    SendPostActivity::onImageUploadProgress
            );
            imageBody = MultipartBody.Part.createFormData("image", "0.jpg", requestFile);
        }

        // prepare voice
        MultipartBody.Part voiceBody = null;
        if (voice != null) {
            ProgressRequestBody requestFile = new ProgressRequestBody(voice, "audio",
                    SendPostActivity::onAudioUploadProgress
            );
            voiceBody = MultipartBody.Part.createFormData("voice", "0.aac", requestFile);
        }

        // prepare selected gender on filters
        MultipartBody.Part selectedGenderBody = null;
        if (selectedGender != null) {
            selectedGenderBody = MultipartBody.Part.createFormData(
                    "selected_gender",
                    String.valueOf(selectedGender)
            );
        }

        // prepare selected profile photo status on filters
        MultipartBody.Part selectedPpStatusBody = null;
        if (selectedPpStatus != null) {
            selectedPpStatusBody = MultipartBody.Part.createFormData(
                    "selected_pp_status",
                    String.valueOf(selectedPpStatus)
            );
        }

        // send data to server and get result
        ApiServices
                .getShareApi()
                .sendPost(
                        id,
                        authToken,
                        textBody,
                        imageBody,
                        voiceBody,
                        selectedGenderBody,
                        selectedCountryIds,
                        selectedAgeRange,
                        selectedPpStatusBody
                )
                .enqueue(new Callback<ResponseBody>() {
                    // isIdle is reset before the branches so back works after any outcome. On 200
                    // the ad is shown, the sent-posts screen opens, and this screen finishes. On
                    // 403 the filters blink until the dialog's listener calls stopFiltersBlink.
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        loadingDialog.dismissAllowingStateLoss();
                        isIdle = true;
                        if (response.code() == 200) {

                            // interstitial ad
                            showInterstitialAd();

                            // show share published
                            showToastResource(R.string.sharing_created);
                            AppController.hasNewNotification = true;

                            // open sent posts
                            startActivity(new Intent(SendPostActivity.this, SentPostsActivity.class));
                            finish();

                        } else if (response.code() == 403) {

                            // highlight filters and show notice
                            blinkFilters();
                            new PostNotSentDialog()
                                    .withListener(this::stopFiltersBlink)
                                    .showIn(SendPostActivity.this);
                        } else {
                            if (response.code() == 401) {
                                handleUnauthorized();
                            } else {
                                AppUtils.showDialog(SendPostActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                            }
                        }
                    }

                    private void stopFiltersBlink() {
                        clearFiltersAnimation();
                    }

                    // Covers network errors and any failure to turn the call into a response. The
                    // dialog is the same as for unexpected status codes.
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable ignore) {
                        loadingDialog.dismissAllowingStateLoss();
                        AppUtils.showDialog(SendPostActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                        isIdle = true;
                    }
                });
    }

    /**
     * Does nothing for premium users and while the ad is still loading or has failed to load.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(SendPostActivity.this);
        }
    }

    /**
     * Follows the same steps as uploadPost, but adds target_user_id and sends no filter parts. On
     * 403 it sets hasNewPost and shows a non-cancelable alert whose listener finishes the screen.
     */
    private void uploadPostToUser(String text, byte[] image, byte[] voice) {
        // show loading dialog and disable screen touch
        loadingDialog.showDialog(this);

        // disable exit
        isIdle = false;

        // release playback
        releasePlayer();

        // prepare user id
        MultipartBody.Part id = MultipartBody.Part.createFormData(
                "id",
                String.valueOf(AppController.preferences.getLong("user_id", 0))
        );

        // prepare auth token
        MultipartBody.Part authToken = MultipartBody.Part.createFormData(
                "auth_token",
                Objects.requireNonNull(AppController.preferences.getString("auth_token", ""))
        );

        // prepare text of post
        MultipartBody.Part textBody = null;
        if (text != null) {
            textBody = MultipartBody.Part.createFormData("text", text);
        }

        // prepare image
        MultipartBody.Part imageBody = null;
        if (image != null) {
            ProgressRequestBody requestFile = new ProgressRequestBody(image, "image",
                    SendPostActivity::onTargetImageProgress
            );
            imageBody = MultipartBody.Part.createFormData("image", "0.jpg", requestFile);
        }

        // prepare voice
        MultipartBody.Part voiceBody = null;
        if (voice != null) {
            ProgressRequestBody requestFile = new ProgressRequestBody(voice, "audio",
                    SendPostActivity::onTargetAudioProgress
            );
            voiceBody = MultipartBody.Part.createFormData("voice", "0.aac", requestFile);
        }

        // prepare target user id
        MultipartBody.Part targetUserId = MultipartBody.Part.createFormData(
                "target_user_id",
                String.valueOf(targetUser.getId())
        );

        // send data to server and get result
        ApiServices
                .getShareApi()
                .sendPostToUser(
                        id,
                        authToken,
                        textBody,
                        imageBody,
                        voiceBody,
                        targetUserId
                )
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        loadingDialog.dismissAllowingStateLoss();
                        isIdle = true;
                        if (response.code() == 200) {

                            // interstitial ad
                            showInterstitialAd();

                            // show share published
                            showToastResource(R.string.sharing_created);
                            AppController.hasNewNotification = true;

                            // open sent posts
                            startActivity(new Intent(SendPostActivity.this, SentPostsActivity.class));
                            finish();

                        } else if (response.code() == 403) {
                            // not authorized to send to this user
                            AppController.hasNewPost = true;
                            new SimpleAlertDialog()
                                    .withMessage(
                                            getString(
                                                    R.string.you_are_not_authorized_to_do_this
                                            )
                                    )
                                    .withCancelable(false)
                                    .withListener(this::closeAfterUpload)
                                    .showIn(SendPostActivity.this);
                        } else {
                            if (response.code() == 401) {
                                handleUnauthorized();
                            } else {
                                AppUtils.showDialog(SendPostActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                            }
                        }
                    }

                    private void closeAfterUpload() {
                        finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable ignore) {
                        loadingDialog.dismissAllowingStateLoss();
                        AppUtils.showDialog(SendPostActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
                        isIdle = true;
                    }
                });
    }

    /**
     * Removes the blink set by blinkFilters. Clearing the animation also stops any repeat it has.
     */
    private void clearFiltersAnimation() {
        filtersLayout.clearAnimation();
    }

    /**
     * Only RESULT_OK is handled, so cancelling the camera or gallery changes nothing. Both sides
     * of an image must be at least 256 px: 300×200 is refused because its height is 200. Accepted
     * images go through scaleJpegBitmap with 768, 768 and 75 and open in a crop dialog with a
     * minimum crop of 256. The dialog passes the result to showCameraImage or showGalleryImage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            // start processing of result
            switch (requestCode) {

                case 0:
                    // camera result
                    try {
                        // create uri of file and get bitmap
                        Uri mUri = AppUtils.getFileUri(this, cameraImageFile);
                        // The full-size photo is decoded here, which is why OutOfMemoryError is
                        // caught below.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), mUri);
                        // The grants given in openCamera are no longer needed once the bitmap has
                        // been read.
                        revokeUriPermission(mUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (Objects.isNull(bitmap)) {
                            // not exists
                            showToastResource(R.string.unexpected_error);
                            finish();

                        } else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256) {
                            // show dialog
                            new PreviewImageDialog()
                                    .setBitmap(
                                            AppUtils.scaleJpegBitmap(
                                                    bitmap,
                                                    768,
                                                    768,
                                                    75
                                            )
                                    )
                                    .setMinCropSize(256)
                                    .setListener(this::showCameraImage)
                                    .showDialog(this);
                        } else {
                            // size is less than 256 * 256
                            showMessageById(R.string.very_small_photo);
                        }

                    } catch (OutOfMemoryError e) {
                        showMessageById(R.string.out_of_memory);

                    } catch (IOException e) {
                        fail();
                    }
                    break;

                // For a gallery pick the image uri comes from the result intent, not from a file
                // this screen created.
                case 1:
                    // gallery result
                    try {
                        // get bitmap
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());

                        // check resolution
                        if (Objects.isNull(bitmap)) {
                            // not exists
                            showToastResource(R.string.unexpected_error);
                            finish();
                        } else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256) {
                            // show crop dialog and save image
                            new PreviewImageDialog()
                                    .setBitmap(
                                            AppUtils.scaleJpegBitmap(
                                                    bitmap,
                                                    768,
                                                    768,
                                                    75
                                            )
                                    )
                                    .setMinCropSize(256)
                                    .setListener(this::showGalleryImage)
                                    .showDialog(this);
                        } else {
                            // size is less than 256 * 256
                            showMessageById(R.string.very_small_photo);
                        }
                    } catch (OutOfMemoryError e) {
                        showMessageById(R.string.out_of_memory);
                    } catch (IOException e) {
                        fail();
                    }
                    break;
            }
        }
    }

    /**
     * Premium users get no ad. The callbacks run later on the main thread and set interstitialAd
     * to the loaded ad or to null.
     */
    private void loadInterstitialAd() {
        // ignore loading interstitial if user is premium
        if (AppController.preferences.getBoolean("premium", false)) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AppController.interstitialAdId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                }
        );
    }

    /**
     * A recording still running here is stopped, which frees the microphone and cancels the timer,
     * so no tick posts to a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        // a recording still running when the screen goes away
        if (recorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    /**
     * While an upload is pending the back key does nothing. Otherwise playback is stopped and
     * freed, and the recording timer is cancelled. A running recorder is left to onDestroy.
     */
    @Override
    public void onBackPressed() {
        // close The page if there is no loading
        if (!isIdle) {
            return;
        }

        // release player
        if (player != null) {
            if (player.isPlaying())
                player.stop();

            player.reset();
            player.release();
            player = null;
        }

        // stop timer
        if (recordTimer != null) {
            recordTimer.cancel();
        }

        // close after pressing the back button
        super.onBackPressed();
    }

    // listener of back click
    private void onBackClick(View view) {
        // The keyboard is hidden before closing. Routing through onBackPressed applies the same
        // upload guard and player release as the system back key.
        AppUtils.hideKeyboard(this);

        // close the page
        onBackPressed();
    }

    // listener of open filters
    private void onFiltersClick(View view) {
        // Filter changes made there are read back in onResume only when settingsPending is true.
        startActivity(new Intent(this, FiltersActivity.class));
    }

    /**
     * The seek bar's maximum is set to the clip length in milliseconds to match the positions
     * updateProgress writes.
     */
    private void onPlayerPrepared(MediaPlayer mp) {
        seekBar.setMax(mp.getDuration());
        updateProgress();
    }

    /**
     * The player is kept after completion, so the next play calls start on the same player and
     * plays the clip from the beginning.
     */
    private void onPlayerCompletion(MediaPlayer mp) {
        // show play button and move progress to the end
        pauseVoiceButton.setVisibility(View.GONE);
        playVoiceButton.setVisibility(View.VISIBLE);
        seekBar.setProgress(mp.getDuration());
    }

    /**
     * Called before each upload so the clip is no longer playing or holding the player during the
     * send. The seek bar keeps its last position.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // nothing plays now; play builds a new player
            pauseVoiceButton.setVisibility(View.GONE);
            playVoiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the 60000 ms limit is reached, MediaRecorder stops capturing by itself and reports
     * MAX_DURATION_REACHED. stopRecording then releases it, and any exception from stop is caught
     * there. Showing the voice container here is what onVoiceTouch checks, so the later button
     * release leaves the clip as it is.
     */
    private void onRecorderInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopRecording();
            voiceContainer.setVisibility(View.VISIBLE);
            addVoiceButton.setVisibility(View.GONE);
        }
    }

    /**
     * The four progress callbacks are passed to ProgressRequestBody and do nothing, so upload
     * progress is not shown; the loading dialog is the only sign that a send is under way.
     */
    private static void onImageUploadProgress(int progress) {
    }

    private static void onAudioUploadProgress(int progress) {
    }

    private static void onTargetImageProgress(int progress) {
    }

    private static void onTargetAudioProgress(int progress) {
    }
}
