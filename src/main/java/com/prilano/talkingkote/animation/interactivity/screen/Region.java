package com.prilano.talkingkote.animation.interactivity.screen;

import java.util.List;

/**
 * A named touch region made of grid rects.
 */
public class Region {

    private String name;
    private List<Rect> rects;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }
}
