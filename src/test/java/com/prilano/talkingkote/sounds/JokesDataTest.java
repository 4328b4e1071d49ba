/*
 * Robolectric tests of the shared JokesData singleton: each test writes or deletes
 * sounds/sounds.json under the app's external files dir, calls read, then checks the opened and
 * closed counts, picks from named lists, and the file that opening a closed joke rewrites. All
 * tests share one path and one INSTANCE, so each test rebuilds the file and calls read first.
 */
package com.prilano.talkingkote.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JokesDataTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final JokesData jokes = JokesData.INSTANCE;

    @Test
    public void openingAClosedJokeMovesItAndRewritesTheFile() throws Exception {
        File file = new File(context.getExternalFilesDir(null), "sounds/sounds.json");
        file.getParentFile().mkdirs();
        // The entry q.ogg has no "opened" key, and the checks at 36 and 44 expect it to be left
        // out of "paid".
        Files.writeString(file.toPath(), "{\"base\": [{\"name\": \"a.ogg\", \"opened\": true},"
                + " {\"name\": \"b.ogg\", \"opened\": false}],"
                + " \"paid\": [{\"name\": \"p.ogg\", \"opened\": true}, {\"name\": \"q.ogg\"}],"
                + " \"thanks1\": [], \"thanks2\": []}");

        jokes.read(context);
        assertEquals(1, jokes.getOpenedJokesCount());
        assertEquals(1, jokes.getClosedJokesCount());
        assertEquals("p.ogg", jokes.getRandomJokeFrom("paid").getName());

        // b.ogg is the only closed joke, so the random pick is certain; once it is opened none
        // remain, hence null next.
        assertEquals("b.ogg", jokes.getRandomClosedJokeAndOpen().getName());
        assertEquals(2, jokes.getOpenedJokesCount());
        assertNull(jokes.getRandomClosedJokeAndOpen());

        JSONObject saved = new JSONObject(Files.readString(file.toPath()));
        // Index 1 of "base" is b.ogg, which must now be saved as opened.
        assertEquals(true, saved.getJSONArray("base").getJSONObject(1).getBoolean("opened"));
        assertEquals(1, saved.getJSONArray("paid").length());
        // Reading again from disk shows the change was written to the file as well as held in
        // memory.
        jokes.read(context);
        assertEquals(2, jokes.getOpenedJokesCount());
        assertEquals(0, jokes.getClosedJokesCount());
    }

    @Test
    public void openingAClosedJokeWithAListMissingKeepsTheOtherLists() throws Exception {
        File file = new File(context.getExternalFilesDir(null), "sounds/sounds.json");
        file.getParentFile().mkdirs();
        // There is no "paid" key here, and the rewrite must still keep "thanks1".
        Files.writeString(file.toPath(), "{\"base\": [{\"name\": \"b.ogg\", \"opened\": false}],"
                + " \"thanks1\": [{\"name\": \"t.ogg\", \"opened\": true}], \"thanks2\": []}");
        jokes.read(context);
        assertEquals("b.ogg", jokes.getRandomClosedJokeAndOpen().getName());
        assertEquals("t.ogg", jokes.getRandomJokeFrom("thanks1").getName());
        assertEquals(1, new JSONObject(Files.readString(file.toPath())).getJSONArray("thanks1").length());
    }

    @Test
    public void missingFileLeavesEmptyLists() {
        new File(context.getExternalFilesDir(null), "sounds/sounds.json").delete();
        jokes.read(context);
        assertEquals(0, jokes.getOpenedJokesCount());
        // Empty lists are expected to give null, not throw.
        assertNull(jokes.getRandomJoke());
        assertNull(jokes.getRandomJokeFrom("paid"));
    }
}
