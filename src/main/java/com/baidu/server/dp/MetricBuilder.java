/*
 * Builds a flat byte record of primitive values in a chosen byte order, alongside a separate long
 * metric id that is not written into the bytes. Each append method first calls prepareBuffer to
 * grow the backing ByteBuffer in 16-byte steps, then writes at the buffer's position and adds the
 * same size to mContentLength, so the content length matches the bytes written. Unsigned variants
 * write only the low bytes of a wider value, and byte arrays and strings get a 4-byte length
 * prefix. buffer() returns a copy trimmed to the written length, and reset() discards the content.
 */
package com.baidu.server.dp;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MetricBuilder
{
    //default buffer block size
    private final int BUFFER_BLOCK_SIZE = 2 << 3;
    ////////////////////////////////////////////////////////////////////////////////////
    //Public Constants
    //////////////////////////////////////////////////////////////////////////////////////

    //Java padding size, use when calculate metric length. if you change builder type.
    //you must update this constants.
    public static final int SIZE_INT = 4;
    public static final int SIZE_UINT = 4;
    public static final int SIZE_CHAR = 1;
    public static final int SIZE_UCHAR = 1;
    public static final int SIZE_SHORT = 2;
    public static final int SIZE_USHORT = 2;
    public static final int SIZE_DOUBLE = 8;
    public static final int SIZE_FLOAT = 4;

    /////////////////////////////////////////////////////////////////////////////////////
    //Member variables
    /////////////////////////////////////////////////////////////////////////////////////
    private ByteBuffer mMetricBuffer;
    //metric Id, use this metric identify to determine event type.
    private long mMetricId;
    /**
     * Capacity of mMetricBuffer, updated on each reallocation so prepareBuffer can compare against
     * it directly.
     */
    private int mBufferLength;
    /**
     * Bytes written so far; it equals the write position and is the length buffer() copies out.
     */
    private int mContentLength;
    ByteOrder mByteOrder;

    /////////////////////////////////////////////////////////////////////////////////////
    //constructor
    ////////////////////////////////////////////////////////////////////////////////////
    public MetricBuilder()
    {
        // Defaults to the platform's native order, so the output byte layout depends on the device
        // unless an order is passed in.
        mByteOrder = ByteOrder.nativeOrder();
        reset();
    }

    public MetricBuilder(ByteOrder byteOrder)
    {
        mByteOrder = byteOrder;
        reset();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    //methods
    ////////////////////////////////////////////////////////////////////////////////////////

    public void reset()
    {
        mMetricBuffer = ByteBuffer.allocate(BUFFER_BLOCK_SIZE);
        // ByteBuffer.allocate starts big-endian, so the order must be set on every new buffer,
        // here and in prepareBuffer.
        mMetricBuffer.order(mByteOrder);
        mBufferLength = BUFFER_BLOCK_SIZE;
        mContentLength = 0;
    }

    public void setMetricId(long metricId)
    {
        mMetricId = metricId;
    }

    public long getMetricId()
    {
        return mMetricId;
    }

    public void appendINT(int value)
    {
        prepareBuffer(SIZE_INT);
        mMetricBuffer.putInt(value);
        mContentLength += SIZE_INT;
    }

    public void appendUINT(long value)
    {
        prepareBuffer(SIZE_UINT);
        // Writes the value as an 8-byte long and keeps only its 4 low-order bytes: for 1 in
        // big-endian the cache holds 00 00 00 00 00 00 00 01 and bytes 4..7 give 00 00 00 01,
        // while little-endian has the low bytes at 0..3. Bits above 32 are dropped.
        ByteBuffer cache = ByteBuffer.allocate(SIZE_UINT * 2);
        cache.order(mByteOrder);
        cache.putLong(value);
        if(mByteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            mMetricBuffer.put(cache.array(), 0, SIZE_UINT);
        }
        else
        {
            mMetricBuffer.put(cache.array(), SIZE_UINT, SIZE_UINT);
        }
        mContentLength += SIZE_UINT;
    }

    public void appendCHAR(byte value)
    {
        prepareBuffer(SIZE_CHAR);
        mMetricBuffer.put(value);
        mContentLength += SIZE_CHAR;
    }

    public void appendUCHAR(char value)
    {
        prepareBuffer(SIZE_UCHAR);
        // Same low-byte extraction as appendUINT: the 2-byte char is written and only its low byte
        // is kept (index 0 little-endian, index 1 big-endian), so chars above 255 lose their high
        // byte.
        ByteBuffer cache = ByteBuffer.allocate(SIZE_UCHAR * 2);
        cache.order(mByteOrder);
        cache.putChar(value);
        if(mByteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            mMetricBuffer.put(cache.array(), 0, SIZE_UCHAR);
        }
        else
        {
            mMetricBuffer.put(cache.array(), SIZE_UCHAR, SIZE_UCHAR);
        }
        mContentLength += SIZE_UCHAR;
    }

    public void appendSHORT(short value)
    {
        prepareBuffer(SIZE_SHORT);
        mMetricBuffer.putShort(value);
        mContentLength += SIZE_SHORT;
    }

    public void appendUSHORT(int value)
    {
        prepareBuffer(SIZE_USHORT);
        ByteBuffer cache = ByteBuffer.allocate(SIZE_USHORT * 2);
        cache.order(mByteOrder);
        // The int goes into a 4-byte cache and its two low bytes are kept; for 0x12345 big-endian
        // the cache is 00 01 23 45 and 23 45 is appended.
        cache.putInt(value);
        if(mByteOrder == ByteOrder.LITTLE_ENDIAN)
        {
            mMetricBuffer.put(cache.array(), 0, SIZE_USHORT);
        }
        else
        {
            mMetricBuffer.put(cache.array(), SIZE_USHORT, SIZE_USHORT);
        }
        mContentLength += SIZE_USHORT;
    }

    public void appendDOUBLE(double value)
    {
        prepareBuffer(SIZE_DOUBLE);
        mMetricBuffer.putDouble(value);
        mContentLength += SIZE_DOUBLE;
    }

    public void appendFLOAT(float value)
    {
        prepareBuffer(SIZE_FLOAT);
        mMetricBuffer.putFloat(value);
        mContentLength += SIZE_FLOAT;
    }

    //first 4 byte indicate length of following byte array.
    //this array is not C style end with '\0'.
    public void appendByteArray(byte[] value)
    {
        // Null and empty arrays both encode as a zero length alone, so a reader cannot tell them
        // apart.
        if(null == value || value.length == 0)
        {
            appendINT(0);
            return;
        }

        //add bytes length at the first
        appendINT(value.length);
        prepareBuffer(value.length);
        mMetricBuffer.put(value);
        mContentLength += value.length;
    }

    //first 4 byte indicate length of followed byte array.
    public void appendStringZ(String value)
    {
        if(null == value || value.isEmpty())
        {
            appendINT(0);
            return;
        }
        try
        {
            // The length prefix counts UTF-8 bytes, not characters, and no terminator byte follows
            // the data.
            byte[] b = value.getBytes("UTF-8");
            appendINT(b.length);
            prepareBuffer(b.length);
            mMetricBuffer.put(b);
            mContentLength += b.length;
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    //return metric bytes buffer.
    public byte[] buffer()
    {
        // Copies only the written prefix, so spare capacity left by block growth never appears in
        // the result; the internal buffer stays usable for further appends.
        ByteBuffer b = ByteBuffer.allocate(mContentLength);
        return b.put(mMetricBuffer.array(), 0, mContentLength).array();
    }

    public int length()
    {
        return mContentLength;
    }

    //prepare internal buffer. determine need an new buffer or not.
    //if need, duplicate buffer.
    private void prepareBuffer(int newAddedByteNumber)
    {
        // Example: with 14 bytes written in a 16-byte buffer, appending 4 needs 18, so the length
        // grows from 16 to 32 and the 14 existing bytes are copied over.
        if(mContentLength + newAddedByteNumber > mBufferLength)
        {
            ByteBuffer newBuffer;
            int newLength = mBufferLength;

            //add buffer by BUFFER_BLOCK_SIZE every time.
            while(newLength < mContentLength + newAddedByteNumber)
            {
                newLength += BUFFER_BLOCK_SIZE;
            }

            newBuffer = ByteBuffer.allocate(newLength);
            newBuffer.order(mByteOrder);
            // put(array, 0, len) copies from the start of the backing array, independent of the
            // old buffer's position.
            newBuffer.put(mMetricBuffer.array(), 0 , mContentLength);
            mMetricBuffer = newBuffer;
            mBufferLength = newLength;
            System.out.println("increase internal buffer size to " + mBufferLength);
        }
    }
}
