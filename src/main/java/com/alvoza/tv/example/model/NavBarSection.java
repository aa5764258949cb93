package com.alvoza.tv.example.model;

/**
 * An entry of the left navigation bar: title and icons are resource ids.
 */
public class NavBarSection {
    private int title;
    private int iconNormal;
    private int iconSelected;

    public int getTitle() {
        return title;
    }

    public void setTitle(int title) {
        this.title = title;
    }

    public int getIconNormal() {
        return iconNormal;
    }

    public void setIconNormal(int iconNormal) {
        this.iconNormal = iconNormal;
    }

    public int getIconSelected() {
        return iconSelected;
    }

    public void setIconSelected(int iconSelected) {
        this.iconSelected = iconSelected;
    }
}
