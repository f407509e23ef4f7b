/*
 * Plain mutable holder pairing a label string with a text string, both null until set.
 */
package com.lorridex.miagenda;

class LabeledText {

	private String label, text;

	public String getLabel() {
		return label;
	}

	public String getText() {
		return text;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}
}
