/*
 * Routes the choices made in the profile picture options dialog back to the owning
 * ProfileFragment. Gallery opens the picker with request code 3. Camera opens capture with code 2
 * once camera permission is held. Delete first asks for confirmation, then removes the avatar.
 */
package app.browse;

import com.lantafen.R;

import app.dialog.ChangeProfilePictureOptionsDialog;
import app.dialog.ConfirmationDialog;

import helpers.PermissionHelper;

class AvatarOptionsHandler implements ChangeProfilePictureOptionsDialog.ProfilePictureOptionsListener {
    final ProfileFragment fragment;

    AvatarOptionsHandler(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGallerySelected() {
        fragment.openGallery(3);
    }

    @Override
    public void onCameraSelected() {
        // Request code 2 makes onActivityResult treat the capture as a new profile picture;
        // without permission, only the permission request is made.
        if (PermissionHelper.hasCameraPermission(fragment.activity))
            fragment.openCamera(2);
        else
            PermissionHelper.requestCameraPermission(fragment.activity);
    }

    @Override
    public void onDeleteSelected() {
        new ConfirmationDialog()
                .withMessage(fragment.getString(R.string.delete_ask))
                .withConfirmListener(this::confirmRemoveAvatar)
                .showIn(fragment.activity);
    }

    private void confirmRemoveAvatar() {
        fragment.removeAvatar();
    }
}
