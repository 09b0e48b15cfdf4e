/*
 * Lets the user choose a profile picture from the gallery or the camera, preview it and upload it
 * with progress. The camera writes to a timestamped file under AppController.imagesPath, and its
 * URI is granted to every capture app. onActivityResult reads either that file (request 0) or the
 * picked URI (request 1), rejects images under 256 px on either side, and opens a preview.
 * Confirming the preview compresses the image and uploads it as multipart. The firstUpload flag
 * decides whether leaving shows a recommendation first or goes straight to the main screen.
 */
package com.lantafen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.PreviewProfilePictureDialog;
import app.dialog.ProgressDialog;
import app.util.AppUtils;
import app.util.ProgressRequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import helpers.PermissionHelper;

import navigation.TargetScreen;

public class UploadProfilePictureActivity extends BaseActivity {

    /**
     * Its setProgress is fed by the request body while the upload runs.
     */
    private final ProgressDialog loadingDialog = ProgressDialog.newInstance();

    /**
     * True until an upload succeeds or the recommendation has been shown once; proceedAfterUpload
     * reads it to pick its branch.
     */
    private boolean firstUpload = true;
    /**
     * Kept in a field, and in the saved state, because onActivityResult must read the same file
     * the camera wrote to, even in a screen recreated while the camera was open.
     */
    private File pendingPhotoFile;

    /**
     * Form field "profile_picture" with filename "pp.jpg"; ProgressRequestBody reports progress to
     * the dialog through setProgress.
     */
    private void uploadPhoto(byte[] source) {
        MultipartBody.Part body = MultipartBody.Part.createFormData("profile_picture", "pp.jpg",
                new ProgressRequestBody(source, "image", loadingDialog::setProgress));

        loadingDialog.showDialog(this);
        ApiServices.getProfileApi().uploadProfilePicture(body)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The loader is dismissed before any branch, so error dialogs and the next
                        // screen never appear under it.
                        loadingDialog.dismissAllowingStateLoss();
                        if (response.code() == 200) {

                            JsonObject responseObject = response.body();
                            //update profile picture
                            AppController.preferences.edit()
                                    .putString("profile_picture",
                                            "/uploads/user/profile_picture/"
                                                    + AppController.preferences.getLong("user_id", 0)
                                                    + "/" + responseObject.get("profile_picture").getAsString()).apply();
                            // Cleared before proceedAfterUpload so that a successful upload goes
                            // straight to MainActivity without the recommendation.
                            firstUpload = false;
                            proceedAfterUpload();

                        } else if (response.code() == 401) {
                            handleUnauthorized();
                        } else {
                            AppUtils.showDialog(UploadProfilePictureActivity.this,
                                    ConnectionErrorDialog.MODE_OKAY_ONLY);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        loadingDialog.dismissAllowingStateLoss();
                        AppUtils.showDialog(UploadProfilePictureActivity.this,
                                ConnectionErrorDialog.MODE_OKAY_ONLY);

                    }
                });
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            // Request code 1 marks a gallery pick in onActivityResult; with no gallery app a toast
            // is shown instead.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            showToastResource(R.string.not_found_gallery);
        }
    }

    /**
     * The directory is created if needed. The file name follows the pattern yyyyMMdd_HHmmss in
     * local time, so two captures within the same second reuse one name.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = AppController.imagesPath;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String strDate = dateFormat.format(date);
        pendingPhotoFile = new File(file, strDate + ".jpg");
        Uri cameraOutputUri = AppUtils.getFileUri(this, pendingPhotoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
        // The camera app writes to a URI owned by this app, so read and write access is granted to
        // every activity that can handle the capture intent. The grant is revoked after the result
        // is read.
        List<ResolveInfo> resInfoList = this.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, cameraOutputUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        }
        // If no camera app resolves, nothing is started, but pendingPhotoFile stays set.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Both the camera and gallery paths compress through toJpegBytes with 512, 512 and quality 70
     * before uploading.
     */
    private void onCameraPhotoCaptured(Bitmap bitmap) {
        byte[] source = AppUtils.toJpegBytes(bitmap, 512, 512, 70);
        uploadPhoto(source);
    }

    private void onGalleryPhotoSelected(Bitmap bitmap) {
        byte[] source = AppUtils.toJpegBytes(bitmap, 512, 512, 70);
        uploadPhoto(source);
    }

    private void onGalleryClicked(View v) {
        openGallery();
    }

    private void onCameraClicked(View v) {
        // Without permission only the request is made; this code does not open the camera
        // afterwards.
        if (PermissionHelper.hasCameraPermission(this)) {
            openCamera();
        } else {
            PermissionHelper.requestCameraPermission(this);
        }
    }

    /**
     * With no successful upload, the first close or back shows the recommendation and clears the
     * flag, so the next close or back opens MainActivity on HOME and finishes this screen.
     */
    private void proceedAfterUpload() {
        if (firstUpload) {
            showMessageDialog(getString(R.string.profile_picture_recommend));
            firstUpload = false;
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("target_screen", TargetScreen.HOME);
            startActivity(intent);
            finish();
        }
    }


    private void onCloseClicked(View v) {
        proceedAfterUpload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled capture or pick, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // The URI is rebuilt from pendingPhotoFile, which onCreate restores if the
                        // screen was recreated while the camera was open.
                        Uri cameraUri = AppUtils.getFileUri(this, pendingPhotoFile);
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), cameraUri);
                        this.revokeUriPermission(cameraUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        if (bitmap == null) {
                            showMessageById(R.string.unexpected_error);
                        } else if (bitmap.getHeight() < 256 || bitmap.getWidth() < 256) {
                            showMessageById(R.string.very_small_photo);
                        } else {
                            new PreviewProfilePictureDialog()
                                    .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                                    .setListener(this::onCameraPhotoCaptured).showDialog(this);
                        }
                    } catch (OutOfMemoryError e) {
                        showMessageById(R.string.out_of_memory);
                    } catch (IOException e) {
                        // A failure to read the file is passed to fail().
                        fail();
                    }
                    break;


                case 1:
                    // A gallery pick returns the chosen image's URI in the result intent.
                    Uri photoUri = data.getData();
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                        if (bitmap == null) {
                            showMessageById(R.string.unexpected_error);
                        } else if (bitmap.getHeight() < 256 || bitmap.getWidth() < 256) {
                            showMessageById(R.string.very_small_photo);
                        } else {
                            new PreviewProfilePictureDialog()
                                    .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                                    .setListener(this::onGalleryPhotoSelected).showDialog(this);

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_profile_picture);

        findViewById(R.id.gallery).setOnClickListener(v -> onGalleryClicked(v));
        findViewById(R.id.camera).setOnClickListener(v -> onCameraClicked(v));
        findViewById(R.id.close).setOnClickListener(v -> onCloseClicked(v));

        if (savedInstanceState != null) {
            pendingPhotoFile = (File) savedInstanceState.getSerializable("pending_photo_file");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("pending_photo_file", pendingPhotoFile);
    }

    /**
     * Back follows the same rules as the close button.
     */
    @Override
    public void onBackPressed() {
        proceedAfterUpload();
    }
}
