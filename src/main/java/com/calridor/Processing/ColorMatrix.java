/*
 * Builds a 4×5 colour matrix in the row-major layout ColorMatrixColorFilter takes: output row i is
 * the weighted sum of R, G, B and A plus the offset at index 5i+4, in 0–255 units. Most effects
 * come in pairs: a set form that replaces the whole matrix with the effect, and a concat form that
 * builds the effect in a fresh identity array and composes it after the current transform. The
 * result is handed to drawing as a filter or carried between components as a Parcelable.
 */
package com.calridor.Processing;

import android.graphics.ColorMatrixColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

public class ColorMatrix implements Parcelable 
{
	/**
	 * Luminance weights for R, G and B; each set sums to 1, so a grey pixel keeps its level
	 * wherever a set is used as row weights.
	 */
	private static final float LUMA_R = 0.212671f;
	private static final float LUMA_G = 0.715160f;
	private static final float LUMA_B = 0.072169f;
	
	private static final float LUMA_R2 = 0.3086f;
	private static final float LUMA_G2 = 0.6094f;
	private static final float LUMA_B2 = 0.0820f;
	
	/**
	 * The first weights scaled by 128; the three sum to 128, which threshold uses as its gain.
	 */
	private static final float THRESHOLD_R = LUMA_R * 128;
	private static final float THRESHOLD_G = LUMA_G * 128;
	private static final float THRESHOLD_B = LUMA_B * 128;
	private static final int THRESHOLD_FACTOR = 128;
	
	public static final Parcelable.Creator<ColorMatrix> CREATOR = new Parcelable.Creator<ColorMatrix>() {

    	public ColorMatrix createFromParcel(Parcel in) {
    		// writeToParcel puts the length before the array, so the reader can size the array
    		// first; readFloatArray then reads its own length and needs it to match.
    		float[] matrix = new float[in.readInt()];
    		in.readFloatArray(matrix);
    		return new ColorMatrix(matrix);
        }

        public ColorMatrix[] newArray(int size) {
            return new ColorMatrix[size];
        }
    };
    
    private float[] matrix;
    
    public ColorMatrix()
    {
    	matrix = createArray();
    }
    
    public ColorMatrix(ColorMatrix original)
    {
    	matrix = createArray();
    	System.arraycopy(original.matrix, 0, matrix, 0, original.matrix.length);
    }

    public void reset() {
        for (int i = 0; i < 20; i++) {
            matrix[i] = 0;
        }
        matrix[18] = matrix[12] = matrix[6] = matrix[0] = 1;
    }

