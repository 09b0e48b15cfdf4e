package model;

/**
 * A received gift with the number of times it was received.
 */
public class GiftSummary {

    private final long id;
    private final String image;
    private final int count;

    public GiftSummary(long id, String image, int count) {
        this.id = id;
        this.image = image;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getCount() {
        return count;
    }
}
