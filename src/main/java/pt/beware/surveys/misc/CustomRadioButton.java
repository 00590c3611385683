package pt.beware.surveys.misc;

/**
 * One option of a CustomRadioGroup: an id and a text, unchecked when made.
 */
public class CustomRadioButton {

    private int id;
    private String text;
    private boolean checked;

    public CustomRadioButton(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }
}
