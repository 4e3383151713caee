/*
 * Builds each resource the game loads and writes it under OUT. The PNGs and MIDI files go straight
 * to disk. 1.bin is put together from four byte sections, each built on its own: images with their
 * animations, tile layers from MAPS, the string table from STRINGS, and sprite tables from TABLES.
 * pack() then puts a header of relative offsets in front of them. The tile and sprite sections
 * share the count-plus-offsets layout written by directory(). DataOutputStream writes every
 * multi-byte number big-endian.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources into src/main/resources: the engine pack 1.bin, the splash and
 * title images and the five music tracks. The art is blank placeholders (flat colour fills) and
 * each track is one note. Run from the project's top folder:
 *   java -Dfile.encoding=UTF-8 tools/MakeResources.java
 */
public class MakeResources {
    /**
     * OUT is a relative path, so it resolves against the working directory. Nothing here creates
     * the folder, so it must already exist or the first write throws.
     */
    static final String OUT = "src/main/resources/";
    /**
     * Edge, in pixels, of a map tile and of most sprite cells. It is also written into each tile
     * layer header.
     */
    static final int T = 28;

    // Map tiles: '.' plain 0, 'r' road 4, 'f' forest 2, 's' sand 20, 'h' hill 19, 'w' water 21.
    static final String[][] MAPS = {
        {"..........", "..f....w..", "..f....w..", ".......w..", "...h......",
         "..........", ".ff....f..", ".......f..", "....r.....", "....r....."},
        {"..........", ".......h..", "..ww......", "..ww..f...", "......f...",
         "..f.......", "..f...ww..", "......ww..", "..........", "....rrrr.."},
        {"..........", "..........", "...f..h...", "...f......", "..www.....",
         "......www.", "...h..f...", "......f...", "..........", ".........."},
        {"..........", "......ff..", "..h...ff..", "..........", "...www....",
         "....www...", "..........", "..ff...h..", "..ff......", ".........."},
        {"..........", "..........", "..ss..f...", "..ss..f...", ".....h....",
         "..w.......", "..w...ff..", "......ff..", "..........", ".........."},
        {"..........", "...f...h..", "...f......", "......ww..", "..h...ww..",
         "..........", ".ff.......", ".ff...s...", "......s...", ".........."},
        {"..........", "..w.....f.", "..w.....f.", "..w.......", "......h...",
         "..........", "...ff..w..", "...ff..w..", "..........", ".........."},
        {"..........", "..........", "..f..ww...", "..f..ww...", "..........",
         "....h.....", ".......ff.", "..ss...ff.", "..ss......", ".........."},
        {"..........", "....f.....", "....f..h..", "..........", ".ww....ss.",
         ".ww....ss.", "..........", "..h..f....", ".....f....", ".........."},
        {"..........", "...ww.....", "...ww..f..", ".......f..", "..h.......",
         "......h...", "..f.......", "..f..ww...", ".....ww...", ".........."},
    };

    // Per map: {kind, column, row, AI group, AI state, value}. 16/17 are the bases, 18 a special tile.
    static final int[][][] TABLES = {
        {{16, 1, 8}, {0, 1, 8}, {18, 5, 5}, {9, 7, 5, 1, 1}, {9, 8, 4, 1, 1}, {10, 8, 8, 3, 0}},
        {{16, 1, 8}, {0, 1, 8}, {1, 2, 8}, {2, 1, 7}, {17, 8, 1}, {18, 4, 4}, {18, 6, 5},
         {9, 7, 2, 1, 1}, {9, 8, 3, 1, 1}, {11, 6, 1, 5, 0}},
        {{16, 1, 1}, {17, 8, 8}, {18, 5, 3}, {9, 6, 7, 1, 1, 3}, {10, 7, 6, 1, 1, 3}, {11, 8, 6, 2, 0}},
        {{16, 1, 8}, {0, 1, 8}, {1, 2, 8}, {3, 1, 7}, {17, 8, 1}, {18, 5, 6},
         {9, 7, 1, 1, 1}, {9, 8, 2, 1, 1}, {12, 7, 3, 3, 0}},
        {{16, 1, 1}, {0, 1, 1}, {2, 2, 1}, {5, 1, 2}, {17, 8, 8}, {18, 4, 4},
         {10, 7, 8, 1, 1}, {11, 8, 7, 1, 1}, {13, 6, 8, 2, 0}},
        {{16, 1, 8}, {0, 1, 8}, {4, 2, 8}, {17, 8, 1}, {18, 4, 5},
         {9, 8, 2, 1, 1}, {12, 7, 2, 1, 1}, {14, 7, 1, 2, 0}},
        {{16, 1, 8}, {0, 1, 8}, {6, 2, 8}, {7, 1, 7}, {18, 5, 5},
         {9, 8, 1, 1, 1, 4}, {11, 7, 2, 1, 1, 4}, {13, 8, 3, 3, 0}},
        {{16, 1, 1}, {18, 4, 4}, {10, 8, 8, 1, 1}, {14, 7, 8, 1, 1}, {12, 8, 7, 1, 1}},
        {{16, 1, 8}, {0, 1, 8}, {1, 2, 8}, {5, 1, 7}, {17, 8, 1}, {18, 5, 3},
         {11, 7, 1, 1, 1}, {13, 8, 2, 1, 1}, {12, 6, 1, 5, 0}},
        {{16, 1, 8}, {0, 1, 8}, {3, 2, 8}, {7, 1, 7}, {17, 8, 1}, {18, 4, 4},
         {8, 8, 3, 8, 0}, {14, 7, 1, 1, 1}, {13, 6, 2, 1, 1}},
    };

