package com.calridor.Processing;

import android.graphics.Bitmap;

import java.util.Random;

/**
 * Per-pixel filters of the action engine. Each works in place on a mutable bitmap and keeps its
 * alpha.
 */
public class Filter {

	private static final Random sRandom = new Random();

	// Each colour channel's value indexes its table; the tables hold values already shifted to
	// their channel's bits (red << 16, green << 8, blue).
	public static void paletteMap(Bitmap bitmap, int[] red, int[] green, int[] blue) {
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0xff000000) | red[(p >> 16) & 0xff] | green[(p >> 8) & 0xff] | blue[p & 0xff];
		}
		setPixels(bitmap, pixels);
	}

	// One table of 256 levels maps the red, green and blue values alike.
	public static void lookup(Bitmap bitmap, int[] table) {
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = Util.toPixel(p >>> 24, table[(p >> 16) & 0xff], table[(p >> 8) & 0xff], table[p & 0xff]);
		}
		setPixels(bitmap, pixels);
	}

	// The 3x3 kernel 5 at the centre and -1 at its four neighbours; edges repeat their pixels.
	public static void sharpen(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] src = getPixels(bitmap);
		int[] dst = new int[src.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = src[y * w + x];
				int l = src[y * w + Math.max(x - 1, 0)];
				int r = src[y * w + Math.min(x + 1, w - 1)];
				int t = src[Math.max(y - 1, 0) * w + x];
				int b = src[Math.min(y + 1, h - 1) * w + x];
				int[] rgb = new int[3];
				for (int k = 0, shift = 16; k < 3; k++, shift -= 8) {
					rgb[k] = 5 * ((c >> shift) & 0xff) - ((l >> shift) & 0xff) - ((r >> shift) & 0xff)
							- ((t >> shift) & 0xff) - ((b >> shift) & 0xff);
				}
				dst[y * w + x] = Util.toPixel(c >>> 24, rgb[0], rgb[1], rgb[2]);
			}
		}
		setPixels(bitmap, dst);
	}

	// quality passes of a box blur of radius amount, each pass horizontal then vertical.
	public static void blur(Bitmap bitmap, int amount, int quality) {
		if (amount <= 0) {
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = getPixels(bitmap);
		int[] tmp = new int[pixels.length];
		for (int pass = 0; pass < quality; pass++) {
			boxBlur(pixels, tmp, w, h, amount, 1, w);
			boxBlur(tmp, pixels, h, w, amount, w, 1);
		}
		setPixels(bitmap, pixels);
	}

	/**
	 * Averages each run of 2 * radius + 1 pixels along lines of the given length; step is the
	 * distance between neighbours in a line and lineStep between lines. Colour channels only.
	 */
	private static void boxBlur(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int r = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(i - radius, 0), end = Math.min(i + radius, length - 1); k <= end; k++, n++) {
					int p = src[start + k * step];
					r += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
				}
				int index = start + i * step;
				dst[index] = (src[index] & 0xff000000) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
			}
		}
	}

	// Blocks of size x size pixels, from the top left, each filled with its average colour.
	public static void pixelate(Bitmap bitmap, int size) {
		if (size <= 1) {
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = getPixels(bitmap);
		for (int by = 0; by < h; by += size) {
			for (int bx = 0; bx < w; bx += size) {
				int ey = Math.min(by + size, h), ex = Math.min(bx + size, w);
				int r = 0, g = 0, b = 0, n = 0;
				for (int y = by; y < ey; y++) {
					for (int x = bx; x < ex; x++, n++) {
						int p = pixels[y * w + x];
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
					}
				}
				int color = ((r / n) << 16) | ((g / n) << 8) | (b / n);
				for (int y = by; y < ey; y++) {
					for (int x = bx; x < ex; x++) {
						pixels[y * w + x] = (pixels[y * w + x] & 0xff000000) | color;
					}
				}
			}
		}
		setPixels(bitmap, pixels);
	}

	// Draws the edges toward color: size percent of the way from the corners to the centre is
	// shaded, fully at the corners and fading to nothing at that distance.
	public static void vignette(Bitmap bitmap, int color, int size) {
		if (size <= 0) {
			return;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = getPixels(bitmap);
		float inner = 1f - Math.min(size, 100) / 100f;
		float cx = w / 2f, cy = h / 2f;
		int cr = (color >> 16) & 0xff, cg = (color >> 8) & 0xff, cb = color & 0xff;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float dx = (x + 0.5f - cx) / cx, dy = (y + 0.5f - cy) / cy;
				// 0 at the centre, 1 at the corners
				float d = (float) Math.sqrt((dx * dx + dy * dy) / 2);
				if (d <= inner) {
					continue;
				}
				float t = Math.min((d - inner) / (1f - inner), 1f);
				t *= t;
				int i = y * w + x, p = pixels[i];
				pixels[i] = Util.toPixel(p >>> 24,
						Math.round(((p >> 16) & 0xff) * (1 - t) + cr * t),
						Math.round(((p >> 8) & 0xff) * (1 - t) + cg * t),
						Math.round((p & 0xff) * (1 - t) + cb * t));
			}
		}
		setPixels(bitmap, pixels);
	}

	// Washes the colours out: each channel keeps three quarters of its value over a base of 64,
	// so blacks lift to grey and the contrast drops.
	public static void waterDown(Bitmap bitmap) {
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = Util.toPixel(p >>> 24, 64 + ((p >> 16) & 0xff) * 3 / 4,
					64 + ((p >> 8) & 0xff) * 3 / 4, 64 + (p & 0xff) * 3 / 4);
		}
		setPixels(bitmap, pixels);
	}

	// Grain: each pixel gets one random value from -amount to amount added to all three channels.
	public static void noise(Bitmap bitmap, int amount) {
		if (amount <= 0) {
			return;
		}
		int[] pixels = getPixels(bitmap);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int n = sRandom.nextInt(2 * amount + 1) - amount;
			pixels[i] = Util.toPixel(p >>> 24, ((p >> 16) & 0xff) + n, ((p >> 8) & 0xff) + n, (p & 0xff) + n);
		}
		setPixels(bitmap, pixels);
	}

	private static int[] getPixels(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		return pixels;
	}

	private static void setPixels(Bitmap bitmap, int[] pixels) {
		int w = bitmap.getWidth();
		bitmap.setPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
	}
}
