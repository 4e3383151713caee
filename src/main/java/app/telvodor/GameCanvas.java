/*
 * Runs the game. It loads images and animations from one packed resource and rereads that resource
 * on demand for tile layers, sprite tables and strings. It turns key events into bit-flag actions
 * and drives a timed loop that updates and repaints the current scene. loadFromResource() must run
 * first, because it records the resourcePath that the other readers reopen and fills the images
 * that loadTileLayer() uses. The key callbacks and the loop thread share the input state, and the
 * loop clears the per-frame mask after each update.
 */
package app.telvodor;

import com.alcatelonetouchx.CanvasPlus;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏渲染画布，开启游戏主线程循环，处理按键事件。
 * 暂停时自动停止渲染与逻辑更新。
 */
public class GameCanvas extends CanvasPlus implements Runnable,CommandListener {

    /* ---------- 游戏资源 ---------- */
    Image[] images = null;
    /**
     * Animations as loaded carry frames and sizes but no image or Sprite, so they draw nothing
     * until setImage() is called on them.
     */
    AnimatedSprite[] animations = null;

    public String version = "1.00";
    Random random = new Random();
    String resourcePath = "";
    boolean finished = false;
    public MIDlet midlet = null;
    int lastKeyCode = 0;
    int frameDelay = 33;   // 每帧延时(ms)，≈30fps
    int frameCount = 0;
    BaseScreen scene = null;                // 当前游戏单元
    long fpsShown = 0;
    public boolean debug = false;     // 调试模式：绘制FPS
    public int pressedActions = 0;   // 本帧被触发过的所有键位（每帧逻辑更新后清空）
    public int heldAction = 0;    // 最后一次按下的键位
    public boolean paused = false;   // 是否暂停

    Command backCommand = null;
    /** 画布宽度(px) */
    public static int screenWidth = 176;

    /** 画布高度(px) */
    public static int screenHeight = 204;

    /** 获取下一个随机整数 */
    public int nextRandomInt() {
        return random.nextInt();
    }


