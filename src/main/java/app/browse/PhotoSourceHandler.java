/*
 * Routes the attachment image source dialog's choices to the ProfileFragment. Camera uses request
 * code 0 once permission is held, and gallery uses code 1, so onActivityResult adds the result as
 * a profile attachment.
 */
package app.browse;

import app.dialog.AddProfileAttachmentImageOptionsDialog;

import helpers.PermissionHelper;

class PhotoSourceHandler implements AddProfileAttachmentImageOptionsDialog.OnAttachmentOptionListener {
    final ProfileFragment fragment;

    PhotoSourceHandler(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCameraSelected() {
        if (PermissionHelper.hasCameraPermission(fragment.activity))
            fragment.openCamera(0);
        else
            PermissionHelper.requestCameraPermission(fragment.activity);
    }

    @Override
    public void onGallerySelected() {
        fragment.openGallery(1);
    }
}
