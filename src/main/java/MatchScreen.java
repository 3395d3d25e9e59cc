/*
 * Runs one match screen on top of a SoccerField. startMatch takes the two team indexes packed in
 * one int and picks each side's sprite variant from teamTable. It then builds the pitch TileMap,
 * loads the sprite sets, starts the field and centres the map on the active player. Each update
 * either handles the panel's input or advances the field and eases the map toward the ball, and it
 * sets the canvas's pendingMode to 0 once goalPending is set. render paints the bottom bar, then
 * the map, sprites and field clipped above it, then the panel when shown.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MatchScreen
{
    /**
     * dirty and barDirty each make render repaint the 24-pixel bar at the bottom; startMatch sets
     * both and render clears them.
     */
    boolean dirty;
    GameCanvas game;
    boolean barDirty;
    public boolean needsUpdate;
    public boolean showingPanel;
    public boolean finished;
    public Font font;
    public SpriteSet sprites;
    public TileMap background;
    public int tick;
    SoccerField field;
    // three-letter code per team
    String teamCodes;
    private boolean skipFrame;
    private boolean goalPending;
    private int panelStep;
    private int viewHeight;
    private int viewWidth;


    public MatchScreen()
    {
        // 48 characters, so 16 codes, one per teamTable row: team i uses characters 3i to 3i+2, so
        // index 2 takes characters 6 to 8.
        teamCodes = "FCAAZKBENBOOCSGDKVPOZLOBALBMARMRABEPPCAPOLGSIPSG";
    }


    public final void startMatch(GameCanvas game, int teams, int homeGoals, int awayGoals, int phase, int pitch)
    {
    	this.game = game;
        // home team in the low byte, away team in the next byte
        int homeIdx = teams & 0xff;
        int awayIdx = teams >> 8 & 0xff;
        // Column 0 of teamTable is the variant passed to sprites.load. When both teams share the
        // same column 1 value, the away side takes its column 2 instead: home 0 {1,1,0} against
        // away 4 {1,1,0} gives away variant 0 rather than 1.
        int homeTeam = teamTable[homeIdx][0];
        int awayTeam = teamTable[awayIdx][0];
        
        if(this.teamTable[awayIdx][1] == this.teamTable[homeIdx][1])
        {
            awayTeam = teamTable[awayIdx][2];
        }
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.viewHeight = game.screenHeight;
        this.viewWidth = game.screenWidth;
        this.tick = 0;
        
        field = new SoccerField();
        
        // Pitch 2 gives /campo2Map and /campo2; TileMap adds .bin and .png to them.
        String mapStr = "/campo" + pitch + "Map";
        String tileStr = "/campo" + pitch;
        // The map fills the screen less the 24-pixel bar.
        int mapH = game.screenHeight - 24;
        try
        {
            // 10 rows by 17 columns of 32-pixel tiles, a map of 544 by 320 pixels.
            this.background = new TileMap(mapStr, tileStr, 0, 0,
                game.screenWidth, mapH, 10, 17);
        }
        catch(IOException ex)
        {
        }
        
        sprites = new SpriteSet(game);
        System.gc();
        sprites.load("/player.bin", homeTeam);
        sprites.load("/player.bin", awayTeam);
        sprites.load("/pelota.bin", 0);
        sprites.load("/keeper.bin", 0);
        field.attach(game, sprites);
        field.randomizeSprites();
        field.start(homeGoals, awayGoals, phase);
        field.setTeamNames(this.teamCodes.substring(homeIdx*3, homeIdx*3 + 3), 
                this.teamCodes.substring(awayIdx*3, awayIdx*3 + 3));
        // Field positions are 8.8 fixed point, so >> 8 gives pixels, and subtracting half the
        // screen puts the active player mid-view. With x at 25600 (100 px) on a 176-pixel screen,
        // scroll X is 12; setScrollX clamps the result to the map.
        this.background.setScrollX((field.posX[field.activePlayer] >> 8) - (game.screenWidth >> 1));
        this.background.setScrollY((field.posY[field.activePlayer] >> 8) - (game.screenHeight >> 1));
        this.barDirty = true;
        game.host.loadMusic(0);
        this.dirty = true;
    }


    public final void update()
    {
        if(this.showingPanel)
        {
            // While the panel shows, the field does not tick. Either bit of 0x210 closes it, and
            // closing with row 1 chosen sets finished and goalPending. Bit 2 chooses row 1 and bit
            // 1 chooses row 0.
            int buttons = game.getHeldKeys();
            if((buttons & 0x210) != 0)
            {
                this.showingPanel = false;
                if(this.panelStep == 1)
                {
                    this.finished = true;
                    this.goalPending = true;
                }
            }
            else if((buttons & 2) != 0)
            {
                this.panelStep = 1;
            }
            else if((buttons & 1) != 0)
            {
                this.panelStep = 0;
            }
        } else
        {
            // tick grows by 256 per update, the same 8.8 scale as the positions.
            this.tick += 256;
            if(this.field.tick() == 1)
            {
                this.goalPending = true;
            }
            // The target x is the ball's perspective-mapped pixel x turned back into 8.8; the
            // target y is ballY plus 17408, which is 68 pixels. moveTowards closes a quarter of
            // the gap each call.
            this.background.moveTowards(SoccerField.perspectiveX(field.ballX >> 8, field.ballY >> 8) << 8,
                    field.ballY + 17408, 0);
            // Bit 0x200 opens the panel with row 0 chosen.
            if((game.getHeldKeys() & 0x200) != 0)
            {
                this.showingPanel = true;
                this.panelStep = 0;
            }
        }
        // goalPending is never cleared here, so every later update sets pendingMode to 0 again.
        if(this.goalPending)
        {
        	game.pendingMode = 0;
        }
        this.needsUpdate = false;
    }


    public final void render(Graphics g)
    {
        if(this.skipFrame)
        {
            this.skipFrame = false;
            return;
        }
        this.skipFrame = true;
        // A one-pixel black line at the top of the bar, then 23 pixels of fill below it.
        if(this.barDirty || game.cooldown != 0)
        {
            g.setColor(0);
            g.fillRect(0, this.viewHeight - 24, this.viewWidth, 1);
            g.setColor(16972);
            g.fillRect(0, this.viewHeight - 24 + 1, this.viewWidth, 23);
            this.barDirty = false;
        }
        if(this.dirty)
        {
            g.setColor(0);
            g.fillRect(0, this.viewHeight - 24, this.viewWidth, 1);
            g.setColor(16972);
            g.fillRect(0, this.viewHeight - 24 + 1, this.viewWidth, 23);
            this.dirty = false;
        }
        // Clipping to the area above the bar keeps the map, sprites and field from drawing over
        // it.
        g.setClip(0, 0, this.viewWidth, this.viewHeight - 24);
        g.clipRect(0, 0, this.viewWidth, this.viewHeight - 24);
        
        this.background.paint(g);
        
        g.setClip(0, 0, this.viewWidth, this.viewHeight - 24);
        g.clipRect(0, 0, this.viewWidth, this.viewHeight - 24);
        
        this.field.updateView(this.background);
        this.sprites.paint(g);
        this.field.paint(g);
        g.setClip(0, 0, this.viewWidth, this.viewHeight - 24);
        g.clipRect(0, 0, this.viewWidth, this.viewHeight - 24);
        if(this.showingPanel)
        {
            // The panel is 64 pixels wide and three font rows high, centred in the play area. On a
            // 176-pixel width, a 184-pixel play height and 16-pixel rows, it sits at x 56, y 68.
            // Row 0 holds menuOptions[0], and the highlight at panelStep + 1 covers option 1 or 2.
            int rowHeight = this.font.getHeight();
            int boxX = (this.viewWidth >> 1) - 32;
            int boxY = ((this.viewHeight - 24) >> 1) - ((rowHeight*3) >> 1);
            g.setColor(this.game.palette[0]);
            g.fillRect(boxX, boxY, 64, rowHeight*3);
            this.game.drawFrame(g, boxX, boxY, 64, rowHeight*3);
            g.setColor(this.game.palette[5]);
            g.fillRect(boxX + 1, boxY + (this.panelStep + 1)*rowHeight, 62, rowHeight);
            g.setColor(0x4478A6);
            g.drawLine(boxX + 1, boxY - 1 + rowHeight, boxX + 64 - 2, boxY - 1 + rowHeight);
            g.setFont(this.font);
            g.setColor(52130);
            g.drawString(this.game.menuOptions[0], this.viewWidth >> 1, boxY + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xFFFFFF);
            g.drawString(this.game.menuOptions[1], this.viewWidth >> 1, boxY + 1 + rowHeight, Graphics.TOP | Graphics.HCENTER);
            g.drawString(this.game.menuOptions[2], this.viewWidth >> 1, boxY + 1 + rowHeight*2, Graphics.TOP | Graphics.HCENTER);
        }
        this.skipFrame = false;
    }
    
    
    /**
     * One row per team, 16 in all: column 0 is the sprite variant, column 1 is compared between
     * the two teams, and column 2 is the away variant used when they match.
     */
    int[][] teamTable =
    {
        {1, 1, 0},
        {0, 0, 1},
        {2, 0, 1},
        {6, 2, 0},
        {1, 1, 0},
        {1, 1, 6},
        {1, 1, 0},
        {1, 1, 2},
        {1, 1, 0},
        {5, 1, 2},
        {3, 2, 0},
        {4, 2, 2},
        {2, 0, 1},
        {6, 2, 0},
        {7, 3, 0},
        {2, 0, 6}
    };
}