    /**
     * 从资源流中加载所有图片资源。
     * 图片数(1) + 每张图：2 字节数据长度 + 图片字节数据。
     * @param is 指向图片区域起始处的输入流
     */
    void loadImages(DataInputStream is) {
        try {
            images = null;
            // The count is a signed byte, so at most 127 images. images is cleared first, so an
            // error before allocation leaves it null, and an error partway through leaves the
            // later slots null.
            byte imageCount = is.readByte();
            if (imageCount == 0)
                return;

            images = new Image[imageCount];
            for (int i = 0; i < images.length; i++) {
                // Each length prefix is a signed short, which limits one encoded image to 32767
                // bytes.
                short dataLen = is.readShort();
                byte[] data = new byte[dataLen];
                is.readFully(data);
                images[i] = Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 从资源流中加载所有动画精灵。
     * 每个动画：序列数(1) + layer(1) + frameW(1) + frameH(1) + 各序列{帧数(1) + 各帧{部件数(1) + 时长(1) + [帧号(1)+x(1)+y(1)+变换标志(1)]*}}
     * @param is 指向动画区域起始处的输入流
     */
    void loadAnimations(DataInputStream is) {
        try {
            animations = null;
            byte animCount = is.readByte();
            if (animCount == 0) {
                return;
            }
            animations = new AnimatedSprite[animCount];
            for (int i = 0; i < animations.length; i++) {
                AnimatedSprite as = new AnimatedSprite();
                byte seqCount = is.readByte();
                // Layer, frame width and frame height are each one signed byte, so frame sizes
                // above 127 px cannot be stored.
                as.layer = is.readByte();
                as.frameWidth = is.readByte();
                as.frameHeight = is.readByte();
                byte[][][] frames = new byte[seqCount][][];
                for (int s = 0; s < seqCount; s++) {
                    byte seqFrameCount = is.readByte();
                    frames[s] = new byte[seqFrameCount][];
                    for (int f = 0; f < seqFrameCount; f++) {
                        // The part count is read before the duration, but the array puts the
                        // duration first, in the layout AnimatedSprite.paint() expects: 2 parts
                        // give [duration, f0, x0, y0, t0, f1, x1, y1, t1].
                        byte partCount = is.readByte();
                        byte[] frameData = new byte[1 + partCount * 4];
                        frameData[0] = is.readByte(); // duration
                        for (int p = 0; p < partCount; p++) {
                            frameData[1 + p * 4] = is.readByte();     // frame index
                            frameData[1 + p * 4 + 1] = is.readByte(); // xOffset
                            // Offsets are signed bytes, so a part can sit up to 128 px left of or
                            // above the draw point.
                            frameData[1 + p * 4 + 2] = is.readByte(); // yOffset
                            frameData[1 + p * 4 + 3] = is.readByte(); // transform flags
                        }
                        frames[s][f] = frameData;
                    }
                }
                as.frames = frames;
                animations[i] = as;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 从 JAR 资源路径加载游戏数据（图片 + 动画）。
     * @param path 资源路径
     */
    public void loadFromResource(String path) {
        try {
            resourcePath = path;
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            // Header offsets count from the byte after the offset field, not from the file start.
            // Every reader moves with skipBytes, which goes on until it has skipped them all: one
            // skip() of a buffered resource stream can stop at the end of its buffer.
            // The int at byte 0 leads to the image and animation data.
            dis.skipBytes(dis.readInt());
            // The animation section is read straight after the last image, so the two sections
            // must be stored back to back.
            loadImages(dis);
            loadAnimations(dis);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 读取指定索引的数据表。
     * 每行 7 个值：前 3 个按 short 读取，后 4 个按 byte 读取。
     *
     * @param tableIndex 表索引（0-based）
     * @return 数据表，越界或出错时返回 null
     */
    public short[][] readSpriteTable(int tableIndex) {
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            // The header int at bytes 16 to 19 leads to the sprite tables: a count byte, then one
            // 4-byte offset per table.
            dis.skipBytes(16);
            dis.skipBytes(dis.readInt());
            int tableCount = dis.readByte();
            if (tableIndex >= tableCount) {
                is.close();
                return null;
            }

            // 跳到该表的偏移项
            dis.skipBytes(tableIndex * 4);
            int entryOffset = dis.readInt();
            dis.skipBytes(entryOffset);

            // Each row is 10 bytes: three shorts, then four signed bytes widened to short, so a
            // byte field of 0xFF reads as -1.
            short defCount = dis.readShort();
            short[][] table = new short[defCount][];
            for (int d = 0; d < defCount; d++) {
                table[d] = new short[7];
                table[d][0] = dis.readShort();
                table[d][1] = dis.readShort();
                table[d][2] = dis.readShort();
                table[d][3] = dis.readByte();
                table[d][4] = dis.readByte();
                table[d][5] = dis.readByte();
                table[d][6] = dis.readByte();
            }
            is.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public AnimatedSprite getAnimation(int index) {
        // The shared instance is returned, so its playback state is seen by every holder of it;
        // copy() gives separate state.
        if (animations == null || index >= animations.length)
            return null;

        return animations[index];
    }


    /** 读取字符串表 */
    public String[] readStringTable() {
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            // The header int at bytes 12 to 15 leads to the string table: a count byte, then each
            // string in readUTF form, a 2-byte length followed by modified UTF-8.
            dis.skipBytes(12);
            dis.skipBytes(dis.readInt());
            byte count = dis.readByte();
            if (count == 0) {
                is.close();
                return null;
            }
            String[] table = new String[count];
            for (int i = 0; i < count; i++) {
                table[i] = dis.readUTF();
            }
            is.close();
            return table;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public AnimatedSprite[] getAnimations() { return animations; }
    public Image[] getImages() { return images; }
    public Image getImage(int index) {
        if (images == null || index >= images.length)
            return null;
        return images[index];
    }

    /**
     * 读取指定索引的瓦片地图层。
     * @param index 地图层索引（0-based）
     * @param viewWidth  视口宽度
     * @param viewHeight 视口高度
     * @param offsetX 视口 X 偏移
     * @param offsetY 视口 Y 偏移
     * @return 瓦片层，越界或出错时返回 null
     */
    public TileLayer loadTileLayer(int index, int viewWidth, int viewHeight, int offsetX, int offsetY) {
        TileLayer layer = new TileLayer();
        layer.game = this;
        layer.index = index;
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            dis.skipBytes(8);
            // The header int at bytes 8 to 11 leads to the tile section: a layer count byte, then
            // one 4-byte offset per layer, each counted from the byte after it.
            dis.skipBytes(dis.readInt());
            if (index >= dis.readByte()) {
                is.close();
                return null;
            }
            dis.skipBytes(4 * index);
            dis.skipBytes(dis.readInt());
            // A layer record holds, as shorts, its image index, tile width and height in pixels,
            // tiles per cell across and down, and the map width and height in tiles.
            layer.imageIndex = dis.readShort();
            layer.tileSize[0] = dis.readShort();
            layer.tileSize[1] = dis.readShort();
            layer.cellSize[0] = dis.readShort();
            layer.cellSize[1] = dis.readShort();
            // Dividing gives the map size in cells: 64 tiles across with 16-tile cells gives 4
            // cell columns. Division truncates, so a partial cell at the edge is dropped.
            layer.mapSize[0] = dis.readShort() / layer.cellSize[0];
            layer.mapSize[1] = dis.readShort() / layer.cellSize[1];
            layer.hasAlpha = dis.readByte() != 0;
            int cellTiles = layer.cellSize[0] * layer.cellSize[1];
            layer.cells = new byte[layer.mapSize[0]][layer.mapSize[1]][2][];
            for (int y = 0; y < layer.mapSize[1]; y++) {
                for (int x = 0; x < layer.mapSize[0]; x++) {
                    // Cells are stored row by row, each with a presence byte. A zero marks an
                    // empty cell, which drawing and tileAt() skip. A present cell holds cellTiles
                    // tile indices, plus a second array of the same size when hasAlpha is set.
                    if (dis.readByte() == 0) {
                        layer.cells[x][y] = null;
                    } else {
                        layer.cells[x][y] = new byte[2][];
                        layer.cells[x][y][0] = new byte[cellTiles];
                        dis.readFully(layer.cells[x][y][0]);
                        if (layer.hasAlpha) {
                            layer.cells[x][y][1] = new byte[cellTiles];
                            dis.readFully(layer.cells[x][y][1]);
                        }
                    }
                }
            }
            // 单元格数换算为像素尺寸
            layer.mapSize[0] = layer.mapSize[0] * layer.cellSize[0] * layer.tileSize[0];
            // For example, 4 cells of 16 tiles of 16 px give 1024 px. scrollToPoint() clamps
            // against these pixel sizes.
            layer.mapSize[1] = layer.mapSize[1] * layer.cellSize[1] * layer.tileSize[1];
            is.close();
            // getImage() returns null for an index past the loaded images, which leaves the layer
            // with no strip to draw from.
            layer.tileImage = getImage(layer.imageIndex);
            layer.setViewport(viewWidth, viewHeight, offsetX, offsetY);
            return layer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 释放所有游戏资源 */
    public void unload() {
        animations = null;
        images = null;
    }

    /** 启动主渲染线程 */
    public void startLoop() {
        // Each call starts another loop thread, and run() ends only once finished is set.
        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /* ---------- 暂停处理 ---------- */
    public void hideNotify() {
        // MIDP calls hideNotify() when another Displayable, such as the Form from showMessage(),
        // replaces the canvas. The loop then stops updating, and the scene's onLeave() runs.
        setPaused(true);
    }


    public void showNotify() {
        setPaused(false);
    }


    /** 设置暂停状态，同步通知当前场景 onLeave()/resumeMusic() */
    public void setPaused(boolean value) {
        // resumeMusic() runs every time paused becomes false, including the first showNotify, even if
        // onLeave() never ran.
        paused = value;
        if (paused && scene != null) {
            scene.onLeave();
        } else if (scene != null && !paused) {
            scene.resumeMusic();
        }
    }

    /** 退出游戏 */
    public void quit() {
        finished = true;
        // The loop sees finished at its next check and exits.
        midlet.notifyDestroyed();
    }

    /* ---------- 构造与尺寸 ---------- */

    public GameCanvas(MIDlet midlet, int fps) {
        setFullScreenMode(true);  // 全屏模式
        this.midlet = midlet;
        // Integer division sets the per-frame budget: 30 fps gives 33 ms, and an fps of 0 throws
        // ArithmeticException.
        this.frameDelay = 1000 / fps;
    }


    public void sizeChanged(int width, int height) {
        // These fields are static, so every reader, including TileLayer.drawBackground(), sees the
        // latest size.
        screenWidth = width;
        screenHeight = height;
    }

    /* ---------- 按键处理 ---------- */

    public void keyPressed(int keyCode) {
        pressAction(getGameAction(keyCode));
    }


    private void pressAction(int gameAction) {
        heldAction = gameAction;
        // Each action is a single bit, so several can be active in one mask.
        pressedActions |= gameAction;
    }


    public void keyReleased(int keyCode) {
        releaseAction(getGameAction(keyCode));
    }


    private void releaseAction(int gameAction) {
        // Only releasing the key pressed last clears heldAction: press LEFT (0x04), then UP
        // (0x01), release LEFT, and heldAction stays 0x01.
        if (heldAction == gameAction) heldAction = 0;
        pressedActions &= ~gameAction;
    }


    /** 查询本帧是否触发过某键位 */
    public boolean isActionPressed(int action) {
        return (pressedActions & action) != 0;
    }


    /** 查询最后一次按下的键位是否为指定键位 */
    public boolean isActionHeld(int action) {
        return heldAction == action;
    }

    /** 将键码转换为键位值，扩展部分键码与数字键 */
    public int getGameAction(int keyCode) {
        // lastKeyCode is also set on release, because keyReleased() maps through here, and the
        // debug line shows it.
        lastKeyCode = keyCode;
        switch (keyCode) {
            // Codes -22 and -21 and number keys 0, 1, 3, 7 and 9 are matched first, so these codes
            // never reach super.getGameAction().
            case -22: return 0x400;
            case -21: return 0x800;
            case Canvas.KEY_NUM0: return 0x20;
            case Canvas.KEY_NUM1: return 0x40;
            case Canvas.KEY_NUM3: return 0x80;
            case Canvas.KEY_NUM7: return 0x100;
            case Canvas.KEY_NUM9: return 0x200;
            default:
                switch (super.getGameAction(keyCode)) {
                    case Canvas.UP:    return 0x01;
                    case Canvas.DOWN:  return 0x02;
                    case Canvas.LEFT:  return 0x04;
                    case Canvas.RIGHT: return 0x08;
                    case Canvas.FIRE:  return 0x10;
                    // A key with no mapping still yields the non-zero bit 0x1000, so it registers
                    // as a press.
                    default:           return 0x1000;
                }
        }
    }

    /* ---------- 绘制与循环 ---------- */

    public void paint(Graphics g) {
        if (debug) {
            // In debug mode the screen is filled with the current colour before the scene draws
            // over it.
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        if (scene != null) {
            scene.paint(g);
        }

        if (debug) {
            // The clip is reset because scene and sprite drawing can leave a small clip set.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xff0000);
            g.drawString("v1.41 " + fpsShown + " " + lastKeyCode, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    /** 设置当前游戏场景 */
    public void setScene(BaseScreen scene) {
        this.scene = scene;
        // Clearing input keeps a key pressed in the previous scene from acting in the new one.
        // scene must not be null, because it receives a back reference to this canvas.
        heldAction = 0;
        pressedActions = 0;
        scene.canvas = this;
    }


    public BaseScreen getScene() {
        return scene;
    }


    /**
     * 主循环：每帧调用 scene.update() 更新逻辑，然后 repaint() 渲染。
     * <p>帧间延时由 frameDelay 控制；暂停时跳过逻辑与渲染。</p>
     */
    public void run() {
        try {
            long nextRefresh = System.currentTimeMillis();

            int times = 0;
            while (!finished) {
                long now = System.currentTimeMillis();

                if (!paused) {
                    frameCount++;

                    if (scene != null) {
                        scene.update();
                    }

                    // A quit() from inside update() sets finished, so the loop exits before it
                    // repaints.
                    if (finished) {
                        break;
                    }

                    // The mask is cleared only after update() has read it, so each press reaches
                    // at most one update. A key held down appears only in the frame where
                    // keyPressed() ran.
                    pressedActions = 0;
                    repaint();
                    // serviceRepaints() returns after paint() has run, so drawing time counts
                    // toward the elapsed time below.
                    serviceRepaints();
                }

                // 控制帧率：剩余时间 sleep，不足则 yield
                long elapsed = System.currentTimeMillis() - now;
                // With frameDelay 33 and 20 ms spent, the thread sleeps 13 ms. A frame that
                // overruns only yields.
                if (elapsed < frameDelay) {
                    synchronized (this) {
                        Thread.sleep(frameDelay - elapsed);
                    }
                } else {
                    Thread.yield();
                }

                if (debug) {
                    // Loop passes, including paused ones, are counted over each second to give the
                    // shown FPS.
                    times++;
                    if (System.currentTimeMillis() - nextRefresh >= 1000) {
                        fpsShown = times;
                        nextRefresh = System.currentTimeMillis();
                        times = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showMessage(String title, String message) {
        // Input is cleared because the Form takes the display, and key releases may then not reach
        // this canvas.
        heldAction = 0;
        pressedActions = 0;
        Form form = new Form(title,new Item[]{ new StringItem("",message)});
        backCommand = new Command("返回", Command.BACK, 1);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(this.midlet).setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // Making the canvas current again triggers showNotify(), which unpauses the loop.
            Display.getDisplay(this.midlet).setCurrent(this);
            backCommand = null;
        }
    }
}
