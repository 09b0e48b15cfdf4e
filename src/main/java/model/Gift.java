package model;

/**
 * A gift: a catalogue entry with its price, or a received one. image is a server path such as
 * "/uploads/gift/image/7/rose.png".
 */
public class Gift {

    private final long id;
    private final String image;
    private int price;

    public Gift(long id, String image) {
        this.id = id;
        this.image = image;
    }

    public Gift(long id, String image, int price) {
        this(id, image);
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    /**
     * The price in tokens; 0 for a received gift, which is built without one.
     */
    public int getPrice() {
        return price;
    }
}
