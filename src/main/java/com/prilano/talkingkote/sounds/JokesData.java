/*
 * Loads the sound catalogue from sounds/sounds.json in the app's external files folder, splits the
 * base entries into opened and closed lists, and keeps three named lists. Random pickers draw from
 * these lists, and opening a closed entry moves it and rewrites the whole file from memory. read
 * must run before any other method, because until then the lists are null. A read failure leaves
 * the lists empty or partly filled. A click counter and a play-pending flag are kept as plain
 * shared state.
 */
package com.prilano.talkingkote.sounds;

import android.content.Context;

import com.prilano.talkingkote.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum JokesData {
	
	INSTANCE;
	
	private static final String FILE_NAME = "sounds/sounds.json";

	private static final String TAG = JokesData.class.getSimpleName();
	
	private List<Joke> mOpenedJokes;
	private List<Joke> mClosedJokes;
	private List<Joke> mAllJokes;
	private Map<String, List<Joke>> mJokeLists;
	
	private Context mContext;
	
	private int mClicks = 0;
	
	private boolean mNeedToPlayJoke = false;

	/**
	 * Each call rebuilds every list from the file; the click count and the pending flag keep their
	 * values.
	 */
	public void read(Context context) {
		
		this.mContext = context;
		
		this.mOpenedJokes = new ArrayList<Joke>();
		this.mClosedJokes = new ArrayList<Joke>();
		this.mAllJokes = new ArrayList<Joke>();
		this.mJokeLists = new HashMap<String, List<Joke>>();
		
		try {
			String json = readFile(new File(this.mContext.getExternalFilesDir(null), JokesData.FILE_NAME));
			JSONObject data = new JSONObject(json);

			JSONArray baseOfSounds = data.getJSONArray("base");
			
			for (int i = 0; i < baseOfSounds.length(); i++) {
				Joke joke = new Joke(baseOfSounds.getJSONObject(i));
				if (joke.isOpened()) {
					mAllJokes.add(joke);
					mOpenedJokes.add(joke);
				} else {
					mAllJokes.add(joke);
					mClosedJokes.add(joke);
				}
			}
			
			// A missing list key gives an empty list. The named lists keep only opened entries.
			mJokeLists.put("paid", getJokeList(data, "paid"));
			mJokeLists.put("thanks1", getJokeList(data, "thanks1"));
			mJokeLists.put("thanks2", getJokeList(data, "thanks2"));
			
		} catch (IOException e) {
			Log.e(TAG, "IO Exception: ", e);
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception: ", e);
		}
	}
	
	public int getOpenedJokesCount() {
		return this.mOpenedJokes.size();
	}
	
	public int getClosedJokesCount() {
		return this.mClosedJokes.size();
	}
	
	public int getClicks() {
		return this.mClicks;
	}

	public Joke getRandomOpenedJoke() {
		int jokesCount = this.getOpenedJokesCount();
		// A fresh Random is made per call, and nextInt(n) returns 0..n-1, so a count of 3 picks
		// index 0, 1 or 2.
		return jokesCount == 0 ? null : this.mOpenedJokes.get(new Random().nextInt(jokesCount));
	}

	public Joke getRandomClosedJokeAndOpen() {
		int jokesCount = this.getClosedJokesCount();
		
		if (jokesCount == 0) {
			return null;
		} else {
			int closedJokeNumber = new Random().nextInt(jokesCount);
			Joke closedJoke = this.mClosedJokes.get(closedJokeNumber);
			// The move happens in memory first. A failed save is only logged, so the entry stays
			// opened for this run but may read as closed again after the next read.
			closedJoke.setIsOpened(true);
			
			this.mClosedJokes.remove(closedJokeNumber);
			this.mOpenedJokes.add(closedJoke);
			
			try {
				this.saveCurrentState();
			} catch (JSONException e) {
				Log.e(TAG, "Saving JSON exception: " + e);				
			} catch (IOException e) {
				Log.e(TAG, "Saving IO exception: " + e);
			}
			
			return closedJoke;
		}
	}
	
	public Joke getRandomJoke() {
		int jokesCount = this.mAllJokes.size();
		
		if (jokesCount == 0) {
			return null;
		} else {
			// Counted only when a joke is actually returned.
			this.mClicks++;
			return this.mAllJokes.get(new Random().nextInt(jokesCount));
		}
	}

	/**
	 * Named-list entries are separate objects from the base entries, so opening a base entry does
	 * not change these lists.
	 */
	public Joke getRandomJokeFrom(String listName) {
		if (! this.mJokeLists.containsKey(listName)) {
			return null;
		} else {
			int jokesCount = this.mJokeLists.get(listName).size();
			return jokesCount == 0 ? null : this.mJokeLists.get(listName).get(new Random().nextInt(jokesCount));			
		}
	}

	public boolean isNeedToPlayJoke() {
		return mNeedToPlayJoke;
	}

	public void setNeedToPlayJoke(boolean needToPlayJoke) {
		this.mNeedToPlayJoke = needToPlayJoke;
	}

	private List<Joke> getJokeList(JSONObject data, String listName) throws JSONException {
		JSONArray baseOfJokes = data.has(listName) ? data.getJSONArray(listName) : new JSONArray();
		List<Joke> jokeList = new ArrayList<Joke>();
		
		for (int i = 0; i < baseOfJokes.length(); i++) {
			Joke joke = new Joke(baseOfJokes.getJSONObject(i));
			if (joke.isOpened()) {
				jokeList.add(joke);
			} 
		}
		
		return jokeList;
	}

	/**
	 * Rebuilds the file from memory. Base lists opened entries first and then closed ones, so the
	 * stored order can change after each save. Each named list holds only the opened entries kept
	 * at read.
	 */
	private void saveCurrentState() throws JSONException, IOException {
		JSONObject data = new JSONObject();

		JSONArray baseOfSounds = new JSONArray();
		
		for (Joke j : this.mOpenedJokes) {
			baseOfSounds.put(j.toJSON());
		}
		for (Joke j : this.mClosedJokes) {
			baseOfSounds.put(j.toJSON());
		}
		
		data.put("base", baseOfSounds);

		JSONArray listOfJokes = new JSONArray();
		
		for (Joke j : this.mJokeLists.get("paid")) {
			listOfJokes.put(j.toJSON());
		}
		
		data.put("paid", listOfJokes);
		
		listOfJokes = new JSONArray();
		
		for (Joke j : this.mJokeLists.get("thanks1")) {
			listOfJokes.put(j.toJSON());
		}
		
		data.put("thanks1", listOfJokes);

		listOfJokes = new JSONArray();
		
		for (Joke j : this.mJokeLists.get("thanks2")) {
			listOfJokes.put(j.toJSON());
		}
		
		data.put("thanks2", listOfJokes);
		
		this.writeToFile(new File(this.mContext.getExternalFilesDir(null), JokesData.FILE_NAME), data.toString());
	}
	
	private String readFile(File file) throws IOException {
	    final StringBuilder buffer = new StringBuilder((int) file.length());
	    String lineSeparator = System.getProperty("line.separator");
	    
	    Scanner scanner = new Scanner(file);
	    try {
	       while(scanner.hasNextLine()) {
	    	   // Every line, the last included, gets the platform separator, which JSON parsing
	    	   // treats as whitespace.
	    	   buffer.append(scanner.nextLine() + lineSeparator);
	       }
	    } finally {
	    	scanner.close();
	    }
	    
	    return buffer.toString();
	}
	
	private void writeToFile(File file, String data) throws IOException {
		
		if (! file.exists()) {
			file.createNewFile();
		}
			
		// A FileWriter opened without append truncates, so the file is replaced in full by the new
		// text.
		FileWriter fw = new FileWriter(file.getAbsoluteFile());
		BufferedWriter bw = new BufferedWriter(fw);
		try {
			bw.write(data);
		} finally {
			bw.close();
		}
		
	}
}
