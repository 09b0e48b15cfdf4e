package model;

/**
 * One onboarding slide: texts, a background image, a vector symbol and a background color, each
 * given as a resource id.
 */
public class WelcomeSlide {

    private final String title;
    private final String description;
    private final int imageResId;
    private final int vectorResId;
    private final int backgroundColorResId;

    public WelcomeSlide(String title, String description, int imageResId, int vectorResId, int backgroundColorResId) {
        this.title = title;
        this.description = description;
        this.imageResId = imageResId;
        this.vectorResId = vectorResId;
        this.backgroundColorResId = backgroundColorResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getVectorResId() {
        return vectorResId;
    }

    public int getBackgroundColorResId() {
        return backgroundColorResId;
    }
}
