/* Stand-in for the native library "vid" that TalkingKoteActivity loads: no Java code calls
 * into it, so it holds nothing. */
