/*
 * Realm model holding an id, message text and date. Values are set only through the three-argument
 * constructor and read through getters.
 */
package db;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * A notification stored in Realm, read by the notifications screen.
 */
public class NotificationRecord extends RealmObject {

    /**
     * Ids must be unique among stored records, because Realm refuses a second plain insert with
     * the same primary key.
     */
    @PrimaryKey
    private long id;

    private String message;

    private Date date;

    /**
     * Realm needs a public no-argument constructor to create instances when it reads records.
     */
    public NotificationRecord() {
    }

    public NotificationRecord(long id, String message, Date date) {
        this.id = id;
        this.message = message;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }
}
