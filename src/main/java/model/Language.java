package model;

/**
 * A spoken language and whether it is selected in a picker.
 */
public class Language {

    private final int id;
    private final String name;
    private boolean selected;

    public Language(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
