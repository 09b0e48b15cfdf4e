/*
 * Receives the choices made in ConversationOptionsDialog and forwards them to the activity. Block
 * and end first ask for confirmation through ConfirmationDialog, while report first collects a
 * reason through ReportDialog.
 */
package com.lantafen;

import app.dialog.ConfirmationDialog;
import app.dialog.ConversationOptionsDialog;
import app.dialog.ReportDialog;

class OptionsListener implements ConversationOptionsDialog.ConversationOptionsListener {

  /**
   * The activity passed to the constructor; every confirmed action calls back into it.
   */
  final ConversationActivity activity;

  @Override
  public void onBlock() {
    new ConfirmationDialog().withMessage(activity.getString(R.string.block_ask))
        .withConfirmListener(this::blockConversation).showIn(activity);
  }

  private void blockConversation() {
    activity.blockUser();
  }

  @Override
  public void onReport() {
    new ReportDialog().setListener(this::reportConversation).showDialog(activity);
  }

  private void reportConversation(String reason) {
    activity.reportConversation(reason);
  }

  @Override
  public void onEnd() {
    new ConfirmationDialog().withMessage(activity.getString(R.string.end_conversation_alert))
        .withConfirmListener(this::deleteConversation).showIn(activity);
  }

  private void deleteConversation() {
    activity.deleteConversation();
  }
  
  OptionsListener(ConversationActivity activity) {
    this.activity = activity;
  }
}
