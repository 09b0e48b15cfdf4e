/*
 * Shows the stored notification records as a list, with an empty-state view when there are none,
 * and lets the user delete all of them after confirming. onCreate builds the list through
 * refreshNotifications, wires the back and clear buttons, and resets the app-wide new-notification
 * flag. Clearing deletes the records in one Realm transaction and then rebuilds the screen. Each
 * method that reads or writes opens its own default Realm instance and closes it before it
 * finishes.
 */
package com.lantafen;

import adapter.NotificationsAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.app.AppController;

import db.NotificationRecord;

import app.dialog.ConfirmationDialog;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.NotificationItem;

import app.util.AppUtils;

public class NotificationsActivity extends BaseActivity {

    /**
     * Deletes every NotificationRecord in a single transaction. The refresh runs after the Realm
     * is closed and finds no records, so the screen switches to the no-data view.
     */
    private void clearAllNotifications() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<NotificationRecord> results = realm.where(NotificationRecord.class).findAll();
                results.deleteAllFromRealm();
            }
        });
        realm.close();
        refreshNotifications();
    }

    private void refreshNotifications() {
        LinearLayout no_data_alert = findViewById(R.id.no_data_alert);
        RecyclerView rv = findViewById(R.id.rv_notifications);

        Realm realm = Realm.getDefaultInstance();

        RealmResults<NotificationRecord> results = realm.where(NotificationRecord.class).findAll();

        // The Realm is closed before the early return, so this empty-store path does not leave an
        // instance open.
        if (results.size() == 0) {
            realm.close();
            rv.setVisibility(View.GONE);
            no_data_alert.setVisibility(View.VISIBLE);
            return;
        }

        List<NotificationItem> data = new ArrayList<>();

        // Records are copied into plain NotificationItem objects while the Realm is still open,
        // because Realm-managed objects cannot be read after close.
        for (NotificationRecord item: results) {
            data.add(new NotificationItem(
                    item.getId(),
                    item.getMessage(),
                    AppUtils.formatChatDate(this, item.getDate())
            ));
        }

        realm.close();

        // Newest notifications first
        Collections.reverse(data);

        // A new adapter is built on every refresh instead of updating the existing one.
        NotificationsAdapter adapter = new NotificationsAdapter(data);
        rv.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        rv.setVisibility(View.VISIBLE);
        no_data_alert.setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // This must come after setContentView, because refreshNotifications looks up its views by
        // id.
        refreshNotifications();
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only from the dialog's confirm callback, never from the button
                // tap itself.
                new ConfirmationDialog()
                        .withMessage(getString(R.string.clear_ask))
                        .withConfirmListener(new ConfirmationDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                clearAllNotifications();
                            }
                        })
                        .showIn(NotificationsActivity.this);
            }
        });
        // Notifications have now been seen
        AppController.hasNewNotification = false;
    }
}
