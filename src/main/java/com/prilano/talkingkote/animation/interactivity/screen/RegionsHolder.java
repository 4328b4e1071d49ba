/*
 * Holds two maps, set and read through plain accessors: Region objects keyed by grid cell number,
 * and Gesture objects keyed by Gesture.Type. Setters keep the given maps, not copies, and getters
 * return them.
 */
package com.prilano.talkingkote.animation.interactivity.screen;

import java.util.Map;

/**
 * Touch regions by cell number, and gestures by type.
 */
public class RegionsHolder {

    private Map<Integer, Region> regions;
    private Map<Gesture.Type, Gesture> gestures;

    public Map<Integer, Region> getRegions() {
        return regions;
    }

    public void setRegions(Map<Integer, Region> regions) {
        this.regions = regions;
    }

    public Map<Gesture.Type, Gesture> getGestures() {
        return gestures;
    }

    public void setGestures(Map<Gesture.Type, Gesture> gestures) {
        this.gestures = gestures;
    }
}
