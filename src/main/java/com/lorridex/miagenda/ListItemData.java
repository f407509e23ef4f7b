/*
 * Holds an icon drawable, a title and a subtitle for one list row, with plain getters and setters
 * and no checks on the values.
 */
package com.lorridex.miagenda;

import android.graphics.drawable.Drawable;

class ListItemData {

	private Drawable icon;
	private String title;
	private String subtitle;

    public Drawable getIcon() {
		return icon;
	}

	String getSubtitle(){
		return subtitle;
	}

    public String getTitle() {
		return title;
	}

    public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	void setSubtitle(String subtitle){
		this.subtitle=subtitle;
	}

    public void setTitle(String title) {
		this.title = title;
	}
	
}
