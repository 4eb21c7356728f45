/*
 * Renders a tile map through an off-screen image at least one tile wider and taller than the
 * screen, used as a ring buffer: map column c and row r land in buffer column c % viewCols and row
 * r % viewRows. loadMap must run first; it reads the map, picks the tile sheet and passes the
 * start position to the game. scrollTo fills the whole buffer. The four scroll methods then redraw
 * only the row or column that enters view as offsetX or offsetY crosses a tile edge. paint draws
 * the buffer four times so the wrap seam falls off screen, and tileAt reads a separate per-cell
 * attribute byte.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Scroller {
    // <editor-fold defaultstate="collapsed" desc="定義">

    private Image tileImage;
    /**
     * Ring-buffer image holding viewRows x viewCols tiles; bufferGraphics draws into it.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private GameCanvas game;

    /**
     * Per cell, indexed [row][column], the non-zero tile indices of its up to three layers in file
     * order. Empty cells hold a zero-length array.
     */
    private byte[][][] layers;
    /**
     * Per-cell attribute byte, the fourth byte of each cell record, read through tileAt.
     */
    private byte[][] cells;

    /**
     * Tile edge in pixels, shared by the map grid and the tile sheet.
     */
    private int tileSize;
    /**
     * 地圖寬度（格數）
     */
    public int mapWidth;
    /**
     * 地圖高度（格數）
     */
    public int mapHeight;
    /**
     * Buffer size in pixels and in tiles. tilesAcross is the tile sheet's column count, set by
     * loadMap.
     */
    private int
            bufferHeight,
            bufferWidth,
            viewRows,
            viewCols,
            tilesAcross;

    /**
     * Pixel offset of the view inside its top-left tile, kept in 0..tileSize-1 by the scroll
     * methods.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Map column and row of the top-left tile in view. The scroll methods advance them only while
     * tileX < mapWidth - viewCols and tileY < mapHeight - viewRows.
     */
    private int tileX;
    private int tileY;
    /**
     * Written only by scrollTo, where they equal tileX and tileY.
     */
    private int startCol;
    private int startRow;
    
    // </editor-fold>

    /**
     * 構造函數
     */
    public Scroller(GameCanvas owner, int screenWidth, int screenHeight, int tileSize) {
        game = owner;//設定擁有者
        this.tileSize = tileSize;
        // Tiles needed to cover the screen at any sub-tile offset: ceil(screen / tileSize) + 1. A
        // 240x320 screen with 16-pixel tiles gives 16 x 21 tiles, a 256x336 buffer.
        bufferWidth = (((screenWidth - 1) / tileSize) + 2);//計算範圍
        bufferWidth *= tileSize;
        bufferHeight = (((screenHeight - 1) / tileSize) + 2);
        bufferHeight *= tileSize;
        viewCols = bufferWidth / tileSize;
        viewRows = bufferHeight / tileSize;
        try {
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
        } catch (Exception ex) {
            GameCanvas.logMessage("Scroller Constructor Exception: " + ex);
        }
    }

    /**
     * 取得寬度
     */
    public int getMapWidth() {
        return mapWidth;
    }

    /**
     * 取得高度
     */
    public int getMapHeight() {
        return mapHeight;
    }

    /**
     *  釋放資源
     */
    public void release() {
        // Drops every reference so the images and map arrays can be collected; any later scroll or
        // paint would find them null.
        tileImage = null;
        game = null;
        layers = null;
        cells = null;
        buffer = null;
        bufferGraphics = null;
    }

    /**
     * 視角移至特定貼圖
     */
    public void scrollTo(int newX, int newY) {
        int col, row, tile;
        tile = 0;
        byte[] cell;
        // Splits the pixel position into whole tiles and a remainder: newX = 100 with 16-pixel
        // tiles gives tileX 6 and offsetX 4.
        offsetX = newX % tileSize;
        offsetY = newY % tileSize;//由不足一格的像素確認
        tileX = newX / tileSize;
        tileY = newY / tileSize;//由整除的格數型態轉換
        startCol = newX / tileSize;
        startRow = newY / tileSize;
        // Ring position of the first visible cell. dx is not reset per row, because after viewCols
        // wrapped increments it is back at its start; dy works the same way across rows. Map rows
        // tileY..tileY + viewRows - 1 and the matching columns are read, so a full buffer of map
        // must lie beyond the position.
        int dx = startCol % viewCols;
        int dy = startRow % viewRows;
        for (row = 0; row < viewRows; row++) {
            for (col = 0; col < viewCols; col++) {
                cell = layers[row + tileY][col + tileX];
                // Layers are drawn in stored order, so later layers paint over earlier ones in the
                // same cell.
                for (int i = 0; i < cell.length; i++) {
                    tile = toUnsigned(cell[i]);
                    drawTile(i, dx, dy, tile);
                }
                dx++;
                dx %= viewCols;
            }
            dy++;
            dy %= viewRows;
        }
    }

    /**
     * 繪製貼圖
     */
    private void drawTile(int index, int n, int m, int frame) {
        if (frame == 0) {//0 not the tile
            return;
        }
        frame = frame - 1;//Tile 0 does not have an image
        int dx = n * tileSize;
        int dy = m * tileSize;
        // The clip limits drawing to the destination cell, and the whole sheet is placed so the
        // wanted tile falls in it. With 8 tiles across, tile byte 11 becomes frame 10, sheet row 1
        // and column 2, so the sheet is drawn 16 pixels above and 32 left of the cell.
        bufferGraphics.setClip(dx, dy, tileSize, tileSize);
        int sheetY = dy - (frame / tilesAcross * tileSize);
        int sheetX = dx - (frame % tilesAcross * tileSize);
        bufferGraphics.drawImage(tileImage, sheetX, sheetY, 0);
    }

    /**
     * 繪圖
     */
    void paint(Graphics g, int tx, int ty) {
        g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Shifts the buffer so the ring column holding tileX lands at tx - offsetX: with tileX 20
        // and 16 columns, ring column 4 moves 64 pixels left. The copies one buffer width right
        // and one height down cover the columns and rows that wrapped to the ring's start.
        int x1 = tx + -((tileX % viewCols) * tileSize) - offsetX;
        int y1 = ty + -((tileY % viewRows) * tileSize) - offsetY;
        g.drawImage(buffer, x1, y1, 0);
        int x2 = x1 + bufferWidth;
        g.drawImage(buffer, x2, y1, 0);
        int y2 = y1 + bufferHeight;
        g.drawImage(buffer, x2, y2, 0);
        int x3 = x2 - bufferWidth;
        g.drawImage(buffer, x3, y2, 0);
    }

    /**
     * 向上捲動
     */
    void scrollUp(int amount) {
        offsetY -= amount;
        // Each whole tile crossed draws map row tileY - 1 into its ring row, which held the row
        // leaving at the bottom. At the top edge offsetY is clamped to 0, which ends the loop.
        // Scrolling 20 from offsetY 5 with 16-pixel tiles crosses one tile and leaves offsetY at
        // 1.
        while (offsetY < 0) {
            offsetY += tileSize;
            if (tileY > 0) {
                int dx = tileX % viewCols;
                int dy = (tileY - 1) % viewRows;
                for (int x = 0; x < viewCols; x++) {
                    byte[] cell = layers[tileY - 1][tileX + x];
                    for (int t = 0; t < cell.length; t++) {
                        int tile = toUnsigned(cell[t]);
                        drawTile(t, dx, dy, tile);
                    }
                    dx++;
                    dx %= viewCols;
                }
                tileY--;
            } else {
                offsetY = 0;
            }
        }
    }

    /**
     * 向下捲動
     */
    void scrollDown(int amount) {
        offsetY += amount;
        while (offsetY >= tileSize) {
            offsetY -= tileSize;
            // The entering row tileY + viewRows shares its ring row with tileY, the row leaving at
            // the top, because they differ by viewRows. At the bottom limit offsetY stops at
            // tileSize - 1.
            if (tileY < mapHeight - viewRows) {
                int dx = tileX % viewCols;
                int dy = tileY % viewRows;
                for (int x = 0; x < viewCols; x++) {
                    byte[] cell = layers[tileY + viewRows][tileX + x];
                    for (int t = 0; t < cell.length; t++) {
                        int tile = toUnsigned(cell[t]);
                        drawTile(t, dx, dy, tile);
                    }
                    dx++;
                    dx %= viewCols;
                }
                tileY++;
            } else {
                offsetY = tileSize - 1;
            }
        }
    }

    /**
     * 向左捲動
     */
    void scrollLeft(int amount) {
        offsetX -= amount;
        // Column counterpart of scrollUp: map column tileX - 1 replaces the column leaving on the
        // right, and offsetX is clamped to 0 at the left edge.
        while (offsetX < 0) {
            offsetX += tileSize;
            if (tileX > 0) {
                int dy = tileY % viewRows;
                int dx = (tileX - 1) % viewCols;
                for (int y = 0; y < viewRows; y++) {
                    byte[] cell = layers[tileY + y][tileX - 1];
                    for (int t = 0; t < cell.length; t++) {
                        int tile = toUnsigned(cell[t]);
                        drawTile(t, dx, dy, tile);
                    }
                    dy++;
                    dy %= viewRows;
                }
                tileX--;
            } else {
                offsetX = 0;
            }
        }
    }

    /**
     * 向右移動
     */
    void scrollRight(int amount) {
        offsetX += amount;
        while (offsetX >= tileSize) {
            offsetX -= tileSize;
            // Column counterpart of scrollDown: column tileX + viewCols reuses the ring column of
            // tileX, and offsetX stops at tileSize - 1 at the right edge.
            if (tileX < mapWidth - viewCols) {
                int dy = tileY % viewRows;
                int dx = tileX % viewCols;
                for (int y = 0; y < viewRows; y++) {
                    byte[] cell = layers[tileY + y][tileX + viewCols];
                    for (int t = 0; t < cell.length; t++) {
                        int tile = toUnsigned(cell[t]);
                        drawTile(t, dx, dy, tile);
                    }
                    dy++;
                    dy %= viewRows;
                }
                tileX++;
            } else {
                offsetX = tileSize - 1;
            }
        }
    }

    /**
     * 取得位置上的貼圖代碼
     */
    public short tileAt(int row, int column) {
        short returnVal;
        // Rows or columns outside the map read as 0 instead of failing.
        if (row < mapHeight && row >= 0) {
            if (column < mapWidth && column >= 0) {
                returnVal = toUnsigned(cells[row][column]);
            } else {
                returnVal = 0;
            }
        } else {
            returnVal = 0;
        }
        return returnVal;
    }

    /**
     * 解決有負號時的異常狀況
     */
    short toUnsigned(byte value) {
        short returnVal;
        // Widens a byte to 0..255: -1 becomes 255 and -128 becomes 128.
        if (value < 0) {
            returnVal = (short) (256 + value);
        } else {
            returnVal = value;
        }
        return returnVal;
    }

    /**
     * 讀取地圖
     */
    public void loadMap(int theme) {
        InputStream in = getClass().getResourceAsStream("map" + theme);
        DataInputStream mapFile = new DataInputStream(in);
        try {
            byte value;
            short playerColumn;
            short playerRow;
            short uniqueTiles;
            byte[] cell;
            byte[] newTiles;
            byte tile0, tile1, tile2;
            // Header bytes are the player's start column and row, width and height, each
            // unsigned, so maps are at most 255x255.
            value = mapFile.readByte();
            playerColumn = toUnsigned(value);
            value = mapFile.readByte();
            playerRow = toUnsigned(value);
            value = mapFile.readByte();
            mapWidth = toUnsigned(value);
            value = mapFile.readByte();
            mapHeight = toUnsigned(value);

            layers = new byte[mapHeight][mapWidth][];
            cells = new byte[mapHeight][mapWidth];
            for (int y = 0; y < mapHeight; ++y) {
                for (int x = 0; x < mapWidth; ++x) {
                    // Each cell record is four bytes: three tile layers, then the attribute byte
                    // kept in cells.
                    tile0 = mapFile.readByte();
                    tile1 = mapFile.readByte();
                    tile2 = mapFile.readByte();
                    cells[y][x] = mapFile.readByte();
                    newTiles = new byte[3];
                    int t = 0;
                    // Zero tiles are dropped and the rest packed in order, so bytes 5, 0, 9 give
                    // the cell {5, 9}.
                    if (tile0 != 0) {
                        newTiles[t++] = tile0;
                    }
                    if (tile1 != 0) {
                        newTiles[t++] = tile1;
                    }
                    if (tile2 != 0) {
                        newTiles[t++] = tile2;
                    }
                    cell = new byte[t];
                    for (int i = 0; i < t; ++i) {
                        cell[i] = newTiles[i];
                    }
                    layers[y][x] = cell;
                }
            }
            System.gc();




            // Themes 0-7 map onto three tile sheets. Any other theme leaves tileImage as it was,
            // and if that is null the width read below throws into the catch.
            switch (theme) {
                case 0:
                case 1:
                    tileImage = GameCanvas.loadImage("/map1.png");
                    break;
                case 3:
                case 6:
                case 7:
                    tileImage = GameCanvas.loadImage("/map2.png");
                    break;
                case 2:
                case 4:
                case 5:
                    tileImage = GameCanvas.loadImage("/map3.png");
                    break;
                default:
                    break;
            }

            // drawTile uses this to split a tile index into sheet row and column.
            tilesAcross = tileImage.getWidth() / tileSize;
            // Sprites load only after the map and sheet are ready, and receive the start row and
            // column from the header.
            game.loadStageSprites(theme, playerRow, playerColumn);
        } catch (Exception ex) {
            ex.printStackTrace();
            GameCanvas.logMessage("loadMap error!");
        } finally {
            try {
                mapFile.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
