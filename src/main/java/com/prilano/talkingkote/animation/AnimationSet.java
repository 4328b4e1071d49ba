/*
 * Loads an animation description from XML into an AnimationSet: frame dimensions, screen image
 * paths, animation types with their frame lists, named sequences of type names, gestures and touch
 * regions. getAnimationSet opens the XML from an absolute path or the assets and drives a SAX
 * parse through the private handler. The handler's startElement builds objects as tags open, and
 * its endElement commits them into the set as tags close. The handler holds one open type,
 * gesture, region and sequence at a time, so lists must nest inside types and rects inside
 * regions.
 */
package com.prilano.talkingkote.animation;

import android.content.Context;

import com.prilano.talkingkote.animation.interactivity.screen.Gesture;
import com.prilano.talkingkote.animation.interactivity.screen.Rect;
import com.prilano.talkingkote.animation.interactivity.screen.Region;
import com.prilano.talkingkote.animation.interactivity.screen.RegionsHolder;
import com.prilano.talkingkote.sounds.InternalSoundPlayer;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stores a collection of AnimationType objects together with the
 * dimensions, screen paths, animation sequences and touch regions.
 */
public class AnimationSet extends RegionsHolder {

	public static final String TAG = AnimationSet.class.getSimpleName();
	
	// Where we store all our animation types.
	private Map<String, AnimationType> mTypes = new HashMap<String, AnimationType>();
	/**
	 * Created only when the XML has an AnimationSequences element, so it stays null otherwise.
	 * Each entry maps a sequence name to an ordered list of type names.
	 */
	private Map<String, List<String>> mSequences;

	private int width;
	private int height;
	private String listeningPath;
	private String splashPath;
	private String videoSplashPath;

	public void addAnimationType(AnimationType animationType) {
		// Keyed by the type's name, so a second type with the same name replaces the first.
		mTypes.put(animationType.getName(), animationType);
	}

	public AnimationType getAnimationType(String type) {
		return mTypes.get(type);
	}
	
	/**
	 * Null when no sequences were defined or the name is unknown.
	 */
	public List<String> getAnimationSequence(String name) {
		List<String> sequence = null;
		if (mSequences != null) {
			sequence = mSequences.get(name);
		}
		return sequence;
	}

	public boolean containsType(String type) {
		return ((mTypes != null) && mTypes.containsKey(type));
	}
	
	/**
	 * Checks animation sequence content.
	 * 
	 * @param name name of defined animation sequence
	 * @return boolean false in case if some animation type in the animation sequence is not
	 * defined in this animation set, true otherwise (also when no such sequence exists)
	 */
	public boolean containsSequence(String name) {
		// Starts true so that a missing or empty sequence passes, and the loop flips it at the
		// first type name with no entry in mTypes. Example: sequence [idle, jump] with only idle
		// defined returns false.
		boolean contains = true;
		
		List<String> sequence = null;
		if (mSequences != null) {
			sequence = mSequences.get(name);
		}

		if (sequence != null) {
			for (String animation : sequence) {
				if (!mTypes.containsKey(animation)) {
					contains = false;
					break;
				}
			}
		} // a missing sequence counts as contained
		return contains;
	}

	public void setDimensions(int theWidth, int theHeight) {
		width = theWidth;
		height = theHeight;
	}
	
	public void setListeningScreenPath(String listeningPath) {
		this.listeningPath = listeningPath;
	}
	
	public String getListeningScreenPath() {
		return listeningPath;
	}
	
	public void setSplashScreenPath(String splashPath) {
		this.splashPath = splashPath;
	}
	
	public String getSplashScreenPath() {
		return splashPath;
	}
	
	public void setVideoSplashPath(String videoSplashPath) {
		this.videoSplashPath = videoSplashPath;
	}
	
