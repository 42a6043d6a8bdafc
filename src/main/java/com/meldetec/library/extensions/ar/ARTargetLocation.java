/*
 * Carries a POI's offset in longitude and latitude degrees and the group number the item is listed
 * in.
 */
package com.meldetec.library.extensions.ar;

/**
 * Where a panorama places one POI: an offset of its location (degrees of longitude and latitude)
 * and the group the item is listed in.
 */
public class ARTargetLocation {

    private final float offsetX;
    private final float offsetY;
    /**
     * Read by ARItem.getGroup and used by the minicard to limit navigation to one group.
     */
    private final int group;

    public ARTargetLocation(float offsetX, float offsetY, int group) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.group = group;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getGroup() {
        return group;
    }
}
