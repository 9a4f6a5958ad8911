package com.calridor.Processing;

import android.util.SparseArray;

import java.nio.ByteBuffer;

/**
 * Direct byte buffers for pixel data handed to native code.
 */
public class MemUtil {
	/**
	 * Kept per id and reused, so blending one image after another allocates only when an image
	 * is larger than the last one.
	 */
	private static final SparseArray<ByteBuffer> sBuffers = new SparseArray<ByteBuffer>();

	public static synchronized ByteBuffer getBuffer(int id, int size) {
		ByteBuffer buffer = sBuffers.get(id);
		if (buffer == null || buffer.capacity() < size) {
			buffer = ByteBuffer.allocateDirect(size);
			sBuffers.put(id, buffer);
		}
		return buffer;
	}

	public static synchronized void clear() {
		sBuffers.clear();
	}

	public static ByteBuffer allocateNativeBuffer(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/**
	 * A direct buffer's memory is released by the garbage collector once it is unreachable, so
	 * there is nothing to free by hand.
	 */
	public static void freeNativeBuffer(ByteBuffer buffer) {
	}
}
