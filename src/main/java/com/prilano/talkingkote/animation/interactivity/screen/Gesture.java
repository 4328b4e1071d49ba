/*
 * Holds, for one gesture type, which animation code and which animation sequence belong to each
 * region name, with "all" as a possible key. Entries are added by the put methods and read by the
 * controllers through the get methods, which return null for unknown regions.
 */
package com.prilano.talkingkote.animation.interactivity.screen;

import com.prilano.talkingkote.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Gesture {

    public enum Type {
        TOUCH("touch"), TICKLE("tickle"), ROTATE("rotate"), SWIPE_RIGHT("swipe_right"), SWIPE_LEFT("swipe_left"), SWIPE_DOWN("swipe_down");

        @Override
        public String toString() {
            // Returns the lowercase text rather than the constant name, so logs show e.g.
            // "swipe_down".
            return text;
        }

        private String text;

        Type(String text) {
            this.text = text;
        }
    }

    //map <regionName (or all), animationName>
    private Map<String, String> codes = new HashMap<String, String>();
    /**
     * Same keys as codes, but holding sequence names.
     */
    private Map<String, String> sequences = new HashMap<String, String>();
    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void putAnimationCode(String regionname, String animation) {
        // type is null until setType is called, which affects only this log line.
        Log.d("Animation", "Adding animation '%s' to gesture %s, reqion %s", animation, type, regionname);
        // Putting the same region again replaces the earlier animation.
        codes.put(regionname, animation);
    }

    public void putAnimationSequence(String regionname, String animationSequence) {
        Log.d("Animation", "Adding sequence '%s' to gesture %s, reqion %s", animationSequence, type, regionname);
        sequences.put(regionname, animationSequence);
    }

    public String getAnimationCode(String regionname) {
        return codes.get(regionname);
    }

    public String getAnimationSequence(String regionname) {
        return sequences.get(regionname);
    }

}
