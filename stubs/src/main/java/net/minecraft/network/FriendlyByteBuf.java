// Stand-in for Minecraft 1.20.1: FriendlyByteBuf, written from the mod's calls.
package net.minecraft.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * A growable big-endian byte buffer with separate read and write positions, plus the game's
 * var-ints, UTF strings (var-int byte length + UTF-8) and components (as JSON text).
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        this.data = new byte[64];
    }

    /** A buffer holding the given bytes, ready to be read. */
    public FriendlyByteBuf(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The readable bytes, copied. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    // ---- raw bytes ----
    private void put(int b) {
        if (writerIndex == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        data[writerIndex++] = (byte) b;
    }

    private int take() {
        if (readerIndex >= writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        }
        return data[readerIndex++] & 0xFF;
    }

    private void putLong(long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            put((int) (v >>> (8 * i)));
        }
    }

    private long takeLong(int bytes) {
        if (readableBytes() < bytes) {
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + bytes + ") exceeds writerIndex(" + writerIndex + ")");
        }
        long v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | take();
        }
        return v;
    }

    public FriendlyByteBuf writeByte(int value) {
        put(value);
        return this;
    }

    public byte readByte() {
        return (byte) take();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        put(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return take() != 0;
    }

    public FriendlyByteBuf writeInt(int value) {
        putLong(value, 4);
        return this;
    }

    public int readInt() {
        return (int) takeLong(4);
    }

    public FriendlyByteBuf writeLong(long value) {
        putLong(value, 8);
        return this;
    }

    public long readLong() {
        return takeLong(8);
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // ---- var-ints ----
    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            put((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        put(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int i = 0; ; i++) {
            if (i == 5) {
                throw new RuntimeException("VarInt too big");
            }
            int b = take();
            value |= (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeVarIntArray: length, then each value. */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) {
            m_130130_(v);
        }
        return this;
    }

    /** readVarIntArray */
    public int[] m_130100_() {
        int length = m_130242_();
        if (length < 0 || length > readableBytes()) {
            // The game throws Netty's DecoderException for this; here it is a plain
            // RuntimeException.
            throw new RuntimeException("VarIntArray with size " + length + " is bigger than allowed " + readableBytes());
        }
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = m_130242_();
        }
        return values;
    }

    // ---- strings ----
    /** writeUtf with the default limit */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING);
    }

    /** writeUtf: fails when the text is longer than maxLength characters. */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // Only the character count is checked here; the game also rejects text whose UTF-8 bytes
        // exceed three per allowed character, and throws Netty's EncoderException where this
        // throws a plain RuntimeException.
        if (text.length() > maxLength) {
            throw new RuntimeException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        for (byte b : bytes) {
            put(b);
        }
        return this;
    }

    /** readUtf with the default limit */
    public String m_130277_() {
        return m_130136_(MAX_STRING);
    }

    /** readUtf: fails when the text is longer than maxLength characters. */
    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        // The game throws Netty's DecoderException for this and for a negative length; here the
        // first is a plain RuntimeException and a negative length fails below with
        // IndexOutOfBoundsException.
        if (byteLength > maxLength * 3) {
            throw new RuntimeException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0 || byteLength > readableBytes()) {
            throw new IndexOutOfBoundsException("string of " + byteLength + " bytes, " + readableBytes() + " readable");
        }
        String text = new String(data, readerIndex, byteLength, StandardCharsets.UTF_8);
        readerIndex += byteLength;
        if (text.length() > maxLength) {
            throw new RuntimeException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    // ---- components ----
    /** writeComponent: the component as JSON text. */
    public FriendlyByteBuf m_130083_(Component component) {
        return m_130072_(toJson(component).toString(), 262144);
    }

    /** readComponent */
    public Component m_130238_() {
        return fromJson(JsonParser.parseString(m_130136_(262144)));
    }

    private static JsonElement toJson(Component c) {
        JsonObject o = new JsonObject();
        ComponentContents contents = c.m_214077_();
        if (contents instanceof TranslatableContents t) {
            o.addProperty("translate", t.m_237508_());
            JsonArray with = new JsonArray();
            for (Object arg : t.m_237523_()) {
                if (arg instanceof Component ac) {
                    with.add(toJson(ac));
                } else if (arg instanceof Number n) {
                    with.add(n);
                } else if (arg instanceof Boolean b) {
                    with.add(b);
                } else {
                    with.add(String.valueOf(arg));
                }
            }
            if (!with.isEmpty()) {
                o.add("with", with);
            }
        } else {
            o.addProperty("text", contents.text());
        }
        // Styles go out as this stub's own "formats" list of ChatFormatting names, so the JSON
        // differs from the game's component JSON, which writes style keys such as "color" and
        // "bold".
        if (!c.formats().isEmpty()) {
            JsonArray formats = new JsonArray();
            c.formats().forEach(f -> formats.add(f.name()));
            o.add("formats", formats);
        }
        if (!c.m_7360_().isEmpty()) {
            JsonArray extra = new JsonArray();
            c.m_7360_().forEach(s -> extra.add(toJson(s)));
            o.add("extra", extra);
        }
        return o;
    }

    private static Component fromJson(JsonElement e) {
        JsonObject o = e.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) {
                JsonElement a = with.get(i);
                if (a.isJsonObject()) {
                    args[i] = fromJson(a);
                } else if (a.getAsJsonPrimitive().isBoolean()) {
                    args[i] = a.getAsBoolean();
                } else if (a.getAsJsonPrimitive().isNumber()) {
                    args[i] = number(a.getAsJsonPrimitive());
                } else {
                    args[i] = a.getAsString();
                }
            }
            c = new MutableComponent(new TranslatableContents(o.get("translate").getAsString(), args));
        } else {
            String text = o.get("text").getAsString();
            c = text.isEmpty() ? Component.m_237119_() : new MutableComponent(new LiteralContents(text));
        }
        if (o.has("formats")) {
            o.getAsJsonArray("formats").forEach(f -> c.m_130940_(ChatFormatting.valueOf(f.getAsString())));
        }
        if (o.has("extra")) {
            o.getAsJsonArray("extra").forEach(s -> c.m_7220_(fromJson(s)));
        }
        return c;
    }

    private static Object number(JsonPrimitive p) {
        String s = p.getAsString();
        if (s.contains(".") || s.contains("e") || s.contains("E")) {
            return p.getAsDouble();
        }
        long v = p.getAsLong();
        return v == (int) v ? (Object) (int) v : (Object) v;
    }
}
