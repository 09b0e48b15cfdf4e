package model;

/**
 * A profile photo tile. The no-argument form is the "add photo" tile and has no image.
 */
public class PhotoItem {

    private long id;
    private String image;

    public PhotoItem() {
    }

    public PhotoItem(long id, String image) {
        this.id = id;
        this.image = image;
    }

    public long getId() {
        return id;
    }

    /**
     * A server path, or null for the "add photo" tile.
     */
    public String getImage() {
        return image;
    }
}
