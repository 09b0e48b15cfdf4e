/*
 * Routes the profile options menu to the profile screen: blocking first asks for confirmation,
 * reporting first collects a reason, and each confirmed choice calls the matching activity method.
 */
package com.lantafen;

import app.dialog.ConfirmationDialog;
import app.dialog.ReportDialog;
import app.dialog.ShowProfileOptionsDialog;

class OptionsCallback implements ShowProfileOptionsDialog.OnProfileOptionListener {

    final ShowProfileActivity profileActivity;

    @Override
    public void onBlock() {
        new ConfirmationDialog().withMessage(profileActivity.getString(R.string.block_ask))
                .withConfirmListener(() -> confirmBlock()).showIn(profileActivity);
    }

    @Override
    public void onReport() {
        new ReportDialog().setListener(reason -> confirmReport(reason)).showDialog(profileActivity);
    }

    OptionsCallback(ShowProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }

    /**
     * Runs only from the confirmation dialog's confirm listener, so blockUser is never sent
     * unconfirmed.
     */
    private void confirmBlock() {
        profileActivity.blockUser();
    }

    private void confirmReport(String reason) {
        profileActivity.reportUser(reason);
    }
}