    /**
     * Replaces the matrix with postmatrix × matrix, so the current transform runs first and
     * postmatrix acts on its result; the offset column gets postmatrix's offset plus its row
     * applied to the current offsets. For example, brightness 20 followed by concatInvert gives
     * red' = −red + 235, since −1 × 20 + 255 = 235.
     */
    private void concat(float[] postmatrix) {
    	float[] result = new float[20];
    	
        int index = 0;
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                result[index + x] = postmatrix[index    ] * matrix[x     ] +
                		   postmatrix[index + 1] * matrix[x + 5 ] + 
                		   postmatrix[index + 2] * matrix[x + 10] + 
                		   postmatrix[index + 3] * matrix[x + 15] +
                		   (x == 4 ? postmatrix[index + 4] : 0
                );
            }
            index += 5;
        }
    	matrix = result;
    }

	public ColorMatrixColorFilter getColorMatrixFilter()
    {
    	return new ColorMatrixColorFilter(matrix);
    }
    
    public void concatThreshold(int level) 
    {    	
    	float[] array = createArray();
    	threshold(array, level);
    	concat(array);
    }
    
    public void threshold(int level) 
    {
    	reset();
    	threshold(matrix, level);
    }
    
    /**
     * Every RGB row becomes 128 × luminance − 128 × level; once the filter clamps to 0–255, level
     * 100 sends luminance 102 to white (256) and luminance 99 to black, giving a near two-tone
     * image split at level.
     */
    private void threshold(float[] array, int level) 
    {
    	array[0] = array[5] = array[10] = THRESHOLD_R;
    	array[1] = array[6] = array[11] = THRESHOLD_G;
        array[2] = array[7] = array[12] = THRESHOLD_B;        
        array[4] = array[9] = array[14] = -level * THRESHOLD_FACTOR;
    }
    
    public void concatColorize(int hue)
    {
    	float[] array = createArray();
    	colorize(array, hue);
    	concat(array);
    }
    
    public void colorize(int hue) 
    {
    	reset();
    	colorize(matrix, hue);
    }
    
    /**
     * h = hue/60 picks a sector, and its fractional part ramps one component (t rising, q
     * falling); each row then scales the LUMA2 luminance by that component, so hue 120 gives
     * green' = luminance and red' = blue' = 0. Hue 360 is sector 6 and matches sector 0; sectors
     * outside 0–6, such as hue 420 or −60, hit default and blacken the RGB rows.
     */
    private void colorize(float[] array, int hue) 
    {
        float h = hue / 60f;
        float p = 0;
        float q = 1 - (h - (int)h);
        float t = 1 - (1 - (h - (int)h));
        float r = 1;
        float g = 1;
        float b = 1;
        
        switch((int)h)
        {
        	case 6:
        	case 0:
        		r = 1;
        		g = t;
        		b = p;
        		break;
        	
        	case 1:
        		r = q;
        		g = 1;
        		b = p;
        		break;
        		
        	case 2:
        		r = p;
        		g = 1;
        		b = t;
        		break;
        	
        	case 3:
        		r = p;
        		g = q;
        		b = 1;
        		break;
        		
        	case 4:
        		r = t;
        		g = p;
        		b = 1;
        		break;
        		
        	case 5:
        		r = 1;
        		g = p;
        		b = q;
        		break;
        		
        	default:
        		r = 0;
        		g = 0;
        		b = 0;
        		break;
        }
        
        array[0] = LUMA_R2 * r;
        array[1] = LUMA_G2 * r;
        array[2] = LUMA_B2 * r;
        
        array[5] = LUMA_R2 * g;
        array[6] = LUMA_G2 * g;
        array[7] = LUMA_B2 * g;
        
        array[10] = LUMA_R2 * b;
        array[11] = LUMA_G2 * b;
        array[12] = LUMA_B2 * b;
    }
    
    /**
     * Every RGB row is the same luminance sum, so colour is removed and alpha passes through.
     */
    private static final float[] sDesaturateMatrix = 
    {
    	LUMA_R, LUMA_G, LUMA_B, 0, 0, 
    	LUMA_R, LUMA_G, LUMA_B, 0, 0, 
        LUMA_R, LUMA_G, LUMA_B, 0, 0,
        0,      0,      0,      1, 0
    };
    
    public void concatDesaturate()
    {
    	concat(sDesaturateMatrix);
    }
    
    public void desaturate() 
    {
    	System.arraycopy(sDesaturateMatrix, 0, matrix, 0, 20);
    }
    
    public void concatContrast(float contrast)
    {
    	float[] array = createArray();
    	contrast(array, contrast);
    	concat(array);
    }
    
    public void setContrast(float contrast) 
    {
    	reset();
    	contrast(matrix, contrast);
    }
    
    /**
     * Output = x + contrast × (x − 128), so 128 stays fixed; contrast 0.5 sends 200 to 236 and 64
     * to 32, and −1 flattens every channel to 128.
     */
    private void contrast(float[] array, float contrast) 
    {
    	array[0] = array[6] = array[12] = 1 + contrast;
    	array[4] = array[9] = array[14] = THRESHOLD_FACTOR * -contrast;
    }
    
    public void concatSaturation(float saturation)
    {
    	float[] array = createArray();
    	saturation(array, saturation);
        concat(array);
    }
    
    public void setSaturation(float saturation)
    {
    	reset();
    	saturation(matrix, saturation);
    }
    
    /**
     * Blends each row between the luminance row (saturation 0) and the identity row (saturation
     * 1); values above 1 push colours further from grey.
     */
    private void saturation(float[] array, float saturation)
    {
    	float x = 1 - saturation;
    	
    	float R = LUMA_R * x;
    	float G = LUMA_G * x;
    	float B = LUMA_B * x;
        
    	array[0] = R + saturation;
    	array[1] = G;
    	array[2] = B;
        
        array[5] = R;
        array[6] = G + saturation;
        array[7] = B;
        
        array[10] = R;
        array[11] = G;
        array[12] = B + saturation; 
    }
    
	public void concatBrightness(float brightness)
	{
		float[] array = createArray();
		brightness(array, brightness);
        concat(array);
	}
	
	public void setBrightness(float brightness)
	{
		reset();
		brightness(matrix, brightness);
	}
	
	private void brightness(float[] array, float brightness)
	{
		array[4] = array[9] = array[14] = brightness;    
	}
	
	public void setHue(float degrees)
	{
		reset();
		hue(matrix, degrees);
	}
	
	public void concatHue(float degrees)
	{
		float[] array = createArray();
		hue(array, degrees);
		concat(array);
	}
	
	/**
	 * The angle is clamped to ±180 degrees and converted to radians, held at first in cosRadians;
	 * zero returns early and leaves the array as both callers set it, the identity. Otherwise each
	 * RGB row sums to 1, so greys are unchanged, and entries 3, 4, 8, 9 and 13–19 are rewritten so
	 * the alpha row is the identity and all offsets are zero.
	 */
	private void hue(float[] array, float degrees) 
	{
		degrees = cleanValue(degrees, 180f);

        float cosRadians = degrees / 180 * (float) Math.PI;
        
         if (cosRadians == 0) 
              return;
        
         float sinRadians = (float) Math.sin(cosRadians);
         cosRadians = (float) Math.cos(cosRadians);         
         
         array[0] = LUMA_R + (cosRadians * (1 - LUMA_R)) + (sinRadians * -(LUMA_R));
         array[1] = LUMA_G + (cosRadians *  -(LUMA_G)) + (sinRadians * -(LUMA_G));
         array[2] =  LUMA_B + (cosRadians * -(LUMA_B)) + (sinRadians * (1  - LUMA_B));
         array[3] = array[4] = 0;
         
         array[5] = LUMA_R + (cosRadians * -(LUMA_R)) + (sinRadians * 0.143f);
         array[6] = LUMA_G + (cosRadians * (1 - LUMA_G)) + (sinRadians * 0.140f);
         array[7] = LUMA_B + (cosRadians * -(LUMA_B)) + (sinRadians * -0.283f);
         array[8] = array[9] = 0;
         
         array[10] = LUMA_R + (cosRadians * -(LUMA_R)) + (sinRadians * -(1 - LUMA_R));
         array[11] = LUMA_G + (cosRadians * -(LUMA_G)) + (sinRadians * LUMA_G);
         array[12] = LUMA_B + (cosRadians * (1 - LUMA_B)) + (sinRadians * LUMA_B );
         array[13] = array[14] = array[15] = array[16] = array[17] = 0;
         array[18] = 1;
         array[19] = 0;          
	}
	
	private static float cleanValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }
	
	public void concatInvert()
	{
		concat(sInvertMatrix);
	}
	
	public void invert()
	{
		System.arraycopy(sInvertMatrix, 0, matrix, 0, 20);
	}
	
	/**
	 * Gives out = 255 − x for red, green and blue and keeps alpha.
	 */
	private final static float[] sInvertMatrix = {
        -1, 0, 0, 0, 255,
        0, -1, 0, 0, 255,
        0, 0, -1, 0, 255,
        0, 0, 0, 1, 0
    };
	
	public void setScale(float r, float g, float b, float a)
	{
		reset();
		scale(matrix, r, g, b, a);
	}
	
	/**
	 * Multiplies each channel, alpha included, by its own factor; setScale resets first, so the
	 * off-diagonal entries and offsets are zero.
	 */
	private void scale(float[] array, float r, float g, float b, float a)
	{
		array[0] = r;
		array[6] = g;
		array[12] = b;
		array[18] = a;
	}
	
	private float[] createArray()
	{
		return new float[]{
        		1, 0, 0, 0, 0,
        		0, 1, 0, 0, 0,
        		0, 0, 1, 0, 0,
        		0, 0, 0, 1, 0,
        };
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(matrix.length);
		dest.writeFloatArray(matrix);
	}
	
	/**
	 * Keeps the given array itself, as CREATOR does with the one it has just read.
	 */
	private ColorMatrix(float[] matrix) 
	{
		this.matrix = matrix;
	}
}
