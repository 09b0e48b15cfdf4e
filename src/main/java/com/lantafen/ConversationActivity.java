/*
 * Runs a one-to-one chat screen for the conversation passed in the launching intent. It first
 * shows the messages cached in Realm, then fetches newer ones from the server starting after the
 * highest known id. Every fetched or sent message goes through the same steps: save to Realm, add
 * to the adapter, sort by id, and update lastMessageId. The fields messages, lastMessageId,
 * loadingMessages and sending are shared by the fetch, send and EventBus paths. onResume registers
 * for events and starts fetching and last-seen polling; onPause undoes that and stores the draft.
 * OptionsListener calls back into blockUser, reportConversation and deleteConversation, which on
 * success delete the local copy and finish the screen.
 */
package com.lantafen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiAppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ChatMessagesAdapter;

import api.ApiServices;

import app.data.realm.Conversation;
import app.data.realm.Message;

import app.dialog.ActionBlockedDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.ConversationOptionsDialog;
import app.dialog.LoadingDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.PreviewImageDialog;
import app.dialog.ProgressDialog;
import app.dialog.ShowImageDialog;
import app.dialog.SimpleAlertDialog;

import app.util.AppUtils;
import app.util.CircleTransform;
import app.util.ProgressRequestBody;

import org.greenrobot.eventbus.Subscribe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lantafen.app.AppController;
import com.lantafen.services.ChatSocketService;
import com.lantafen.views.BlackProgressBar;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.ThreadMode;

import model.ChatMessage;
import model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import event.ConversationEvent;

import helpers.PermissionHelper;
import socket.SocketConnector;

public class ConversationActivity extends BaseActivity {

  /**
   * Sorted in place by ascending id before lastMessageId is read from its last element. It is also
   * handed to the adapter's constructor in setupMessageList.
   */
  private final List<ChatMessage> messages = new ArrayList<>();
  private final ProgressDialog progressDialog = ProgressDialog.newInstance();
  private final LoadingDialog loadingDialog = LoadingDialog.newInstance();
  private EmojiAppCompatEditText messageInput;
  private ImageView sendButton, addFriendButton;
  private BlackProgressBar sendProgress;
  /**
   * Set in openCamera, saved in onSaveInstanceState and restored in onCreate. This lets the
   * request-code 0 branch of onActivityResult rebuild the camera URI even if the screen was
   * recreated while the camera app was open.
   */
  private File photoFile;
  /**
   * Ids from the launching intent. initViews counts them as friends alongside the stored
   * friend_ids list when choosing the add-friend icon.
   */
  private long[] pendingFriendIds;
  private LinearLayout loader, addImageOptions;
  private RecyclerView messagesView;
  private TextView usernameView;
  private model.Conversation conversation;
  /**
   * loadingMessages makes onSendClicked and onEvent skip while a fetch is running. sending makes
   * onEvent skip fetching while a text or image send is running. Each send and fetch callback
   * clears its flag on every response and on failure.
   */
  private boolean loadingMessages = false, sending = false;
  private long currentUserId;
  /**
   * Sent as last_message_id with every fetch and send. It is 0 when nothing is cached, and after
   * each batch it is reset to the largest id in messages.
   */
  private long lastMessageId;
  private ChatMessagesAdapter adapter;
  /**
   * Non-null only while polling runs. onPause cancels it and sets it to null so that onResume's
   * null check starts exactly one new timer.
   */
  private Timer refreshTimer;

  /**
   * Each started call is kept so it can be cancelled later. onDestroy cancels all of them, and
   * openUserProfile cancels four.
   */
  private Call<JsonArray> fetchMessagesCall;
  private Call<JsonArray> sendMessageCall;
  private Call<JsonObject> addFriendCall;
  private Call<JsonObject> lastSeenCall;
  private Call<ResponseBody> deleteCall;
  private Call<ResponseBody> complainCall;
  private Call<ResponseBody> blockCall;

  /**
   * Without camera permission, only the permission request is made. The options panel stays open,
   * and the camera opens only on a later tap once permission is held.
   */
  private void onAddImageFromCameraClicked(View view) {
    if (PermissionHelper.hasCameraPermission(this)) {
      openCamera();
      addImageOptions.setVisibility(View.GONE);
    } else {
      PermissionHelper.requestCameraPermission(this);
    }
  }

  private void onAddImageFromGalleryClicked(View view) {
    openGallery();
    addImageOptions.setVisibility(View.GONE);
  }

  /**
   * Runs inside the transaction onCreate opens when no messages are cached, so the conversation
   * still gets a local row. insertOrUpdate replaces an existing row with the same primary key
   * instead of failing.
   */
  private void saveConversationToRealm(Realm realm) {
    Conversation userConversation = new Conversation();
    userConversation.setId(conversation.getId());
    userConversation.setUsername(conversation.getUsername());
    userConversation.setProfilePicture(conversation.getProfilePicture());
    userConversation.setLastMessageTime(conversation.getLastMessageTime());
    realm.insertOrUpdate(userConversation);
  }

  // Deletes the stored messages of this conversation whose id is below the one at the given index.
  private void trimOldMessages(RealmResults storedMessages, int i, Realm realm) {
    realm.where(Message.class)
            .equalTo(Message.CONVERSATION_ID, conversation.getId())
            .lessThan("id", ((Message) storedMessages.get(i)).getId())
            .findAll().deleteAllFromRealm();
  }

