/*
 * Converts Serializable objects to Base64 text and back so they can be kept as string preferences.
 * serialize writes Java serialization bytes and encodes them without line breaks, and deserialize
 * reverses this with the same flag. Text that did not come from serialize fails in the decode or
 * in readObject.
 */
package com.ixrino.calrec.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable into a string that fits a preference, and back.
 */
public class ObjectSerializer {

	public static String serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream before its bytes are read.
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * An empty or null string gives null.
	 */
	public static Object deserialize(String text) throws IOException, ClassNotFoundException {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
