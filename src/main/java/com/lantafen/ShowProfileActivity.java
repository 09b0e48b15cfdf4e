/*
 * Shows another user's profile: the user passed in the launching intent is fetched in full from
 * the server, and the returned JSON drives a series of populate methods that fill views, lists and
 * badges before the content replaces the loader. Like, unlike, send-post, block and report each
 * send their own request and update the screen from the response code, with 401 going to
 * handleUnauthorized and 403 mapped to a blocked-feature or premium dialog where it is handled.
 * onCreate binds views before loading the profile because the callbacks write to those fields, and
 * onDestroy cancels the stored calls so their failure callbacks return early. Non-premium users
 * get a banner and a preloaded interstitial shown after like and unlike responses.
 */
package com.lantafen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lantafen.app.AppController;
import com.lantafen.views.BlackProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import adapter.PhotosAdapter;
import adapter.ReceivedGiftAdapter;
import api.ApiServices;
import app.dialog.ActionBlockedDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.ShowImageDialog;
import app.dialog.ShowProfileOptionsDialog;
import app.dialog.SimpleAlertDialog;
import app.flags.LanguageFlags;
import model.Gift;
import model.GiftSummary;
import model.UserProfile;
import app.util.AppUtils;
import app.util.CircleTransform;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ShowProfileActivity extends BaseActivity {

	/**
	 * Set in onCreate, so it refers to the most recently created profile screen, and cleared
	 * when that screen is destroyed.
	 */
	public static BaseActivity instance;
	/**
	 * Signed-in user's id from preferences, 0 when none is stored; compared with the profile id to
	 * hide the like controls on one's own profile.
	 */
	private long currentUserId;
	private LinearLayout loader;

	/**
	 * Raw JSON body of the profile response; null until a 200 arrives, so every populate method
	 * and the social-link openers depend on loadProfile having succeeded.
	 */
	private JsonObject profileData;
	/**
	 * Partial profile from the launching intent; supplies the id for every request and a picture
	 * path that onCreate has already stripped of the thumbnail prefix.
	 */
	private UserProfile profileUser;
	private EmojiAppCompatTextView descriptionView;
	private TextView likesView;
	private ImageView genderImage;
	private BlackProgressBar likeProgress;
	private ImageView likeButton;
	private ImageView unlikeButton;
	private ImageView sendPostButton;
	private NestedScrollView mainContainer;
	/**
	 * Kept so onDestroy can cancel them; the block and report calls are not stored.
	 */
	private Call<JsonObject> profileCall;
	private Call<ResponseBody> likeCall;
	private Call<ResponseBody> unlikeCall;
	/**
	 * Cleared while the can-share check is pending so repeated taps start only one request; both
	 * callbacks reset it, except a failure from a canceled call.
	 */
	private boolean sendPostAllowed = true;
	private Call<ResponseBody> sendPostCall;
	/**
	 * Set only by the load callback in setupAds; stays null for premium users and until loading
	 * succeeds, which makes showInterstitialAd do nothing.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Non-cancelable alert whose only way out closes the screen; used when the profile response
	 * reports the viewer as blocked.
	 */
	private void showNotAuthorizedDialog() {
		new SimpleAlertDialog()
				.withMessage(getString(R.string.you_are_not_authorized_to_do_this))
				.withCancelable(false)
				.withListener(this::finish)
				.showIn(this);
	}

	private void onLikeClicked(View v) {
		likeUser();
	}

	private void onUnlikeClicked(View v) {
		unlikeUser();
	}

	private void onBackClicked(View v) {
		finish();
	}

	/**
	 * Hides the unlike button behind a progress indicator until the response decides which button
	 * returns: on 200 the like button appears and the count drops by one, on other codes the
	 * unlike button comes back.
	 */
	private void unlikeUser() {
		unlikeButton.setVisibility(View.GONE);
		likeProgress.setVisibility(View.VISIBLE);

		JsonObject postParams = new JsonObject();
		postParams.addProperty("user_id", profileUser.getId());

		unlikeCall = ApiServices.getLikeApi().unlike(postParams);
		unlikeCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				// A canceled call comes from onDestroy, so no dialog is shown and no view is
				// touched.
				if (call.isCanceled()) return;
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
				unlikeButton.setVisibility(View.VISIBLE);
				likeProgress.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				likeProgress.setVisibility(View.GONE);
				if (response.code() == 200) {
					likeButton.setVisibility(View.VISIBLE);
					// Edits the number already on screen rather than refetching; e.g. text 12
					// becomes 11. populateCounts wrote it from an int, so it parses.
					likesView.setText(String.valueOf(Integer.parseInt(likesView.getText().toString()) - 1));
				} else if (response.code() == 401) {
					handleUnauthorized();
				} else {
					AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
					unlikeButton.setVisibility(View.VISIBLE);
				}

				// Runs for every response code, but not on failures.
				showInterstitialAd();
			}
		});
	}

	private void populateUsername() {
		((TextView) findViewById(R.id.username)).setText(profileUser.getUsername());
	}

	/**
	 * Parses two server dates and reformats them for display; a parse error in the second leaves
	 * the birthdate shown and the join date unset by this method.
	 */
	private void populateDates() {
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date birthDate = simpleDateFormat.parse(profileData.get("birthdate").getAsString());

			// One formatter is reused: only the pattern changes, and the default time zone still
			// applies here because the birthdate has no time part.
			simpleDateFormat.applyPattern("MMMM d yyyy");
			((TextView) findViewById(R.id.birthdate)).setText(simpleDateFormat.format(birthDate));

			// The join date is a UTC timestamp; the zone is set before parsing, so the display
			// pattern below formats it in UTC as well.
			simpleDateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Turns a value shaped like yyyy-MM-ddTHH:mm:ss, with any trailing fraction or zone,
			// into the 19-character yyyy-MM-dd HH:mm:ss form the pattern expects; the value needs
			// at least 19 characters.
			String joinDateString = profileData.get("join_date").getAsString().replaceAll("T", " ").
					substring(0, 19);
			Date joinDate = simpleDateFormat.parse(joinDateString);

			simpleDateFormat.applyPattern("d MMM yyyy");
			((TextView) findViewById(R.id.join_date)).setText(simpleDateFormat.format(joinDate));
		} catch (ParseException ignored) {
		}
	}

	private void populateCountry() {
		((TextView) findViewById(R.id.country_name)).setText(profileUser.getCountryName());
		((ImageView) findViewById(R.id.country_flag)).setImageDrawable(AppController.drawableCache.get(profileUser.getFlagKey()));
	}

	private void populateDescription() {
		// A JSON null prints as the bare text null through toString, so this tests for JsonNull; a
		// real description stays quoted and passes. Otherwise the view is left hidden.
		if (!profileData.get("description").toString().equals("null")) {
			descriptionView.setText(profileData.get("description").getAsString());
			descriptionView.setVisibility(View.VISIBLE);
		}
	}

	private void populateGender() {
		// true selects the male icon, false the female one.
		if (profileData.get("gender").getAsBoolean()) {
			genderImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_male));
		} else {
			genderImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_female));
		}
	}

	private void populateLanguages() {
		// Each id is looked up in LanguageFlags.languageNames and put on its own line; trim drops
		// the leading newline, so two ids give exactly two lines.
		ArrayList<Integer> langIds = new ArrayList<>(AppUtils.toIntegerList(profileData.get("language_ids").getAsJsonArray()));
		StringBuilder langString = new StringBuilder();

		for (int langId : langIds) {
			langString.append("\n").append(LanguageFlags.languageNames.get(langId));
		}

		((TextView) findViewById(R.id.languages)).setText(langString.toString().trim());
	}

	/**
	 * Sets the relative last-seen text and a colored badge from the UTC last_seen timestamp; a
	 * parse failure leaves both unset.
	 */
	private void populateLastSeen() {
		String lastSeenString = profileData.get("last_seen").getAsString();
		Date lastSeenDate = null;

		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Same T-to-space and 19-character normalization as the join date in populateDates.
			lastSeenDate = simpleDateFormat.parse(lastSeenString.replaceAll("T", " ").
					substring(0, 19));
		} catch (ParseException ignored) {
		}

		if (lastSeenDate != null) {
			String dif = AppUtils.formatLastSeen(this, lastSeenDate);
			((TextView) findViewById(R.id.last_seen)).setText(dif);
			long currentTime = java.util.Calendar.getInstance().getTime().getTime();
			long lastSeenTime = lastSeenDate.getTime();
			// Whole minutes since last seen, truncated; e.g. 30 minutes 59 seconds gives 30.
			long timeDiffInMins = (currentTime - lastSeenTime) / (60 * 1000);

			// Green badge: seen within 10 minutes, orange: within 12 hours
			ImageView lastSeenBadge = findViewById(R.id.last_seen_badge);
			// Beyond the two ranges no badge is set: a future timestamp gives a negative
			// difference, and anything over 720 minutes, e.g. 800, falls past the orange limit; 5
			// gives green, 300 gives orange.
			if (timeDiffInMins >= 0 && timeDiffInMins <= 10) {
				lastSeenBadge.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_green_dot));
			} else if (timeDiffInMins > 10 && timeDiffInMins <= 60 * 12) {
				lastSeenBadge.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_orange_dot));
			}
		}
	}

	/**
	 * Exactly one of the two buttons becomes visible, matching whether the viewer already liked
	 * this user.
	 */
	private void populateLikeState() {
		if (profileData.get("liked").getAsBoolean()) {
			unlikeButton.setVisibility(View.VISIBLE);
		} else {
			likeButton.setVisibility(View.VISIBLE);
		}
	}

	private void openPhoto(String imageUrl) {
		new ShowImageDialog().setImageUrl(imageUrl).showDialog(this);
	}

	/**
	 * Collects uploaded photo paths, falls back to the profile picture, and hides the whole
	 * section when nothing is left.
	 */
	private void populatePhotos() {
		List<String> photoUrls = new ArrayList<>();

		JsonArray photos = profileData.get("photos").getAsJsonArray();
		for (int i=0; i<photos.size(); i++) {
			JsonObject photo = photos.get(i).getAsJsonObject();
			// Server-relative path from the photo id and file name, e.g. id 42 and a.jpg give
			// /uploads/profile_attachment/image/42/a.jpg.
			String photoUrl = "/uploads/profile_attachment/image/" + photo.get("id").
					getAsLong() + "/" + photo.get("image").getAsString();
			photoUrls.add(photoUrl);
		}

		// The fallback applies only when there are no uploaded photos and the picture is set,
		// non-empty and not the default image.
		if (photoUrls.isEmpty() && profileUser.getProfilePicture() != null && !profileUser.
				getProfilePicture().equals("") && !profileUser.getProfilePicture().equals("/default_profile_picture.png")) {
			photoUrls.add(profileUser.getProfilePicture());
		}

		if (photoUrls.isEmpty()) {
			findViewById(R.id.photos_text).setVisibility(View.GONE);
			findViewById(R.id.rv_photos).setVisibility(View.GONE);
			return;
		}

		// Reversed so the last element of the photos array is shown first.
		Collections.reverse(photoUrls);

		RecyclerView rvPhotos = findViewById(R.id.rv_photos);
		rvPhotos.setHasFixedSize(true);
		PhotosAdapter photosAdapter = new PhotosAdapter(photoUrls);
		rvPhotos.setAdapter(photosAdapter);
		photosAdapter.setListener(this::openPhoto);
		photosAdapter.notifyDataSetChanged();
	}

	/**
	 * Fills every section from profileData, then swaps the loader for the content; an exception in
	 * any populate step stops before the swap, leaving the loader showing.
	 */
	private void loadContent() {
		populateGifts();
		populatePhotos();
		populateLikeState();
		populateSendPostButton();
		populateUsername();
		populateGender();
		populateCountry();
		populateDescription();
		populateCounts();
		populateLastSeen();
		populateDates();
		populateLanguages();
		populateSocialLinks();

		mainContainer.setVisibility(View.VISIBLE);
		loader.setVisibility(View.GONE);
	}

	private void populateCounts() {
		likesView.setText(String.valueOf(
				profileData.get("likes").getAsInt()));
		((TextView) findViewById(R.id.friends)).setText(String.valueOf(
				profileData.get("friends").getAsInt()));
	}

	/**
	 * Collapses repeated gifts into one summary per id with its count; e.g. ids 5, 5, 9 give 5
	 * with count 2 and 9 with count 1. Summary order follows HashMap iteration, not array order.
	 */
	private void populateGifts() {
		JsonArray giftsArray = profileData.get("gifts").getAsJsonArray();
		if (giftsArray.size() == 0) {
			findViewById(R.id.received_gifts_text).setVisibility(View.GONE);
			findViewById(R.id.rv_received_gifts).setVisibility(View.GONE);
			return;
		}

		Map<Long, Integer> giftFreqs = new HashMap<>();
		Map<Long, Gift> gifts = new HashMap<>();

		for (int i=0; i<giftsArray.size(); i++) {
			JsonObject jsonGiftObject = giftsArray.get(i).getAsJsonObject();
			Gift gift = new Gift(jsonGiftObject.get("id").getAsLong(), "/uploads/gift/image/" +
					jsonGiftObject.get("id").getAsLong() + "/" + jsonGiftObject.get("image").
					getAsString());

			if (giftFreqs.containsKey(gift.getId())) {
				giftFreqs.put(gift.getId(), giftFreqs.get(gift.getId()) + 1);
			} else {
				giftFreqs.put(gift.getId(), 1);
			}

			// Keeps the last Gift seen for each id; entries with the same id build the same image
			// path, so any one of them serves.
			gifts.put(gift.getId(), gift);
		}

		// Anonymous ArrayList subclass filled in its initializer, which reads both maps.
		List<GiftSummary> giftSummaries = new ArrayList<GiftSummary>() {{
			for (Gift gift : gifts.values()) {
				add(new GiftSummary(gift.getId(), gift.getImage(), giftFreqs.get(gift.getId())));
			}
		}};

		RecyclerView rvReceivedGifts = findViewById(R.id.rv_received_gifts);
		rvReceivedGifts.setHasFixedSize(true);
		ReceivedGiftAdapter receivedGiftAdapter = new ReceivedGiftAdapter(giftSummaries);
		rvReceivedGifts.setAdapter(receivedGiftAdapter);
		receivedGiftAdapter.notifyDataSetChanged();
	}

	private void populateSendPostButton() {
		// Shown only when the server allows direct posts to this user; otherwise the button is
		// left untouched.
		if (profileData.get("can_receive_post_directly").getAsBoolean()) {
			sendPostButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each link icon is shown and made clickable only when its username is not JSON null; the
	 * click handlers read the username from profileData again.
	 */
	private void populateSocialLinks() {
		if (!profileData.get("facebook_username").toString().equals("null")) {
			ImageView fbImage = findViewById(R.id.facebook);
			fbImage.setVisibility(View.VISIBLE);
			fbImage.setOnClickListener(this::openFacebook);
		}

		if (!profileData.get("instagram_username").toString().equals("null")) {
			ImageView instImage = findViewById(R.id.instagram);
			instImage.setVisibility(View.VISIBLE);
			instImage.setOnClickListener(this::openInstagram);
		}

		if (!profileData.get("twitter_username").toString().equals("null")) {
			ImageView twitterImage = findViewById(R.id.twitter);
			twitterImage.setVisibility(View.VISIBLE);
			twitterImage.setOnClickListener(this::openTwitter);
		}
	}

	private void openFacebook(View v) {
		// Appends the stored username to the site address and hands the result to ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://facebook.com/" + profileData.get("facebook_username").
						getAsString())));
	}

	private void openInstagram(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://instagram.com/" + profileData.get("instagram_username").
						getAsString())));
	}

	private void openTwitter(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://twitter.com/" + profileData.get("twitter_username").
						getAsString())));
	}

	private void showOptionsMenu(View v) {
		// OptionsCallback sends the menu's block and report choices back to blockUser and
		// reportUser.
		new ShowProfileOptionsDialog().setListener(new OptionsCallback(this)).showDialog(this);
	}

	private void onSendPostClicked(View v) {
		// Ignores taps while a can-share check is already in flight.
		if (!sendPostAllowed) {
			return;
		}

		sendPostAllowed = false;
		openSendPost();
	}

	/**
	 * Asks the server whether the viewer may share before opening SendPostActivity; 403 shows the
	 * blocked-feature dialog for premium users and the premium offer, at page 4, otherwise.
	 */
	private void openSendPost() {
		LoadingDialog loadingDialog = LoadingDialog.newInstance();
		loadingDialog.showDialog(this);

		sendPostCall = ApiServices.getShareApi().canShare();
		sendPostCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (call.isCanceled()) return;
				loadingDialog.dismissAllowingStateLoss();
				sendPostAllowed = true;
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				loadingDialog.dismissAllowingStateLoss();
				sendPostAllowed = true;
				if (response.code() == 200) {
					Bundle bundle = new Bundle();
					// Passes a new UserProfile holding only the id, name, picture and country
					// fields copied from profileUser.
					UserProfile userProfile = new UserProfile();
					userProfile.setId(profileUser.getId());
					userProfile.setUsername(profileUser.getUsername());
					userProfile.setProfilePicture(profileUser.getProfilePicture());
					userProfile.setCountryName(profileUser.getCountryName());
					userProfile.setFlagKey(profileUser.getFlagKey());
					userProfile.setCountryId(profileUser.getCountryId());
					bundle.putSerializable("user", userProfile);
					Intent sendPostIntent = new Intent(ShowProfileActivity.this, SendPostActivity.class);
					sendPostIntent.putExtras(bundle);
					startActivity(sendPostIntent);
				} else if (response.code() == 403) {
					if (AppController.preferences.getBoolean("premium", false)) {
						new ActionBlockedDialog().setMessage(getString(R.string.sharing_feature_blocked)).
								showDialog(ShowProfileActivity.this);
					} else {
						new PremiumAdDialog().withInitialPage(4).showIn(ShowProfileActivity.this);
					}
				} else if (response.code() == 401) {
					handleUnauthorized();
				} else {
					AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
				}
			}
		});
	}

	/**
	 * Passes profileUser itself, then finishes this screen so it is removed from the back stack.
	 */
	private void openSendGift(View v) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", profileUser);
		Intent sendGiftIntent = new Intent(this, SendGiftActivity.class);
		sendGiftIntent.putExtras(bundle);
		startActivity(sendGiftIntent);
		finish();
	}

	/**
	 * Mirror of unlikeUser: hides the like button behind progress; 200 shows the unlike button and
	 * raises the count by one.
	 */
	private void likeUser() {
		likeButton.setVisibility(View.GONE);
		likeProgress.setVisibility(View.VISIBLE);

		JsonObject postParams = new JsonObject();
		postParams.addProperty("user_id", profileUser.getId());

		likeCall = ApiServices.getLikeApi().like(postParams);
		likeCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (call.isCanceled()) return;
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
				likeButton.setVisibility(View.VISIBLE);
				likeProgress.setVisibility(View.GONE);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				likeProgress.setVisibility(View.GONE);
				if (response.code() == 200) {
					unlikeButton.setVisibility(View.VISIBLE);
					likesView.setText(String.valueOf(Integer.parseInt(likesView.getText().toString()) + 1));
				} else if (response.code() == 403) {
					// 403 brings the like button back; premium users see the blocked-feature
					// dialog, others the premium offer at page 6.
					likeButton.setVisibility(View.VISIBLE);
					if (AppController.preferences.getBoolean("premium", false)) {
						new ActionBlockedDialog().setMessage(getString(R.string.
								giving_like_feature_blocked)).showDialog(ShowProfileActivity.this);
					} else {
						new PremiumAdDialog().withInitialPage(6).showIn(ShowProfileActivity.this);
					}
				} else if (response.code() == 401) {
					handleUnauthorized();
				} else {
					AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
					likeButton.setVisibility(View.VISIBLE);
					likeProgress.setVisibility(View.GONE);
				}

				showInterstitialAd();
			}
		});
	}

	/**
	 * Called from OptionsCallback after confirmation. On 200 it sets six AppController flags,
	 * shows a toast and closes the screen; 403 shows the blocked-feature dialog and any other code
	 * goes to handleUnauthorized.
	 */
	final void blockUser() {
		LoadingDialog loadingDialog = LoadingDialog.newInstance();
		loadingDialog.showDialog(this);

		JsonObject postParams = new JsonObject();
		postParams.addProperty("user_id", profileUser.getId());

		ApiServices.getAccountApi().block(postParams).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				loadingDialog.dismissAllowingStateLoss();
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				loadingDialog.dismissAllowingStateLoss();
				if (response.code() == 200) {
					AppController.blockListChanged = true;
					AppController.hasNewActivity = true;
					AppController.hasNewNotification = true;
					AppController.hasNewPost = true;
					AppController.giftReceived = true;
					AppController.profileChanged = true;
					showToastResource(R.string.user_blocked);
					finish();
				} else if (response.code() == 403) {
					new ActionBlockedDialog().setMessage(getString(
							R.string.blocking_feature_blocked)).showDialog(ShowProfileActivity.this);
				} else {
					handleUnauthorized();
				}
			}
		});
	}

	/**
	 * Called from OptionsCallback with the reason chosen in ReportDialog; sends the id and reason,
	 * and on 200 shows a toast and dismisses the loading dialog.
	 */
	final void reportUser(String reason) {
		LoadingDialog loadingDialog = LoadingDialog.newInstance();
		loadingDialog.showDialog(this);

		JsonObject postParams = new JsonObject();
		postParams.addProperty("user_id", profileUser.getId());
		postParams.addProperty("reason", reason);

		ApiServices.getAccountApi().report(postParams).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				loadingDialog.dismissAllowingStateLoss();
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
			}

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (response.code() == 200) {
					showToastResource(R.string.user_reported);
					loadingDialog.dismissAllowingStateLoss();
				} else {
					handleUnauthorized();
				}
			}
		});
	}

	/**
	 * Does nothing for premium users or before an ad has loaded.
	 */
	private void showInterstitialAd() {
		if (interstitialAd != null) {
			interstitialAd.show(this);
		}
	}

	/**
	 * The launching intent must carry a UserProfile under the key user.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_profile);

		instance = this;
		profileUser = (UserProfile) getIntent().getSerializableExtra("user");
		// Stripping runs before bindViews, which loads this stripped picture path.
		profileUser.setProfilePicture(stripThumbPrefix(profileUser.getProfilePicture()));
		currentUserId = AppController.preferences.getLong("user_id", 0);

		// bindViews must come before loadProfile because the response callbacks write to the bound
		// views.
		setupAds();
		bindViews();
		loadProfile();
	}

	/**
	 * Fetches the full profile by id; a 200 either closes through the not-authorized dialog or
	 * fills the screen.
	 */
	private void loadProfile() {
		profileCall = ApiServices.getUserStatusApi().getProfile(profileUser.getId());
		profileCall.enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				if (response.code() == 200) {
					profileData = response.body();

					// A blocked flag closes the screen through showNotAuthorizedDialog instead of
					// rendering any content.
					if (profileData.get("blocked").getAsBoolean()) {
						showNotAuthorizedDialog();
					} else {
						loadContent();
					}
				} else if (response.code() == 401) {
					handleUnauthorized();
				} else {
					// The initial load uses MODE_FULL, while the user actions use MODE_OKAY_ONLY.
					AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_FULL);
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (call.isCanceled()) return;
				AppUtils.showDialog(ShowProfileActivity.this, ConnectionErrorDialog.MODE_FULL);
			}
		});
	}

	/**
	 * Premium users get neither banner nor interstitial; others share one AdRequest for both.
	 */
	private void setupAds() {
		boolean premium = AppController.preferences.getBoolean("premium", false);
		if (premium) {
			findViewById(R.id.banner_ad_container).setVisibility(View.GONE);
		} else {
			AdRequest adRequest = new AdRequest.Builder().build();
			AdView adView = findViewById(R.id.banner_ad);
			adView.loadAd(adRequest);

			// Loads in the background; the ad is kept only if loading succeeds.
			InterstitialAd.load(this, AppController.interstitialAdId,
					adRequest, new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(InterstitialAd ad) {
							interstitialAd = ad;
						}

						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {
							interstitialAd = null;
						}
					});
		}
	}

	private void bindViews() {
		mainContainer = findViewById(R.id.main_container);
		loader = findViewById(R.id.loader);

		sendPostButton = findViewById(R.id.send_post);
		likeButton = findViewById(R.id.like);
		unlikeButton = findViewById(R.id.unlike);
		likeProgress = findViewById(R.id.like_progress);

		ImageView profilePicImage = findViewById(R.id.profile_picture);
		descriptionView = findViewById(R.id.description);
		likesView = findViewById(R.id.likes);
		genderImage = findViewById(R.id.gender_image);

		// The picture path is server-relative and joined to a fixed host; tap-to-enlarge is
		// attached only after the image loads, so a failed load leaves the picture untappable.
		Picasso.get().load("https://app-server.example" +
				profileUser.getProfilePicture())
				.noPlaceholder()
				.transform(new CircleTransform())
				.into(profilePicImage, new com.squareup.picasso.Callback() {
					private void openImageDialog(View v) {
						new ShowImageDialog().setImageUrl(profileUser.getProfilePicture()).showDialog(ShowProfileActivity.this);
					}

					@Override
					public void onSuccess() {
						profilePicImage.setOnClickListener(this::openImageDialog);
					}

					@Override
					public void onError(Exception e) {}
		});

		likeButton.setOnClickListener(this::onLikeClicked);
		unlikeButton.setOnClickListener(this::onUnlikeClicked);
		findViewById(R.id.back).setOnClickListener(this::onBackClicked);

		// Viewing one's own profile hides the like and unlike controls.
		if (profileUser.getId() == currentUserId) {
			findViewById(R.id.like_unlike_container).setVisibility(View.GONE);
		}

		findViewById(R.id.options).setOnClickListener(this::showOptionsMenu);
		sendPostButton.setOnClickListener(this::onSendPostClicked);
		findViewById(R.id.send_gift).setOnClickListener(this::openSendGift);
	}

	// Turns a thumbnail path into the full-size image path
	private String stripThumbPrefix(String photoUrl) {
		// Null or empty gives null; otherwise only the first thumb_ is removed, e.g.
		// /p/thumb_a.jpg becomes /p/a.jpg.
		if (photoUrl == null || photoUrl.equals("")) {
			return null;
		}

		return photoUrl.replaceFirst("thumb_", "");
	}

	/**
	 * Cancels each stored call so its onFailure sees isCanceled and returns before touching views.
	 */
	@Override
	protected void onDestroy() {
		if (profileCall != null) {
			profileCall.cancel();
		}

		if (likeCall != null) {
			likeCall.cancel();
		}

		if (unlikeCall != null) {
			unlikeCall.cancel();
		}

		if (sendPostCall != null) {
			sendPostCall.cancel();
		}

		// Clears the static only while it still points here, so destroying an older screen keeps a
		// newer screen's reference.
		if (instance == this) {
			instance = null;
		}

		super.onDestroy();
	}
}