    /**
     * Indices 0 to 112. strings() writes the count as one byte, so the length must stay at or
     * below 255.
     */
    static final String[] STRINGS = new String[113];
    static {
        // Each pair is {index, text}. Any index left out keeps the empty string, and if an index
        // were listed twice the later text would win.
        String[][] s = {
            {"0", "攻击"}, {"1", "治疗"}, {"2", "招募"}, {"3", "移动"}, {"6", "帮助"},
            {"9", "结束回合"}, {"10", "状态"}, {"11", "存档"}, {"12", "退出"},
            {"17", "胜利条件："}, {"81", "消灭全部敌军"}, {"18", "失败条件："}, {"82", "水镜阵亡"},
            {"20", "水镜：敌军已经逼近村庄了。"}, {"21", "是！"},
            {"22", "水镜：大家跟我来，守住这里！"},
            {"23", "斥候：前方发现敌人的营地。"}, {"24", "副官：他们的援军会不断出现。"},
            {"25", "水镜：先占领据点，再攻下营地。"}, {"26", "斥候：敌人正在集结。"},
            {"27", "水镜：出发！"},
            {"28", "水镜：我们渡过了河。"}, {"29", "副官：敌人从南方的营地出击了。"},
            {"30", "斥候：他们的骑兵很快。"}, {"31", "水镜：稳住阵脚，逐个击破。"},
            {"32", "副官：全军准备迎战。"},
            {"33", "村民：请救救我们的村子！"}, {"34", "村民：怪物占领了北边。"},
            {"35", "副官：巫师躲在后方。"}, {"36", "老人：小心他们的法术。"},
            {"37", "水镜：我们会打败他们的。"}, {"38", "老人：愿你们平安。"},
            {"39", "斥候：敌人来了！"},
            {"40", "斥候：恶魔出现在山谷里。"}, {"41", "水镜：不要分散。"},
            {"42", "水镜：弓手在后面掩护。"}, {"43", "水镜：法师跟紧我。"},
            {"44", "水镜：先拿下据点。"}, {"45", "水镜：再进攻营地。"},
            {"46", "水镜：注意恶魔的范围攻击。"}, {"47", "水镜：开始吧！"},
            {"48", "斥候：狼骑兵正在靠近。"},
            {"49", "副官：前面是敌人的要塞。"}, {"50", "水镜：一鼓作气攻下它！"},
            {"51", "水镜：飞龙从天而降，准备迎战！"},
            {"52", "斥候：黑火龙的部下守在前方。"},
            {"53", "黑火龙：来吧，人类！"},
            {"54", "水镜"}, {"55", "剑士"}, {"56", "弓箭手"}, {"57", "骑兵"}, {"58", "投石车"},
            {"59", "法师"}, {"60", "枪兵"}, {"61", "飞马骑士"},
            {"62", "黑火龙"}, {"63", "骷髅兵"}, {"64", "暗弓手"}, {"65", "狼骑兵"},
            {"66", "巫师"}, {"67", "恶魔"}, {"68", "飞龙"},
            {"69", "待机"}, {"70", "新游戏"}, {"71", "继续游戏"}, {"72", "帮助"},
            {"73", "设置"}, {"74", "退出"}, {"75", "请按任意键"}, {"76", "我方回合"},
            {"77", "敌方回合"}, {"78", "过关"}, {"79", "存档完成"},
            {"80", "击败来袭的敌军！"}, {"83", "提示：水镜站在己方阵营上时可以招募部队。"},
            {"84", "资金不足"}, {"87", "游戏结束"}, {"90", "音乐开"}, {"91", "音乐关"},
            {"93", "攻击"}, {"94", "防御"}, {"95", "移动"},
            {"96", "剑士：近身攻击，攻守平衡。"}, {"97", "弓箭手：可以攻击两格外的敌人。"},
            {"98", "骑兵：移动力高，擅长突击。"}, {"99", "投石车：远程攻击一片区域。"},
            {"100", "法师：范围攻击，也能治疗同伴。"}, {"101", "枪兵：一次刺穿两个敌人。"},
            {"102", "飞马骑士：飞越任何地形。"},
            {"103", "是"}, {"105", "否"}, {"106", "占领"}, {"107", "占领成功"},
            {"108", "音乐"}, {"109", "战斗动画"}, {"110", "返回"}, {"111", "动画开"}, {"112", "动画关"},
        };
        // Prefills every slot so that writeUTF never receives null for an index the table skips.
        for (int i = 0; i < STRINGS.length; i++) STRINGS[i] = "";
        for (String[] e : s) STRINGS[Integer.parseInt(e[0])] = e[1];
    }

