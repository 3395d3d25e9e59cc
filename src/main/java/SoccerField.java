/*
 * Simulates one futsal period step by step and lays out what it shows. A caller runs start, then
 * tick once per step, updateView to place the sprites and paint for the marker and scoreboard.
 * Each tick runs moveBall, movePlayers, takeBall and carryBall in that order, all working on the
 * same positions, facings, ball, owner and delay counters. The user steers one home outfielder,
 * while every other player heads for a point set by the ball, a fixed offset and a lane. Goals
 * come only from a loose ball crossing a goal line inside the mouth.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The match itself: two sides of five (a keeper and four outfield players), the ball, the clock
 * and the score. Positions are world pixels in 8.8 fixed point on a 480x200 pitch; the home side
 * defends the goal at x 0 and attacks the one at x 480. Players 0-4 are the home side and 5-9
 * the away side, the first of each the keeper.
 */
public final class SoccerField
{
    static final int WIDTH = 480;
    static final int HEIGHT = 200;
    // the goal mouth, 48 px centred on y 100
    static final int GOAL_TOP = 76;
    /**
     * Inclusive bounds: moveBall counts a goal for any whole-pixel y from 76 to 124.
     */
    static final int GOAL_BOTTOM = 124;
    // distances in pixels: reaching the ball, reaching the carrier, a keeper's reach
    static final int REACH = 8;
    static final int KEEPER_REACH = 12;
    // kick-off places of the home side; the away side mirrors them
    static final int[] START_X = {12, 100, 150, 150, 210};
    /**
     * The away side stands at 480 - x on the same y, so the home striker at 210 and the away one
     * at 270 are 30 px either side of the ball at 240.
     */
    static final int[] START_Y = {100, 100, 60, 140, 100};
    // where the home outfield players stand relative to the ball, and their lanes
    static final int[] SHIFT_X = {0, -90, -40, -40, 50};
    /**
     * SHIFT_X is added to the ball's x for home players and subtracted for away ones. LANE_Y is
     * averaged with the ball's y, so a player stands halfway between the ball and his lane. Index
     * 0 is unused because keepers are moved separately.
     */
    static final int[] LANE_Y = {100, 100, 40, 160, 100};

    GameCanvas game;
    SpriteSet sprites;
    public int[] posX;
    public int[] posY;
    /**
     * Each is -1, 0 or 1, set by moveTo; together they place a carried ball, aim the user's kick
     * and mirror the sprite.
     */
    int[] faceX;
    int[] faceY;
    /**
     * Cleared at the start of every tick and set by moveTo, so it marks who moved this step; only
     * those players animate.
     */
    boolean[] moving;
    int[] animPhase;
    public int activePlayer;
    public int ballX;
    public int ballY;
    int ballVX;
    int ballVY;
    // the player who has the ball, or -1 while it is loose
    int owner;
    /**
     * The player who kicked last, or -1 after a kick-off; takeBall keeps him off the ball until
     * kickDelay reaches 0.
     */
    int lastKicker;
    // frames before the ball may be taken after a kick, or before a tackle is possible
    int kickDelay;
    int tackleDelay;
    // frames a keeper holds the ball before clearing it
    int holdFrames;
    // goals of the home and away side
    public int[] goals;
    /**
     * Only 4 and 5 change anything: 4 halves the period and 5 makes any goal end it.
     */
    int phase;
    int clock;
    int periodFrames;
    boolean over;
    String homeName;
    String awayName;
    // screen place of the active player's head, for the marker
    private int markerX;
    private int markerY;


    /**
     * attach must come before tick, randomizeSprites or updateView, which use game or sprites;
     * start then places the players.
     */
    public SoccerField()
    {
        this.posX = new int[10];
        this.posY = new int[10];
        this.faceX = new int[10];
        this.faceY = new int[10];
        this.moving = new boolean[10];
        this.animPhase = new int[10];
        this.goals = new int[2];
    }


    public final void attach(GameCanvas game, SpriteSet sprites)
    {
        this.game = game;
        this.sprites = sprites;
    }


    /**
     * Gives each player a random step in the two-frame run, so they do not run in step.
     */
    public final void randomizeSprites()
    {
        for (int i = 0; i < 10; i++)
        {
            // updateView adds this to clock >> 2 and keeps the low bit, so players with different
            // phases show opposite run frames at the same clock.
            this.animPhase[i] = this.game.nextRandom(2);
        }
    }


