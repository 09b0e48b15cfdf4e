package model;

/**
 * One slide of the premium offer: a description and its vector icon.
 */
public class PremiumAdItem {

    private final String description;
    private final int vectorResId;

    public PremiumAdItem(String description, int vectorResId) {
        this.description = description;
        this.vectorResId = vectorResId;
    }

    public String getDescription() {
        return description;
    }

    public int getVectorResId() {
        return vectorResId;
    }
}