	public String getVideoSplashPath() {
		return videoSplashPath;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	/**
	 * Reads an XML and creates a corresponding AnimationSet.
	 * @param context          The application's context.
	 * @param xmlFileName      Absolute path or asset path of the XML file.
	 * @param baseDir          Which path the animation files are based at.
	 * @return				   AnimationSet object, or null if reading fails
	 */
	public static final AnimationSet getAnimationSet(Context context, 
			String xmlFileName, String baseDir) {
		// The handler fills its own AnimationSet while parsing, and that set is returned only when
		// the parse completes without an exception.
		final AnimationSetXMLHandler xmlHandler = 
				new AnimationSetXMLHandler(baseDir, context);
		InputStream in = null;
		try {
			// A leading slash selects the file system, and anything else the app's assets.
			if (xmlFileName.startsWith("/")) {
				in = new BufferedInputStream(new FileInputStream(xmlFileName));
			} else {
				in = new BufferedInputStream(context.getAssets().open(xmlFileName));
			}
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			// the handler matches localName, which SAX fills only with namespace processing on
			saxPF.setNamespaceAware(true);
			SAXParser saxP = saxPF.newSAXParser();
			XMLReader xmlR = saxP.getXMLReader();
			// do not resolve external entities
			xmlR.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlR.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlR.setContentHandler(xmlHandler);
			xmlR.parse(new InputSource(in));
		} catch (Exception e) {
			// Any failure yields null rather than a partial set. This includes the
			// IllegalStateException thrown for missing dimensions and a NullPointerException from
			// an AnimationSequence outside AnimationSequences.
			return null;
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) { /* nothing to do here */ }
		}
		return xmlHandler.getAnimationSet();
	}

	/**
	 * SAX (Simple API for XML) Callback Handler.
	 * once our data has been loaded, our animation types are stored in an
	 * AnimationSet object.
	 */
	private static class AnimationSetXMLHandler extends DefaultHandler {

		/**
		 * Element and attribute names are compared with localName exactly, so case matters.
		 */
		private static final String ANIMATION_ATTRIBUTES_TAG = "AnimationAttributes";
		private static final String WIDTH_ATTRIBUTE = "width";
		private static final String HEIGHT_ATTRIBUTE = "height";
		private static final String LISTENING_ATTRIBUTE = "listening";
		private static final String SPLASH_ATTRIBUTE = "splash";
		private static final String VIDEO_SPLASH_ATTRIBUTE = "videoSplash";
		
		private static final String ANIMATION_TYPES_TAG = "AnimationTypes";
		private static final String ANIMATION_TYPE_TAG  = "AnimationType";
		private static final String NAME_ATTRIBUTE      = "name";
		
		public static final String PRIMARY_LIST_ATTRIBUTE = "primaryList";
		private static final String ANIMATION_LIST_TAG  = "AnimationList";
		private static final String COUNT_ATTRIBUTE     = "count";
		private static final String SOUND_ATTRIBUTE     = "sound";
		
		private static final String SOUND_DIR           = "sounds";
		private static final String GESTURES_TAG        = "Gestures";
		private static final String GESTURE_TAG         = "Gesture";
		private static final String ANIMATION_TAG       = "Animation";

		private static final String REGIONS_TAG         = "Regions";
		private static final String REGION_TAG          = "Region";
		private static final String RECT_TAG            = "Rect";

		private static final String REGION_ATTRIBUTE    = "region";
		private static final String TYPE_ATTRIBUTE      = "type";
		private static final String SEQUENCE_ATTRIBUTE  = "sequence";
		
		private static final String X_ATTRIBUTE    = "x";
		private static final String Y_ATTRIBUTE    = "y";
		
		private static final String ANIMATION_SEQUENCES_TAG = "AnimationSequences";
		private static final String ANIMATION_SEQUENCE_TAG = "AnimationSequence";
		
		/**
		 * Built up across the parse callbacks and handed out by getAnimationSet.
		 */
		private AnimationSet mAnimationSet = new AnimationSet();
		/**
		 * The type currently open between its AnimationType start and end tags. It is null outside
		 * one, or when the open type lacked a name or primaryList.
		 */
		private AnimationType mAnimationType;
		private Map<Gesture.Type, Gesture> mGestures;
		/**
		 * The gesture currently open. While it is non-null, Animation elements attach to it
		 * instead of to a sequence.
		 */
		private Gesture mCurrentGesture;
		private Map<Integer, Region> mRegions;
		private Region mCurrentRegion;
		/**
		 * Rects of the region currently open, replaced with a new list at each Region start.
		 */
		private List<Rect> mRects;
		/**
		 * The sequence list being filled. It is the same list object already stored in the set's
		 * sequence map, so adding to it updates the set.
		 */
		private List<String> mSequence;
		
		private final String mPath;
		private final File mSoundBaseDir;
		private InternalSoundPlayer mSoundPlayer;

