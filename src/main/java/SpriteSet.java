/*
 * Builds RGB image strips from indexed-colour resources and draws the sprites placed for one
 * frame. load is called once per image, and its call order fixes the image index that place uses
 * later. Each frame a caller runs clear, at most 11 place calls, then paint, which sorts the rows
 * by feet y and draws one frame of a strip centred on each x.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match sprites. Each file loaded becomes one image strip; the field places up to 11
 * sprites on it (10 players and the ball) and paint draws them from back to front.
 * A sprite file holds its frame width, frame height and frame count, one byte each, then one
 * colour index per pixel, row by row across the whole strip: 0 is transparent and 1 takes the
 * kit colour.
 */
public final class SpriteSet
{
    private Image[] images;
    private int[] frameWidth;
    private int[] frameHeight;
    /**
     * Counts every load call, failed or not, so indices follow call order; a failed load leaves
     * its slot null and paint skips it.
     */
    private int imageCount;
    // one row per sprite: image, frame, screen x of the feet, screen y of the feet, mirrored
    private int[][] placed;
    private int placedCount;
    // kit colours 0 to 7, as MatchScreen.teamTable numbers them
    private static final int[] KITS =
    {
        0xF0F0F0, 0xD02020, 0x2040D0, 0xF0D020, 0x20A040, 0x802080, 0xF08020, 0x202020
    };
    // fixed colours: 2 skin, 3 shorts, 4 keeper jersey, 5 ball
    private static final int[] COLOURS =
    {
        0, 0, 0xE8B890, 0x202040, 0x30C030, 0xFFFFFF
    };


    /**
     * game is the canvas the sprites are drawn on; the images need nothing of it.
     */
    public SpriteSet(GameCanvas game)
    {
        this.images = new Image[4];
        this.frameWidth = new int[4];
        this.frameHeight = new int[4];
        this.placed = new int[11][5];
    }


    public final void load(String resource, int kit)
    {
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(resource);
            int w = stream.read();
            int h = stream.read();
            int frames = stream.read();
            // Index 0 leaves the pixel 0, fully transparent; any other index is opaque. Two frames
            // of 16x20 make a 32x20 strip of 640 entries.
            int[] argb = new int[w * frames * h];
            for (int i = 0; i < argb.length; i++)
            {
                int index = stream.read();
                if (index == 1)
                {
                    argb[i] = 0xFF000000 | KITS[kit];
                }
                else if (index > 1)
                {
                    argb[i] = 0xFF000000 | COLOURS[index];
                }
            }
            stream.close();
            this.images[this.imageCount] = Image.createRGBImage(argb, w * frames, h, true);
            this.frameWidth[this.imageCount] = w;
            this.frameHeight[this.imageCount] = h;
        }
        catch (Exception e)
        {
        }
        // Outside the try, so a failed load still uses up its index.
        this.imageCount++;
    }


    /**
     * Clears the sprites placed for the last frame.
     */
    public final void clear()
    {
        this.placedCount = 0;
    }


    /**
     * Places a sprite with its feet at screen x, y for this frame.
     */
    public final void place(int image, int frame, int x, int y, boolean mirrored)
    {
        // The table has 11 rows, so more places between clears overrun it.
        int[] row = this.placed[this.placedCount++];
        row[0] = image;
        row[1] = frame;
        row[2] = x;
        row[3] = y;
        row[4] = mirrored ? 1 : 0;
    }


    public final void paint(Graphics g)
    {
        // Sprites lower on the screen stand nearer, so they are drawn last.
        for (int i = 1; i < this.placedCount; i++)
        {
            // Insertion sort on feet y, stable, so sprites at the same y keep their placement
            // order.
            for (int j = i; j > 0 && this.placed[j - 1][3] > this.placed[j][3]; j--)
            {
                int[] swap = this.placed[j];
                this.placed[j] = this.placed[j - 1];
                this.placed[j - 1] = swap;
            }
        }
        for (int i = 0; i < this.placedCount; i++)
        {
            int[] row = this.placed[i];
            Image image = this.images[row[0]];
            if (image == null)
            {
                continue;
            }
            int w = this.frameWidth[row[0]];
            // The source is frame row[1] of the strip; the anchor puts the frame's bottom centre
            // on x, y.
            int h = this.frameHeight[row[0]];
            // 2 is Sprite.TRANS_MIRROR and 0x14 is TOP | LEFT.
            g.drawRegion(image, row[1] * w, 0, w, h, row[4] == 1 ? 2 : 0, row[2] - (w >> 1), row[3] - h, 0x14);
        }
    }
}
