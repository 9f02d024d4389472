/*
 * Pairs an int image value with a component name string; both are set in the constructor and are
 * read through getters.
 */
package com.obrorex.prod.Model;

public class AppIconModel {
    int image;
    String componentName;

    public AppIconModel(int image, String componentName) {
        this.image = image;
        this.componentName = componentName;
    }

    public int getImage() {
        return image;
    }

    public String getComponentName() {
        return componentName;
    }
}
