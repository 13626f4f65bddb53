/*
 * Pairs a gate name with an optional ImageView icon. The one-argument constructor leaves the icon
 * null, and toString returns the name so any control that renders items by their string form shows
 * it.
 */
package model;

import javafx.scene.image.ImageView;

public class GateGraphicNode {

    private String name;
    private ImageView IconImage;

    public GateGraphicNode(String name, ImageView iconImage) {
        this.name = name;
        IconImage = iconImage;
    }

    public GateGraphicNode(String name) {
        this.name = name;
        IconImage = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImageView getIconImage() {
        return IconImage;
    }

    public void setIconImage(ImageView iconImage) {
        IconImage = iconImage;
    }

    @Override
    public String toString(){
        return this.name;
    }

}