    /**
     * homeGoals and awayGoals carry the score so far; phase is 1 or 2 for a half, 4 for extra
     * time and 5 for golden goal.
     */
    public final void start(int homeGoals, int awayGoals, int phase)
    {
        // The score is carried in, so a later period continues from the goals already scored.
        this.goals[0] = homeGoals;
        this.goals[1] = awayGoals;
        this.phase = phase;
        // 15 steps a second
        this.periodFrames = FutsalMidlet.mode * 60 * 15;
        // Worked: mode 2 gives 2 * 60 * 15 = 1800 steps, and extra time halves that to 900.
        if (phase == 4)
        {
            this.periodFrames >>= 1;
        }
        // Resetting clock and over lets the same field be started again for each period.
        this.clock = 0;
        this.over = false;
        this.kickOff();
    }


    public final void setTeamNames(String home, String away)
    {
        this.homeName = home;
        this.awayName = away;
    }


    /**
     * Map x in pixels of world point x, y: the far touchline (y 0) is drawn narrower than the near
     * one.
     */
    public static int perspectiveX(int x, int y)
    {
        // The scale runs from 224/256 at y 0 to 256/256 at y 200, applied about x 240, which
        // always maps to 272. Worked: x 0 gives 272 - 240 * 224 / 256 = 62 at y 0 and 32 at y 200,
        // so the far touchline spans 62 to 482 and the near one 32 to 512.
        return 272 + (x - 240) * (224 + 32 * y / HEIGHT) / 256;
    }


    private void kickOff()
    {
        for (int i = 0; i < 5; i++)
        {
            this.posX[i] = START_X[i] << 8;
            this.posY[i] = START_Y[i] << 8;
            this.posX[i + 5] = (WIDTH - START_X[i]) << 8;
            this.posY[i + 5] = START_Y[i] << 8;
            this.faceX[i] = 1;
            this.faceX[i + 5] = -1;
            this.faceY[i] = 0;
            this.faceY[i + 5] = 0;
        }
        this.ballX = (WIDTH / 2) << 8;
        this.ballY = (HEIGHT / 2) << 8;
        this.ballVX = 0;
        this.ballVY = 0;
        this.owner = -1;
        this.lastKicker = -1;
        // With the ball on the centre spot this picks the striker, player 4, 30 px away; players 2
        // and 3 are about 98 px away.
        this.activePlayer = this.nearest(1, 5);
    }


    /**
     * One step of play. Returns 1 on the step the period ends, else 0.
     */
    public final int tick()
    {
        // Once the period has ended every further call returns 0, so the caller sees 1 exactly
        // once.
        if (this.over)
        {
            return 0;
        }
        if (this.clock == 0)
        {
            this.game.host.playMusic(0);
        }
        this.clock++;
        // Both delays are counted down before takeBall looks, so a kick's delay of 8 reads 7 on
        // the next step.
        if (this.kickDelay > 0)
        {
            this.kickDelay--;
        }
        if (this.tackleDelay > 0)
        {
            this.tackleDelay--;
        }
        for (int i = 0; i < 10; i++)
        {
            this.moving[i] = false;
        }
        this.moveBall();
        // When a golden goal sets over, the players stay where kickOff put them and this step
        // returns 1.
        if (!this.over)
        {
            this.movePlayers();
            this.takeBall();
            this.carryBall();
        }
        // clock is compared after its increment, so a period of 1800 ends on step 1800.
        if (this.clock >= this.periodFrames)
        {
            this.over = true;
        }
        if (this.over)
        {
            this.game.host.playMusic(0);
            return 1;
        }
        return 0;
    }


    private void moveBall()
    {
        if (this.owner != -1)
        {
            return;
        }
        this.ballX += this.ballVX;
        this.ballY += this.ballVY;
        // Each step keeps 15/16 of the speed: a kick at 1536 moves 1440 on the next step.
        this.ballVX -= this.ballVX / 16;
        this.ballVY -= this.ballVY / 16;
        // The ball is put back on the touchline with its y speed reversed, a bounce with no loss.
        if (this.ballY < 0 || this.ballY > HEIGHT << 8)
        {
            this.ballY = this.ballY < 0 ? 0 : HEIGHT << 8;
            this.ballVY = -this.ballVY;
        }
        if (this.ballX < 0 || this.ballX > WIDTH << 8)
        {
            int y = this.ballY >> 8;
            if (y >= GOAL_TOP && y <= GOAL_BOTTOM)
            {
                // Over the line inside the mouth: the side attacking that goal scores.
                this.goals[this.ballX < 0 ? 1 : 0]++;
                // kickOff resets the players and ball but not the clock, so play goes on within
                // the same period.
                this.game.host.playMusic(0);
                this.kickOff();
                if (this.phase == 5)
                {
                    this.over = true;
                }
                return;
            }
            // Outside the mouth the end line bounces the ball like a touchline.
            this.ballX = this.ballX < 0 ? 0 : WIDTH << 8;
            this.ballVX = -this.ballVX;
        }
    }


