/*
 * Builds the game's binary resource from text files in the directory named first and writes it to
 * the path named second. main fills twelve records in a fixed order, each from one reader method,
 * then writes each as a big-endian short length followed by its bytes; the array index is the
 * record's place in the file. Two statics are shared: dir, which every reader resolves file names
 * against, and palette, which png and plte read, so main sets both before building any record.
 * Images are made as one-colour indexed PNGs with zlib-compressed rows, and spriteTable and
 * settings then cut them into shared and per-sprite pieces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the resource /r from the text files beside it: java Pack.java DIR OUT. /r is a chain of
 * records, each a signed short length and that many bytes, laid out as MainCanvas reads them.
 * Strings are a length byte (or a fixed length) and UTF-16 chars; images are blank placeholder
 * PNGs of one palette colour.
 */
public class Pack
{
    /** A PNG's signature and IHDR chunk without its CRC, and its IEND chunk. */
    static final int HEADER = 29;
    /**
     * TAIL is IEND's 4 length, 4 type and 4 CRC bytes with no data; HEADER's 29 is the 8-byte
     * signature plus IHDR's length (4), type (4) and 13 data bytes.
     */
    static final int TAIL = 12;
    /**
     * Set by main from the first argument before any file is read; lines and help resolve every
     * name against it.
     */
    static String dir;
    /**
     * Each entry is an RGB value in its low 24 bits, from the first line of sprites.txt; plte
     * reads it, so it must be set before the first png call, which the splash records make.
     */
    static int[] palette;

    public static void main(String[] args) throws IOException
    {
        dir = args[0];
        List<String> sprites = lines("sprites.txt");
        // The first two kept lines of sprites.txt are the palette and the splash sizes; removing
        // them leaves one line per sprite for spriteTable.
        palette = numbers(sprites.remove(0));
        byte[][] records = new byte[12][];
        // Two width, height, colour triples: "16 16 1 8 8 2" gives record 0 a 16x16 image of
        // colour 1 and record 1 an 8x8 image of colour 2.
        int[] splash = numbers(sprites.remove(0));
        records[0] = png(splash[0], splash[1], splash[2]);
        records[1] = png(splash[3], splash[4], splash[5]);
        records[2] = people();
        records[3] = texts();
        records[4] = scripts();
        records[5] = items();
        records[6] = spriteTable(sprites);
        records[7] = quiz();
        records[8] = arrows();
        records[9] = help();
        records[10] = map();
        records[11] = settings();
        Files.createDirectories(Paths.get(args[1]).getParent());
        DataOutputStream out = new DataOutputStream(new FileOutputStream(args[1]));

        for (int i = 0; i < records.length; i++)
        {
            // The length is a signed short, so 32767 bytes is the most a record may hold;
            // writeShort alone would write 40000 as the bit pattern of -25536.
            if (records[i].length > Short.MAX_VALUE)
            {
                throw new IOException("record " + i + " is over 32767 bytes");
            }

            out.writeShort(records[i].length);
            out.write(records[i]);
        }

        out.close();
    }

    /** The file's lines, less blank ones and those starting with '#'. */
    static List<String> lines(String name) throws IOException
    {
        List<String> kept = new ArrayList<String>();

        for (String line : Files.readAllLines(Paths.get(dir, name), StandardCharsets.UTF_8))
        {
            // Only a '#' in the first column marks a comment: an indented '#' line is kept, and
            // lines of only whitespace are dropped. Kept lines are not trimmed.
            if (line.trim().length() > 0 && !line.startsWith("#"))
            {
                kept.add(line);
            }
        }

        return kept;
    }

    /**
     * Everything from the first '#' is ignored. Integer.decode takes signs, 0x hex and
     * leading-zero octal, so "3 0x10 010 # note" gives {3, 16, 8}; a line with no numbers left
     * splits to one empty word and throws NumberFormatException.
     */
    static int[] numbers(String line)
    {
        String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
        int[] values = new int[words.length];

        for (int i = 0; i < words.length; i++)
        {
            values[i] = Integer.decode(words[i]);
        }

        return values;
    }

