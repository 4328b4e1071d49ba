package com.prilano.speex;

/**
 * Android wrapper for the Speex codec library.
 * 
 */
public class Speex {

	// Load library
	static {
		// Loaded once at class initialization; if the library cannot be found, the class fails to
		// initialize with UnsatisfiedLinkError.
		System.loadLibrary("speex");
	}
	
	//
	// Native methods
	//

	//! Initializes encoder and preprocessor
	/**
	 * @param frameSize how many samples to encode at once 
	 */	
	public final native void init(int frameSize, int sampleRate);

	//! Cleans up encoder and preprocessor
	public final native void destroy();

	//! Encodes the given audio buffer
	public final native boolean encode(short[] lin);
	
	//! Runs the preprocessor on the given audio buffer
	public final native boolean preprocess(short[] lin, int offset);
	
	//! Updates preprocessor internal buffer
	public final native void update(short []frame);
	
}
