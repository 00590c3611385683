/*
 * Keeps an ordered list of CustomRadioButton objects and reports which one is checked; the checked
 * state is read from the buttons themselves.
 */
package pt.beware.surveys.misc;

import java.util.ArrayList;

public class CustomRadioGroup {

private ArrayList<CustomRadioButton> buttons = new ArrayList<CustomRadioButton>();
	
	/**
	 * Replaces the list with the one passed in, so later addButton calls add to the caller's list.
	 */
	public void setButtons(ArrayList<CustomRadioButton> buttons) {
		this.buttons = buttons;
	}
	
	public ArrayList<CustomRadioButton> getButtons() {
		return buttons;
	}

	public void addButton(CustomRadioButton button) {
		buttons.add(button);
	}

	public void addButton(int id, String text) {
		CustomRadioButton button = new CustomRadioButton(id, text);
		buttons.add(button);
	}
	
	public void setChecked(int id) {
		
	}
	
	/**
	 * Returns the id of the first checked button in insertion order, so if several are checked the
	 * earliest wins. Returns -1 when none is checked or the list is empty.
	 */
	public int getCheckedId() {
		for(CustomRadioButton button : buttons) {
			if(button.isChecked()) {
				return button.getId();
			}
		}
		// no button checked
		return -1;
	}
}
