package com.calridor.Processing;

/**
 * One step applied to an overlay image: a rotation by a number of degrees, or a flip.
 */
public class Transform {
	public static final int ROTATE = 0;
	public static final int FLIP_HORIZONTAL = 1;
	public static final int FLIP_VERTICAL = 2;

	private final int mType;
	private final float mValue;

	public Transform(int type, float value) {
		mType = type;
		mValue = value;
	}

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
