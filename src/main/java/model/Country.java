package model;

/**
 * A country with its flag and whether it is selected in a picker.
 */
public class Country {

    private final int id;
    private final String name;
    private final Integer flagKey;
    private boolean selected;

    /**
     * flagKey is the flag drawable id (the key of AppController.drawableCache), null for a
     * country without a flag.
     */
    public Country(int id, String name, Integer flagKey, boolean selected) {
        this.id = id;
        this.name = name;
        this.flagKey = flagKey;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getFlagKey() {
        return flagKey;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
