/*
 * Wraps a fixed-size little-endian heap ByteBuffer as a sequential reader and writer for records
 * that native code fills through the backing array. Each read or write advances the shared
 * position, so fields must be read in the order they were written; peeks restore the position
 * through mark and reset.
 */
package telvezo.usb;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByteBufferWrapper
{
	private ByteBuffer buffer;

	int capacity()
	{
		return buffer.capacity();
	}

	byte[]
	array()
	{
		// Returns the backing array itself, so native code can write into it and later reads start
		// from position 0.
		return buffer.array();
	}

	boolean
	readBoolean()
	{
		return readByte() != 0;
	}

	byte
	readByte()
	{
		return buffer.get();
	}

	void
	readBytes(byte[] data)
	{
		buffer.get(data);
	}

	int
	readInt()
	{
		return buffer.getInt();
	}

	long
	readLong()
	{
		return readLongRaw();
	}

	long
	readLongRaw()
	{
		return buffer.getLong();
	}

	short
	readShort()
	{
		return buffer.getShort();
	}

	byte
	peekByte()
	{
		((Buffer) buffer).mark();
		// The mark set just before this read replaces any earlier one.
		final byte result = readByte();
		((Buffer) buffer).reset();
		return result;
	}

	short
	peekShort()
	{
		((Buffer) buffer).mark();
		final short result = readShort();
		((Buffer) buffer).reset();
		return result;
	}

	int position()
	{
		return buffer.position();
	}

	void
	writeBoolean(boolean value)
	{
		writeByte((byte)(value ? 1 : 0));
	}

	void
	writeByte (byte value)
	{
		buffer.put(value);
	}

	void
	writeBytes(byte[] data)
	{
		buffer.put(data);
	}

	void
	writeInt(int value)
	{
		buffer.putInt(value);
	}

	void
	writeLong (long value)
	{
		writeLongRaw(value);
	}

	void
	writeLongRaw (long value)
	{
		buffer.putLong(value);
	}

	void
	writeShort (short value)
	{
		buffer.putShort(value);
	}

	/**
	 * Goes back to position 0, also after a peek.
	 */
	void rewind()
	{
		((Buffer) buffer).rewind();
	}

	ByteBufferWrapper (int capacity)
	{
		// Reading past capacity throws BufferUnderflowException.
		buffer = ByteBuffer.allocate(capacity);
		((Buffer) buffer).mark();
		// Applies to every multi-byte read and write; for example, bytes 01 00 00 00 read as the
		// int 1.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}
}
