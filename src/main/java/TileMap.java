/*
 * Draws a scrolling background of 32-pixel tiles. The constructor loads the tileset PNG and the
 * map's .bin (two bytes per tile), works out the scroll limits and the view size in tiles, and
 * sets the start scroll. Scroll is held in 8.8 fixed point, and tileCol, tileRow, offsetX and
 * offsetY hold the tile under the view's top-left corner and the pixel offset inside it.
 * setScrollX, setScrollY and moveBy keep all of these in step. moveTowards eases the view toward a
 * point through moveBy, and paint walks the visible cells, drawing each from the tileset with its
 * transform.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileMap
{
    // scroll positions in 8.8 fixed point
    private int scrollX;
    private int scrollY;
    /**
     * Tile column and row under the view's top-left corner; offsetX and offsetY are the pixel
     * offset into that tile, 0 to 31.
     */
    private short tileCol;			
    private short tileRow;
    private short offsetX;
    private short offsetY;
    private short viewWidth;
    private short viewHeight;
    private short colCount;
    private short rowCount;	
    private Image tileImage;
    private short tilesPerRow;
    // two bytes per tile: tileset index, then transform bits
    private byte[] tileData;	
    /**
     * Static, so the last TileMap built sets them for all instances. They hold the view size in
     * tiles, rounded up: a 176-pixel view gives 5 with 16 left over, so 6. moveBy uses them to
     * limit forward scrolling.
     */
    private static int visibleCols;
    private static int visibleRows;
    /**
     * Largest scroll in pixels, the map size less the view size: 17 columns give 544 - 176 = 368.
     */
    private int maxScrollX;
    private int maxScrollY;
    
    
    public TileMap(String mapResource, String tilesetResource, int startScrollX, int startScrollY, int viewW, int viewH, int numRows, int numCols)
    throws IOException
    {
        this.tileImage = Image.createImage(tilesetResource + ".png");
        // Tiles are taken left to right, 32 pixels each, so a 256-pixel-wide image holds 8 per
        // row.
        this.tilesPerRow = (short)(this.tileImage.getWidth()/32);
        this.scrollX = 0;
        this.scrollY = 0;
        this.tileCol = 0;
        this.tileRow = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = (short)viewW;
        this.viewHeight = (short)viewH;
        this.rowCount = (short)numRows;
        this.colCount = (short)numCols;
        this.maxScrollX = (this.colCount*32) - viewW;
        this.maxScrollY = (this.rowCount*32) - viewH;
        TileMap.visibleCols = viewW/32;
        if(viewW%32 != 0)
        {
            TileMap.visibleCols++;
        }
        TileMap.visibleRows = viewH/32;
        if(viewH%32 != 0)
        {
            TileMap.visibleRows++;
        }
        // These clamp against maxScrollX and maxScrollY, so they must come after those are set.
        this.setScrollX(startScrollX);
        this.setScrollY(startScrollY);
        this.loadTileData(mapResource);
    }


    private void loadTileData(String mapName)
    {
        System.gc();
        // Two bytes per tile. readFully reads on until the buffer is full, since one read call
        // may deliver only part of the stream.
        this.tileData = new byte[this.colCount*this.rowCount*2];
        String fullPath = mapName + ".bin";
        InputStream stream = this.getClass().getResourceAsStream(fullPath);
        try
        {
            new DataInputStream(stream).readFully(this.tileData);
            stream.close();
        }
        catch(IOException e)
        {
        }
        System.gc();
    }


    public final void moveTowards(int targetX, int targetY, int direction) 
    {
        // Compass steps for direction 0 to 7, starting with up (y -1) and going clockwise.
        final int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
        final int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};
        // The target is kept 12 pixels from the view centre on the side opposite the direction, so
        // more of the map shows ahead: direction 2 puts it at x 76 on a 176-pixel view.
        int centerX = (this.viewWidth >> 1) - dirX[direction]*12;
        centerX <<= 8;
        int dx = targetX - this.scrollX - centerX;
        // Each call moves a quarter of the gap: a target 112 pixels right of that point moves the
        // view 28 pixels.
        this.moveBy(dx >> 2, 0);
        int centerY = (this.viewHeight >> 1) - dirY[direction]*12;
        centerY <<= 8;
        int dy = targetY - this.scrollY - centerY;
        this.moveBy(0, dy >> 2);
        if(this.scrollY < 0)
        {
            this.setScrollY(0);
        }
        if(this.scrollX < 0)
        {
            this.setScrollX(0);
        }
        // After easing, the scroll is clamped to 0 and to one pixel below the far limit.
        int maxY = this.rowCount*32 - this.viewHeight;
        int maxX = this.colCount*32 - this.viewWidth;
        if((this.scrollY >> 8) >= maxY) 
        {
            this.setScrollY(maxY - 1); 
        }
        if((this.scrollX >> 8) >= maxX)
        {
        	this.setScrollX(maxX - 1);
        }
    }


    public final int getScrollX()
    {
        return this.scrollX >> 8;
    }


    public final int getScrollY()
    {
        return this.scrollY >> 8;
    }


    /**
     * dx and dy are 8.8 deltas, and because + binds tighter than >>, (dx + scrollX >> 8) is the
     * new pixel position. A forward move is taken as is while the new tile stays below the count
     * less the visible tiles. A backward move is taken too unless the position goes negative,
     * which resets it to 0. A forward move past that tile clamps to the max scroll. A zero delta
     * changes nothing but the tile fields.
     */
    private void moveBy(int dx, int dy)
    {
        short newTileX;
        if((newTileX = (short)((dx + this.scrollX >> 8)/32)) >= 0 &&
                (newTileX < this.colCount - TileMap.visibleCols && dx > 0 || dx < 0))
        {
            short newOffsetX;
            if((newOffsetX = (short)((this.scrollX + dx >> 8)%32)) >= 0 &&
                    newTileX >= 0)
            {
                this.scrollX += dx;
                this.offsetX = newOffsetX;
            }
            else
            {
                // Moving from 0 by -256 gives pixel -1: -1/32 truncates to tile 0, but -1%32 is
                // -1, so the offset test lands here and resets to 0.
                this.scrollX = 0;
                newTileX = 0;
                this.offsetX = 0;
            }
        }
        else if(newTileX < 0)
        {
            this.scrollX = 0;
            newTileX = 0;
            this.offsetX = 0;
        }
        else if(dx > 0)
        {
            // Clamps to maxScrollX: at 360 pixels with a dx of 20 pixels, the new 380 is capped at
            // 368, which is tile 11, offset 16.
            int cap = this.maxScrollX;
            if((dx + this.scrollX >> 8) < cap)
            {
                cap = dx + this.scrollX >> 8;
            }
            this.scrollX = cap << 8;
            newTileX = (short)(cap/32);
            this.offsetX = (short)(cap%32);
        }
        short newTileY;
        if((newTileY = (short)((dy + this.scrollY >> 8)/32)) >= 0 &&
                (newTileY < this.rowCount - TileMap.visibleRows && dy > 0 || dy < 0))
        {
            short newOffsetY;
            if((newOffsetY = (short)((dy + this.scrollY >> 8)%32)) >= 0 &&
                newTileY >= 0)
            {
                this.scrollY += dy;
                this.offsetY = newOffsetY;
            }
            else
            {
                this.scrollY = 0;
                newTileY = 0;
                this.offsetY = 0;
            }
        }
        else if(newTileY < 0)
        {
            this.scrollY = 0;
            newTileY = 0;
            this.offsetY = 0;
        }
        else if(dy > 0)
        {
            int cap = this.maxScrollY;
            if((dy + this.scrollY >> 8) < cap)
            {
                cap = dy + this.scrollY >> 8;
            }
            this.scrollY = cap << 8;
            newTileY = (short)(cap/32);
            this.offsetY = (short)(cap%32);
        }
        this.tileCol = newTileX;
        this.tileRow = newTileY;
    }

    
    private short getTileAttr(int index)
    {
        // Only the low three bits of the second byte are kept: a transform code from 0 to 7.
        return (short)(this.tileData[index*2 + 1] & 7);
    }
    
    
    /**
     * Returns -1 past the data, so paintTile's + 1 gives 0 and skips the cell; bytes are masked to
     * 0..255.
     */
    private short getTileIndex(int index)
    {
        short result = -1;
        if(index*2 < this.tileData.length)
        {
            result = (short)(this.tileData[index*2] & 255);
        }
        return result;
    }
    
    
    /**
     * Tile numbers here are 1-based, one more than the map byte. With 8 tiles per row, map byte 9
     * (number 10) is at x 32, y 32.
     */
    private short getTileX(short index)
    {
        return (short)((index - 1)%this.tilesPerRow*32);
    }
    
    
    private int getTileY(short index)
    {
        return (index - 1)/this.tilesPerRow*32;
    }
    
    
    public final void setScrollX(int scrollX)
    {
        if(scrollX > this.maxScrollX)
        {
            scrollX = this.maxScrollX;
        }
        else if(scrollX < 0)
        {
            scrollX = 0;
        }
        this.scrollX = scrollX << 8;
        this.tileCol = (short)(scrollX/32);
        this.offsetX = (short)(scrollX%32);
    }
    
    
    public final void setScrollY(int scrollY)
    {
        if(scrollY > this.maxScrollY)
        {
            scrollY = this.maxScrollY;
        }
        else if(scrollY < 0)
        {
            scrollY = 0;
        }
        this.scrollY = scrollY << 8;
        this.tileRow = (short)(scrollY/32);
        this.offsetY = (short)(scrollY%32);
    }
    
    
    /**
     * Each cell's map index is (row + tileRow) * colCount + col + tileCol, and the tile is drawn
     * at its grid spot less the offsets. Cells starting at or past the view's right or bottom edge
     * are skipped.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        int nCols = this.getVisibleCols();
        int nRows = this.getVisibleRows();
        for (int row = 0; row < nRows; ++row)
        {
            for (int col = 0; col < nCols; ++col)
            {
                short tileIdx = (short)((row + this.tileRow)*this.colCount + col + this.tileCol);
                short drawX;
                short drawY;
                if((drawY = (short)((row*32) - this.offsetY)) < this.viewHeight &&
                    (drawX = (short)((col*32) - this.offsetX)) < this.viewWidth)
                {
                    this.paintTile(g, tileIdx, drawX, drawY);
                }
            }
        }
    }
    
    
    private void paintTile(Graphics g, int tileIndex, int x, int y) 
    {
        short tile;
        // Adding 1 turns any byte 0..255 into 1..256, which is drawn; only the -1 past the data
        // gives 0.
        if((tile = (short)(this.getTileIndex(tileIndex) + 1)) > 0) 
        {
            try
            {
                short attr = this.getTileAttr(tileIndex);
                int flip = mapTransform(attr);
                // drawRegion throws when the cell lies outside the tileset image, and that tile is
                // left undrawn.
                g.drawRegion(this.tileImage, 
                		this.getTileX(tile), 
                		this.getTileY(tile), 
                		32, 32, flip, x, y, Graphics.TOP | Graphics.LEFT);
            }
            catch(Exception e)
            {
            }
        }
    }

    
    /**
     * Codes 1 to 7 pick a Sprite transform; 0 leaves the tile as is.
     */
    private static int mapTransform(int attr)
    {
        int flip = Sprite.TRANS_NONE;
        switch(attr)
        {
            case 1:
            {
                flip = Sprite.TRANS_MIRROR;
                break;
            }
            case 2:
            {
                flip = Sprite.TRANS_MIRROR_ROT180;
                break;
            }
            case 3:
            {
                flip = Sprite.TRANS_ROT180;
                break;
            }
            case 4:
            {
                flip = Sprite.TRANS_ROT90;
                break;
            }
            case 5:
            {
                flip = Sprite.TRANS_MIRROR_ROT90;
                break;
            }
            case 6:
            {
                flip = Sprite.TRANS_MIRROR_ROT270;
                break;
            }
            case 7:
            {
                flip = Sprite.TRANS_ROT270;
                break;
            }
        }
        return flip;
    }

    
    /**
     * Tiles to cover the height, rounded up, plus one when offsetY cuts the top tile, capped at
     * the map's rows: 184 pixels with offset 10 gives 6 + 1 = 7.
     */
    private int getVisibleRows()
    {
        int count = this.viewHeight/32;
        if(this.viewHeight%32 != 0)
        {
            ++count;
        }
        if(this.offsetY != 0)
        {
            ++count;
        }
        if(count > this.rowCount)
        {
            count = this.rowCount;
        }
        return count;
    }
    
    
    /**
     * Same rule across the width: 176 pixels at offset 0 gives 6, capped at colCount.
     */
    private int getVisibleCols()
    {
        int count = this.viewWidth/32;
        if(this.viewWidth%32 != 0)
        {
            ++count;
        }
        if(this.offsetX != 0)
        {
            ++count;
        }
        if(count > this.colCount)
        {
            count = this.colCount;
        }
        return count;
    }
    
}
