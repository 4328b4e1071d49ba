/*
 * Parses one animation set XML written to the files directory and checks its types, lists,
 * sequences, gestures and regions, then two reduced files: one that leaves out the optional
 * screens and one that lacks height. getAnimationSet takes the XML path and a base directory that
 * the file paths it returns are prefixed with.
 */
package com.prilano.talkingkote.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.prilano.talkingkote.animation.interactivity.screen.Gesture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AnimationSetTest {

    @Test
    public void readsTypesSequencesGesturesAndRegionsByCell() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File xml = new File(context.getFilesDir(), "set.xml");
        // List b of eat has a non-numeric count, and head's second Rect has no size.
        Files.writeString(xml.toPath(), "<AnimationSet><AnimationAttributes width='320' height='480' listening='l' splash='s' videoSplash='v'/>"
                + "<AnimationTypes><AnimationType name='eat' primaryList='a'><AnimationList name='a' count='3'/>"
                + "<AnimationList name='b' count='x'/></AnimationType>"
                + "<AnimationType name='tail' primaryList='a'><AnimationList name='a' count='2'/></AnimationType></AnimationTypes>"
                + "<Gestures><Gesture name='touch'><Animation region='head' type='eat'/><Animation type='tail'/></Gesture>"
                + "<Gesture name='tickle'><Animation sequence='both'/></Gesture></Gestures>"
                + "<Regions><Region name='head'><Rect x='1' y='0' width='2' height='2'/><Rect x='9' y='3'/></Region>"
                + "<Region name='belly'><Rect x='2' y='1' width='1' height='2'/></Region></Regions>"
                + "<AnimationSequences><AnimationSequence name='both'><Animation type='eat'/><Animation type='tail'/>"
                + "</AnimationSequence></AnimationSequences></AnimationSet>");

        AnimationSet set = AnimationSet.getAnimationSet(context, xml.getAbsolutePath(), "/base");

        // Only list a survives for eat; b's count 'x' drops it.
        assertEquals(1, set.getAnimationType("eat").getAnimationListSize());
        // Frame paths are base, type, list and a three-digit frame number.
        assertEquals("/base/tail/a/%03d.jpg", set.getAnimationType("tail").getPrimaryAnimationList().getPathFormat());
        assertEquals(List.of("eat", "tail"), set.getAnimationSequence("both"));
        Map<Gesture.Type, Gesture> gestures = set.getGestures();
        assertEquals("eat", gestures.get(Gesture.Type.TOUCH).getAnimationCode("head"));
        // An Animation with no region is keyed by "all".
        assertEquals("tail", gestures.get(Gesture.Type.TOUCH).getAnimationCode("all"));
        assertEquals("both", gestures.get(Gesture.Type.TICKLE).getAnimationSequence("all"));
        // head: columns 1-2 of rows 0-1 (its rect without a size is dropped); belly, read later, takes 12
        Map<Integer, String> cells = new TreeMap<>();
        for (var e : set.getRegions().entrySet()) {
            cells.put(e.getKey(), e.getValue().getName());
        }
        // Cells are numbered row * 10 + column: head's rect at x=1 y=0, 2 by 2, covers 1, 2, 11
        // and 12, and belly's at x=2 y=1, 1 by 2, covers 12 and 22.
        assertEquals(Map.of(1, "head", 2, "head", 11, "head", 12, "belly", 22, "belly"), cells);

        // optional screens may be left out
        Files.writeString(xml.toPath(), "<AnimationSet><AnimationAttributes width='1' height='2' splash='s'/></AnimationSet>");
        set = AnimationSet.getAnimationSet(context, xml.getAbsolutePath(), "/base");
        // The splash file name is joined to the base.
        assertEquals("/base/s", set.getSplashScreenPath());
        assertNull(set.getListeningScreenPath());

        Files.writeString(xml.toPath(), "<AnimationSet><AnimationAttributes width='1'/></AnimationSet>");
        // Without height no set is built and null comes back.
        assertNull(AnimationSet.getAnimationSet(context, xml.getAbsolutePath(), "/base"));
    }
}
