// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: a byte buffer with var-ints, strings and enums; reads back what was written.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data = new byte[64];
    private int writeIndex;
    private int readIndex;

    public FriendlyByteBuf writeByte(int b) {
        if (writeIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writeIndex++] = (byte) b;
        return this;
    }

    public byte readByte() {
        if (readIndex >= writeIndex) throw new IndexOutOfBoundsException("readerIndex " + readIndex + " past writerIndex " + writeIndex);
        return data[readIndex++];
    }

    public FriendlyByteBuf writeBoolean(boolean b) { return writeByte(b ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) { return m_130103_(value & 0xFFFFFFFFL); }

    /** readVarInt */
    public int m_130242_() { return (int) readVar(5); }

    /** writeVarLong: seven bits a byte, low bits first, the high bit marking more */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    /** readVarLong */
    public long m_130258_() { return readVar(10); }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i >= maxBytes) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
    }

    /** writeUtf(String, maxLength) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Throws IllegalArgumentException on an over-long string, where Minecraft's buffer throws
        // Netty's EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int len = m_130242_();
        // Bad lengths throw IllegalStateException here, where Minecraft's buffer throws Netty's
        // DecoderException.
        if (len < 0 || len > maxLength * 4 || readIndex + len > writeIndex) throw new IllegalStateException("Bad string length " + len);
        String s = new String(data, readIndex, len, StandardCharsets.UTF_8);
        readIndex += len;
        if (s.length() > maxLength) throw new IllegalStateException("String too long (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
}
