package com.calridor.Processing;

/**
 * How a border image is fitted to the photo: stretched over it, or rebuilt at the photo's size
 * from its corners and edges (cut, fixed).
 */
public enum FitMode {
	STRETCH,
	CUT,
	FIXED;
}
