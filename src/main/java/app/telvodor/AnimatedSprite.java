/*
 * Plays and draws frame animations stored as per-sequence byte frames. A caller picks a sequence
 * with play(), calls advance() once per tick to step through its frames, and calls paint() to draw
 * each part of the current frame through one Sprite cut from the image given to setImage().
 * paint() draws nothing until setImage() has built that Sprite. copy() shares the frame data,
 * image and Sprite, but each instance keeps its own playback state.
 */
package app.telvodor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏中的动画精灵，封装来自资源包的精灵帧动画数据。
 * 支持可见性、动画序列播放、帧率更新、旋转翻转输出。
 */
public class AnimatedSprite {

    /** 是否可见 */
    public boolean visible = true;
    /** 精灵图片引用（来自 GameCanvas.images） */
    public Image image = null;
    /** 所属渲染层 */
    public int layer = 0;
    /** 非循环动画是否已播放完毕 */
    public boolean finished = false;
    /** 精灵图片的帧列数（由 setImage() 计算） */
    int columns = 0;
    /** 动画标签表 */
    public byte[][] tags = null;
    /** 动画帧数据 [序列索引][帧索引] */
    public byte[][][] frames = null;
    /** 单帧宽度(px) */
    int frameWidth = 16;
    /** 单帧高度(px) */
    int frameHeight = 16;
    public boolean active = false;
    public boolean flipped = false;
    /** 当前动画序列索引 */
    public int sequenceIndex = 0;
    /** 当前帧索引 */
    public int frameIndex = 0;
    /** 帧计时器 */
    int frameTick = 0;
    /** 是否循环播放 */
    boolean looping = true;
    /** 动画是否已停止 */
    public boolean stopped = false;
    /** Sprite 渲染及帧控制 */
    Sprite sprite = null;


    /**
     * 播放指定动画序列
     * @param sequence 序列索引
     * @param loop 是否循环
     */
    public void play(int sequence, boolean loop) {
        // Frame and tick are always reset, so calling play() again with the same sequence rewinds
        // it to frame 0.
        sequenceIndex = sequence;
        frameIndex = 0;
        frameTick = 0;
        looping = loop;
        stopped = false;
        finished = false;
    }


    /** 更新动画帧状态 */
    public void advance() {
        if (stopped) {
            return;
        }

        frameTick++;
        // Byte 0 of a frame is its duration, and the frame moves on only when the tick count
        // exceeds it: a duration of 2 shows the frame for 3 calls.
        if (frameTick > frames[sequenceIndex][frameIndex][0]) {
            frameIndex++;
            frameTick = 0;
            if (frameIndex >= frames[sequenceIndex].length) {
                // Without looping, the index stays on the last frame, which keeps being drawn, and
                // finished is raised for callers to poll.
                frameIndex = looping ? 0 : frames[sequenceIndex].length - 1;
                if (!looping) {
                    finished = true;
                }
            }
        }
    }

    /**
     * 渲染精灵当前帧。
     * 帧数据格式：时长(1B) + [帧号(1B) xOffset(1B) yOffset(1B) 变换标志(1B)] * N
     * @param g 画笔
     * @param x 绘制 X
     * @param y 绘制 Y
     */
    public void paint(Graphics g, int x, int y) {
        if (!visible || sprite == null) {
            return;
        }

        byte[] frame = frames[sequenceIndex][frameIndex];
        // Each part takes 4 bytes after the duration byte, so a 9-byte frame gives (9 - 1) >> 2 =
        // 2 parts.
        int partCount = (frame.length - 1) >> 2;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for (int p = 0; p < partCount; p++) {
            int base = 1 + (p << 2);
            int drawX = x + frame[base + 1];
            int drawY = y + frame[base + 2];
            // Flag bit 0 selects TRANS_MIRROR and bit 1 selects TRANS_MIRROR_ROT180; when both
            // bits are set, the two constants are ORed together.
            int transform = (((frame[base + 3] & 0x01) != 0) ? Sprite.TRANS_MIRROR : 0)
                    | ((frame[base + 3] & 0x02) != 0 ? Sprite.TRANS_MIRROR_ROT180 : 0);
            byte frameIdx = frame[base];
            g.setClip(drawX, drawY, frameWidth, frameHeight);
            sprite.setTransform(transform);
            sprite.setPosition(drawX, drawY);
            sprite.setFrame(frameIdx);
            sprite.paint(g);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }


    /**
     * 复制精灵（共享帧数据，独立状态）
     * @return 新实例
     */
    public AnimatedSprite copy() {
        // The new instance starts from default playback state (sequence 0, frame 0, visible) and
        // does not take this instance's state.
        AnimatedSprite anim = new AnimatedSprite();
        anim.frames = frames;
        anim.tags = tags;
        anim.image = image;
        anim.layer = layer;
        anim.frameHeight = frameHeight;
        anim.frameWidth = frameWidth;
        anim.columns = columns;
        // Sharing one Sprite works because paint() sets transform, position and frame again before
        // it draws each part.
        anim.sprite = sprite;
        return anim;
    }


    /**
     * 设置精灵图片
     * @param img 图片
     */
    public void setImage(Image img) {
        if (img == null) return;
        image = img;

        // frameWidth and frameHeight must already hold the cell size: a 64-px-wide image with
        // 16-px frames gives 4 columns.
        columns = image.getWidth() / frameWidth;
        sprite = new Sprite(image, frameWidth, frameHeight);
    }

}
