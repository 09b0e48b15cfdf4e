package model;

/**
 * A stored notification ready for display; date is already formatted.
 */
public class NotificationItem {

    private final long id;
    private final String message;
    private final String date;

    public NotificationItem(long id, String message, String date) {
        this.id = id;
        this.message = message;
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }
}
