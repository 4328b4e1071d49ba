package com.bridetro.audioadvertisements.utils;

/**
 * The library's log: the same formatting wrapper over android.util.Log as the app's.
 */
public class Log extends com.prilano.talkingkote.util.Log {
}