    /**
     * Five notes from 60 upward in steps of 2: s0 gets 60 and menu gets 68.
     */
    public static void main(String[] args) throws Exception {
        writeImage("001-ui60-01.png", fill(176, 208, 0xff203060));
        writeImage("001-ui60-02.png", fill(176, 208, 0xff306020));
        writeImage("title.png", fill(176, 220, 0xff402030));
        String[] music = {"s0", "hit_enemy", "moving", "occupied", "menu"};
        for (int i = 0; i < music.length; i++) writeMidi(music[i], 60 + i * 2);
        try (FileOutputStream out = new FileOutputStream(OUT + "1.bin")) {
            out.write(pack());
        }
    }

    /**
     * Sections are laid out in a fixed order and the header offsets are worked out from that
     * order, so reordering sections means changing fields as well.
     */
    static byte[] pack() throws IOException {
        byte[][] sections = {imagesAndAnimations(), tileLayers(), strings(), spriteTables()};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five header ints; each counts from the byte after itself. The int at byte 4 is unread.
        int at = 20;
        // fields holds each header int's byte position; -1 marks the position that is written as 0
        // and consumes no section.
        int[] fields = {0, -1, 8, 12, 16};
        int[] starts = new int[4];
        for (int i = 0; i < 4; i++) {
            starts[i] = at;
            at += sections[i].length;
        }
        for (int f = 0, s = 0; f < 5; f++) {
            // Example: the first section starts at 20 and its int sits at byte 0, giving 20 - 4 =
            // 16. The second starts at 20 + len0 and its int sits at byte 8, giving 20 + len0 -
            // 12.
            out.writeInt(fields[f] < 0 ? 0 : starts[s++] - (fields[f] + 4));
        }
        for (byte[] section : sections) out.write(section);
        return bytes.toByteArray();
    }