    private void movePlayers()
    {
        // Worked: level 2 gives 384 + 256 = 640, 2.5 px a step, against the user's 768, 3 px.
        int cpuSpeed = 384 + FutsalMidlet.level * 128;
        // Control follows a home outfield carrier; when the ball is loose, with keeper 0 or with
        // the away side, it goes to the home outfielder nearest the ball.
        if (this.owner < 1 || this.owner > 4)
        {
            this.activePlayer = this.nearest(1, 5);
        }
        else
        {
            this.activePlayer = this.owner;
        }
        // The away chaser is the away outfield carrier, or otherwise the away outfielder nearest
        // the ball, also while keeper 5 holds it.
        int chaser = this.owner > 5 ? this.owner : this.nearest(6, 10);
        int keys = this.game.getGameKeys();
        // Bits 8 and 4 give +x and -x, bits 2 and 1 give +y and -y; opposite keys cancel to 0.
        int dx = ((keys & 8) != 0 ? 1 : 0) - ((keys & 4) != 0 ? 1 : 0);
        int dy = ((keys & 2) != 0 ? 1 : 0) - ((keys & 1) != 0 ? 1 : 0);
        if (dx != 0 || dy != 0)
        {
            // 181/256 keeps a diagonal step as long as a straight one.
            int step = dx != 0 && dy != 0 ? 768 * 181 >> 8 : 768;
            this.moveTo(this.activePlayer, this.posX[this.activePlayer] + dx * step,
                    this.posY[this.activePlayer] + dy * step, 768);
        }
        // Fire shoots only while the active player carries the ball: 64 px ahead along his facing
        // at 1536, 6 px a step.
        if ((keys & 0x10) != 0 && this.owner == this.activePlayer)
        {
            this.kick(this.posX[this.owner] + this.faceX[this.owner] * (64 << 8),
                    this.posY[this.owner] + this.faceY[this.owner] * (64 << 8), 1536);
        }
        // Each pass moves home outfielder i and his away opposite i + 5, whose x offset is
        // mirrored; the active player is left to the keys.
        for (int i = 1; i < 5; i++)
        {
            if (i != this.activePlayer)
            {
                // Worked: player 2 with the ball at 240, 100 heads for 200, (100 + 40) / 2 = 70.
                this.moveTo(i, this.ballX + (SHIFT_X[i] << 8), (this.ballY + (LANE_Y[i] << 8)) >> 1, 512);
            }
            if (i + 5 == chaser)
            {
                if (this.owner == chaser)
                {
                    // The carrier runs at the home goal and shoots from range.
                    this.moveTo(chaser, 0, HEIGHT << 7, cpuSpeed);
                    // The away carrier shoots once within 130 px of the home goal line, at 1792, 7
                    // px a step, aiming at y 80 plus nextRandom(41).
                    if (this.posX[chaser] < 130 << 8)
                    {
                        this.kick(0, (HEIGHT / 2 - 20 + this.game.nextRandom(41)) << 8, 1792);
                    }
                }
                else
                {
                    this.moveTo(chaser, this.ballX, this.ballY, cpuSpeed);
                }
            }
            else
            {
                this.moveTo(i + 5, this.ballX - (SHIFT_X[i] << 8), (this.ballY + (LANE_Y[i] << 8)) >> 1, cpuSpeed);
            }
        }
        // Keepers stay on their line, following the ball across the mouth.
        int keeperY = Math.max(GOAL_TOP - 6 << 8, Math.min(GOAL_BOTTOM + 6 << 8, this.ballY));
        // keeperY holds both keepers between 70 and 130 px, 6 px past each post; the home keeper
        // moves at 512, the away one at the CPU speed.
        this.moveTo(0, START_X[0] << 8, keeperY, 512);
        this.moveTo(5, (WIDTH - START_X[0]) << 8, keeperY, cpuSpeed);
    }


