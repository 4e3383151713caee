package app.telvodor;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景基类。GameCanvas 每帧调用 update() 与 paint()，暂停时调用 onLeave()，恢复时调用
 * resumeMusic()。
 */
public abstract class BaseScreen {

    /** 所属画布，由 GameCanvas.setScene 设置 */
    public GameCanvas canvas = null;
    /** 场景模式 */
    public int mode = 0;
    /** 场景计时器(帧) */
    public int stateTimer = 0;

    /** 每帧逻辑更新 */
    public abstract void update();

    /** 每帧绘制 */
    public abstract void paint(Graphics g);

    /** 画布被隐藏时调用 */
    public abstract void onLeave();

    /** 画布重新显示时调用 */
    public abstract void resumeMusic();
}