  /**
   * Text wins: a message with both text and an image copies the text. A message with neither does
   * nothing. If the clipboard service is unavailable, no toast is shown.
   */
  private void onMessageClicked(ChatMessage message) {
    if (message.getText() != null) {
      ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      if (clipboard != null) {
        ClipData clip = ClipData.newPlainText("text", message.getText());
        clipboard.setPrimaryClip(clip);
        showToastResourceWithDuration(R.string.message_was_copied, Toast.LENGTH_SHORT);
      }
    } else if (message.getImage() != null) {
      new ShowImageDialog().setImageUrl(message.getImage()).showDialog(this);
    }
  }

  /**
   * Long-click handler. It appends the message's time string, exactly as stored, to a fixed
   * heading.
   */
  private void showMessageDetails(ChatMessage message) {
    String details = getString(R.string.message_details);
    details += "\n\n" + getString(R.string.time_prefix) + message.getTime();
    new SimpleAlertDialog().withMessage(details).showIn(this);
  }

  /**
   * Must run after messages is filled and sorted, which onCreate does just before. The layout
   * listener scrolls back to the newest message whenever the list's bottom edge moves up.
   */
  private void setupMessageList() {
    sortMessages(messages);
    adapter = new ChatMessagesAdapter(this, messages, currentUserId);
    messagesView.setAdapter(adapter);
    messagesView.addOnLayoutChangeListener(this::onLayoutChanged);
    adapter.setClickListener(this::onMessageClicked);
    adapter.setLongClickListener(this::showMessageDetails);
    adapter.notifyDataSetChanged();
    messagesView.scrollToPosition(messages.size() - 1);
  }

  /**
   * Builds the profile from fields already in the conversation, with no network call. It passes
   * the profile serialized under the key user.
   */
  private void openProfile() {
    Bundle args = new Bundle();
    UserProfile user = new UserProfile();
    user.setId(conversation.getUserId());
    user.setUsername(conversation.getUsername());
    user.setProfilePicture(conversation.getProfilePicture());
    user.setGender(conversation.getGender());
    user.setAge(conversation.getAge());
    user.setCountryId(conversation.getCountryId());
    args.putSerializable("user", user);

    Intent i = new Intent(this, ShowProfileActivity.class);
    i.putExtras(args);
    startActivity(i);
  }