    /**
     * A loose ball goes to the nearest player who reaches it; a carrier loses it to an opponent
     * who reaches him. A keeper catches within his longer reach and holds the ball.
     */
    private void takeBall()
    {
        if (this.owner == -1)
        {
            int best = -1;
            int bestDistance = 0;
            for (int i = 0; i < 10; i++)
            {
                int reach = i % 5 == 0 ? KEEPER_REACH : REACH;
                int d = distance(this.posX[i] - this.ballX, this.posY[i] - this.ballY);
                // For 3 steps after a kick the ball is nobody's, and the kicker waits all 8.
                if (d <= reach && (best == -1 || d < bestDistance) && this.kickDelay <= 5
                        && (i != this.lastKicker || this.kickDelay == 0))
                {
                    best = i;
                    bestDistance = d;
                }
            }
            // The nearest in reach wins; on equal distance the lower index stays, since only a
            // strictly smaller distance replaces best.
            if (best != -1)
            {
                this.owner = best;
                this.ballVX = 0;
                this.ballVY = 0;
                // Only keepers use holdFrames.
                this.holdFrames = 15;
            }
        }
        else if (this.owner % 5 != 0 && this.tackleDelay == 0)
        {
            // Only an outfield carrier can be tackled, and only by the four outfielders of the
            // other side, 6-9 or 1-4, so keepers neither tackle nor lose the ball. The first in
            // index order within REACH takes it, not the nearest.
            int first = this.owner < 5 ? 6 : 1;
            for (int i = first; i < first + 4; i++)
            {
                if (distance(this.posX[i] - this.posX[this.owner], this.posY[i] - this.posY[this.owner]) <= REACH)
                {
                    this.owner = i;
                    // The new carrier keeps the ball for at least 10 steps, so two players in
                    // reach do not swap it every step.
                    this.tackleDelay = 10;
                    break;
                }
            }
        }
    }


    private void carryBall()
    {
        if (this.owner == -1)
        {
            return;
        }
        // The short-circuit lowers holdFrames only for keepers. Set to 15 on the catch and first
        // lowered that same step, it reaches 0 on the 15th step held.
        if (this.owner % 5 == 0 && --this.holdFrames <= 0)
        {
            // The keeper clears towards the other half.
            int x = this.owner == 0 ? WIDTH * 3 / 4 : WIDTH / 4;
            // Keeper 0 clears to x 360 and keeper 5 to x 120, at a y from 40 upwards chosen by
            // nextRandom(120).
            this.kick(x << 8, (40 + this.game.nextRandom(HEIGHT - 80)) << 8, 1536);
            return;
        }
        // The ball sits 7 px ahead along each non-zero facing axis; the clamp keeps it on the
        // pitch, so a carried ball never crosses a line.
        this.ballX = this.posX[this.owner] + this.faceX[this.owner] * (7 << 8);
        this.ballY = this.posY[this.owner] + this.faceY[this.owner] * (7 << 8);
        this.ballX = Math.max(0, Math.min(WIDTH << 8, this.ballX));
        this.ballY = Math.max(0, Math.min(HEIGHT << 8, this.ballY));
    }


    /**
     * The owner sends the ball towards x, y (8.8) at speed (8.8 per step).
     */
    private void kick(int x, int y, int speed)
    {
        int dx = x - this.ballX;
        int dy = y - this.ballY;
        int d = Math.max(1, distance(dx, dy));
        // dx is 8.8 and d whole pixels, so dx / d is the 8.8 direction: 100 px ahead gives 25600 /
        // 100 = 256, times 1536 shifted by 8 is 1536 a step. The quotient is truncated to whole
        // 1/256 units first.
        this.ballVX = dx / d * speed >> 8;
        this.ballVY = dy / d * speed >> 8;
        this.lastKicker = this.owner;
        this.kickDelay = 8;
        this.owner = -1;
    }


