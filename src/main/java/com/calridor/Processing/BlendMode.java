/*
 * Enumerates the modes by which one image layer can be blended onto another.
 */
package com.calridor.Processing;

public enum BlendMode {

	NORMAL,
	LAYER, 
	SCREEN, 
	MULTIPLY, 
	DARKEN,
	LIGHTEN, 
	OVERLAY, 
	ADD, 
	DST_IN,
	HARDLIGHT,
	SOFTLIGHT;
}