  /**
   * Sends the partner id and conversation id. On 200, the button switches to the checked icon and
   * loses its click listener. This happens whether the request is new or the server reports an
   * existing relationship through the error field.
   */
  private void sendFriendRequest() {
    loadingDialog.showDialog(this);

    Map<String, Long> parameters = new HashMap<>();
    parameters.put("responder_id", conversation.getUserId());
    parameters.put("conversation_id", conversation.getId());

    addFriendCall = ApiServices.getFriendApi().sendFriendRequest(parameters);
    addFriendCall.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.code() == 200) {
          loadingDialog.dismissAllowingStateLoss();
          JsonObject data = response.body();
          AppController.hasNewActivity = true;
          addFriendButton.setImageDrawable(ContextCompat.getDrawable(ConversationActivity.this, R.drawable.icon_user_check));
          addFriendButton.setOnClickListener(null);
          // Error 0, 1 and 2 show the already-friends, already-sent and already-received messages.
          // Any other error value shows nothing further.
          if (data.has("error")) {
            switch (data.get("error").getAsInt()) {
              case 0:
                showMessageById(R.string.already_friends);
                break;
              case 1:
                showMessageById(R.string.already_sent_friend_request);
                break;
              case 2:
                showMessageById(R.string.already_received_friend_request);
                break;
            }
          } else {
            showMessageById(R.string.friend_request_sent);
          }
        } else if (response.code() == 404) {
          AppController.conversationsChanged = true;
          showToastResource(R.string.ended_conversation);
          finish();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          loadingDialog.dismissAllowingStateLoss();
          AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
        loadingDialog.dismissAllowingStateLoss();
        AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
      }
    });
  }

  /**
   * Called from OptionsListener after the user confirms. 404 is handled like 200, so a
   * conversation already gone on the server is still removed locally. It also sets four
   * AppController flags before deleting the cached messages and the conversation row in one
   * transaction.
   */
  final void blockUser() {
    loadingDialog.showDialog(this);

    JsonObject parameters = new JsonObject();
    parameters.addProperty("conversation_id", conversation.getId());

    blockCall = ApiServices.getConversationApi().blockUser(parameters);
    blockCall.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.code() == 200 || response.code() == 404) {
          showToastResource(R.string.user_blocked);
          AppController.conversationsChanged = true;
          AppController.hasNewActivity = true;
          AppController.hasNewNotification = true;
          AppController.giftReceived = true;
          Realm realm = Realm.getDefaultInstance();
          realm.executeTransaction(r -> deleteLocalConversation(r));
          realm.close();
          loadingDialog.dismissAllowingStateLoss();
          finish();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          loadingDialog.dismissAllowingStateLoss();
          AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        loadingDialog.dismissAllowingStateLoss();
        AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
      }

      // Runs inside the transaction opened in onResponse. It deletes every cached message with
      // this conversation id, then the conversation row itself.
      private void deleteLocalConversation(Realm realm) {
        realm.where(Message.class)
            .equalTo(Message.CONVERSATION_ID, conversation.getId())
            .findAll().deleteAllFromRealm();
        realm.where(Conversation.class)
            .equalTo("id", conversation.getId())
            .findFirst().deleteFromRealm();
      }
    });
  }

  /**
   * Same flow as blockUser, with the user's reason sent alongside the conversation id. Only
   * conversationsChanged is raised before the local copy is deleted and the screen closes.
   */
  final void reportConversation(String reason) {
    loadingDialog.showDialog(this);

    JsonObject parameters = new JsonObject();
    parameters.addProperty("conversation_id", conversation.getId());
    parameters.addProperty("reason", reason);

    complainCall = ApiServices.getConversationApi().reportConversation(parameters);
    complainCall.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.code() == 200 || response.code() == 404) {
          showToastResource(R.string.conversation_complained);
          AppController.conversationsChanged = true;
          Realm realm = Realm.getDefaultInstance();
          realm.executeTransaction(r -> deleteLocalConversation(r));
          realm.close();
          loadingDialog.dismissAllowingStateLoss();
          finish();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          loadingDialog.dismissAllowingStateLoss();
          AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        loadingDialog.dismissAllowingStateLoss();
        AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
      }

      private void deleteLocalConversation(Realm realm) {
        realm.where(Message.class)
            .equalTo(Message.CONVERSATION_ID, conversation.getId())
            .findAll().deleteAllFromRealm();
        realm.where(Conversation.class)
            .equalTo("id", conversation.getId())
            .findFirst().deleteFromRealm();
      }
    });
  }

  /**
   * Uploads the JPEG bytes as multipart form data with conversation_id and last_message_id.
   * ProgressRequestBody feeds upload progress into progressDialog. Unlike text sends, this path
   * does not check loadingMessages.
   */
  private void sendImageMessage(byte[] image) {
    sending = true;
    progressDialog.showDialog(this);
    sendButton.setVisibility(View.GONE);
    sendProgress.setVisibility(View.VISIBLE);

    MultipartBody.Part conversationIdPart = MultipartBody.Part.createFormData("conversation_id", String.valueOf(conversation.getId()));
    MultipartBody.Part lastMessageIdPart = MultipartBody.Part.createFormData("last_message_id", String.valueOf(lastMessageId));

    // A null image leaves both requestFile and body null, so the request goes out without an image
    // part.
    ProgressRequestBody requestFile = null;
    if (image != null) {
      requestFile = new ProgressRequestBody(image, "image", progressDialog::setProgress);
    }
    MultipartBody.Part body = null;
    if (requestFile != null) {
      body = MultipartBody.Part.createFormData("image", "0.jpg", requestFile);
    }

    sendMessageCall = ApiServices.getMessageApi().sendImageMessage(conversationIdPart, lastMessageIdPart, body);
    sendMessageCall.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        if (response.code() == 200) {
          AppController.conversationsChanged = true;
          JsonArray data = response.body();
          // The response is an array of messages. Each element is stored and shown, not only the
          // image just uploaded.
          for (int i = 0; i < data.size(); i++) {
            JsonObject messageData = data.get(i).getAsJsonObject();
            String text = null;
            // Gson prints a JSON null as the bare word null, while a real string prints with
            // quotes. So this test turns JSON null into a Java null and keeps real strings.
            if (!messageData.get("text").toString().equals("null")) {
              text = messageData.get("text").getAsString();
            }
            String img = null;
            if (!messageData.get("image").toString().equals("null")) {
              img = messageData.get("image").getAsString();
            }
            ChatMessage message = new ChatMessage(
                messageData.get("id").getAsLong(),
                conversation.getId(),
                messageData.get("owner_id").getAsLong(),
                text, img,
                messageData.get("time").getAsString()
            );
            Realm realm = Realm.getDefaultInstance();
            // createObject throws RealmPrimaryKeyConstraintException for an id already stored, and
            // saveMessage ignores it. A message that is already cached is neither written again
            // nor added to the adapter a second time.
            realm.executeTransaction(r -> saveMessage(message, r));
            messagesView.scrollToPosition(messages.size() - 1);
            // Sorting before reading the last element makes lastMessageId the largest id. For
            // example, ids 7, 9, 8 sort to 7, 8, 9, giving lastMessageId 9. The scroll on the line
            // above uses the size before sorting.
            sortMessages(messages);
            lastMessageId = messages.get(messages.size() - 1).getId();
            // A second transaction sets the cached conversation's last message time to this
            // message's time. This runs for each element, so the last element in the array decides
            // the final value.
            realm.executeTransaction(r -> saveConversation(message, r));
            realm.close();
          }
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
          progressDialog.dismissAllowingStateLoss();
        } else if (response.code() == 403) {
          progressDialog.dismissAllowingStateLoss();
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
          if (AppController.preferences.getBoolean("premium", false)) {
            new ActionBlockedDialog().setMessage(getString(R.string.sending_image_message_feature_blocked)).showDialog(ConversationActivity.this);
          } else {
            new PremiumAdDialog().withInitialPage(5).showIn(ConversationActivity.this);
          }
        } else if (response.code() == 404) {
          progressDialog.dismissAllowingStateLoss();
          showToastResource(R.string.ended_conversation);
          finish();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
          progressDialog.dismissAllowingStateLoss();
          AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        }
        // Cleared for every status code so that onEvent can fetch again.
        sending = false;
      }

      @Override
      public void onFailure(Call<JsonArray> call, Throwable t) {
        sendButton.setVisibility(View.VISIBLE);
        sendProgress.setVisibility(View.GONE);
        progressDialog.dismissAllowingStateLoss();
        // a send cancelled by openUserProfile or onDestroy is no connection error
        if (!call.isCanceled()) AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        sending = false;
      }

      // adapter.addMessage is reached only after createObject succeeds, so the adapter gets only
      // messages that are new to Realm.
      private void saveMessage(ChatMessage message, Realm realm) {
        try {
          Message realmMessage = realm.createObject(Message.class, message.getId());
          realmMessage.setConversationId(message.getConversationId());
          realmMessage.setOwnerId(message.getOwnerId());
          realmMessage.setText(message.getText());
          realmMessage.setImage(message.getImage());
          realmMessage.setTime(message.getTime());
          adapter.addMessage(message);
        } catch (RealmPrimaryKeyConstraintException ignore) {
        }
      }

      private void saveConversation(ChatMessage message, Realm realm) {
        Conversation userConversation = new Conversation();
        userConversation.setId(conversation.getId());
        userConversation.setUsername(conversation.getUsername());
        userConversation.setProfilePicture(conversation.getProfilePicture());
        userConversation.setLastMessageTime(message.getTime());
        realm.insertOrUpdate(userConversation);
      }
    });
  }

  /**
   * Sends the trimmed text as a JSON body. Only the inline send spinner shows progress here;
   * progressDialog is not used. The flow mirrors sendImageMessage.
   */
  private void sendTextMessage(String text) {
    sending = true;
    sendButton.setVisibility(View.GONE);
    sendProgress.setVisibility(View.VISIBLE);

    JsonObject parameters = new JsonObject();
    parameters.addProperty("conversation_id", conversation.getId());
    parameters.addProperty("last_message_id", lastMessageId);
    parameters.addProperty("text", text);

    sendMessageCall = ApiServices.getMessageApi().sendTextMessage(parameters);
    sendMessageCall.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        if (response.code() == 200) {
          messageInput.setText("");
          // initViews restores drafts from this map, so the draft is removed once the server has
          // accepted the text.
          AppController.draftsByConversation.delete(conversation.getId());
          AppController.conversationsChanged = true;
          JsonArray data = response.body();
          for (int i = 0; i < data.size(); i++) {
            JsonObject messageData = data.get(i).getAsJsonObject();
            String text = null;
            if (!messageData.get("text").toString().equals("null")) {
              text = messageData.get("text").getAsString();
            }
            String img = null;
            if (!messageData.get("image").toString().equals("null")) {
              img = messageData.get("image").getAsString();
            }
            ChatMessage message = new ChatMessage(
                messageData.get("id").getAsLong(),
                conversation.getId(),
                messageData.get("owner_id").getAsLong(),
                text, img,
                messageData.get("time").getAsString()
            );
            Realm realm = Realm.getDefaultInstance();
            // Duplicate ids are skipped in saveMessage in the same way as for image sends. This
            // matters when the response repeats messages that an event-driven fetch already
            // stored.
            realm.executeTransaction(r -> saveMessage(message, r));
            messagesView.scrollToPosition(messages.size() - 1);
            sortMessages(messages);
            lastMessageId = messages.get(messages.size() - 1).getId();
            realm.executeTransaction(r -> saveConversation(message, r));
            realm.close();
          }
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
        } else if (response.code() == 403) {
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
          if (AppController.preferences.getBoolean("premium", false)) {
            new ActionBlockedDialog().setMessage(getString(R.string.sending_text_message_feature_blocked)).showDialog(ConversationActivity.this);
          } else {
            new PremiumAdDialog().withInitialPage(5).showIn(ConversationActivity.this);
          }
        } else if (response.code() == 404) {
          AppController.conversationsChanged = true;
          showToastResource(R.string.ended_conversation);
          finish();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          sendButton.setVisibility(View.VISIBLE);
          sendProgress.setVisibility(View.GONE);
          AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        }
        // Cleared on every status code, as in the image path.
        sending = false;
      }

      @Override
      public void onFailure(Call<JsonArray> call, Throwable t) {
        sendButton.setVisibility(View.VISIBLE);
        sendProgress.setVisibility(View.GONE);
        // a send cancelled by openUserProfile or onDestroy is no connection error
        if (!call.isCanceled()) AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
        sending = false;
      }

      private void saveMessage(ChatMessage message, Realm realm) {
        try {
          Message realmMessage = realm.createObject(Message.class, message.getId());
          realmMessage.setConversationId(message.getConversationId());
          realmMessage.setOwnerId(message.getOwnerId());
          realmMessage.setText(message.getText());
          realmMessage.setImage(message.getImage());
          realmMessage.setTime(message.getTime());
          adapter.addMessage(message);
        } catch (RealmPrimaryKeyConstraintException ignore) {
        }
      }

      private void saveConversation(ChatMessage message, Realm realm) {
        Conversation userConversation = new Conversation();
        userConversation.setId(conversation.getId());
        userConversation.setUsername(conversation.getUsername());
        userConversation.setProfilePicture(conversation.getProfilePicture());
        userConversation.setLastMessageTime(message.getTime());
        realm.insertOrUpdate(userConversation);
      }
    });
  }

  /**
   * Request code 1 sends the picked image to the gallery branch of onActivityResult, which reads
   * it from the returned data URI.
   */
  private void openGallery() {
    try {
      Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      startActivityForResult(i, 1);
    } catch (ActivityNotFoundException e) {
      showToastResource(R.string.not_found_gallery);
    }
  }

  /**
   * Request code 0. The camera app writes the photo to photoFile through EXTRA_OUTPUT instead of
   * returning it. onActivityResult therefore rebuilds the same URI from photoFile.
   */
  private void openCamera() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    File storageDirectory = new File(AppController.imagesPath);
    if (!storageDirectory.exists()) {
      storageDirectory.mkdirs();
    }
    Date timeStamp = Calendar.getInstance().getTime();
    // The file name is the capture time in yyyyMMdd_HHmmss form plus .jpg, inside
    // AppController.imagesPath.
    String timeStampString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(timeStamp);
    photoFile = new File(storageDirectory, timeStampString + ".jpg");

    Uri photoUri = AppUtils.getFileUri(this, photoFile);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

    // Grants read and write on the file URI to every app that can handle the capture intent, since
    // whichever camera app runs must write through it. The camera branch of onActivityResult
    // revokes the grant after reading the bitmap.
    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
    for (ResolveInfo resolveInfo : resInfoList) {
      String packageName = resolveInfo.activityInfo.packageName;
      grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // If no camera app resolves, nothing starts, and photoFile points to a file that is never
    // written.
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      startActivityForResult(takePictureIntent, 0);
    }
  }

  /**
   * Ends the conversation on the server. Both flags are raised for every response. Only 403,
   * meaning the server refuses deletion, keeps the conversation, and 401 goes to
   * handleUnauthorized. Every other status, including server errors, is treated as success and
   * deletes the local copy.
   */
  final void deleteConversation() {
    loadingDialog.showDialog(this);

    deleteCall = ApiServices.getConversationApi().deleteConversation(conversation.getId());
    deleteCall.enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        AppController.conversationsChanged = true;
        AppController.hasNewActivity = true;
        if (response.code() == 200) {
          onDeleteSuccess();
        } else if (response.code() == 403) {
          loadingDialog.dismissAllowingStateLoss();
          showMessageById(R.string.nondeletable_conversation);
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          onDeleteSuccess();
        }
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        loadingDialog.dismissAllowingStateLoss();
        AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_OKAY_ONLY);
      }

      // Deletes the cached messages and conversation row, then dismisses the dialog and closes the
      // screen.
      private void onDeleteSuccess() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> deleteLocalConversation(r));
        realm.close();
        loadingDialog.dismissAllowingStateLoss();
        finish();
      }

      private void deleteLocalConversation(Realm realm) {
        realm.where(Message.class)
            .equalTo(Message.CONVERSATION_ID, conversation.getId())
            .findAll().deleteAllFromRealm();
        realm.where(Conversation.class)
            .equalTo("id", conversation.getId())
            .findFirst().deleteFromRealm();
      }
    });
  }

  /**
   * Called from the polling timer on the UI thread. A failed request or an unparsable date leaves
   * the header as it was.
   */
  private void fetchLastSeen() {
    TextView lastSeenView = findViewById(R.id.last_seen);
    long userId = conversation.getUserId();
    lastSeenCall = ApiServices.getUserStatusApi().getLastSeen(userId);
    lastSeenCall.enqueue(new Callback<JsonObject>() {
      @Override
      public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        if (response.code() == 200) {
          // The time is read as UTC. Every T becomes a space and only the first 19 characters are
          // parsed. For example, a value of the form yyyy-MM-ddTHH:mm:ss followed by fractions or
          // a zone suffix is cut to yyyy-MM-dd HH:mm:ss.
          String lastSeenString = response.body().get("last_seen").getAsString();
          Date lastSeenDate = null;
          try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            lastSeenDate = simpleDateFormat.parse(lastSeenString.replaceAll("T", " ").substring(0, 19));
          } catch (ParseException ignore) {
          }
          if (lastSeenDate != null) {
            String lastSeenText = AppUtils.formatLastSeen(ConversationActivity.this, lastSeenDate);
            // The online badge is visible only when AppUtils.formatLastSeen returns exactly the
            // online string resource. Any other wording hides it.
            findViewById(R.id.last_seen_badge).setVisibility(
                lastSeenText.equals(getString(R.string.online)) ? View.VISIBLE : View.GONE
            );
            lastSeenView.setText(lastSeenText);
            // The username moves to the bottom of its box to make room for the last-seen line
            // shown below it.
            usernameView.setGravity(Gravity.BOTTOM);
            lastSeenView.setVisibility(View.VISIBLE);
          }
        } else if (response.code() == 401) {
          handleUnauthorized();
        }
      }

      @Override
      public void onFailure(Call<JsonObject> call, Throwable t) {
      }
    });
  }

  /**
   * Fetches messages after lastMessageId. loadingMessages stays true until a response or failure
   * arrives. Any status other than 200 and 401 is taken to mean the conversation has ended.
   */
  private void loadMessages() {
    loadingMessages = true;
    fetchMessagesCall = ApiServices.getMessageApi().fetchMessages(conversation.getId(), lastMessageId);
    fetchMessagesCall.enqueue(new Callback<JsonArray>() {
      @Override
      public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
        if (response.code() == 200) {
          JsonArray data = response.body();
          loader.setVisibility(View.GONE);
          messagesView.setVisibility(View.VISIBLE);
          // The conversations list is flagged only when the batch holds at least one message.
          if (data.size() > 0) {
            AppController.conversationsChanged = true;
          }
          // One Realm instance serves the whole batch and is closed after the loop.
          Realm realm = Realm.getDefaultInstance();
          for (int i = 0; i < data.size(); i++) {
            JsonObject messageData = data.get(i).getAsJsonObject();
            String text = null;
            if (!messageData.get("text").toString().equals("null")) {
              text = messageData.get("text").getAsString();
            }
            String img = null;
            if (!messageData.get("image").toString().equals("null")) {
              img = messageData.get("image").getAsString();
            }
            ChatMessage message = new ChatMessage(
                messageData.get("id").getAsLong(),
                conversation.getId(),
                messageData.get("owner_id").getAsLong(),
                text, img,
                messageData.get("time").getAsString()
            );
            // Messages already cached are skipped by the primary-key catch in saveMessage, so a
            // batch that overlaps the cache adds only new messages.
            realm.executeTransaction(r -> saveMessage(message, r));
            messagesView.scrollToPosition(messages.size() - 1);
            // This guard keeps get(size - 1) from running on an empty list. In that case
            // lastMessageId falls back to 0, the same start value onCreate uses.
            if (messages.size() > 0) {
              sortMessages(messages);
              lastMessageId = messages.get(messages.size() - 1).getId();
            } else {
              lastMessageId = 0;
            }
            realm.executeTransaction(r -> saveConversation(message, r));
          }
          realm.close();
        } else if (response.code() == 401) {
          handleUnauthorized();
        } else {
          // Any status other than 200 and 401 lands here.
          AppController.conversationsChanged = true;
          loader.setVisibility(View.GONE);
          showToastResource(R.string.ended_conversation);
          finish();
        }
        loadingMessages = false;
      }

      @Override
      public void onFailure(Call<JsonArray> call, Throwable t) {
        loader.setVisibility(View.GONE);
        messagesView.setVisibility(View.VISIBLE);
        // a fetch cancelled by openUserProfile or onDestroy is no connection error; onResume fetches again
        if (!call.isCanceled()) AppUtils.showDialog(ConversationActivity.this, ConnectionErrorDialog.MODE_FULL);
        loadingMessages = false;
      }

      private void saveMessage(ChatMessage message, Realm realm) {
        try {
          Message realmMessage = realm.createObject(Message.class, message.getId());
          realmMessage.setConversationId(message.getConversationId());
          realmMessage.setOwnerId(message.getOwnerId());
          realmMessage.setText(message.getText());
          realmMessage.setImage(message.getImage());
          realmMessage.setTime(message.getTime());
          adapter.addMessage(message);
        } catch (RealmPrimaryKeyConstraintException ignore) {
        }
      }

      private void saveConversation(ChatMessage message, Realm realm) {
        Conversation userConversation = new Conversation();
        userConversation.setId(conversation.getId());
        userConversation.setUsername(conversation.getUsername());
        userConversation.setProfilePicture(conversation.getProfilePicture());
        userConversation.setLastMessageTime(message.getTime());
        realm.insertOrUpdate(userConversation);
      }
    });
  }

  /**
   * java.util.Timer runs on its own thread: first after 1500 ms, then every 17500 ms. Each tick
   * hops to the UI thread because fetchLastSeen looks up and changes views.
   */
  private void startLastSeenPolling() {
    refreshTimer = new Timer();
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        runOnUiThread(this::refreshLastSeen);
      }

      private void refreshLastSeen() {
        fetchLastSeen();
      }
    }, 1500, 17500);
  }

  /**
   * Needs conversation and pendingFriendIds already set, so onCreate calls it right after reading
   * the intent. It restores any saved draft and decides whether the add-friend button is active.
   */
  private void initViews() {
    sendButton = findViewById(R.id.send);
    sendProgress = findViewById(R.id.send_progress);
    Picasso.get().load("https://chat.example" + conversation.getProfilePicture())
        .noPlaceholder()
        .transform(new CircleTransform())
        .into((ImageView) findViewById(R.id.profile_picture));
    usernameView = findViewById(R.id.username);
    usernameView.setText(conversation.getUsername());
    findViewById(R.id.user_container).setOnClickListener(this::openUserProfile);
    messagesView = findViewById(R.id.rv_messages);
    loader = findViewById(R.id.loader);
    addImageOptions = findViewById(R.id.add_image_options);
    messageInput = findViewById(R.id.text);
    String draft = AppController.draftsByConversation.get(conversation.getId());
    if (draft != null) {
      messageInput.setText(draft);
    }
    sendButton.setOnClickListener(this::onSendClicked);

    findViewById(R.id.back).setOnClickListener(this::onBackButtonClicked);

    findViewById(R.id.add_image).setOnClickListener(this::onAddImageClicked);
    findViewById(R.id.add_image_from_camera).setOnClickListener(this::onAddImageFromCameraClicked);
    findViewById(R.id.add_image_from_gallery).setOnClickListener(this::onAddImageFromGalleryClicked);
    // friend_ids is stored as a JSON array string, and the default [] gives an empty list. The
    // partner counts as a friend if listed there or in pendingFriendIds. In that case the button
    // gets the checked icon and no click listener.
    String json = AppController.preferences.getString("friend_ids", "[]");
    List<Long> friendIds = AppUtils.parseLongList(Objects.requireNonNull(json));
    if (pendingFriendIds != null) {
      for (long id : pendingFriendIds) {
        friendIds.add(id);
      }
    }

    addFriendButton = findViewById(R.id.add_friend);
    if (friendIds.contains(conversation.getUserId())) {
      addFriendButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_user_check));
    } else {
      findViewById(R.id.add_friend).setOnClickListener(this::onAddFriendClicked);
    }
    findViewById(R.id.options).setOnClickListener(this::showOptionsMenu);

    // The emoji provider is installed before the popup is built. The popup is attached to the
    // activity's content root and bound to messageInput.
    com.vanniktech.emoji.EmojiManager.install(new com.vanniktech.emoji.google.GoogleEmojiProvider());
    com.vanniktech.emoji.EmojiPopup popup = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(getWindow().getDecorView().findViewById(android.R.id.content)).build(messageInput);
    findViewById(R.id.add_emoji).setOnClickListener(v -> onEmojiClicked(popup, v));
  }

  private void showOptionsMenu(View view) {
    new ConversationOptionsDialog().withListener(new OptionsListener(this)).showIn(this);
  }

  /**
   * Clears conversationVisible and unregisters from EventBus before leaving, so this screen
   * handles no conversation events while the profile is shown. onResume registers again on return.
   */
  private void openUserProfile(View view) {
    if (fetchMessagesCall != null) fetchMessagesCall.cancel();
    if (sendMessageCall != null) sendMessageCall.cancel();
    if (addFriendCall != null) addFriendCall.cancel();
    if (deleteCall != null) deleteCall.cancel();
    AppController.conversationVisible = false;
    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    openProfile();
  }

  /**
   * Input that is empty after trimming is ignored. A tap while a fetch runs is dropped, not
   * queued.
   */
  private void onSendClicked(View view) {
    String text = messageInput.getText().toString().trim();
    if (text.length() > 0 && !loadingMessages) {
      sendTextMessage(text);
    }
  }

  /**
   * requestFocus is called so the panel takes focus as it appears. dispatchTouchEvent closes the
   * panel on a tap outside it.
   */
  private void onAddImageClicked(View view) {
    addImageOptions.setVisibility(View.VISIBLE);
    addImageOptions.requestFocus();
  }

  /**
   * While the image options panel is visible, a touch outside its on-screen bounds hides it and is
   * consumed, so it does not reach the view underneath. Touches inside the panel, and all touches
   * while it is hidden, pass on normally.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    Rect itemBounds = new Rect();
    addImageOptions.getGlobalVisibleRect(itemBounds);
    if (addImageOptions.getVisibility() == View.VISIBLE && !itemBounds.contains((int) ev.getRawX(), (int) ev.getRawY())) {
      addImageOptions.setVisibility(View.GONE);
      return true;
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Results other than RESULT_OK are ignored. Both branches load the full bitmap, reject images
   * under 128 pixels on either side, and pass a scaled copy to PreviewImageDialog. The dialog uses
   * the same 128 minimum crop. The bitmap the user confirms goes to sendImageMessage.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Bitmap originalBitmap;
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 0:
          try {
            Uri photoUri = AppUtils.getFileUri(this, photoFile);
            originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
            // The grant made in openCamera is revoked as soon as the bitmap has been read.
            revokeUriPermission(photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A null bitmap shows an error and closes the whole chat screen, not only the picker
            // flow.
            if (Objects.isNull(originalBitmap)) {
              showToastResource(R.string.unexpected_error);
              finish();
              return;
            }
            // For example, a 1000x100 photo is rejected because its height is under 128; no
            // preview is shown.
            if (originalBitmap.getHeight() < 128 || originalBitmap.getWidth() < 128) {
              showMessageById(R.string.very_small_photo);
              return;
            }
            new PreviewImageDialog()
                .setBitmap(AppUtils.scaleJpegBitmap(originalBitmap, 768, 768, 75))
                .setUseSendIcon(true)
                .setMinCropSize(128)
                .setListener(this::onCameraImageCaptured).showDialog(this);
          } catch (OutOfMemoryError e) {
            showMessageById(R.string.out_of_memory);
          } catch (IOException e) {
            showToastResource(R.string.unexpected_error);
          }
          break;

        case 1:
          try {
            // Gallery results carry the image URI in data; photoFile plays no part here.
            originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            if (Objects.isNull(originalBitmap)) {
              showToastResource(R.string.unexpected_error);
              finish();
              return;
            }
            if (originalBitmap.getHeight() < 128 || originalBitmap.getWidth() < 128) {
              showMessageById(R.string.very_small_photo);
              return;
            }
            new PreviewImageDialog()
                .setBitmap(AppUtils.scaleJpegBitmap(originalBitmap, 768, 768, 75))
                .setUseSendIcon(true)
                .setMinCropSize(128)
                .setListener(this::onGalleryImageSelected).showDialog(this);
          } catch (OutOfMemoryError e) {
            showMessageById(R.string.out_of_memory);
          } catch (IOException e) {
            showToastResource(R.string.unexpected_error);
          }
          break;
      }
    }
  }

  /**
   * The confirmed bitmap is encoded with AppUtils.toJpegBytes using 512, 512 and 75, smaller
   * arguments than the 768 used for the preview.
   */
  private void onCameraImageCaptured(Bitmap bitmap) {
    sendImageMessage(AppUtils.toJpegBytes(bitmap, 512, 512, 75));
  }

  private void onGalleryImageSelected(Bitmap bitmap) {
    sendImageMessage(AppUtils.toJpegBytes(bitmap, 512, 512, 75));
  }

  /**
   * Order matters. conversation must be read before initViews and the Realm query. messages must
   * be loaded and sorted before setupMessageList and before lastMessageId is set, because the
   * first fetch in onResume sends that id.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_conversation);

    conversation = (model.Conversation) getIntent().getSerializableExtra("conversation");
    pendingFriendIds = getIntent().getLongArrayExtra("pending_friends_ids");
    currentUserId = AppController.preferences.getLong("user_id", 0L);

    initViews();

    Realm realm = Realm.getDefaultInstance();
    RealmResults<Message> realmMessages = realm.where(Message.class)
        .equalTo(Message.CONVERSATION_ID, conversation.getId())
        .findAll();
    messages.clear();
    for (Message extractedMessage : realmMessages) {
      ChatMessage message = new ChatMessage(
          extractedMessage.getId(),
          extractedMessage.getConversationId(),
          extractedMessage.getOwnerId(),
          extractedMessage.getText(),
          extractedMessage.getImage(),
          extractedMessage.getTime()
      );
      messages.add(message);
    }

    // An empty cache means the conversation has no local row yet, so one is written now. Above 150
    // cached messages, trimOldMessages runs with i equal to the count minus 100. For example, with
    // 180 messages, i is 80, and messages with an id below that of realm result 80 are deleted.
    // The in-memory list keeps all 180 for this session.
    if (messages.size() == 0) {
      realm.executeTransaction(this::saveConversationToRealm);
    } else if (messages.size() > 150) {
      int i = messages.size() - 100;
      realm.executeTransaction(r -> trimOldMessages(realmMessages, i, r));
    }

    realm.close();
    if (messages.size() > 0) {
      sortMessages(messages);
      lastMessageId = messages.get(messages.size() - 1).getId();
    } else {
      lastMessageId = 0;
    }
    setupMessageList();

    // the camera may have been open while this screen was recreated
    if (savedInstanceState != null) {
      photoFile = (File) savedInstanceState.getSerializable("photo_file");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("photo_file", photoFile);
  }

  /**
   * lastSeenCall, complainCall and blockCall are cancelled only here, not in openUserProfile.
   */
  @Override
  protected void onDestroy() {
    if (lastSeenCall != null) lastSeenCall.cancel();
    if (fetchMessagesCall != null) fetchMessagesCall.cancel();
    if (sendMessageCall != null) sendMessageCall.cancel();
    if (addFriendCall != null) addFriendCall.cancel();
    if (deleteCall != null) deleteCall.cancel();
    if (complainCall != null) complainCall.cancel();
    if (blockCall != null) blockCall.cancel();
    super.onDestroy();
  }

  // Reloads messages when an event of type 2 arrives for this conversation and nothing is in flight.
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ConversationEvent event) {
    if (event.getType() != 2) {
      return;
    }
    if (event.getConversationId() != conversation.getId()) {
      return;
    }
    // A fetch already running is not restarted, and an event during a send is dropped rather than
    // deferred.
    if (!sending) {
      if (!loadingMessages) loadMessages();
    }
  }

  /**
   * Stops polling and event delivery, then stores the current input as the draft for this
   * conversation id, even when it is empty. initViews restores it next time.
   */
  @Override
  protected void onPause() {
    if (refreshTimer != null) {
      refreshTimer.cancel();
      refreshTimer = null;
    }
    AppController.conversationVisible = false;
    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    AppController.draftsByConversation.put(conversation.getId(), messageInput.getText().toString());
    super.onPause();
  }

  /**
   * On every resume, it marks the conversation visible and replaces the unread-count map for all
   * conversations. It then connects the socket, fetches messages after lastMessageId, and starts
   * polling if no timer exists.
   */
  @Override
  protected void onResume() {
    super.onResume();

    AppController.conversationVisible = true;
    // EventBus throws if the same subscriber registers twice. The isRegistered check guards
    // returns where onPause did not run after openUserProfile had already unregistered.
    if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
      org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }
    AppController.unreadCountsByConversation = new LongSparseArray<>();
    SocketConnector.connect(this);

    loadMessages();
    try {
      // startService can throw IllegalStateException when the app is not allowed to start a
      // background service. The exception is swallowed, and the chat still works through fetches.
      startService(new Intent(getBaseContext(), ChatSocketService.class));
    } catch (IllegalArgumentException | IllegalStateException ignore) {
    }

    if (refreshTimer == null) {
      startLastSeenPolling();
    }
  }

  private void scrollToBottom() {
    messagesView.scrollToPosition(messages.size() - 1);
  }

  /**
   * Only an upward move of the bottom edge triggers the scroll. It is posted 50 ms later instead
   * of running inside the layout callback.
   */
  private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    if (bottom < oldBottom) {
      messagesView.postDelayed(this::scrollToBottom, 50);
    }
  }

  /**
   * Long.compare orders by ascending id without the overflow that subtracting two long ids could
   * cause. Message times play no part in the order.
   */
  private static int compareMessages(ChatMessage o1, ChatMessage o2) {
    return Long.compare(o1.getId(), o2.getId());
  }

  private void sortMessages(List<ChatMessage> messages) {
    Collections.sort(messages, (o1, o2) -> compareMessages(o1, o2));
  }

  private void onAddFriendClicked(View v) {
    sendFriendRequest();
  }

  private static void onEmojiClicked(com.vanniktech.emoji.EmojiPopup popup, View v) {
    popup.toggle();
  }

  private void onBackButtonClicked(View v) {
    onBackPressed();
  }
}
