package net.jalrono.base.items;

/**
 * A list row; type is the adapter's view type.
 */
public class PresentationModel {
    public final int type;

    public PresentationModel(int type) {
        this.type = type;
    }
}
