/*
 * Keeps named binary values in two byte lists: a manifest of entries (name length, name bytes,
 * big-endian start and end offsets) and a data list holding the values back to back. Every put
 * overload turns its int or String name and its value into big-endian bytes and ends in
 * writeBytes, which appends one entry and the value. Every get overload reaches getBytes, which
 * scans the manifest for the name and copies that byte range, then decodes it with ByteBuffer.
 * toBytes writes a 4-byte manifest size, then the manifest, then the data; readBytes loads that
 * layout back and replaces the current contents. The scratch arrays from, to, toShort and toLong
 * are instance state reused by readBytes, getBytes and the decoding getters.
 */
package com.alrotro.bdb;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataBuffer {

    /**
     * Boxes each byte, in order, into a new list so that raw arrays can be appended to the
     * manifest and data lists with addAll.
     */
    private static List<Byte> toByteList(byte[] input)
    {
        List<Byte> result = new ArrayList<>();

        for (byte b : input) {
            result.add(b);
        }

        return result;
    }

    // manifest entry: name length, name bytes, data start offset, data end offset
    public void writeBytes(byte[] name, byte...value)
    {
        // The start offset is the data size before the value is appended, and the end offset is
        // that plus value.length, so entries never overlap. For example, writing name "a" with 4
        // bytes into empty lists adds manifest bytes 1, 'a', 0,0,0,0, 0,0,0,4 (10 bytes) and 4
        // data bytes. The length is cast to one byte and read back masked to 0-255. A repeated
        // name appends a new entry, and lookups still return the first one.
        manifest.add((byte)name.length);
        manifest.addAll(toByteList(name));
        manifest.addAll(toByteList(ByteBuffer.allocate(4).putInt(data.size()).array()));
        manifest.addAll(toByteList(ByteBuffer.allocate(4).putInt(data.size() + value.length).array()));
        data.addAll(toByteList(value));
    }

    /**
     * Walks the manifest entry by entry from offset 0, comparing each stored name to name byte by
     * byte, and returns a copy of the first matching entry's data range. Returns null when nothing
     * matches, including on an empty manifest. Matching is on exact length and byte content, so an
     * int name and a String whose bytes equal its 4-byte encoding find the same entry.
     */
    public byte[] getBytes(byte[] name)
    {
        int start = 0;
        while (start < manifest.size()) {
            // Masking undoes the sign extension of the stored length byte, so a length byte of
            // 0xC8 reads as 200, not -56.
            int nameLength = manifest.get(start) & 0xFF;

            // Each entry takes 1 length byte, the name bytes and two 4-byte offsets, hence
            // nameLength + 9. Checking the whole entry first makes a truncated manifest from
            // readBytes throw here instead of failing on a list index.
            if (start + nameLength + 9 > manifest.size()) {
                throw new IllegalStateException("Manifest entry exceeds manifest size");
            }

            // Names of different lengths can't match, so the whole entry is skipped without
            // comparing any bytes.
            if(nameLength != name.length) {
                start += nameLength + 9;
            } else {
                int j;
                for (j = start + 1; j < start + nameLength + 1; j++) {
                    // The Byte taken from the list is unboxed, so this compares byte values, not
                    // object identity.
                    if (manifest.get(j) != name[j - start - 1]) {
                        start += nameLength + 9;
                        break;
                    }
                }
                // A mismatch has already moved start on, so j can no longer equal
                // start+nameLength+1 and the scan goes to the next entry. Only a full name match
                // falls through to read the offsets.
                if(j != start+nameLength+1) continue;
                // The bytes after the name are the 4-byte start offset and then the 4-byte end
                // offset, each rebuilt big-endian in the shared from and to arrays.
                from[0] = manifest.get(start + nameLength + 1);
                from[1] = manifest.get(start + nameLength + 2);
                from[2] = manifest.get(start + nameLength + 3);
                from[3] = manifest.get(start + nameLength + 4);
                to[0] = manifest.get(start + nameLength + 5);
                to[1] = manifest.get(start + nameLength + 6);
                to[2] = manifest.get(start + nameLength + 7);
                to[3] = manifest.get(start + nameLength + 8);
                int from_i = ByteBuffer.wrap(from).getInt();
                int to_i = ByteBuffer.wrap(to).getInt();
                // Offsets read from a loaded buffer can hold any value, so a range that is
                // negative, reversed or past the end of the data throws instead of indexing
                // outside the data list. An equal start and end gives an empty array.
                if (from_i < 0 || to_i < from_i || to_i > data.size()) {
                    throw new IllegalStateException("Manifest entry points outside data");
                }
                byte[] result = new byte[to_i-from_i];
                for(int i = from_i; i < to_i; i++) {
                    result[i-from_i] = data.get(i);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Serialises into one array of 4 + manifest size + data size bytes: the manifest size as a
     * big-endian int, then the manifest bytes, then the data bytes, which is the layout readBytes
     * expects. For a 10-byte manifest and 4 data bytes the result is 18 bytes, starting 0,0,0,10.
     * The result is a new array, so later puts don't change one already returned.
     */
    public byte[] toBytes()
    {
        byte[] result = new byte[4+manifest.size()+data.size()];
        int res = 0;
        byte[] data_manifest_size = ByteBuffer.allocate(4).putInt(manifest.size()).array();
        for (byte aData_manifest_size : data_manifest_size) result[res++] = aData_manifest_size;
        // the manifest size is written, now the manifest itself
        for(;res<manifest.size()+4; res++) {
            result[res] = manifest.get(res-4);
        }
        // then the data
        for(;res<manifest.size()+4+data.size(); res++) {
            // Subtracting manifest.size()+4 maps the output position back to an index into data.
            result[res] = data.get(res-manifest.size()-4);
        }

        return result;
    }

    /**
     * Replaces this buffer's contents with the layout toBytes writes and returns this, so a parsed
     * buffer can be queried in the same expression. Only the manifest size is checked here; each
     * entry is checked when getBytes reads it.
     */
    public DataBuffer readBytes(byte[] data)
    {
        // Clearing before the checks means a rejected input leaves the buffer empty rather than
        // holding its previous contents.
        manifest.clear();
        this.data.clear();
        // At least four bytes are needed to hold the leading manifest size.
        if (data.length < 4) {
            throw new IllegalArgumentException("Buffer too short");
        }
        from[0] = data[0];
        from[1] = data[1];
        from[2] = data[2];
        from[3] = data[3];
        int pos = 4;
        int manifest_size = ByteBuffer.wrap(from).getInt();
        // The size must fit in what follows the 4-byte header; a 20-byte input allows 0 to 16, and
        // everything after the manifest becomes data.
        if (manifest_size < 0 || manifest_size > data.length - 4) {
            throw new IllegalArgumentException("Invalid manifest size");
        }
        int data_size = data.length - 4 - manifest_size;
        for(;pos<manifest_size+4; pos++) this.manifest.add(data[pos]);
        for(;pos<manifest_size+4+data_size; pos++) this.data.add(data[pos]);
        return this;
    }

    /**
     * Manifest entries stored back to back, each taking 1 + name length + 8 bytes.
     */
    private final ArrayList<Byte> manifest = new ArrayList<>();
    /**
     * Value bytes of all entries, addressed by the offsets held in the manifest.
     */
    private final ArrayList<Byte> data = new ArrayList<>();
    /**
     * Scratch for the manifest size in readBytes and the start offset in getBytes.
     */
    private final byte[] from = new byte[4];
    /**
     * Scratch for the end offset in getBytes and for decoding ints and floats in the array
     * getters.
     */
    private final byte[] to = new byte[4];
    /**
     * Scratch for decoding shorts; toLong below serves both longs and doubles.
     */
    private byte[] toShort = new byte[2];
    private byte[] toLong = new byte[8];

    /**
     * An int name is keyed by its 4 big-endian bytes, so 1 becomes 0,0,0,1.
     */
    public void put(int name, byte[] value)
    {
        writeBytes(ByteBuffer.allocate(4).putInt(name).array(), value);
    }
    /**
     * Packs each short as 2 big-endian bytes in order, so {1, -1} becomes 00 01 FF FF, and stores
     * the whole array under one name.
     */
    public void put(int name, short[] value)
    {
        byte[] valueToBytes = new byte[value.length*2];
        int vi = 0;
        for(int vti = 0; vti < value.length*2; vti+=2) {
            byte[] toBytes = ByteBuffer.allocate(2).putShort(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
        }
        put(name, valueToBytes);
    }
    /**
     * Same packing at 4 bytes per int: vi walks the input while vti steps through the output by 4.
     */
    public void put(int name, int[] value)
    {
        byte[] valueToBytes = new byte[value.length*4];
        int vi = 0;
        for(int vti = 0; vti < value.length*4; vti+=4) {
            byte[] toBytes = ByteBuffer.allocate(4).putInt(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
        }
        put(name, valueToBytes);
    }
    /**
     * Same packing at 8 big-endian bytes per long.
     */
    public void put(int name, long[] value)
    {
        byte[] valueToBytes = new byte[value.length*8];
        int vi = 0;
        for(int vti = 0; vti < value.length*8; vti+=8) {
            byte[] toBytes = ByteBuffer.allocate(8).putLong(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
            valueToBytes[vti+4] = toBytes[4];
            valueToBytes[vti+5] = toBytes[5];
            valueToBytes[vti+6] = toBytes[6];
            valueToBytes[vti+7] = toBytes[7];
        }
        put(name, valueToBytes);
    }
    /**
     * Stores each float's 4-byte IEEE 754 bit pattern, so NaN and negative zero keep their bits.
     */
    public void put(int name, float[] value)
    {
        byte[] valueToBytes = new byte[value.length*4];
        int vi = 0;
        for(int vti = 0; vti < value.length*4; vti+=4) {
            byte[] toBytes = ByteBuffer.allocate(4).putFloat(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
        }
        put(name, valueToBytes);
    }
    /**
     * Stores each double's 8-byte IEEE 754 bit pattern.
     */
    public void put(int name, double[] value)
    {
        byte[] valueToBytes = new byte[value.length*8];
        int vi = 0;
        for(int vti = 0; vti < value.length*8; vti+=8) {
            byte[] toBytes = ByteBuffer.allocate(8).putDouble(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
            valueToBytes[vti+4] = toBytes[4];
            valueToBytes[vti+5] = toBytes[5];
            valueToBytes[vti+6] = toBytes[6];
            valueToBytes[vti+7] = toBytes[7];
        }
        put(name, valueToBytes);
    }

    /**
     * Calls writeBytes directly; its varargs parameter turns the single byte into a 1-byte value.
     */
    public void put(int name, byte value)
    {
        writeBytes(ByteBuffer.allocate(4).putInt(name).array(), value);
    }
    /**
     * Each scalar is stored as its fixed-width big-endian bytes (2, 4 or 8) and is read back by
     * the getter of the same type.
     */
    public void put(int name, short value)
    {
        put(name, ByteBuffer.allocate(2).putShort(value).array());
    }
    public void put(int name, int value)
    {
        put(name, ByteBuffer.allocate(4).putInt(value).array());
    }
    public void put(int name, long value)
    {
        put(name, ByteBuffer.allocate(8).putLong(value).array());
    }
    public void put(int name, float value)
    {
        put(name, ByteBuffer.allocate(4).putFloat(value).array());
    }
    public void put(int name, double value)
    {
        put(name, ByteBuffer.allocate(8).putDouble(value).array());
    }
    /**
     * Stores whatever extraData.getBytes() returns as a raw value, which getByteArray hands back
     * unchanged.
     */
    public void put(int name, ExtraData extraData)
    {
        put(name, extraData.getBytes());
    }

    /**
     * String names are keyed by name.getBytes(), which uses the platform default charset, so a
     * non-ASCII name can give different key bytes on another platform.
     */
    public void put(String name, byte[] value)
    {
        writeBytes(name.getBytes(), value);
    }
    /**
     * Same packing as the int-name overloads; only the key bytes differ.
     */
    public void put(String name, short[] value)
    {
        byte[] valueToBytes = new byte[value.length*2];
        int vi = 0;
        for(int vti = 0; vti < value.length*2; vti+=2) {
            byte[] toBytes = ByteBuffer.allocate(2).putShort(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
        }
        put(name, valueToBytes);
    }
    public void put(String name, int[] value)
    {
        byte[] valueToBytes = new byte[value.length*4];
        int vi = 0;
        for(int vti = 0; vti < value.length*4; vti+=4) {
            byte[] toBytes = ByteBuffer.allocate(4).putInt(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
        }
        put(name, valueToBytes);
    }
    public void put(String name, long[] value)
    {
        byte[] valueToBytes = new byte[value.length*8];
        int vi = 0;
        for(int vti = 0; vti < value.length*8; vti+=8) {
            byte[] toBytes = ByteBuffer.allocate(8).putLong(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
            valueToBytes[vti+4] = toBytes[4];
            valueToBytes[vti+5] = toBytes[5];
            valueToBytes[vti+6] = toBytes[6];
            valueToBytes[vti+7] = toBytes[7];
        }
        put(name, valueToBytes);
    }
    public void put(String name, float[] value)
    {
        byte[] valueToBytes = new byte[value.length*4];
        int vi = 0;
        for(int vti = 0; vti < value.length*4; vti+=4) {
            byte[] toBytes = ByteBuffer.allocate(4).putFloat(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
        }
        put(name, valueToBytes);
    }
    public void put(String name, double[] value)
    {
        byte[] valueToBytes = new byte[value.length*8];
        int vi = 0;
        for(int vti = 0; vti < value.length*8; vti+=8) {
            byte[] toBytes = ByteBuffer.allocate(8).putDouble(value[vi++]).array();
            valueToBytes[vti] = toBytes[0];
            valueToBytes[vti+1] = toBytes[1];
            valueToBytes[vti+2] = toBytes[2];
            valueToBytes[vti+3] = toBytes[3];
            valueToBytes[vti+4] = toBytes[4];
            valueToBytes[vti+5] = toBytes[5];
            valueToBytes[vti+6] = toBytes[6];
            valueToBytes[vti+7] = toBytes[7];
        }
        put(name, valueToBytes);
    }

    /**
     * Same single-byte path as the int-name overload.
     */
    public void put(String name, byte value)
    {
        writeBytes(name.getBytes(), value);
    }
    public void put(String name, short value)
    {
        put(name, ByteBuffer.allocate(2).putShort(value).array());
    }
    public void put(String name, int value)
    {
        put(name, ByteBuffer.allocate(4).putInt(value).array());
    }
    public void put(String name, long value)
    {
        put(name, ByteBuffer.allocate(8).putLong(value).array());
    }
    public void put(String name, float value)
    {
        put(name, ByteBuffer.allocate(4).putFloat(value).array());
    }
    public void put(String name, double value)
    {
        put(name, ByteBuffer.allocate(8).putDouble(value).array());
    }
    public void put(String name, ExtraData extraData)
    {
        put(name, extraData.getBytes());
    }

    /**
     * Returns the stored bytes for an int name, or null when the name is absent.
     */
    public byte[] getByteArray(int name)
    {
        return getBytes(ByteBuffer.allocate(4).putInt(name).array());
    }

    /**
     * Splits the stored bytes into big-endian pairs, so 6 bytes give 3 shorts, and the integer
     * division drops an odd trailing byte. An absent name leaves result null, so result.length
     * throws NullPointerException.
     */
    public short[] getShortArray(int name)
    {
        byte[] result = getByteArray(name);
        short[] shorts = new short[result.length / 2];
        int ri = 0;

        for (int s = 0; s < shorts.length; s++) {
            toShort[0] = result[ri++];
            toShort[1] = result[ri++];
            shorts[s] = ByteBuffer.wrap(toShort).getShort();
        }

        return shorts;
    }

    /**
     * Decodes 4-byte groups, so 10 stored bytes give 2 ints and the last 2 bytes are dropped. The
     * shared to array is filled only after getByteArray returns, when getBytes has finished using
     * it.
     */
    public int[] getIntArray(int name)
    {
        byte[] result = getByteArray(name);
        int[] ints = new int[result.length / 4];
        int ri = 0;

        for (int s = 0; s < ints.length; s++) {
            to[0] = result[ri++];
            to[1] = result[ri++];
            to[2] = result[ri++];
            to[3] = result[ri++];
            ints[s] = ByteBuffer.wrap(to).getInt();
        }

        return ints;
    }

    /**
     * Decodes 8-byte groups through the shared toLong array.
     */
    public long[] getLongArray(int name)
    {
        byte[] result = getByteArray(name);
        long[] longs = new long[result.length / 8];
        int ri = 0;

        for (int s = 0; s < longs.length; s++) {
            toLong[0] = result[ri++];
            toLong[1] = result[ri++];
            toLong[2] = result[ri++];
            toLong[3] = result[ri++];
            toLong[4] = result[ri++];
            toLong[5] = result[ri++];
            toLong[6] = result[ri++];
            toLong[7] = result[ri++];
            longs[s] = ByteBuffer.wrap(toLong).getLong();
        }

        return longs;
    }

    /**
     * Reads each 4-byte group as IEEE 754 bits, reversing the float[] put.
     */
    public float[] getFloatArray(int name)
    {
        byte[] result = getByteArray(name);
        float[] floats = new float[result.length / 4];
        int ri = 0;

        for (int s = 0; s < floats.length; s++) {
            to[0] = result[ri++];
            to[1] = result[ri++];
            to[2] = result[ri++];
            to[3] = result[ri++];
            floats[s] = ByteBuffer.wrap(to).getFloat();
        }

        return floats;
    }

    /**
     * Doubles reuse the toLong scratch array, at 8 bytes per value.
     */
    public double[] getDoubleArray(int name)
    {
        byte[] result = getByteArray(name);
        double[] doubles = new double[result.length / 8];
        int ri = 0;

        for (int s = 0; s < doubles.length; s++) {
            toLong[0] = result[ri++];
            toLong[1] = result[ri++];
            toLong[2] = result[ri++];
            toLong[3] = result[ri++];
            toLong[4] = result[ri++];
            toLong[5] = result[ri++];
            toLong[6] = result[ri++];
            toLong[7] = result[ri++];
            doubles[s] = ByteBuffer.wrap(toLong).getDouble();
        }

        return doubles;
    }

    /**
     * Returns only the first stored byte. An empty value throws ArrayIndexOutOfBoundsException,
     * and an absent name throws NullPointerException.
     */
    public byte getByte(int name)
    {
        return getByteArray(name)[0];
    }

    /**
     * This getter and the scalar getters below read from the start of the stored value: extra
     * bytes are ignored, and too few throw BufferUnderflowException.
     */
    public short getShort(int name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getShort();
    }

    public int getInt(int name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getInt();
    }

    public long getLong(int name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getLong();
    }

    public float getFloat(int name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getFloat();
    }

    public double getDouble(int name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getDouble();
    }

    /**
     * Looks up by the default-charset bytes of name, the same key the String put overloads write.
     */
    public byte[] getByteArray(String name)
    {
        return getBytes(name.getBytes());
    }

    /**
     * From here on the decoding matches the int-name getters; only the key lookup differs.
     */
    public short[] getShortArray(String name)
    {
        byte[] result = getByteArray(name);
        short[] shorts = new short[result.length / 2];
        int ri = 0;

        for (int s = 0; s < shorts.length; s++) {
            toShort[0] = result[ri++];
            toShort[1] = result[ri++];
            shorts[s] = ByteBuffer.wrap(toShort).getShort();
        }

        return shorts;
    }

    public int[] getIntArray(String name)
    {
        byte[] result = getByteArray(name);
        int[] ints = new int[result.length / 4];
        int ri = 0;

        for (int s = 0; s < ints.length; s++) {
            to[0] = result[ri++];
            to[1] = result[ri++];
            to[2] = result[ri++];
            to[3] = result[ri++];
            ints[s] = ByteBuffer.wrap(to).getInt();
        }

        return ints;
    }

    public long[] getLongArray(String name)
    {
        byte[] result = getByteArray(name);
        long[] longs = new long[result.length / 8];
        int ri = 0;

        for (int s = 0; s < longs.length; s++) {
            toLong[0] = result[ri++];
            toLong[1] = result[ri++];
            toLong[2] = result[ri++];
            toLong[3] = result[ri++];
            toLong[4] = result[ri++];
            toLong[5] = result[ri++];
            toLong[6] = result[ri++];
            toLong[7] = result[ri++];
            longs[s] = ByteBuffer.wrap(toLong).getLong();
        }

        return longs;
    }

    public float[] getFloatArray(String name)
    {
        byte[] result = getByteArray(name);
        float[] floats = new float[result.length / 4];
        int ri = 0;

        for (int s = 0; s < floats.length; s++) {
            to[0] = result[ri++];
            to[1] = result[ri++];
            to[2] = result[ri++];
            to[3] = result[ri++];
            floats[s] = ByteBuffer.wrap(to).getFloat();
        }

        return floats;
    }

    public double[] getDoubleArray(String name)
    {
        byte[] result = getByteArray(name);
        double[] doubles = new double[result.length / 8];
        int ri = 0;

        for (int s = 0; s < doubles.length; s++) {
            toLong[0] = result[ri++];
            toLong[1] = result[ri++];
            toLong[2] = result[ri++];
            toLong[3] = result[ri++];
            toLong[4] = result[ri++];
            toLong[5] = result[ri++];
            toLong[6] = result[ri++];
            toLong[7] = result[ri++];
            doubles[s] = ByteBuffer.wrap(toLong).getDouble();
        }

        return doubles;
    }

    /**
     * Returns the first stored byte for a String name.
     */
    public byte getByte(String name)
    {
        return getByteArray(name)[0];
    }

    public short getShort(String name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getShort();
    }

    public int getInt(String name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getInt();
    }

    public long getLong(String name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getLong();
    }

    public float getFloat(String name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getFloat();
    }

    public double getDouble(String name)
    {
        return ByteBuffer.wrap(getByteArray(name)).getDouble();
    }


}
