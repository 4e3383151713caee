/*
 * Holds a tile map split into cells of tiles and draws it from a horizontal strip image, where
 * tile j starts at x = j × tile width. GameCanvas.loadTileLayer() fills the sizes and cells,
 * converts mapSize to pixels and then calls setViewport(). scrollTo() sets the scroll that
 * drawTiles(), drawBackground() and toLocal() read. Each draw sets a one-tile clip and shifts the
 * strip so only that tile shows, and it leaves the last clip in place.
 */
package app.telvodor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 瓦片地图渲染层。
 * 保存地图单元数据，负责滚动坐标计算与瓦片绘制。
 */
public class TileLayer {

    int index = 0;
    short[] origin = new short[2];
    GameCanvas game = null;
    /** 瓦片拼图 */
    public Image tileImage = null;
    /** 视口尺寸(px) */
    public short[] position = new short[2];

    /** 地图像素尺寸 */
    int[] mapSize = new int[2];
    int pendingIndex = -1;
    byte[][][][] cells = null;
    /** 每个单元格是否含第二层数据 */
    boolean hasAlpha = false;

    int flags = 0;
    int imageIndex = 0;
    /** 单个瓦片像素尺寸(tileWidth, tileHeight) */
    public short[] tileSize = {16, 16};
    /** 每个单元格包含的瓦片数(横向, 纵向) */
    public short[] cellSize = {16, 16};

    /** 视口偏移：[0]=windowX, [1]=windowY */
    int[] offset = new int[2];
    /** 当前滚动量 */
    public int[] scroll = new int[2];
    /** 滚动目标坐标 */

    public int[] target = new int[2];

    /**
     * 设置可视区域（视口尺寸与渲染窗口相对于屏幕左上角的偏移）。
     * @param viewWidth  视口宽度
     * @param viewHeight 视口高度
     * @param offsetX 视口 X 偏移
     * @param offsetY 视口 Y 偏移
     */
    void setViewport(int viewWidth, int viewHeight, int offsetX, int offsetY){
        // Rounds the viewport up to whole tiles plus one spare: 176 px with 16-px tiles gives (11
        // + 1) × 16 = 192, and 170 px gives (10 + 2) × 16 = 192.
        int alignedW = (viewWidth / tileSize[0] + (viewWidth % tileSize[0] == 0 ? 1 : 2)) * tileSize[0];
        int alignedH = (viewHeight / tileSize[1] + (viewHeight % tileSize[1] == 0 ? 1 : 2)) * tileSize[1];
        origin[0] = (short) alignedW;
        origin[1] = (short) alignedH;
        offset[0] = offsetX;
        offset[1] = offsetY;
        position[0] = (short) viewWidth;
        position[1] = (short) viewHeight;
    }

    /**
     * 查询世界坐标(x,y)处的瓦片索引。
     * @return 瓦片索引(0-based)，越界/空单元返回 -1
     */
    public int tileAt(int x, int y){
        if(x<0 || y<0) return -1;
        // Pixels become tile coordinates, then a cell plus a tile within it: x = 300 with 16-px
        // tiles and 16-tile cells is tile 18, cell 1, column 2.
        x = x / tileSize[0];
        y = y / tileSize[1];
        int gridWidth = x / cellSize[0];
        int gridHeight = y / cellSize[1];
        x = x % cellSize[0];
        y = y % cellSize[1];
        if(gridWidth >= cells.length || gridHeight >= cells[0].length){
            return -1;
        }
        if(cells[gridWidth][gridHeight] == null){
            return -1;
        }
        // Tile indices are signed bytes, so values above 127 come back negative.
        return cells[gridWidth][gridHeight][0][x + y * cellSize[0]];
    }

    /** 将世界坐标转换为相对于当前视口的坐标 */
    public int[] toLocal(int[] coord){
        int[] result = new int[2];
        result[0] = coord[0] - scroll[0] + offset[0];
        result[1] = coord[1] - scroll[1] + offset[1];
        return result;
    }

