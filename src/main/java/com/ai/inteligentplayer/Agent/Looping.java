/*
 * Three looping modes: none, the current album, or the current song.
 */
package com.ai.inteligentplayer.Agent;

public enum Looping {	
	NONE,
	ALBUM,
	SONG
}
