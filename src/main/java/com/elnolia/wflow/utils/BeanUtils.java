package com.elnolia.wflow.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies of the cached flow objects, so callers may change what they get.
 */
public class BeanUtils {

	/** A deep copy by a serialization round trip; null gives null. */
	@SuppressWarnings("unchecked")
	public static <T> T deepCopyBean(T source) {
		if (source == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(source);
			// Closing writes out the stream's buffered data; toByteArray before it would miss the
			// tail.
			out.close();
			return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			// Any failure, such as a field that is not serializable, surfaces here with the class
			// name.
			throw new IllegalStateException("deep copy of " + source.getClass().getName(), e);
		}
	}
}
