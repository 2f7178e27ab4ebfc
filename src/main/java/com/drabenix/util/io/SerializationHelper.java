package com.drabenix.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * Static helpers for Java serialization: objects to and from byte arrays, and
 * nullable strings on object streams.
 */
public final class SerializationHelper
{
	/**
	 * The classes that messages between peers carry: this product's own, and
	 * the plain values, collections and exceptions of java.lang, java.util,
	 * java.math and java.io. Every stream that reads from a peer uses it.
	 */
	public static final ObjectInputFilter MESSAGE_FILTER =
		ObjectInputFilter.Config.createFilter("com.drabenix.**;java.lang.*;java.util.*;java.math.*;java.io.*;!*");

	private SerializationHelper()
	{
	}

	/**
	 * Serializes the object into a new byte array.
	 */
	public static byte[] serializeToByteArray(Object object) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Reads back an object written by serializeToByteArray.
	 */
	public static Object deserializeFromByteArray(byte[] data) throws IOException, ClassNotFoundException
	{
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		in.setObjectInputFilter(MESSAGE_FILTER);
		try
		{
			return in.readObject();
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes a string that may be null; read it back with readString.
	 */
	public static void writeString(String value, ObjectOutput out) throws IOException
	{
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}

	/**
	 * Reads a string written by writeString, null included.
	 */
	public static String readString(ObjectInput in) throws IOException
	{
		return in.readBoolean() ? in.readUTF() : null;
	}
}