    /**
     * Image indices here are the layer numbers that animation() refers to, so reordering images
     * breaks the animations written below.
     */
    static byte[] imagesAndAnimations() throws IOException {
        int[] unitColours = {0xff2050ff, 0xff30a0ff, 0xff40d0d0, 0xff3070a0, 0xff8080ff, 0xffc0c0ff,
            0xff60ffa0, 0xffffffff, 0xff600000, 0xffff4040, 0xffff8040, 0xffc04000, 0xffff40ff,
            0xff800080, 0xffff8080};
        BufferedImage[] images = new BufferedImage[11];
        // A strip of 22 tiles, one per tile code in MAPS. Codes 2/3, 4, 19, 20 and 21 get fixed
        // colours. Every other code gets a base colour offset by its index, so neighbouring plain
        // codes differ.
        images[0] = new BufferedImage(22 * T, T, BufferedImage.TYPE_INT_ARGB);
        for (int t = 0; t < 22; t++) {
            int c = t == 2 || t == 3 ? 0xff207a30 : t == 19 ? 0xffa08050 : t == 20 ? 0xffe0d090
                : t == 21 ? 0xff3070d0 : t == 4 ? 0xffb0a080 : 0xff70c050 + t * 0x000400;
            rect(images[0], t * T, 0, T, T, c);
        }
        images[1] = new BufferedImage(16 * T, T, BufferedImage.TYPE_INT_ARGB);
        // Unit squares are inset 4 pixels inside each 28-pixel cell. Cell 15 is a smaller square
        // that the effect sequence uses as frame 15.
        for (int k = 0; k < 15; k++) rect(images[1], k * T + 4, 4, 20, 20, unitColours[k]);
        rect(images[1], 15 * T + 8, 8, 12, 12, 0xffffff00);
        images[2] = new BufferedImage(24, 6, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 4; i++) rect(images[2], i * 6, 0, 6, 6, 0xff3a5a80);
        images[3] = new BufferedImage(3 * T, T, BufferedImage.TYPE_INT_ARGB);
        rect(images[3], 0, 0, T, T, 0xffd0b000);
        rect(images[3], T, 0, T, T, 0xff6080c0);
        rect(images[3], 2 * T, 0, T, T, 0xffc06060);
        images[4] = new BufferedImage(13 * 7, 10, BufferedImage.TYPE_INT_ARGB);
        // Cells are 7 pixels apart but 6 wide, which leaves a 1-pixel gap. The shade rises by 0x0e
        // per channel, reaching 0xb8 at i = 12.
        for (int i = 0; i < 13; i++) rect(images[4], i * 7, 0, 6, 10, 0xff101010 + i * 0x0e0e0e);
        images[5] = new BufferedImage(28, 10, BufferedImage.TYPE_INT_ARGB);
        rect(images[5], 0, 0, 13, 10, 0xffa02020);
        rect(images[5], 14, 0, 13, 10, 0xff2020a0);
        images[6] = new BufferedImage(16 * T, T, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 16; i++) {
            rect(images[6], i * T, 0, T, T, i == 14 ? 0xff207a30 : i == 15 ? 0xffa08050 : 0xff70c050 + i * 0x000800);
        }
        images[7] = new BufferedImage(2 * T, T, BufferedImage.TYPE_INT_ARGB);
        // The two cells differ only in alpha, 0x48 and 0x28, so both are translucent over whatever
        // lies beneath.
        rect(images[7], 0, 0, T, T, 0x48ffff00);
        rect(images[7], T, 0, T, T, 0x28ffff00);
        images[8] = new BufferedImage(4 * 32, 48, BufferedImage.TYPE_INT_ARGB);
        // Uses unitColours 0, 4, 8 and 12 on 32x48 cells.
        for (int i = 0; i < 4; i++) rect(images[8], i * 32, 0, 32, 48, unitColours[i * 4]);
        images[9] = fill(8, 8, 0xffff2020);
        images[10] = new BufferedImage(16, 6, BufferedImage.TYPE_INT_ARGB);
        rect(images[10], 0, 0, 8, 6, 0xff202020);
        rect(images[10], 8, 0, 8, 6, 0xff404040);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(images.length);
        for (BufferedImage image : images) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            // The length is written as 16 bits, so each encoded PNG must stay under 65536 bytes;
            // these flat fills are far smaller.
            out.writeShort(png.size());
            png.writeTo(out);
        }
        // Animation count: 15 unit animations plus the 4 single ones below, 19 in total.
        out.writeByte(19);
        // Unit kinds 0-14: 0 idle loop, 1 attack, 2 second attack or hit, 3 effect.
        for (int k = 0; k < 15; k++) {
            // Layer 1 is images[1]. The idle sequence alternates frame k at rest and 1 pixel up, 8
            // ticks each. The effect sequence raises frame 15 by 0, 4 and then 8 pixels.
            animation(out, 1, T, T, new int[][][] {
                {{8, k, 0, 0}, {8, k, 0, -1}},
                {{2, k, 4, 0}, {2, k, 8, 0}, {2, k, 0, 0}},
                {{2, k, -3, 0}, {2, k, 3, 0}, {2, k, 0, 0}},
                {{2, 15, 0, 0}, {2, 15, 0, -4}, {2, 15, 0, -8}}});
        }
        // Layer 7 flips between its two translucent cells, and layers 9 and 10 jiggle one cell by
        // a pixel.
        animation(out, 7, T, T, new int[][][] {{{6, 0, 0, 0}, {6, 1, 0, 0}}});
        animation(out, 9, 8, 8, new int[][][] {{{6, 0, 0, 0}, {6, 0, 1, 0}}});
        animation(out, 10, 8, 6, new int[][][] {{{6, 0, 0, 0}, {6, 0, 0, 1}}});
        animation(out, 10, 8, 6, new int[][][] {{{6, 1, 0, 0}, {6, 1, 0, -1}}});
        return bytes.toByteArray();
    }

    /** Each frame is {duration, frame, dx, dy}, one part, of width by height pixels. */
    static void animation(DataOutputStream out, int layer, int width, int height, int[][][] sequences) throws IOException {
        // Layout per animation: sequence count, layer, width, height, then for each sequence a
        // frame count and six bytes per frame.
        out.writeByte(sequences.length);
        out.writeByte(layer);
        out.writeByte(width);
        out.writeByte(height);
        for (int[][] frames : sequences) {
            out.writeByte(frames.length);
            for (int[] f : frames) {
                // Part count for this frame, always 1. A trailing 0 byte follows the four frame
                // values.
                out.writeByte(1);
                out.writeByte(f[0]);
                out.writeByte(f[1]);
                // writeByte keeps the low 8 bits, so a negative offset such as -1 goes out as
                // 0xff.
                out.writeByte(f[2]);
                out.writeByte(f[3]);
                out.writeByte(0);
            }
        }
    }

    static byte[] tileLayers() throws IOException {
        byte[][] layers = new byte[MAPS.length][];
        for (int m = 0; m < MAPS.length; m++) {
            String[] rows = MAPS[m];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The width comes from the first row only. Every row must match its length, or the
            // tile bytes will not number w * h.
            int w = rows[0].length(), h = rows.length;
            // Header of seven shorts: 0, the tile width and height (both T), then the map width
            // and height, written twice.
            for (int v : new int[] {0, T, T, w, h, w, h}) out.writeShort(v);
            out.writeByte(0);
            out.writeByte(1);
            for (String row : rows) {
                // Tiles go row by row, one byte each. Any character not in the legend becomes 0.
                for (char c : row.toCharArray()) out.writeByte(c == 'r' ? 4 : c == 'f' ? 2 : c == 's' ? 20 : c == 'h' ? 19 : c == 'w' ? 21 : 0);
            }
            layers[m] = bytes.toByteArray();
        }
        return directory(layers);
    }

    /**
     * Each entry becomes three shorts (kind, column, row) and four bytes. An entry must therefore
     * hold at least 3 values.
     */
    static byte[] spriteTables() throws IOException {
        byte[][] tables = new byte[TABLES.length][];
        for (int m = 0; m < TABLES.length; m++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(TABLES[m].length);
            for (int[] e : TABLES[m]) {
                out.writeShort(e[0]);
                out.writeShort(e[1]);
                out.writeShort(e[2]);
                // Missing trailing values are padded with 0, so {16, 1, 8} writes group 0, state
                // 0, value 0 and one more 0. Values beyond index 6 would be dropped.
                for (int i = 3; i < 7; i++) out.writeByte(i < e.length ? e[i] : 0);
            }
            tables[m] = bytes.toByteArray();
        }
        return directory(tables);
    }

    /** A count, one int per entry counting from the end of that entry, then the entries. */
    static byte[] directory(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count is one byte, so at most 255 entries.
        out.writeByte(entries.length);
        int data = 0;
        for (int i = 0; i < entries.length; i++) {
            out.writeInt((entries.length - i - 1) * 4 + data);
            data += entries[i].length;
        }
        for (byte[] e : entries) out.write(e);
        return bytes.toByteArray();
    }

    static byte[] strings() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(STRINGS.length);
        // writeUTF puts a 2-byte length before modified UTF-8, so an empty slot costs two zero
        // bytes. Each of these Chinese characters takes three bytes.
        for (String s : STRINGS) out.writeUTF(s);
        return bytes.toByteArray();
    }

    static BufferedImage fill(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        rect(image, 0, 0, w, h, argb);
        return image;
    }

    /**
     * setRGB is called one pixel at a time, and coordinates outside the image throw, so every
     * rectangle must fit inside its image. For example, images[5] stops at column 26 of 28.
     */
    static void rect(BufferedImage image, int x, int y, int w, int h, int argb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) image.setRGB(i, j, argb);
        }
    }

    static void writeImage(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(OUT + name));
    }

    static void writeMidi(String name, int note) throws Exception {
        // 24 ticks per quarter note, so the note-off at tick 24 makes each track a single quarter
        // note at velocity 64.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 64), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), 24));
        // File type 0 is the single-track MIDI format, which fits the one track created above.
        MidiSystem.write(sequence, 0, new File(OUT + name + ".mid"));
    }
}
