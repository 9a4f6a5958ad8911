package com.calridor.Processing;

/**
 * One step applied to an overlay image: a rotation by a number of degrees, or a flip.
 */
public class Transform {
	private final int mType;
	private final float mValue;

	public Transform(int type, float value) {
		mType = type;
		mValue = value;
	}

	/**
	 * 0 rotates, 1 flips horizontally, 2 flips vertically (see ImageUtility).
	 */
	public int getTransformType() {
		return mType;
	}

	/**
	 * The rotation in degrees.
	 */
	public float getTransformValue() {
		return mValue;
	}
}
