/*
 * Immutable label and icon pair whose toString returns the label; a null icon throws
 * NullPointerException on unboxing.
 */
package com.peldatix.greenbook.safetyapp.object_models;

public class PickerItemModel {
    public final String text;
    public final int icon;

    public PickerItemModel(String text, Integer icon) {
        this.text = text;
        this.icon = icon;
    }
    @Override
    public String toString() {
        return text;
    }
}