		public AnimationSetXMLHandler(String path, Context c) {
			super();
			mPath = path;
			// Sound names in AnimationList elements resolve against the sounds subdirectory of the
			// app's external files dir, not against the animation base path.
			mSoundBaseDir = c.getExternalFilesDir(SOUND_DIR);
			mSoundPlayer = InternalSoundPlayer.getInstance(c);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Width and height are both required. A missing or non-numeric value throws, which
			// aborts the parse and makes getAnimationSet return null.
			if (ANIMATION_ATTRIBUTES_TAG.equals(localName)) {
				final String strWidth = attributes.getValue(WIDTH_ATTRIBUTE);
				final String strHeight = attributes.getValue(HEIGHT_ATTRIBUTE);
				if (strWidth == null || strHeight == null) {
					throw new IllegalStateException("no dimensions attribute");
				}
				int width= 0;
				int height = 0;
				try {
					width = Integer.parseInt(strWidth);
					height = Integer.parseInt(strHeight);
				} catch (NumberFormatException e) {
					// We shouldn't get here, but just in case...
					throw new IllegalStateException("no dimensions attribute");
				}
				mAnimationSet.setDimensions(width, height);

				final String listening = attributes.getValue(LISTENING_ATTRIBUTE);
				final String splash = attributes.getValue(SPLASH_ATTRIBUTE);
				final String videoSplash = attributes.getValue(VIDEO_SPLASH_ATTRIBUTE);
				
				// Screen paths are resolved against the base directory and stored as absolute
				// paths; an omitted one stays null.
				mAnimationSet.setListeningScreenPath(listening == null ? null : new File(mPath, listening).getAbsolutePath());
				mAnimationSet.setSplashScreenPath(splash == null ? null : new File(mPath, splash).getAbsolutePath());
				mAnimationSet.setVideoSplashPath(videoSplash == null ? null : new File(mPath, videoSplash).getAbsolutePath());
				
			} else if (!ANIMATION_TYPES_TAG.equals(localName)) {
				if (ANIMATION_TYPE_TAG.equals(localName)) {
					final String typeName = attributes.getValue(NAME_ATTRIBUTE);
					final String primaryList = attributes.getValue(PRIMARY_LIST_ATTRIBUTE);
					// A type without both attributes is never created, so its AnimationList
					// children are dropped.
					if ((typeName != null) && (primaryList != null)) {
						mAnimationType = new AnimationType(typeName, mPath, primaryList);
					}
				} else if (ANIMATION_LIST_TAG.equals(localName)) {
					final String listName = attributes.getValue(NAME_ATTRIBUTE);
					final String strCount = attributes.getValue(COUNT_ATTRIBUTE);
					File sound = null;
					final String soundName = attributes.getValue(SOUND_ATTRIBUTE);
					// The sound is registered with the player as soon as the element is seen, even
					// when the list itself is dropped below for lacking a type, name or count.
					if (!StringUtils.isEmpty(soundName)) {
						sound = new File(mSoundBaseDir, soundName);
						mSoundPlayer.addSound(sound);
					}
					if ((mAnimationType != null) 
							&& (listName != null) && (strCount != null)) {
						// -1 marks an unparsable count, so such a list is skipped; a count written
						// as -1 is skipped too.
						int count = -1;
						try {
							count = Integer.parseInt(strCount);
						} catch (NumberFormatException e) { /* Nothing to do here */ }
						if ((count != -1)) {
							mAnimationType.addAnimationList(listName, count, sound);
						}
					}
				} else if (GESTURES_TAG.equals(localName)) {
					mGestures = new EnumMap<Gesture.Type, Gesture>(Gesture.Type.class);
				} else if (GESTURE_TAG.equals(localName)) {
					final String name = attributes.getValue(NAME_ATTRIBUTE);
					// The name is compared with each Gesture.Type's toString. With no match the
					// type stays null, and the gesture is discarded at its end tag.
					mCurrentGesture = new Gesture();
					Gesture.Type type = null;
					for (int i = 0; i < Gesture.Type.values().length; i++) {
						if (name.equals(Gesture.Type.values()[i].toString()))
							type = Gesture.Type.values()[i];
					}
					mCurrentGesture.setType(type);
				} else if (ANIMATION_TAG.equals(localName)) {
					final String region = attributes.getValue(REGION_ATTRIBUTE);
					final String type = attributes.getValue(TYPE_ATTRIBUTE);
					// Inside a Gesture the type becomes that region's animation code. Outside one
					// it is appended to the open sequence, if there is one.
					if (!StringUtils.isEmpty(type)) {
						if (mCurrentGesture != null) {
							// A missing region attribute is stored under the key all.
							mCurrentGesture.putAnimationCode((region==null?"all":region), type);
						} else if (mSequence != null) {
							mSequence.add(type);
						}
					}
					final String sequence = attributes.getValue(SEQUENCE_ATTRIBUTE);
					// Sequence references are kept only inside a gesture; outside one this
					// attribute has no effect.
					if (!StringUtils.isEmpty(sequence)) {
						if (mCurrentGesture != null) {
							mCurrentGesture.putAnimationSequence((region==null?"all":region), sequence);
						}
					}
				} else if (REGIONS_TAG.equals(localName)) {
					mRegions = new HashMap<Integer, Region>();
				} else if (REGION_TAG.equals(localName)) {
					// Each region gets a new rect list, filled by its Rect children and attached
					// at the region's end tag.
					mCurrentRegion = new Region();
					final String name = attributes.getValue(NAME_ATTRIBUTE);
					mCurrentRegion.setName(name);
					mRects = new ArrayList<Rect>();
				} else if (RECT_TAG.equals(localName)) {
					String xS = attributes.getValue(X_ATTRIBUTE);
					String yS = attributes.getValue(Y_ATTRIBUTE);
					String widthS = attributes.getValue(WIDTH_ATTRIBUTE);
					String heightS = attributes.getValue(HEIGHT_ATTRIBUTE);
					// A missing attribute also fails here, since parseInt rejects null. The bad
					// rect is logged and skipped, and the region keeps its other rects.
					try {
						int x = Integer.parseInt(xS), y = Integer.parseInt(yS), 
								width = Integer.parseInt(widthS),
								height = Integer.parseInt(heightS);
						Rect rect = new Rect(x, y, width, height);
						mRects.add(rect);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Log.e(TAG, "Wrong rect definition");
					}
				} else if (ANIMATION_SEQUENCES_TAG.equals(localName)) {
					// AnimationSequence elements store into this map, so it must be created first
					// by this enclosing element.
					mAnimationSet.mSequences = new HashMap<String, List<String>>();
				} else if (ANIMATION_SEQUENCE_TAG.equals(localName)) {
					String seqName = attributes.getValue(NAME_ATTRIBUTE); 
					// The empty list goes into the map at once, so the Animation children that
					// follow fill it in place.
					mSequence = new ArrayList<String>();
					mAnimationSet.mSequences.put(seqName, mSequence);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String name) 
				throws SAXException {
			if (ANIMATION_TYPE_TAG.equals(localName)) {
				// Clearing the current type means AnimationList elements that come after this
				// close tag are ignored. A type that lacked name or primaryList was never created.
				if (mAnimationType != null) {
					mAnimationSet.addAnimationType(mAnimationType);
				}
				mAnimationType = null;
			} else if (GESTURE_TAG.equals(localName)) {
				// Only gestures with a recognised type are stored; an untyped gesture is not added.
				// Either way it is cleared, so later Animation elements go to sequences.
				if (mGestures != null && mCurrentGesture.getType() != null) {
					mGestures.put(mCurrentGesture.getType(), mCurrentGesture);
				}
				mCurrentGesture = null;
			} else if (GESTURES_TAG.equals(localName)) {
				// Gestures are handed to the set only when a Gestures element has created the map.
				if (mGestures != null)
					mAnimationSet.setGestures(mGestures);
			} else if (REGION_TAG.equals(localName)) {
				// Every grid cell covered by any of the region's rects maps to this region. A cell
				// claimed by an earlier region is overwritten, so where regions overlap the last
				// one in document order wins.
				if (mRects != null && mRegions != null && mCurrentRegion != null) {
					for (Rect rect : mRects) {
						int[] cells = rect.getCells();
						for (int i : cells) {
							mRegions.put(i, mCurrentRegion);
						}
					}
					mCurrentRegion.setRects(mRects);
				}
			} else if (REGIONS_TAG.equals(localName) && mRegions != null) {
				mAnimationSet.setRegions(mRegions);
			}
		}

		public AnimationSet getAnimationSet() {
			return mAnimationSet;
		}

	}
}
