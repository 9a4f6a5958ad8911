/*
 * Maps a 0–255 channel value like a levels control: the value is normalised over the input range,
 * raised to the power midin, scaled into the output range, clamped and rounded. setMid turns a
 * slider value into that power through midToIn, and computeArray tabulates map for all 256 inputs.
 * After reset the power is 1, so the map is the identity.
 */
package com.calridor.Processing;

public class ChannelMap {

	private double minout, maxout, minin, midin, maxin, mid;

	private static double knLog127Over255 = Math.log((double) 127 / (double) 255);

	public ChannelMap() {
		reset();
	}

	public void setMinIn(double d) {
		minin = d;
	}

	public void setMaxIn(double d) {
		maxin = d;
	}

	public void reset() {
		minin = 0.0;
		midin = 1.0;
		maxin = 255.0;

		minout = 0.0;
		maxout = 255.0;

		mid = 0.5;
	}

	public boolean flat() {
		return (minout == 0.0) && (maxout == 255.0) && (mid == 0.5)
				&& (minin == 0.0) && (maxin == 255.0);
	}

	public void setMid(int value) {
		mid = ((double) value - minin) / (maxin - minin);
		midin = midToIn(mid);
	}

	/**
	 * Maps 0–1 onto 9.99^-1 to 9.99^1: mid 0.5 gives 1 (neutral), mid 0 gives about 0.1, which
	 * brightens, and mid 1 gives 9.99, which darkens.
	 */
	public double midToIn(double dmid) {
		// compute the middle conversion.
		// mid input is 0 to 1 with .5 being the center
		// pow input is .1 to 9.99 with 1.0 being neutral

		dmid = dmid * 2 - 1.0; // map the slider input

		double dout = Math.pow(9.99, dmid); // curve it
		if (dout > 9.99) {
			dout = 9.99;
		} else if (dout < .1) {
			dout = .1;
		}
		return dout;
	}

	public int map(double dval) {
		double dincalc, doutcalc;

		dincalc = (dval - minin) / (maxin - minin);

		dincalc = Math.pow(dincalc, midin);

		doutcalc = (dincalc * (maxout - minout)) + minout;

		if (doutcalc > maxout) {
			doutcalc = maxout;
		} else if (doutcalc < minout) {
			doutcalc = minout;
		}

		return (int) Math.round(doutcalc);
	}

	public int[] computeArray(int shift) {
		int[] rgLUT = new int[256];

		for (int idx = 0; idx < 256; idx++) {
			int dAns;
			dAns = map(idx);

			if (dAns > 255) {
				dAns = 255;
			} else if (dAns < 0) {
				dAns = 0;
			}

			// The shift moves each entry into one channel byte of a packed pixel, e.g. 255 with a
			// shift of 16 becomes 0x00FF0000.
			rgLUT[idx] = dAns << shift;
		}

		return rgLUT;
	}
}