    /**
     * Moves player i at most speed (8.8) towards x, y, within the pitch, and turns him that way.
     */
    private void moveTo(int i, int x, int y, int speed)
    {
        // Players stay 4 px off each end line, so none stands on a goal line.
        x = Math.max(4 << 8, Math.min(WIDTH - 4 << 8, x));
        y = Math.max(0, Math.min(HEIGHT << 8, y));
        int dx = x - this.posX[i];
        int dy = y - this.posY[i];
        int d = distance(dx, dy);
        if (d == 0)
        {
            return;
        }
        // d << 8 compares whole pixels with the 8.8 speed: at 768 a target within 3 px is reached
        // exactly.
        if (d << 8 <= speed)
        {
            this.posX[i] = x;
            this.posY[i] = y;
        }
        else
        {
            this.posX[i] += dx / d * speed >> 8;
            this.posY[i] += dy / d * speed >> 8;
        }
        // An axis counts when it is more than half the other: dx 10, dy 3 faces along x only,
        // while dx 10, dy 6 faces diagonally. Since d is not 0, at least one axis is non-zero.
        this.faceX[i] = Math.abs(dx) * 2 > Math.abs(dy) ? (dx > 0 ? 1 : -1) : 0;
        this.faceY[i] = Math.abs(dy) * 2 > Math.abs(dx) ? (dy > 0 ? 1 : -1) : 0;
        this.moving[i] = true;
    }


    /**
     * The player of first to last - 1 nearest the ball.
     */
    private int nearest(int first, int last)
    {
        // first must be below last; ties keep the earlier index.
        int best = first;
        for (int i = first + 1; i < last; i++)
        {
            if (distance(this.posX[i] - this.ballX, this.posY[i] - this.ballY)
                    < distance(this.posX[best] - this.ballX, this.posY[best] - this.ballY))
            {
                best = i;
            }
        }
        return best;
    }


    /**
     * Length in whole pixels of the 8.8 vector dx, dy.
     */
    private static int distance(int dx, int dy)
    {
        // Converting to whole pixels first drops the fractions and keeps the square small.
        dx >>= 8;
        dy >>= 8;
        int square = dx * dx + dy * dy;
        // Newton's integer square root, rounding down: 25 goes 25, 13, 7, 5 and stops once the
        // estimate no longer falls. A square of 0 gives 0 without dividing, as next starts at 0.
        int root = square;
        int next = (root + 1) >> 1;
        while (next < root)
        {
            root = next;
            next = (root + square / root) >> 1;
        }
        return root;
    }


    /**
     * Places the sprites on the screen: map x is perspectiveX, map y is y + 68, less the scroll.
     */
    public final void updateView(TileMap background)
    {
        this.sprites.clear();
        for (int i = 0; i < 10; i++)
        {
            int x = perspectiveX(this.posX[i] >> 8, this.posY[i] >> 8) - background.getScrollX();
            int y = (this.posY[i] >> 8) + 68 - background.getScrollY();
            // Image 3 for both keepers, 0 for home outfielders, 1 for away ones and 2 for the
            // ball, in SpriteSet's load order.
            int image = i % 5 == 0 ? 3 : i / 5;
            // Frames change every 4 steps: clock 0-3 frame 0, 4-7 frame 1, shifted by animPhase.
            int frame = this.moving[i] ? ((this.clock >> 2) + this.animPhase[i]) & 1 : 0;
            this.sprites.place(image, frame, x, y, this.faceX[i] < 0);
            if (i == this.activePlayer)
            {
                // paint reads this, so it must run after updateView to mark the current place.
                this.markerX = x;
                this.markerY = y - 24;
            }
        }
        // The ball's feet are 3 px lower, so the back-to-front sort draws it over a player at the
        // same y.
        this.sprites.place(2, 0, perspectiveX(this.ballX >> 8, this.ballY >> 8) - background.getScrollX(),
                (this.ballY >> 8) + 68 + 3 - background.getScrollY(), false);
    }


    /**
     * The marker over the player the user controls, and the scoreboard in the bar below the
     * pitch: both codes, the score and the clock.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0xFFE040);
        g.fillTriangle(this.markerX - 3, this.markerY, this.markerX + 3, this.markerY, this.markerX, this.markerY + 4);
        int w = this.game.screenWidth;
        int h = this.game.screenHeight;
        // The clip stays set on g afterwards, limited to the 23 px bar.
        g.setClip(0, h - 23, w, 23);
        g.setColor(16972);
        g.fillRect(0, h - 23, w, 23);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // Worked: clock 1400 is 93 s, shown as 1:33; 65 s shows as 1:05 through the padding zero.
        int seconds = this.clock / 15;
        String time = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        // 0x14 is TOP | LEFT and 0x18 TOP | RIGHT.
        g.drawString(this.homeName + " " + this.goals[0] + " - " + this.goals[1] + " " + this.awayName,
                4, h - 20, 0x14);
        g.drawString(time, w - 4, h - 20, 0x18);
    }
}