    /**
     * Only the two-character sequence backslash-n becomes a newline; any other backslash stays as
     * written.
     */
    static String unescape(String text)
    {
        return text.replace("\\n", "\n");
    }

    /**
     * The length is one byte, so a text must be at most 255 chars to be read back; each char
     * follows as two bytes, high byte first.
     */
    static void string(DataOutputStream out, String text) throws IOException
    {
        out.writeByte(text.length());
        out.writeChars(text);
    }

    /** Writes one line of a counted record. */
    interface Row
    {
        void write(DataOutputStream out, String line) throws IOException;
    }

    /** A record of a count byte, then each line of the file as row writes it. */
    static byte[] counted(String name, Row row) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> lines = lines(name);
        out.writeByte(lines.size());

        for (String line : lines)
        {
            row.write(out, line);
        }

        return bytes.toByteArray();
    }

    /** Record 2: per row 16 columns (3 and 4 shorts) and a name. */
    static byte[] people() throws IOException
    {
        return counted("people.txt", (out, row) ->
        {
            // The first word is the name, so a name has no spaces; the rest holds the columns and
            // may end in a '#' comment.
            String[] words = row.trim().split("\\s+", 2);
            int[] columns = numbers(words[1]);

            // Columns past 16 are ignored and fewer than 16 throw; two shorts and fourteen bytes
            // make 18 bytes a row before the name, which is written last though it leads the line.
            for (int j = 0; j < 16; j++)
            {
                if (j == 3 || j == 4)
                {
                    out.writeShort(columns[j]);
                }
                else
                {
                    out.writeByte(columns[j]);
                }
            }

            string(out, words[0]);
        });
    }

    /**
     * Record 3: the count less 256, then groups of strings, each led by its size. The first four
     * groups are the runs of 1, 2, 3 and 4 chars, read without a length; then groups of up to 127
     * length-led strings.
     */
    static byte[] texts() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> texts = lines("texts.txt");
        // writeByte keeps the low eight bits, so the byte holds the count modulo 256: 300 texts
        // give 44.
        out.writeByte(texts.size() - 256);
        int next = 0;

        // The file must open with runs of 1-, 2-, 3- and 4-char lines in that order, each run
        // non-empty, or this throws; "A", "B", "CD", "EFG", "HIJK" gives counts 2, 1, 1, 1.
        // Lengths count untrimmed chars, and these texts are not unescaped.
        for (int length = 1; length <= 4; length++)
        {
            int end = next;

            while (end < texts.size() && texts.get(end).length() == length)
            {
                end++;
            }

            if (end == next)
            {
                throw new IOException("text " + next + " should have " + length + " chars");
            }

            out.writeByte(end - next);

            for (; next < end; next++)
            {
                out.writeChars(texts.get(next));
            }
        }

        // The rest go in groups of at most 127, each led by its size; 300 remaining texts give
        // groups of 127, 127 and 46.
        while (next < texts.size())
        {
            int end = Math.min(next + 127, texts.size());
            out.writeByte(end - next);

            for (; next < end; next++)
            {
                string(out, unescape(texts.get(next)));
            }
        }

        return bytes.toByteArray();
    }

    /** Record 5: per item its kind, school, power, cost and name. */
    static byte[] items() throws IOException
    {
        return counted("items.txt", (out, item) ->
        {
            // Four numbers, one byte each, then the fifth word as the name; parseInt takes decimal
            // only, unlike numbers, and words after the fifth are ignored.
            String[] words = item.trim().split("\\s+");

            for (int j = 0; j < 4; j++)
            {
                out.writeByte(Integer.parseInt(words[j]));
            }

            string(out, words[4]);
        });
    }

    /**
     * Record 4: the script count, the command count and the string count, then per script its
     * command count, its 4 speaker rows and its commands, its string count and its strings. A
     * command is an opcode nibble, an argument nibble and an operand byte.
     */
    static byte[] scripts() throws IOException
    {
        // A name's index here is its opcode, 0 to 15, so it fits the high nibble of a command's
        // first byte.
        String[] names =
        {
            "say", "ask", "jump", "stat", "score", "gift", "change", "chance", "game", "end",
            "scene", "flag", "interactive", "school", "rivals", "hours"
        };
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        List<String> lines = lines("scripts.txt");
        // A script is written only when the next "script" line is met, so this sentinel flushes
        // the last one; lines before the first "script" line are collected and cleared unwritten.
        lines.add("script");
        // Starts at -1 because the first "script" line counts but writes nothing; with the
        // sentinel, n script lines leave scripts at n.
        int scripts = -1;
        int commands = 0;
        int strings = 0;
        int[] header = null;
        List<String> script = new ArrayList<String>();

        for (String line : lines)
        {
            if (!line.startsWith("script"))
            {
                script.add(line.trim());
                continue;
            }

            if (header != null)
            {
                // labels are the command numbers that jumps name
                Map<String, Integer> labels = new HashMap<String, Integer>();
                List<String> words = new ArrayList<String>();

                for (String command : script)
                {
                    if (command.endsWith(":"))
                    {
                        // A label names the index of the next real command in this script only;
                        // label lines take no command slot, so "a", "loop:", "b" maps loop to 1.
                        labels.put(command.substring(0, command.length() - 1), words.size());
                    }
                    else
                    {
                        words.add(command);
                    }
                }

                List<String> texts = new ArrayList<String>();
                // The command count, then the four bytes from the "script" line: "script 1 2 3 4"
                // gives 1, 2, 3, 4.
                out.writeByte(words.size());

                for (int i = 0; i < 4; i++)
                {
                    out.writeByte(header[i]);
                }

                for (String command : words)
                {
                    String[] parts = command.split("\\s+", 2);
                    String rest = parts.length > 1 ? parts[1] : "";
                    // A trailing "if" or "ifnot" is stripped and "setflag" is looked up as
                    // "interactive"; an unknown name gives -1.
                    int op = java.util.Arrays.asList(names).indexOf(parts[0].replaceAll("if(not)?$", "").replace("setflag", "interactive"));
                    // "if" and "ifnot": 1, only when the last condition held, 2, only when it did not
                    int when = parts[0].endsWith("ifnot") ? 2 : parts[0].endsWith("if") ? 1 : 0;
                    int argument = 0;
                    int operand = 0;

                    // The text between the first and last double quote joins this script's strings
                    // and its index becomes the operand; numbers before the quote are still
                    // parsed, so say 2 "Hi" as the first string gives argument 2, operand 0.
                    if (rest.indexOf('"') >= 0)
                    {
                        texts.add(unescape(rest.substring(rest.indexOf('"') + 1, rest.lastIndexOf('"'))));
                        operand = texts.size() - 1;
                        rest = rest.substring(0, rest.indexOf('"'));
                    }

                    // When the whole operand text is a label its command number is parsed instead,
                    // so "jump loop" with loop at 1 gives {1}; with no operand text values is
                    // empty, and cases reading values[0] need a number.
                    int[] values = rest.trim().length() == 0 ? new int[0] : numbers(labels.containsKey(rest.trim()) ? "" + labels.get(rest.trim()) : rest);

                    switch (op)
                    {
                        case 0:
                            argument = values[0];
                            break;

                        // Only jump and end keep the if/ifnot code; a jump target must fit one
                        // byte.
                        case 2:
                            argument = when;
                            operand = values[0];
                            break;

                        case 9:
                            operand = when;
                            break;

                        // First number to the nibble, last to the byte: "stat 2 5" gives argument
                        // 2, operand 5, and a single number fills both.
                        case 3:
                        case 13:
                            argument = values[0];
                            operand = values[values.length - 1];
                            break;

                        // One number split into nibbles: 53 (0x35) gives argument 3, operand 5.
                        case 4:
                            argument = values[0] >> 4;
                            operand = values[0] & 15;
                            break;

                        case 6:
                            // two deltas of -7..7, a negative one stored as its value + 15
                            argument = values[0];
                            // "change 1 -2 3" stores -2 as 13, so the operand is 13 << 4 | 3 = 211
                            // (0xD3).
                            operand = (values[1] < 0 ? values[1] + 15 : values[1]) << 4 | (values[2] < 0 ? values[2] + 15 : values[2]);
                            break;

                        case 8:
                            argument = values[0];
                            operand = values[1];
                            break;

                        case 12:
                            // "interactive" pauses at later commands, "setflag" sets the extra flag
                            operand = parts[0].equals("setflag") ? 2 : 0;
                            break;

                        case 14:
                            // the tactics game's two extra opponents
                            argument = values[0] >> 2;
                            operand = values[1];
                            break;

                        case 15:
                            // "hours 3 9" is a range of the day's hours, "hours 120" an absolute hour
                            argument = values.length == 1 ? 1 : 0;
                            // "hours 3 9" packs to 0x39 = 57 with argument 0; "hours 120" keeps
                            // 120 with argument 1.
                            operand = values.length == 1 ? values[0] : values[0] << 4 | values[1];
                            break;

                        default:
                            // Opcodes 1, 5, 7, 10 and 11 take their first number, or keep a quoted
                            // text's index when there is none.
                            operand = values.length > 0 ? values[0] : operand;
                            break;
                    }

                    // argument must stay within 0..15 or it spills into the opcode nibble;
                    // writeByte keeps the operand's low eight bits.
                    out.writeByte(op << 4 | argument);
                    out.writeByte(operand);
                }

                out.writeByte(texts.size());

                for (String text : texts)
                {
                    string(out, text);
                }

                commands += words.size();
                strings += texts.size();
            }

            header = line.length() > 6 ? numbers(line.substring(6)) : null;
            script.clear();
            scripts++;
        }

        // The totals are known only after every script is written, so the body is buffered and
        // copied after them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(bytes);
        head.writeShort(scripts);
        head.writeShort(commands);
        head.writeShort(strings);
        head.write(body.toByteArray());
        return bytes.toByteArray();
    }

    /** Record 7: the count, then per question its level byte, the question and its choices. */
    static byte[] quiz() throws IOException
    {
        return counted("quiz.txt", (out, question) ->
        {
            // The first field is the right choice's number, the rest, trimmed, the question and
            // choices: "2|Q|a|b|c|d" writes 0x42 and five strings, with no string count.
            String[] parts = question.split("\\|");
            // four choices shown; the low nibble is the right one
            out.writeByte(0x40 | Integer.parseInt(parts[0].trim()));

            for (int i = 1; i < parts.length; i++)
            {
                string(out, parts[i].trim());
            }
        });
    }

    /**
     * Record 8: the count, then per puzzle 8 rows of 8 cells packed four to a byte ('.' 0, 'L' 1,
     * 'R' 2), the start and the goal (row in the high nibble) and the par step count.
     */
    static byte[] arrows() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> lines = lines("arrows.txt");
        // Nine lines a puzzle: eight grid rows, then the par line.
        bytes.write(lines.size() / 9);

        for (int p = 0; p < lines.size(); p += 9)
        {
            int start = 0;
            int goal = 0;

            for (int row = 0; row < 8; row++)
            {
                String cells = lines.get(p + row).trim();

                for (int part = 0; part < 2; part++)
                {
                    int packed = 0;

                    for (int i = 0; i < 4; i++)
                    {
                        char cell = cells.charAt(part * 4 + i);
                        // '.', 'L' and 'R' give 0, 1 and 2; any other char, 'S' and 'G' too, gives
                        // 0 as indexOf's -1 is raised to 0. The first cell takes the top bits, so
                        // "L.R." packs to 0x48.
                        packed = packed << 2 | Math.max(0, ".LR".indexOf(cell));

                        if (cell == 'S')
                        {
                            // Row 3, column 5 gives 0x35; a later 'S' overwrites an earlier one,
                            // and with none the byte stays 0.
                            start = row << 4 | part * 4 + i;
                        }

                        if (cell == 'G')
                        {
                            goal = row << 4 | part * 4 + i;
                        }
                    }

                    // Two bytes a row, so a puzzle is 16 grid bytes plus start, goal and par: 19
                    // bytes.
                    bytes.write(packed);
                }
            }

            bytes.write(start);
            bytes.write(goal);
            bytes.write(Integer.parseInt(lines.get(p + 8).trim()));
        }

        return bytes.toByteArray();
    }

    /** Record 9: the help text's char count and its chars. */
    static byte[] help() throws IOException
    {
        // Read whole rather than through lines, so blank and '#' lines stay; only the ends are
        // trimmed and nothing is unescaped.
        String text = new String(Files.readAllBytes(Paths.get(dir, "help.txt")), StandardCharsets.UTF_8).trim();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A short count rather than string's byte; at two bytes a char within 32767 bytes, the
        // text holds at most 16382 chars.
        out.writeShort(text.length());
        out.writeChars(text);
        return bytes.toByteArray();
    }

    /** Record 10: 20 lines of 20 tiles, one line for each x, two tiles a byte. */
    static byte[] map() throws IOException
    {
        // Twenty kept lines of at least twenty hex digits; anything beyond is ignored.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> lines = lines("map.txt");

        for (int x = 0; x < 20; x++)
        {
            for (int y = 0; y < 20; y += 2)
            {
                // The even tile takes the high nibble: "3A" gives 0x3A; the record is 20 × 10 =
                // 200 bytes.
                bytes.write(Character.digit(lines.get(x).charAt(y), 16) << 4 | Character.digit(lines.get(x).charAt(y + 1), 16));
            }
        }

        return bytes.toByteArray();
    }

    /** Record 11: bytes 0..58 from the file, then the sprites' shared PNG header and tail. */
    static byte[] settings() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        for (String line : lines("settings.txt"))
        {
            // A line's numbers follow its last ':', or fill the whole line when it has none; each
            // is written as its low eight bits.
            for (int value : numbers(line.substring(line.lastIndexOf(':') + 1)))
            {
                bytes.write(value);
            }
        }

        if (bytes.size() != 59)
        {
            throw new IOException("settings.txt holds " + bytes.size() + " bytes, not 59");
        }

        // A 0x0 image: its IHDR holds zero width and height and its IEND matches every image's, so
        // these 29 and 12 bytes are the parts no sprite keeps itself; the record is 59 + 29 + 12 =
        // 100 bytes.
        byte[] png = png(0, 0, 0);
        bytes.write(png, 0, HEADER);
        bytes.write(png, png.length - TAIL, TAIL);
        return bytes.toByteArray();
    }

    /**
     * Record 6: byte 2 the count, byte 3 the bit depth; per sprite i, from 4 + 12i, its width and
     * height, its body's offset and length, two unused bytes and its IHDR CRC; then at 12 * count
     * + 4 the shared segment's length, a zero and the segment (PLTE); then the bodies (IDAT). Each
     * sprite is its PNG cut where MainCanvas.buildSpriteData joins it again: the shared header,
     * its CRC, the shared segment, its body and the shared tail.
     */
    static byte[] spriteTable(List<String> sprites) throws IOException
    {
        int count = sprites.size();
        byte[] segment = chunk("PLTE", plte());
        // 4 lead bytes, 12 per sprite, 3 for the segment length and its zero, then the segment; 5
        // sprites with 4 colours give a 12 + 12 = 24-byte PLTE chunk and bodies starting at 60 + 7
        // + 24 = 91.
        int offset = 12 * count + 7 + segment.length;
        ByteArrayOutputStream bodies = new ByteArrayOutputStream();
        byte[] table = new byte[offset];
        // Bytes 0 and 1 stay zero; one count byte allows at most 255 sprites.
        table[2] = (byte)count;
        table[3] = 8;

        for (int i = 0; i < count; i++)
        {
            int[] sprite = numbers(sprites.get(i));
            byte[] png = png(sprite[0], sprite[1], sprite[2]);
            // All but the header, IHDR CRC and PLTE in front and IEND behind: the whole IDAT chunk
            // with length, type and CRC. Every PLTE chunk is the same, built from one palette, so
            // one copy serves all.
            int bodyLength = png.length - TAIL - (HEADER + 4 + segment.length);
            int at = 4 + 12 * i;
            // Counted from the record's start: the table size plus all earlier bodies.
            int start = offset + bodies.size();
            table[at] = (byte)sprite[0];
            table[at + 1] = (byte)sprite[1];
            // Offset and length are two big-endian bytes each, so both must stay under 65536.
            table[at + 2] = (byte)(start >> 8);
            table[at + 3] = (byte)start;
            table[at + 4] = (byte)(bodyLength >> 8);
            table[at + 5] = (byte)bodyLength;
            // The four bytes after HEADER are this sprite's IHDR CRC, which varies with its size;
            // bytes at + 6 and at + 7 stay zero.
            System.arraycopy(png, HEADER, table, at + 8, 4);
            bodies.write(png, HEADER + 4 + segment.length, bodyLength);
        }

        table[12 * count + 4] = (byte)(segment.length >> 8);
        table[12 * count + 5] = (byte)segment.length;
        System.arraycopy(segment, 0, table, 12 * count + 7, segment.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(table);
        bytes.write(bodies.toByteArray());
        return bytes.toByteArray();
    }

    /** A complete PNG of one palette colour. */
    static byte[] png(int width, int height, int colour) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG's fixed signature; PLTE comes before IDAT, as an indexed-colour PNG needs.
        bytes.write(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        bytes.write(chunk("IHDR", ihdr(width, height)));
        bytes.write(chunk("PLTE", plte()));
        bytes.write(chunk("IDAT", idat(width, height, colour)));
        bytes.write(chunk("IEND", new byte[0]));
        return bytes.toByteArray();
    }

    /** 8-bit palette colour, no interlace. */
    static byte[] ihdr(int width, int height)
    {
        // Width and height as four big-endian bytes with the top two zero, so only sizes up to
        // 65535 fit; then bit depth 8, colour type 3 (palette) and zero compression, filter and
        // interlace.
        return new byte[] {0, 0, (byte)(width >> 8), (byte)width, 0, 0, (byte)(height >> 8), (byte)height, 8, 3, 0, 0, 0};
    }

    static byte[] plte()
    {
        byte[] data = new byte[palette.length * 3];

        for (int i = 0; i < palette.length; i++)
        {
            // 0xFF8000 becomes FF, 80, 00; bits above 24 are dropped.
            data[3 * i] = (byte)(palette[i] >> 16);
            data[3 * i + 1] = (byte)(palette[i] >> 8);
            data[3 * i + 2] = (byte)palette[i];
        }

        return data;
    }

    /** Rows of a filter byte 0 and one palette index a pixel, deflated. */
    static byte[] idat(int width, int height, int colour)
    {
        byte[] raw = new byte[height * (width + 1)];

        for (int i = 0; i < raw.length; i++)
        {
            // Each row is a filter byte 0 and then the colour index per pixel: 3 wide, 2 high,
            // colour 1 gives 0 1 1 1 0 1 1 1.
            raw[i] = (byte)(i % (width + 1) == 0 ? 0 : colour);
        }

        // The default Deflater writes the zlib stream IDAT holds; one deflate call fills a buffer
        // of the raw size plus 64, and only the bytes it reports are kept.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int length = deflater.deflate(buffer);
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }

    /** A PNG chunk: length, type, data and the CRC of type and data. */
    static byte[] chunk(String type, byte[] data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC skips the 4 length bytes and covers type and data, 4 + data.length bytes.
        crc.update(bytes.toByteArray(), 4, 4 + data.length);
        out.writeInt((int)crc.getValue());
        return bytes.toByteArray();
    }
}