    /**
     * 绘制指定区域的瓦片。
     *
     * @param g        画笔
     * @param startX   起始 X
     * @param startY   起始 Y
     * @param tileX     起始瓦片列坐标
     * @param tileY     起始瓦片行坐标
     * @param totalX  横向瓦片数
     * @param totalY  纵向瓦片数
     */
    void drawTiles(Graphics g, int startX, int startY, int tileX, int tileY, int totalX, int totalY){
        int w = tileX * tileSize[0];

        // tileX and tileY count from the first tile under the scroll position. The sub-tile
        // remainder of scroll is not applied here, so startX and startY must carry it.
        int sx = scroll[0] / tileSize[0] + tileX;
        int grid_x = sx / cellSize[0];
        int rx = sx % cellSize[0];
        for(int x=0;x < totalX;x++){
            int sy = scroll[1] / tileSize[1] + tileY;
            int grid_y = sy / cellSize[1];
            int ry = sy % cellSize[1];

            int h = tileY * tileSize[1];
            for(int y=0,j;y < totalY;y++){
                byte[][] cell;
                if(grid_x >= cells.length || grid_y >= cells[0].length) break;
                if((cell = cells[grid_x][grid_y]) != null){
                    // Only a cell's first array is drawn; the second array, present with hasAlpha,
                    // is not read here.
                    j = cell[0][rx + ry * cellSize[0]];

                    g.setClip(startX + w, startY + h, tileSize[0], tileSize[1]);

                    // Shifting the strip left by j tiles under a one-tile clip shows tile j alone.
                    g.drawImage(tileImage, startX + w - tileSize[0] * j, startY + h, Graphics.TOP | Graphics.LEFT);
                }
                h += tileSize[1];

                ry++;
                // Stepping past a cell's last row wraps ry to 0 in the next cell down, and the
                // column step below does the same across cells.
                if(ry >= cellSize[1]){
                    ry -= cellSize[1];
                    if(++grid_y >= cells[0].length){
                        break;
                    }
                }
            }

            w += tileSize[0];

            rx++;
            if(rx >= cellSize[0]){
                rx -= cellSize[0];
                if(++grid_x >= cells.length){
                    break;
                }
            }
        }
    }

    /**
     * 绘制第一个单元格中可见的背景瓦片。
     * 逐瓦片从拼图 tileImage 中裁剪并渲染。
     * @param g 画笔
     */
    public void drawBackground(Graphics g) {
        g.setClip(0,0,game.screenWidth, game.screenHeight);

        // Drawing is limited to cell (0, 0). sX and sY hold the sub-tile shift, so a scroll of 20
        // with 16-px tiles starts at tile 1, drawn 4 px left of the edge.
        int startX = scroll[0] / tileSize[0];
        int startY = scroll[1] / tileSize[1];
        // One extra tile covers the partial tile exposed by that shift.
        int tilesW = game.screenWidth / tileSize[0] + 1;
        int tilesH = game.screenHeight / tileSize[1] + 1;
        int sX = -scroll[0] % tileSize[0];
        int sY = -scroll[1] % tileSize[1];
        for(int x=startX;x<startX+tilesW && x<cellSize[0];x++) {
            for(int y=startY;y<startY+tilesH && y<cellSize[1];y++) {
                g.setClip(sX + (x-startX)*tileSize[0], sY + (y-startY)*tileSize[1], tileSize[0], tileSize[1]);
                int tileIndex = cells[0][0][0][y * cellSize[0] + x] * tileSize[0];
                g.drawImage(tileImage, sX -tileIndex + (x-startX)*tileSize[0], sY + (y-startY)*tileSize[1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 绘制单个瓦片。
     * @param g 画笔
     * @param x 绘制 X
     * @param y 绘制 Y
     * @param tileIndex 瓦片在拼图中的索引
     */
    public void drawTile(Graphics g, int x, int y, int tileIndex) {
        g.setClip(x, y, tileSize[0], tileSize[1]);
        int idx = tileSize[0] * tileIndex;
        g.drawImage(tileImage, x - idx, y, Graphics.TOP | Graphics.LEFT);
    }

    int clamp(int value, int min, int max){
        // min is tested first, so when max is below min a value under min still returns min.
        return value < min ? min : value > max ? max : value;
    }

    /** 滚动到指定世界坐标（(x,y)为画面中心点） */
    public void scrollTo(int x,int y){
        scrollToPoint(new int[]{x,y});
    }


    public void scrollToPoint(int[] point){
        // The centre point becomes a top-left scroll kept inside the map: x 500 with a 176-px view
        // on a 1024-px map gives 412, and x 50 gives 0.
        scroll[0] = clamp(point[0] - position[0] / 2,0,mapSize[0] - position[0]);
        scroll[1] = clamp(point[1] - position[1] / 2,0,mapSize[1] - position[1]);
        // target keeps the requested centre, which may lie outside the clamped scroll range.
        target[0] = point[0];
        target[1] = point[1];
    }

}
