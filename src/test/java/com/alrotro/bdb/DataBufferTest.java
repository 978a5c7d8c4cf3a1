/*
 * Unit tests for DataBuffer, which stores byte, short, int, long, float and double values, their
 * arrays, and ExtraData objects under int or String names. Each test fills a fresh buffer with
 * put, then reads values back through the typed getters or getByteArray. Later tests serialise the
 * buffer with toBytes, rebuild it with readBytes, and check which malformed inputs are rejected by
 * readBytes and which only by a later lookup.
 */
package com.alrotro.bdb;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import org.junit.Test;

public class DataBufferTest {

    /** A caller's own object: two ints, stored as 8 big-endian bytes. */
    static class Point implements ExtraData {
        int x, y;

        public byte[] getBytes()
        {
            // ByteBuffer writes big-endian, so x fills bytes 0 to 3 and y fills bytes 4 to 7.
            return ByteBuffer.allocate(8).putInt(x).putInt(y).array();
        }

        public void readBytes(byte[] data)
        {
            // Reads only the first eight bytes; input shorter than that makes getInt throw
            // BufferUnderflowException.
            ByteBuffer b = ByteBuffer.wrap(data);
            x = b.getInt();
            y = b.getInt();
        }
    }

    @Test
    public void scalarsUnderIntNames()
    {
        DataBuffer d = new DataBuffer();
        d.put(1, (byte) 5);
        // Each value needs its type's full width: -300 does not fit a byte, 70000 does not fit a
        // short, and 2^40 does not fit an int.
        d.put(2, (short) -300);
        d.put(3, 70000);
        d.put(4, 1L << 40);
        d.put(5, 1.5f);
        d.put(6, -2.25);
        assertEquals(5, d.getByte(1));
        assertEquals(-300, d.getShort(2));
        assertEquals(70000, d.getInt(3));
        assertEquals(1L << 40, d.getLong(4));
        // A delta of 0 demands an exact match, which holds because 1.5 and -2.25 are exact in
        // binary floating point.
        assertEquals(1.5f, d.getFloat(5), 0);
        assertEquals(-2.25, d.getDouble(6), 0);
    }

    @Test
    public void arraysUnderIntNames()
    {
        DataBuffer d = new DataBuffer();
        d.put(1, new byte[] {1, -2});
        d.put(2, new short[] {3, -4});
        d.put(3, new int[] {5, -6});
        d.put(4, new long[] {7, -8});
        d.put(5, new float[] {9.5f, -10});
        d.put(6, new double[] {11.5, -12});
        assertArrayEquals(new byte[] {1, -2}, d.getByteArray(1));
        assertArrayEquals(new short[] {3, -4}, d.getShortArray(2));
        assertArrayEquals(new int[] {5, -6}, d.getIntArray(3));
        assertArrayEquals(new long[] {7, -8}, d.getLongArray(4));
        assertArrayEquals(new float[] {9.5f, -10}, d.getFloatArray(5), 0);
        assertArrayEquals(new double[] {11.5, -12}, d.getDoubleArray(6), 0);
    }

    @Test
    public void scalarsUnderStringNames()
    {
        DataBuffer d = new DataBuffer();
        d.put("b", (byte) 5);
        d.put("s", (short) -300);
        d.put("i", 70000);
        d.put("l", 1L << 40);
        d.put("f", 1.5f);
        d.put("d", -2.25);
        assertEquals(5, d.getByte("b"));
        assertEquals(-300, d.getShort("s"));
        assertEquals(70000, d.getInt("i"));
        assertEquals(1L << 40, d.getLong("l"));
        assertEquals(1.5f, d.getFloat("f"), 0);
        assertEquals(-2.25, d.getDouble("d"), 0);
    }

