// Stand-in host launcher: reads the NBT text that /give and /summon take after an item or entity id.
package standin.launcher;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** {key:value,...}: compounds, lists, quoted or bare strings, numbers with b, s, L, f, d suffixes, true and false. */
final class Snbt {
    private final String text;
    private int at;

    private Snbt(String text) {
        this.text = text;
    }

    static CompoundTag parse(String text) {
        Snbt reader = new Snbt(text);
        Tag tag = reader.value();
        reader.skipSpace();
        if (!(tag instanceof CompoundTag compound) || reader.at != text.length()) {
            throw new IllegalArgumentException("Invalid NBT: " + text);
        }
        return compound;
    }

    private Tag value() {
        skipSpace();
        char c = peek();
        if (c == '{') {
            CompoundTag compound = new CompoundTag();
            at++;
            // Entries need no comma between them here, because a comma is only skipped when
            // present, so {a:1 b:2} is read; Minecraft's own parser rejects that text.
            while (!next('}')) {
                String key = peek() == '"' || peek() == '\'' ? quoted() : word();
                expect(':');
                compound.m_128365_(key, value());
                next(',');
            }
            return compound;
        }
        if (c == '[') {
            ListTag list = new ListTag();
            at++;
            // Typed arrays such as [I;1,2] are not read here and end in an exception, while
            // Minecraft reads them as byte, int or long arrays.
            while (!next(']')) {
                list.add(value());
                next(',');
            }
            return list;
        }
        return c == '"' || c == '\'' ? new StringTag(quoted()) : scalar(word());
    }

    private static Tag scalar(String word) {
        // A suffixed number out of its type's range, such as 300b, throws NumberFormatException
        // here, where Minecraft keeps the text as a string tag.
        if (word.matches("-?\\d+[bB]")) return new ByteTag(Byte.parseByte(word.substring(0, word.length() - 1)));
        // An s suffix gives an IntTag here, where Minecraft makes a ShortTag.
        if (word.matches("-?\\d+[sS]")) return new IntTag(Short.parseShort(word.substring(0, word.length() - 1)));
        if (word.matches("-?\\d+[lL]")) return new LongTag(Long.parseLong(word.substring(0, word.length() - 1)));
        if (word.matches("-?\\d+")) return new IntTag(Integer.parseInt(word));
        if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)[fF]")) return new FloatTag(Float.parseFloat(word));
        if (word.matches("-?(\\d+\\.?\\d*|\\.\\d+)[dD]?")) return new DoubleTag(Double.parseDouble(word));
        if (word.equals("true") || word.equals("false")) return new ByteTag((byte) (word.equals("true") ? 1 : 0));
        return new StringTag(word);
    }

    private String quoted() {
        char quote = text.charAt(at++);
        StringBuilder sb = new StringBuilder();
        while (at < text.length() && text.charAt(at) != quote) {
            char c = text.charAt(at++);
            sb.append(c == '\\' && at < text.length() ? text.charAt(at++) : c);
        }
        expect(quote);
        return sb.toString();
    }

    private String word() {
        skipSpace();
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(peek()) || "_-.+".indexOf(peek()) >= 0)) at++;
        if (start == at) throw new IllegalArgumentException("Invalid NBT at " + at + ": " + text);
        return text.substring(start, at);
    }

    private char peek() {
        return at < text.length() ? text.charAt(at) : '\0';
    }

    private boolean next(char c) {
        skipSpace();
        if (peek() != c) return false;
        at++;
        return true;
    }

    private void expect(char c) {
        if (!next(c)) throw new IllegalArgumentException("Expected '" + c + "' at " + at + ": " + text);
    }

    private void skipSpace() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }
}