    @Test
    public void arraysUnderStringNames()
    {
        DataBuffer d = new DataBuffer();
        d.put("b", new byte[] {1, -2});
        d.put("s", new short[] {3, -4});
        d.put("i", new int[] {5, -6});
        d.put("l", new long[] {7, -8});
        d.put("f", new float[] {9.5f, -10});
        d.put("d", new double[] {11.5, -12});
        assertArrayEquals(new byte[] {1, -2}, d.getByteArray("b"));
        assertArrayEquals(new short[] {3, -4}, d.getShortArray("s"));
        assertArrayEquals(new int[] {5, -6}, d.getIntArray("i"));
        assertArrayEquals(new long[] {7, -8}, d.getLongArray("l"));
        assertArrayEquals(new float[] {9.5f, -10}, d.getFloatArray("f"), 0);
        assertArrayEquals(new double[] {11.5, -12}, d.getDoubleArray("d"), 0);
    }

    @Test
    public void extraDataUnderIntAndStringNames()
    {
        Point p = new Point();
        p.x = 3;
        p.y = -4;
        DataBuffer d = new DataBuffer();
        d.put(1, p);
        d.put("p", p);
        // The buffer hands back raw bytes rather than a Point, so the caller rebuilds the object
        // with its own readBytes.
        Point a = new Point(), b = new Point();
        a.readBytes(d.getByteArray(1));
        b.readBytes(d.getByteArray("p"));
        assertEquals(3, a.x);
        assertEquals(-4, a.y);
        assertEquals(3, b.x);
        assertEquals(-4, b.y);
    }

    @Test
    public void toBytesThenReadBytesGivesEveryValueBack()
    {
        DataBuffer d = new DataBuffer();
        d.put("name", (short) 7);
        byte[] bytes = d.toBytes();
        // One short under "name" must serialise to exactly 19 bytes, and the leading four bytes
        // are pinned as well.
        assertEquals(19, bytes.length);
        assertArrayEquals(new byte[] {0, 0, 0, 13}, java.util.Arrays.copyOf(bytes, 4));

        // Adding an int-named entry after the first toBytes shows that int and String names both
        // survive a round trip through readBytes.
        d.put(9, new int[] {1, 2});
        DataBuffer e = new DataBuffer().readBytes(d.toBytes());
        assertEquals(7, e.getShort("name"));
        assertArrayEquals(new int[] {1, 2}, e.getIntArray(9));
    }

    @Test
    public void missingNameAndRepeatedPut()
    {
        DataBuffer d = new DataBuffer();
        d.put(1, 10);
        // The second put under the same name does not replace the first, so getInt(1) still
        // returns 10.
        d.put(1, 20);
        assertNull(d.getByteArray(2));
        assertNull(d.getByteArray("x"));
        assertEquals(10, d.getInt(1));
    }

    @Test
    public void readBytesRejectsBadBuffers()
    {
        DataBuffer d = new DataBuffer();
        // The three inputs are a buffer shorter than four bytes, one with a negative first byte,
        // and one whose leading int is 1 with nothing after it.
        assertThrows(IllegalArgumentException.class, () -> d.readBytes(new byte[] {0, 0, 0}));
        assertThrows(IllegalArgumentException.class, () -> d.readBytes(new byte[] {-1, 0, 0, 0}));
        assertThrows(IllegalArgumentException.class, () -> d.readBytes(new byte[] {0, 0, 0, 1}));
    }

    @Test
    public void getBytesRejectsBadManifests()
    {
        // readBytes accepts both of these buffers; the bad entries only fail with
        // IllegalStateException when a name is looked up.
        DataBuffer cut = new DataBuffer().readBytes(new byte[] {0, 0, 0, 2, 1, 'x'});
        assertThrows(IllegalStateException.class, () -> cut.getByteArray("x"));
        DataBuffer outside = new DataBuffer().readBytes(
                new byte[] {0, 0, 0, 10, 1, 'x', 0, 0, 0, 0, 0, 0, 0, 5, 42});
        assertThrows(IllegalStateException.class, () -> outside.getByteArray("x"));
    }
}
