/*
 * Drives a wrapping asteroid-shooting game on a MainCanvas. enterMenu loads image handles into
 * GameSettings static fields, and paintMenu draws drifting actors behind a TextPanel list.
 * enterGame builds the player and calls setState(2), which fills a world of 3 × 3 background tiles
 * with a boss actor and big asteroids. updateGame reads MainCanvas key bitmasks, moves bullets,
 * resolves hits, splits asteroids, spawns drops and steps through states 2 (level start), 1
 * (play), 4 (level cleared) and 3 (game over). paintGame draws tiles, sprites, minimap and HUD,
 * and clears the busy flag that updateGame sets.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MainCanvas
{
    /**
     * Game clock in abstract units, advanced by timeStep on each working update rather than read
     * from the system clock; spawn, respawn, explosion and state delays are all measured as
     * differences of this value.
     */
    private int gameTime;
    /**
     * Load counter pair: index 0 counts finished steps and index 1 holds the total of 14;
     * enterMenu bumps index 0 fourteen times and then copies index 1 into it, so the two match
     * only after a load that threw nothing.
     */
    private int[] loadProgress = new int[2];
    /**
     * Set at the start of a working updateGame and cleared at the end of paintGame; while it is
     * set, updateGame returns 0 at once, so a new simulation step waits until the previous one has
     * been painted.
     */
    private boolean busy = false;

    /**
     * World size in pixels: twice the canvas in the menu, three background tiles per axis in play;
     * camera wrapping and minimap scaling divide by these values.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Sprites that collide and update: in play, setState(2) clears the list and adds the boss
     * first, then asteroids and pickup particles follow, and the boss explosion code reads and
     * removes index 0 as the boss.
     */
    private Vector entities;
    /**
     * Shared by randomRange; recreated by initMenuBackground and by enterGame.
     */
    private Random random;
    /**
     * Frame durations of 100 units for the eight-frame menu actors.
     */
    private int[] menuFrameTimes;
    /**
     * Amount gameTime grows per update, set to 20 by both initMenuBackground and enterGame.
     */
    private int timeStep;

    /**
     * State value: -1 while enterGame loads, 2 level intro, 1 play, 4 level cleared, 3 game over;
     * setState stores it.
     */
    private int gameState;
    /**
     * Adds up timeStep during play and is zeroed on state changes.
     */
    private int stateTimer;

    /**
     * Movement flags rebuilt by updateGame from the key masks; the if/else chain there sets at
     * most one of them per update, with thrust checked first.
     */
    public boolean thrustPressed;
    public boolean brakePressed;
    public boolean leftPressed;
    public boolean rightPressed;
    /**
     * True from a knock-out hit until 1500 units later; it blocks firing, teleport, bombs and
     * player controls, and ends with a respawn or game over.
     */
    private boolean playerDown;
    public Player2 player2;

    /**
     * Canvas size captured in enterGame; explodeBomb reaches a quarter of each on either side of
     * the blast point.
     */
    public int spreadWidth;
    public int spreadHeight;
    /**
     * Screen position of the top-left background tile, taken as -camera % tileSize so it stays
     * between -(tileSize - 1) and 0; e.g. tile width 100 and cameraX 130 give -30.
     */
    private int viewOffsetX;
    private int viewOffsetY;
    /**
     * World position of the screen's top-left corner, centred on the player and raised by the
     * world size once when negative.
     */
    public int cameraX;
    public int cameraY;

    /**
     * Boss actor; set to null when its explosion finishes, which stops further big-asteroid spawns
     * because the spawn test needs it non-null.
     */
    private Actor krystaloid;
    /**
     * Running asteroid count that caps boss spawns at 20: spawns add one, splits add their pieces,
     * destroyed asteroids subtract one.
     */
    private int asteroidCount;
    /**
     * Live player shots, moved and tested against entities in updateGame.
     */
    private Vector bullets;
    /**
     * One-shot animations that never collide; painted after sprites, the player and bullets.
     */
    private Vector effects;
    /**
     * gameTime when the level intro began; setState(2) zeroes it and then records it, and the
     * intro screen and its 500-unit timer need it non-zero.
     */
    private int startTime;
    /**
     * gameTime when the level was cleared or the game ended; the 1000-unit follow-up delays count
     * from it.
     */
    private int endTime;
    /**
     * Level countdown from 120000 units; what is left, rounded down to whole thousands, becomes
     * the level bonus.
     */
    private int timeLeft;
    /**
     * gameTime of the hit that set playerDown.
     */
    private int hitTime;
    /**
     * gameTime of the last boss spawn or kill; the next spawn waits spawnInterval beyond it.
     */
    private int lastSpawnTime;
    /**
     * Delay between boss spawns, computed per level by setState(2).
     */
    private int spawnInterval;
    /**
     * True while the boss is dying: sparks every 125 units and removal after 3000.
     */
    private boolean krystaloidExploding;
    private int explosionStartTime;
    private int explosionLastTime;
    /**
     * Pause flag, static; while set in play, updateGame only listens for resume or exit keys and
     * paintGame draws the prompt screen.
     */
    public static boolean menuOpen;

    /**
     * Scratch frame array chosen by spawnDrop for the next pickup.
     */
    private int[] bonusFrames;
    /**
     * Replaced with a fresh array by spawnDrop (two entries) and setState(2) (three entries), so
     * actors created earlier keep the array they were given.
     */
    private int[] frameTimes;
    /**
     * Six durations of 20 units for one-shot effects and the bomb particle.
     */
    private int[] effectFrameTimes;
    /**
     * Animation speeds per asteroid size: 50 for small, 100 for medium, 200 for big.
     */
    private int[] smallFrameTimes;
    private int[] mediumFrameTimes;
    private int[] bigFrameTimes;
    /**
     * Drop weights for pickup kinds 0 to 5 plus "nothing" at index 6; they add up to 100, and the
     * first six add up to 50, so rolls 0 to 49 give a pickup and higher rolls give none.
     */
    private int[] dropChances;
    /**
     * Wall-clock time of the last update and the gap since it, capped at 150 ms; the simulation
     * itself steps by timeStep.
     */
    private static long lastFrameTime = 0L;
    private static long frameMillis = 0L;
    /**
     * Screen shake counter: -1 idle, otherwise frames left; paintGame decrements it and returns it
     * to -1 after it reaches 0.
     */
    private int shakeTimer = -1;
    /**
     * Low-health blink phase, flipped on each paint while health is low.
     */
    private boolean blinkOn = false;
    private boolean showMinimap = true;
    /**
     * Minimap size in pixels, computed when the minimap is first painted as ten cell widths and
     * used for both axes.
     */
    private static int minimapWidth = 0;
    private static int minimapHeight = 0;

    public GameScreen(Kry kry)
    {
        super(kry);
    }

    /**
     * Starts the load count at 0 of 14 steps and restarts the clock before the intro shows.
     */
    public final void enterIntro()
    {
        super.enterIntro();
        loadProgress[0] = 0;
        loadProgress[1] = 14;
        gameTime = 0;
        MainCanvas.clearConfirmPending();
    }

    /**
     * Fills the nine layout slots with random tiles: rolls run 0..2 until a 0 comes up, after
     * which only 1..2 are allowed, so tile 0 appears at most once; e.g. rolls 2 then 0 leave slots
     * 2 to 8 with tiles 1 or 2. Needs random and the tile arrays from enterMenu.
     */
    private void shuffleTiles()
    {
        int flag = 0;
        for(int idx = 0; idx < GameSettings.backgroundLayout.length; idx++)
        {
            int roll;
            if(flag != 0)
                roll = randomRange(1, 2);
            else
                roll = randomRange(0, 2);
            GameSettings.backgroundLayout[idx] = GameSettings.backgroundTiles[roll];
            if(roll == 0)
                flag = 1;
        }

    }

    public final void leaveIntro()
    {
        super.leaveIntro();
    }

    /**
     * Loads the sprite images into GameSettings, bumping loadProgress[0] between groups so a
     * progress display can follow; a thrown exception is only printed, and the method still builds
     * the menu scene with whatever was loaded.
     */
    public final void enterMenu()
    {
        loadProgress[0]++;
        try
        {
            // Digit images indexed by their value, as drawNumber expects.
            GameSettings.smallDigits = new int[10];
            for(int i = 0; i < 10; i++)
                GameSettings.smallDigits[i] = GameSettings.loadImage(i + 168);
            loadProgress[0]++;
            loadProgress[0]++;
            GameSettings.bigAsteroidA = new int[8];
            GameSettings.mediumAsteroidA = new int[8];
            GameSettings.smallAsteroidA = new int[8];
            GameSettings.bigAsteroidB = new int[8];
            GameSettings.mediumAsteroidB = new int[8];
            GameSettings.smallAsteroidB = new int[8];
            GameSettings.bigAsteroidC = new int[8];
            GameSettings.mediumAsteroidC = new int[8];
            GameSettings.smallAsteroidC = new int[8];
            loadProgress[0]++;

            // Three look variants for each of three sizes, eight frames apiece; spawnEnemy and
            // spawnAt pick a variant at random.
            for(int i = 0; i < 8; i++)
            {
                GameSettings.bigAsteroidA[i] = GameSettings.loadImage(i + 22);
                GameSettings.mediumAsteroidA[i] = GameSettings.loadImage(i + 30);
                GameSettings.smallAsteroidA[i] = GameSettings.loadImage(i + 38);
                GameSettings.bigAsteroidB[i] = GameSettings.loadImage(i + 46);
                GameSettings.mediumAsteroidB[i] = GameSettings.loadImage(i + 54);
                GameSettings.smallAsteroidB[i] = GameSettings.loadImage(i + 62);
                GameSettings.bigAsteroidC[i] = GameSettings.loadImage(i + 70);
                GameSettings.mediumAsteroidC[i] = GameSettings.loadImage(i + 78);
                GameSettings.smallAsteroidC[i] = GameSettings.loadImage(i + 86);
            }

            loadProgress[0]++;
            GameSettings.bombFrames = new int[2];
            GameSettings.bombFrames[0] = GameSettings.loadImage(94);
            GameSettings.bombFrames[1] = GameSettings.loadImage(95);
            GameSettings.bombBonusFrames = new int[2];
            GameSettings.bombBonusFrames[0] = GameSettings.loadImage(96);
            GameSettings.bombBonusFrames[1] = GameSettings.loadImage(97);
            GameSettings.pointsBonusFrames = new int[2];
            GameSettings.pointsBonusFrames[0] = GameSettings.loadImage(98);
            GameSettings.pointsBonusFrames[1] = GameSettings.loadImage(99);
            GameSettings.shieldBonusFrames = new int[2];
            GameSettings.shieldBonusFrames[0] = GameSettings.loadImage(100);
            GameSettings.shieldBonusFrames[1] = GameSettings.loadImage(101);
            loadProgress[0]++;
            GameSettings.teleportBonusFrames = new int[2];
            GameSettings.teleportBonusFrames[0] = GameSettings.loadImage(102);
            GameSettings.teleportBonusFrames[1] = GameSettings.loadImage(103);
            GameSettings.lifeBonusFrames = new int[2];
            GameSettings.lifeBonusFrames[0] = GameSettings.loadImage(104);
            GameSettings.lifeBonusFrames[1] = GameSettings.loadImage(105);
            GameSettings.gunBonusFrames = new int[2];
            GameSettings.gunBonusFrames[0] = GameSettings.loadImage(106);
            GameSettings.gunBonusFrames[1] = GameSettings.loadImage(107);
            loadProgress[0]++;
            GameSettings.scoreLabel = GameSettings.loadImage(196);
            loadProgress[0]++;
            // Three frames for the boss actor, shared by the menu and play.
            GameSettings.krystaloidFrames = new int[3];
            GameSettings.krystaloidFrames[0] = GameSettings.loadImage(108);
            GameSettings.krystaloidFrames[1] = GameSettings.loadImage(109);
            GameSettings.krystaloidFrames[2] = GameSettings.loadImage(110);
            loadProgress[0]++;
            // backgroundTile comes from the same image index as backgroundTiles[0]; its size is
            // the tile size for the wrapping and layout math in both paint methods.
            GameSettings.backgroundTile = GameSettings.loadImage(3);
            GameSettings.backgroundTiles = new int[3];
            GameSettings.backgroundTiles[0] = GameSettings.loadImage(3);
            GameSettings.backgroundTiles[1] = GameSettings.loadImage(4);
            GameSettings.backgroundTiles[2] = GameSettings.loadImage(5);
            // Nine slots for the 3 × 3 world, filled by shuffleTiles.
            GameSettings.backgroundLayout = new int[9];

            GameSettings.minimapCell = GameSettings.loadImage(6);
            GameSettings.ringImages = new int[2];
            GameSettings.ringImages[0] = GameSettings.loadImage(14);
            GameSettings.ringImages[1] = GameSettings.loadImage(15);
            loadProgress[0]++;
            GameSettings.bombIcon = GameSettings.loadImage(190);
            GameSettings.teleportIcon = GameSettings.loadImage(191);
            GameSettings.levelLabel = GameSettings.loadImage(193);
            GameSettings.gameOverLabel = GameSettings.loadImage(189);
            GameSettings.bigDigits = new int[10];
            for(int i = 0; i < 10; i++)
                GameSettings.bigDigits[i] = GameSettings.loadImage(i + 178);

            GameSettings.completedLabel = GameSettings.loadImage(188);
            GameSettings.loadImage(192);
            GameSettings.energyLabel = GameSettings.loadImage(194);
            loadProgress[0]++;
            // Eight rows of three flame frames, handed to the player in enterGame.
            GameSettings.flameFrames = new int[8][3];
            for(int i = 0; i < 3; i++)
            {
                GameSettings.flameFrames[0][i] = GameSettings.loadImage(i + 129);
                GameSettings.flameFrames[1][i] = GameSettings.loadImage(i + 132);
                GameSettings.flameFrames[2][i] = GameSettings.loadImage(i + 135);
                GameSettings.flameFrames[3][i] = GameSettings.loadImage(i + 138);
                GameSettings.flameFrames[4][i] = GameSettings.loadImage(i + 141);
                GameSettings.flameFrames[5][i] = GameSettings.loadImage(i + 144);
                GameSettings.flameFrames[6][i] = GameSettings.loadImage(i + 147);
                GameSettings.flameFrames[7][i] = GameSettings.loadImage(i + 150);
            }

            loadProgress[0]++;
            // Rows 0 and 1 receive two frames and row 2 receives three; the unfilled third slot of
            // the first two rows keeps Java's default 0.
            GameSettings.shotFrames = new int[3][3];
            for(int i = 0; i < 2; i++)
                GameSettings.shotFrames[0][i] = GameSettings.loadImage(i + 153);

            for(int i = 0; i < 2; i++)
                GameSettings.shotFrames[1][i] = GameSettings.loadImage(i + 155);

            for(int i = 0; i < 3; i++)
                GameSettings.shotFrames[2][i] = GameSettings.loadImage(i + 157);

            loadProgress[0]++;
            GameSettings.shipFrames = new int[8];
            for(int i = 0; i < 8; i++)
                GameSettings.shipFrames[i] = GameSettings.loadImage(i + 160);

            loadProgress[0]++;
            GameSettings.livesIcon = GameSettings.loadImage(195);

            // Marks the load complete; reached only when nothing above threw.
            loadProgress[0] = loadProgress[1];
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("Exception lancee dans SplashScreen (prechargeDonnees) ! ")).append(e.getMessage()).toString());
        }
        // Builds the animated menu scene before the base class enters the menu; it runs even after
        // a load failure.
        initMenuBackground();
        super.enterMenu();
        // Loads sound 21 and plays it looping, whether or not sound is switched on.
        Draw.loadSound(21);
        Draw.playSound(21, true);
    }

    /**
     * Sets up the menu backdrop: a world twice the canvas size, the boss-style actor at the
     * world's centre point, and six asteroids (three small, one big, two medium) at random spots,
     * then restarts the clock and shuffles the tiles.
     */
    private void initMenuBackground()
    {
        worldWidth = getWidth() << 1;
        worldHeight = getHeight() << 1;
        random = new Random();
        entities = new Vector();

        menuFrameTimes = new int[8];
        for(int i = 0; i < 8; i++)
            menuFrameTimes[i] = 100;

        Actor actor = new Actor((byte)3, getWidth(), getHeight(), 3, GameSettings.krystaloidFrames, 
            menuFrameTimes, true, true, 0, this);
        entities.addElement(actor);

        spawnEnemy((byte)2);
        spawnEnemy((byte)0);
        spawnEnemy((byte)1);
        spawnEnemy((byte)1);
        spawnEnemy((byte)2);
        spawnEnemy((byte)2);

        gameTime = 0;
        timeStep = 20;
        shuffleTiles();
    }

    /**
     * Inclusive random integer in min..max: the remainder of nextInt by the span max - min + 1
     * lies between -(span - 1) and span - 1, and Math.abs folds it into 0..span - 1; e.g.
     * randomRange(1, 2) yields 1 or 2. Needs max >= min and random set by initMenuBackground or
     * enterGame.
     */
    public final int randomRange(int min, int max)
    {
        return min + Math.abs(random.nextInt() % ((max + 1) - min));
    }

    /**
     * Adds one menu asteroid at a random world spot: kind 1 medium, kind 2 small, anything else
     * big, each with a random A, B or C variant and the menu frame times.
     */
    private void spawnEnemy(byte kind)
    {
        int side = randomRange(0, 2);
        int x = randomRange(0, worldWidth);
        int y = randomRange(0, worldHeight);
        Actor actor;
        switch(kind)
        {
        case 1:
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.mediumAsteroidC : GameSettings.mediumAsteroidB) : GameSettings.mediumAsteroidA,
                menuFrameTimes, true, false, 0, this);
            break;

        case 2:
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.smallAsteroidC : GameSettings.smallAsteroidB) : GameSettings.smallAsteroidA,
                menuFrameTimes, true, false, 0, this);
            break;

        default:
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.bigAsteroidC : GameSettings.bigAsteroidB) : GameSettings.bigAsteroidA,
                menuFrameTimes, true, false, 0, this);
            break;
        }
        entities.addElement(actor);
    }

    /**
     * Advances the menu clock one step and animates each background entity before the base class
     * handles input.
     */
    public final byte updateMenuInput()
    {
        gameTime += timeStep;
        for(int idx = 0; idx < entities.size(); idx++)
            ((Sprite)entities.elementAt(idx)).animate(gameTime, this);

        return super.updateMenuInput();
    }

    /**
     * Paints the menu: black fill, up to a 2 × 2 block of layout tiles, the drifting entities,
     * then by subState a text panel, the help page or the selectable list.
     */
    public final void paintMenu(Graphics graphics)
    {
        GameSettings.clearScreen(graphics, 0, 0, 0);
        int tileW = Draw.imageWidth(GameSettings.backgroundTile);
        int tileH = Draw.imageHeight(GameSettings.backgroundTile);
        // Layout slots 0 to 3 sit at fixed positions; the second column or row is drawn only when
        // the screen is wider or taller than one tile.
        Draw.drawImage(graphics, GameSettings.backgroundLayout[0], 0, 0, 0);
        if(MainCanvas.screenWidth > tileW)
            Draw.drawImage(graphics, GameSettings.backgroundLayout[1], tileW, 0, 0);
        if(MainCanvas.screenHeight > tileH)
            Draw.drawImage(graphics, GameSettings.backgroundLayout[2], 0, tileH, 0);
        if(MainCanvas.screenWidth > tileW && MainCanvas.screenHeight > tileH)
            Draw.drawImage(graphics, GameSettings.backgroundLayout[3], tileW, tileH, 0);
        for(int idx = 0; idx < entities.size(); idx++)
            ((Sprite)entities.elementAt(idx)).paint(graphics);

        switch(super.subState)
        {
        case 1:
        case 2:
        case 3:
            TextPanel.paint(graphics);
            return;

        case 4:
            MainCanvas.paintHelp(graphics);
            return;

        default:
            {
                // Bit 2: only the selected item is shown, with arrows to its neighbours; bit 1: centred text
                int horizontal = (TextPanel.flags & 2) != 0 ? 1 : 0;
                // The list may draw outside the current clip, so the clip is saved, widened to the
                // whole screen and restored before returning.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                int top = TextPanel.originY;
                int centered = (TextPanel.flags & 1) != 0 ? 1 : 0;
                if(horizontal != 0)
                {
                    // Arrow positions depend on whether the label is centred or left-aligned.
                    String label = TextPanel.items[TextPanel.selectedIndex];
                    int labelWidth = Draw.stringWidth(TextPanel.itemFont, label);
                    // Arrows sit on the bottom of the item line: its top plus item height minus
                    // arrow size.
                    int arrowY = TextPanel.originY + (TextPanel.itemHeight() - TextPanel.arrowSize);
                    int rightArrowX;
                    int leftArrowX;
                    if(centered != 0)
                    {
                        int textX = TextPanel.originX + TextPanel.areaWidth / 2;
                        if(TextPanel.selectedIcons != null)
                            Draw.drawImageCentered(graphics, TextPanel.selectedIcons[TextPanel.selectedIndex], textX, top + (Draw.fontHeight(graphics.getFont()) >> 1));
                        Draw.drawStringCentered(graphics, label, textX, top, TextPanel.itemRed, TextPanel.itemGreen, TextPanel.itemBlue, TextPanel.itemStyle);
                        int labelX;
                        // Centred: labelX is the label's left edge, half the spare width in; e.g.
                        // an area 100 wide and a label 40 wide give labelX = originX + 30, the
                        // right arrow at labelX + 40 + margin and the left arrow arrowSize +
                        // margin before labelX.
                        rightArrowX = (labelX = TextPanel.originX + (TextPanel.areaWidth - labelWidth >> 1)) + labelWidth + TextPanel.arrowMargin;
                        leftArrowX = labelX - (TextPanel.arrowSize + TextPanel.arrowMargin);
                    } else
                    {
                        // Left-aligned: the left arrow sits at originX and the text starts after
                        // it and its margin.
                        int textX = TextPanel.originX + TextPanel.arrowSize + TextPanel.arrowMargin;
                        if(TextPanel.selectedIcons != null)
                            Draw.drawImageCentered(graphics, TextPanel.selectedIcons[TextPanel.selectedIndex], textX, top + (Draw.fontHeight(graphics.getFont()) >> 1));
                        Draw.drawString(graphics, label, textX, top, TextPanel.itemRed, TextPanel.itemGreen, TextPanel.itemBlue, TextPanel.itemStyle);
                        leftArrowX = TextPanel.originX;
                        rightArrowX = TextPanel.originX + labelWidth + (TextPanel.arrowMargin << 1) + TextPanel.arrowSize;
                    }
                    // Arrows appear only in the blink-on phase and only toward a non-null item, so
                    // null entries act as if absent.
                    if(TextPanel.blinkOn)
                    {
                        int hasPrevious = 0;
                        int hasNext = 0;
                        int index = TextPanel.selectedIndex;
                        // Scans down from the selection for the nearest non-null item.
                        while(index > 0)
                        {
                            if(--index >= 0 && TextPanel.items[index] != null)
                            {
                                hasPrevious = 1;
                                break;
                            }
                        }
                        int index1 = TextPanel.selectedIndex;
                        // Scans up from the selection for the nearest non-null item after it.
                        while(index1 < TextPanel.items.length - 1)
                        {
                            index1++;
                            if(index1 <= TextPanel.items.length - 1 && TextPanel.items[index1] != null)
                            {
                                hasNext = 1;
                                break;
                            }
                        }
                        if(hasPrevious != 0)
                        {
                            // Each arrow is drawn twice: a border at full size, then a fill two
                            // pixels smaller shifted one pixel inward; direction code 2 is used
                            // for the left arrow and 3 for the right.
                            Draw.setColor(graphics, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                            TextPanel.drawArrow(graphics, leftArrowX, arrowY, TextPanel.arrowSize, 2);
                            Draw.setColor(graphics, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                            TextPanel.drawArrow(graphics, leftArrowX + 1, arrowY, TextPanel.arrowSize - 2, 2);
                        }
                        if(hasNext != 0)
                        {
                            Draw.setColor(graphics, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                            TextPanel.drawArrow(graphics, rightArrowX + TextPanel.arrowSize, arrowY, TextPanel.arrowSize, 3);
                            Draw.setColor(graphics, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                            TextPanel.drawArrow(graphics, rightArrowX + TextPanel.arrowSize - 1, arrowY, TextPanel.arrowSize - 2, 3);
                        }
                    }
                } else
                {
                    // Vertical mode: lines start at the top shifted by itemScroll, and null items
                    // take no line.
                    int lineY = top + TextPanel.itemScroll;
                    int index = 0;
                    int count = TextPanel.items.length;
                    int lineHeight = TextPanel.itemHeight();
                    graphics.setFont(TextPanel.itemFont);
                    int scroll = 0;
                    // Set when an unselected line falls in the bottom line-height band of the
                    // area, which shows the down arrow.
                    int moreBelow = 0;
                    for(; index < count; index++)
                    {
                        // Icon -1 means none: the selected line uses selectedIcons, others use
                        // itemIcons.
                        short icon = -1;
                        if(index == TextPanel.selectedIndex)
                        {
                            if(TextPanel.selectedIcons != null)
                                icon = TextPanel.selectedIcons[index];
                        } else
                        if(TextPanel.itemIcons != null)
                            icon = TextPanel.itemIcons[index];
                        String label;
                        if((label = TextPanel.items[index]) != null)
                        {
                            int red;
                            int green;
                            int blue;
                            if(index == TextPanel.selectedIndex)
                            {
                                red = TextPanel.selectedRed;
                                green = TextPanel.selectedGreen;
                                blue = TextPanel.selectedBlue;
                                // Scroll so that the selected line stays visible
                                if(lineY < top)
                                    scroll = 1;
                                else
                                if(lineY >= TextPanel.originY + TextPanel.areaHeight - lineHeight)
                                    scroll = 2;
                            } else
                            {
                                if(lineY >= TextPanel.originY + TextPanel.areaHeight - lineHeight)
                                    moreBelow = 1;
                                if(index == TextPanel.markedIndex)
                                {
                                    red = TextPanel.markedRed;
                                    green = TextPanel.markedGreen;
                                    blue = TextPanel.markedBlue;
                                } else
                                {
                                    red = TextPanel.itemRed;
                                    green = TextPanel.itemGreen;
                                    blue = TextPanel.itemBlue;
                                }
                            }
                            // Disabled items switch to black; in the centred layout a selected
                            // item is then repainted white over its highlight.
                            if(TextPanel.disabledFlags != null && TextPanel.disabledFlags[index])
                            {
                                red = 0;
                                green = 0;
                                blue = 0;
                            }
                            if(centered != 0)
                            {
                                int textX = TextPanel.originX + TextPanel.areaWidth / 2;
                                if(icon >= 0)
                                    Draw.drawImageCentered(graphics, icon, textX, lineY + (Draw.fontHeight(graphics.getFont()) >> 1));
                                if(index == TextPanel.selectedIndex)
                                {
                                    // Highlight bar behind the selected line
                                    int corner = Draw.fontHeight(graphics.getFont());
                                    int margin;
                                    // Padding beside the label is half the free screen width,
                                    // capped at 20, or that half minus 2 when the half exceeds 2;
                                    // the shift binds after the subtraction. E.g. screen 176 and
                                    // label 60 give 58, so 20; label 170 gives 3, so 1.
                                    int padding = (margin = MainCanvas.screenWidth - Draw.stringWidth(graphics.getFont(), label) >> 1) > 20 ? 20
                                            : margin > 2 ? margin - 2 : margin;
                                    // A white rounded bar one pixel larger on each side goes
                                    // first, then a blue bar inside; the small squares at the
                                    // top-left and bottom-right square off those corners of each
                                    // bar.
                                    graphics.setColor(16777215);
                                    graphics.fillRoundRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - padding, lineY - 1,
                                            Draw.stringWidth(graphics.getFont(), label) + (padding << 1), Draw.fontHeight(graphics.getFont()) + 2,
                                            corner, corner);
                                    graphics.fillRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - padding, lineY - 1,
                                            corner >> 1, corner >> 1);
                                    graphics.fillRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - padding
                                            + Draw.stringWidth(graphics.getFont(), label) + (padding << 1) - (corner >> 1),
                                            lineY - 1 + Draw.fontHeight(graphics.getFont()) + 2 - (corner >> 1), corner >> 1, corner >> 1);
                                    graphics.setColor(8, 91, 213);
                                    graphics.fillRoundRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - (padding - 1), lineY,
                                            Draw.stringWidth(graphics.getFont(), label) + (padding - 1 << 1), Draw.fontHeight(graphics.getFont()),
                                            corner, corner);
                                    graphics.fillRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - (padding - 1), lineY,
                                            corner >> 1, corner >> 1);
                                    graphics.fillRect(textX - (Draw.stringWidth(graphics.getFont(), label) >> 1) - (padding - 1)
                                            + Draw.stringWidth(graphics.getFont(), label) + (padding - 1 << 1) - (corner >> 1),
                                            lineY + Draw.fontHeight(graphics.getFont()) - (corner >> 1), corner >> 1, corner >> 1);
                                    // Selected text draws white on the blue bar.
                                    red = 255;
                                    green = 255;
                                    blue = 255;
                                }
                                Draw.drawStringCentered(graphics, label, textX, lineY, red, green, blue, TextPanel.itemStyle);
                                if(TextPanel.disabledFlags != null && TextPanel.disabledFlags[index] && TextPanel.disabledIcon >= 0)
                                    Draw.drawImageCentered(graphics, TextPanel.disabledIcon, textX, lineY + (Draw.fontHeight(graphics.getFont()) >> 1));
                            } else
                            {
                                int textX = TextPanel.originX;
                                if(icon >= 0)
                                    Draw.drawImageCentered(graphics, icon, textX, lineY + (Draw.fontHeight(graphics.getFont()) >> 1));
                                Draw.drawString(graphics, label, TextPanel.originX, lineY, red, green, blue, TextPanel.itemStyle);
                                if(TextPanel.disabledFlags != null && TextPanel.disabledFlags[index] && TextPanel.disabledIcon >= 0)
                                    Draw.drawImageCentered(graphics, TextPanel.disabledIcon, textX, lineY + (Draw.fontHeight(graphics.getFont()) >> 1));
                            }
                            // Only non-null items advance the line position.
                            lineY += lineHeight;
                        }
                    }
                    // Scrolling moves half a line per paint, at least 1 pixel, so reaching the
                    // selection takes a few frames; e.g. line height 16 moves 8 per paint.
                    int step;
                    if((step = lineHeight >> 1) <= 0)
                        step = 1;
                    switch(scroll)
                    {
                    case 1:
                        TextPanel.itemScroll += step;
                        break;

                    case 2:
                        TextPanel.itemScroll -= step;
                        break;

                    default:
                        break;
                    }
                    int arrowX = TextPanel.originX + TextPanel.areaWidth - TextPanel.arrowSize - 1;
                    // The up arrow shows in the blink-on phase when itemScroll is negative, the
                    // down arrow in the blink-off phase, so the two alternate.
                    if(TextPanel.itemScroll < 0 && TextPanel.blinkOn)
                    {
                        int arrowY = TextPanel.originY + 1;
                        Draw.setColor(graphics, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                        TextPanel.drawArrow(graphics, arrowX, arrowY, TextPanel.arrowSize, 0);
                        Draw.setColor(graphics, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                        TextPanel.drawArrow(graphics, arrowX, arrowY + 1, TextPanel.arrowSize - 2, 0);
                    }
                    if(moreBelow != 0 && !TextPanel.blinkOn)
                    {
                        int arrowY = TextPanel.originY + TextPanel.areaHeight - 2;
                        Draw.setColor(graphics, TextPanel.arrowBorderR, TextPanel.arrowBorderG, TextPanel.arrowBorderB);
                        TextPanel.drawArrow(graphics, arrowX, arrowY, TextPanel.arrowSize, 1);
                        Draw.setColor(graphics, TextPanel.arrowFillR, TextPanel.arrowFillG, TextPanel.arrowFillB);
                        TextPanel.drawArrow(graphics, arrowX, arrowY - 1, TextPanel.arrowSize - 2, 1);
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                return;
            }
        }
    }

    public final void leaveMenu()
    {
        super.leaveMenu();
    }

    /**
     * Prepares a play session: loads explosion and spark frames, builds the player, timing arrays
     * and world, then starts the level through setState(2). debugStep records how far it got for
     * the exception message, and the base class is entered even after a failure.
     */
    public final void enterGame()
    {
        int debugStep = 0;
        // -1 marks setup in progress until setState(2) replaces it.
        gameState = -1;
        try
        {
            menuOpen = false;
            debugStep = 1;
            GameSettings.explosionFrames = new int[6];
            GameSettings.sparkFrames = new int[6];
            GameSettings.smallExplosionFrames = new int[6];
            for(int idx = 0; idx < 6; idx++)
            {
                GameSettings.explosionFrames[idx] = GameSettings.loadImage(idx + 111);
                GameSettings.sparkFrames[idx] = GameSettings.loadImage(idx + 123);
                GameSettings.smallExplosionFrames[idx] = GameSettings.loadImage(idx + 117);
            }

            debugStep = 2;
            spreadWidth = getWidth();
            spreadHeight = getHeight();
            random = new Random();
            entities = new Vector();
            effects = new Vector();
            dropChances = new int[7];
            dropChances[0] = 9;
            dropChances[1] = 14;
            dropChances[2] = 8;
            dropChances[3] = 11;
            dropChances[4] = 7;
            dropChances[5] = 1;
            dropChances[6] = 50;
            effectFrameTimes = new int[6];
            for(int idx = 0; idx < 6; idx++)
                effectFrameTimes[idx] = 20;

            smallFrameTimes = new int[8];
            for(int idx = 0; idx < 8; idx++)
                smallFrameTimes[idx] = 50;

            mediumFrameTimes = new int[8];
            for(int idx = 0; idx < 8; idx++)
                mediumFrameTimes[idx] = 100;

            bigFrameTimes = new int[8];
            for(int idx = 0; idx < 8; idx++)
                bigFrameTimes[idx] = 200;

            player2 = new Player2(0, 0, 3, GameSettings.shipFrames, GameSettings.shotFrames, GameSettings.flameFrames, 500, 100, this);
            // Initial camera and tile offset from the player's start; a negative start is lifted
            // by one tile width before the modulo, e.g. tile 100 and -88 become 12, and -12 % 100
            // gives -12.
            cameraX = player2.x - MainCanvas.screenWidth / 2;
            cameraY = player2.y - MainCanvas.screenHeight / 2;
            viewOffsetX = player2.x - getWidth() / 2;
            if(viewOffsetX < 0)
                viewOffsetX += Draw.imageWidth(GameSettings.backgroundTile);
            viewOffsetY = player2.y - getHeight() / 2;
            if(viewOffsetY < 0)
                viewOffsetY += Draw.imageHeight(GameSettings.backgroundTile);
            viewOffsetX = (-viewOffsetX) % Draw.imageWidth(GameSettings.backgroundTile);
            viewOffsetY = (-viewOffsetY) % Draw.imageHeight(GameSettings.backgroundTile);
            bullets = new Vector();
            debugStep = 3;

            gameTime = 1;
            stateTimer = 0;
            // World size must be known before setState(2), which places the boss at its centre and
            // sizes the random asteroid positions from it.
            worldWidth = 3 * Draw.imageWidth(GameSettings.backgroundTile);
            worldHeight = 3 * Draw.imageHeight(GameSettings.backgroundTile);
            player2.reset(0, false);
            setState(2);
            timeStep = 20;
            // Seeds the wall-clock reference so the first measured gap is short; gameTime restarts
            // at 0 after setState has recorded startTime as 1.
            lastFrameTime = System.currentTimeMillis();
            gameTime = 0;
            shuffleTiles();
            // Music here depends on the sound setting, unlike the menu.
            if(GameSettings.soundOn)
            {
                Draw.loadSound(21);
                Draw.playSound(21, true);
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("Exception lancee dans GameScreen (construct) ! ")).append(e.getMessage()).append(" debug: ").append(debugStep).toString());
        }
        super.enterGame();
    }

    /**
     * Inserts the final score into the three-entry high score table, kept in descending order: the
     * first smaller entry and those below shift down one place and the last drops off; e.g. [500,
     * 300, 100] with 400 becomes [500, 400, 300]. An equal score does not enter. Level and
     * next-life threshold are saved too.
     */
    public final void leaveGame()
    {
        for(int i = 0; i < 3; i++)
            if(player2.score > GameSettings.highScores[i])
            {
                System.arraycopy(GameSettings.highScores, i, GameSettings.highScores, i + 1, 3 - i - 1);
                GameSettings.highScores[i] = player2.score;
                break;
            }
        GameSettings.level = player2.level;
        GameSettings.nextLifeScore = player2.nextLifeScore;
        Draw.saveSettings();
        // Zero makes the next paint undo a zero shift and set the counter back to -1.
        shakeTimer = 0;
        super.leaveGame();
    }

    /**
     * Paints one frame: the pause prompt alone when paused in play, otherwise the shaken
     * background and sprites for the state, then unshaken overlays and HUD; it clears busy so
     * updateGame may run again, and prints an exception instead of throwing it.
     */
    public final void paintGame(Graphics graphics) {
        super.paintGame(graphics);
        try {
            if(menuOpen && gameState == 1) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());

                // Prompt lines are centred vertically: they start at half the screen height minus
                // half the text block; e.g. 3 lines of 12 pixels on a 208-pixel screen start at
                // 86.
                String[] lines = TextPanel.wrapText(Draw.localize(GameSettings.mainMenuPrompts), MainCanvas.viewWidth, MainCanvas.font);
                for(int i = 0; i < lines.length; i++)
                    Draw.drawTextLine(graphics, lines[i], (MainCanvas.screenHeight >> 1) - lines.length * Draw.fontHeight(MainCanvas.font) / 2 + i * Draw.fontHeight(MainCanvas.font), 255, 255, 255, 0);
                busy = false;
                return;
            }
            int shakeX = 0;
            int shakeY = 0;
            // Shake cycles through four diagonal offsets of 3 pixels as the counter falls by one
            // per paint.
            if(shakeTimer > 0) {
                shakeTimer--;
                if(shakeTimer % 4 == 0) {
                    shakeX = 3;
                    shakeY = 3;
                } else if(shakeTimer % 4 == 1) {
                    shakeX = -3;
                    shakeY = 3;
                } else if(shakeTimer % 4 == 2) {
                    shakeX = 3;
                    shakeY = -3;
                } else {
                    shakeX = -3;
                    shakeY = -3;
                }
                graphics.translate(shakeX, shakeY);
            }
            int tileW = Draw.imageWidth(GameSettings.backgroundTile);
            int tileH = Draw.imageHeight(GameSettings.backgroundTile);
            // Column and row of the layout tile under the camera, using the first layout tile's
            // size; further tiles wrap modulo 3 to the right and down. E.g. tile 100 and cameraX
            // 250 give col 2 and viewOffsetX -50, so tile column 0 is drawn next at x 50.
            int col = cameraX / Draw.imageWidth(GameSettings.backgroundLayout[0]);
            int row = cameraY / Draw.imageHeight(GameSettings.backgroundLayout[0]);
            Draw.drawImage(graphics, GameSettings.backgroundLayout[col + row * 3], viewOffsetX, viewOffsetY, 0);
            int rightX;
            if((rightX = viewOffsetX + tileW) < MainCanvas.screenWidth)
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 1) % 3 + row * 3], rightX, viewOffsetY, 0);
            int bottomY;
            if((bottomY = viewOffsetY + tileH) < MainCanvas.screenHeight)
                Draw.drawImage(graphics, GameSettings.backgroundLayout[col + (row + 1) % 3 * 3], viewOffsetX, bottomY, 0);
            if(rightX < MainCanvas.screenWidth && bottomY < MainCanvas.screenHeight)
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 1) % 3 + (row + 1) % 3 * 3], rightX, bottomY, 0);
            // Tiles narrower than half the screen need a third column or row to cover it.
            int rightX2;
            if((rightX2 = viewOffsetX + tileW * 2) < MainCanvas.screenWidth)
            {
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 2) % 3 + row * 3], rightX2, viewOffsetY, 0);
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 2) % 3 + (row + 1) % 3 * 3], rightX2, viewOffsetY + tileH, 0);
            }
            int bottomY2;
            if((bottomY2 = viewOffsetY + tileH * 2) < MainCanvas.screenHeight)
            {
                Draw.drawImage(graphics, GameSettings.backgroundLayout[col + (row + 2) % 3 * 3], viewOffsetX, bottomY2, 0);
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 1) % 3 + (row + 2) % 3 * 3], viewOffsetX + tileW, bottomY2, 0);
            }
            if(rightX2 < MainCanvas.screenWidth && bottomY2 < MainCanvas.screenHeight)
                Draw.drawImage(graphics, GameSettings.backgroundLayout[(col + 2) % 3 + (row + 2) % 3 * 3], rightX2, bottomY2, 0);
            switch(gameState)
            {
            case 1:
            case 4:
                for(int idx = 0; idx < entities.size(); idx++)
                    ((Sprite)entities.elementAt(idx)).paint(graphics);

                player2.paint(graphics);
                for(int idx = 0; idx < bullets.size(); idx++)
                    ((Bullet)bullets.elementAt(idx)).paint(graphics);

                for(int idx = 0; idx < effects.size(); idx++)
                    ((Sprite)effects.elementAt(idx)).paint(graphics);

                // Minimap: a 10 × 10 grid of cell images at (20, 20), with each non-pickup actor
                // scaled from world to minimap size.
                if(showMinimap)
                {
                    if(minimapWidth == 0)
                        minimapHeight = minimapWidth = 10 * Draw.imageWidth(GameSettings.minimapCell);
                    int mx = 20;
                    int my = 20;
                    for(int r = 0; r < 10; r++)
                    {
                        for(int c2 = 0; c2 < 10; c2++)
                        {
                            Draw.drawImage(graphics, GameSettings.minimapCell, mx, my, 0);
                            mx += Draw.imageWidth(GameSettings.minimapCell);
                        }

                        mx = 20;
                        my += Draw.imageHeight(GameSettings.minimapCell);
                    }

                    for(int idx = 0; idx < entities.size(); idx++)
                    {
                        Sprite sprite;
                        if(!(sprite = (Sprite)entities.elementAt(idx)).isPickup())
                        {
                            Actor actor = (Actor)sprite;
                            // E.g. a world 300 wide and a minimap 60 wide put an actor at x 150 on
                            // dot x 30.
                            int dotX = (actor.x * minimapWidth) / worldWidth;
                            int dotY = (actor.y * minimapHeight) / worldHeight;
                            switch(actor.kind)
                            {
                            case 0:
                            case 1:
                            case 2:
                                // Asteroids (kinds 0 to 2) are 2 × 2 dots and the boss a 4 × 4
                                // dot, each clamped to stay inside the grid edge.
                                if(dotX + 2 >= minimapWidth)
                                    dotX = (minimapWidth - 2) - 1;
                                else
                                if(dotX <= 0)
                                    dotX = 1;
                                if(dotY + 2 >= minimapHeight)
                                    dotY = (minimapHeight - 2) - 1;
                                else
                                if(dotY <= 0)
                                    dotY = 1;
                                graphics.setColor(255, 0, 0);
                                graphics.fillRect(dotX + 20, dotY + 20, 2, 2);
                                break;

                            case 3:
                                if(dotX + 4 >= minimapWidth)
                                    dotX = (minimapWidth - 4) - 1;
                                else
                                if(dotX <= 0)
                                    dotX = 1;
                                if(dotY + 4 >= minimapHeight)
                                    dotY = (minimapHeight - 4) - 1;
                                else
                                if(dotY <= 0)
                                    dotY = 1;
                                graphics.setColor(46589);
                                graphics.fillRect(dotX + 20, dotY + 20, 4, 4);
                                break;
                            }
                        }
                    }

                    // Player marker: a 3 × 3 dot clamped inside the grid.
                    int heroX = 20 + (player2.x * minimapWidth) / worldWidth;
                    int heroY = 20 + (player2.y * minimapHeight) / worldHeight;
                    if(heroX + 3 >= minimapWidth + 20)
                        heroX = ((minimapWidth + 20) - 3) - 1;
                    else
                    if(heroX <= 20)
                        heroX = 21;
                    if(heroY + 3 >= minimapHeight + 20)
                        heroY = ((minimapHeight + 20) - 3) - 1;
                    else
                    if(heroY <= 20)
                        heroY = 21;
                    graphics.setColor(16777215);
                    graphics.fillRect(heroX, heroY, 3, 3);
                    // One pixel beside the dot shows the heading
                    switch(player2.direction)
                    {
                    // Headings 0 to 7 go clockwise from the pixel above the dot's middle: 1 upper
                    // right, 2 right, 3 lower right, 4 below, 5 lower left, 6 left, 7 upper left.
                    case 0:
                        graphics.drawLine(heroX + 1, heroY - 1, heroX + 1, heroY - 1);
                        break;

                    case 1:
                        graphics.drawLine(heroX + 3, heroY - 1, heroX + 3, heroY - 1);
                        break;

                    case 2:
                        graphics.drawLine(heroX + 3, heroY + 1, heroX + 3, heroY + 1);
                        break;

                    case 3:
                        graphics.drawLine(heroX + 3, heroY + 3, heroX + 3, heroY + 3);
                        break;

                    case 4:
                        graphics.drawLine(heroX + 1, heroY + 3, heroX + 1, heroY + 3);
                        break;

                    case 5:
                        graphics.drawLine(heroX - 1, heroY + 3, heroX - 1, heroY + 3);
                        break;

                    case 6:
                        graphics.drawLine(heroX - 1, heroY + 1, heroX - 1, heroY + 1);
                        break;

                    case 7:
                        graphics.drawLine(heroX - 1, heroY - 1, heroX - 1, heroY - 1);
                        break;
                    }
                }
                break;

            case 3:
                for(int idx = 0; idx < effects.size(); idx++)
                    ((Sprite)effects.elementAt(idx)).paint(graphics);

                // Game over shows only effects plus the label centred on the canvas; the shift
                // applies to the whole difference.
                Draw.drawImage(graphics, GameSettings.gameOverLabel, getWidth() - Draw.imageWidth(GameSettings.gameOverLabel) >> 1, getHeight() - Draw.imageHeight(GameSettings.gameOverLabel) >> 1, 0);
                break;
            }
            // Undoes the shake before the overlays and HUD so they stay still; at 0 the counter
            // goes back to -1.
            if(shakeTimer >= 0)
            {
                graphics.translate(shakeX * -1, shakeY * -1);
                if(shakeTimer == 0)
                    shakeTimer = -1;
            }
            // Level cleared: labels in the upper quarter, then the remaining seconds and points
            // per second at three quarters of the height.
            if(gameState == 4)
            {
                Draw.drawImage(graphics, GameSettings.levelLabel, (MainCanvas.screenWidth - Draw.imageWidth(GameSettings.levelLabel)) / 2, ((MainCanvas.screenHeight - Draw.imageHeight(GameSettings.levelLabel)) / 4) - Draw.imageHeight(GameSettings.levelLabel), 0);
                Draw.drawImage(graphics, GameSettings.completedLabel, (MainCanvas.screenWidth - Draw.imageWidth(GameSettings.completedLabel)) / 2, ((MainCanvas.screenHeight - Draw.imageHeight(GameSettings.levelLabel)) / 4) + 4, 0);
                graphics.setColor(0xffffff);
                Draw.drawTextLine(graphics, Draw.localize(GameSettings.timeBonusLabels), (MainCanvas.screenHeight * 3) / 4, 255, 255, 255, 0);
                // E.g. timeLeft 45678 shows "45s X 1000Pts", matching the 45000 bonus setState(4)
                // adds.
                Draw.drawTextLine(graphics, (new StringBuffer()).append(Integer.toString(timeLeft / 1000)).append("s X 1000Pts").toString(), ((MainCanvas.screenHeight * 3) / 4) + MainCanvas.font.getHeight(), 255, 255, 255, 0);
            }
            // Level intro: label and number centred as a block; startTime is non-zero once
            // setState(2) has finished.
            if(gameState == 2 && startTime > 0)
            {
                String text = Integer.toString(player2.level);
                int i = (MainCanvas.screenHeight - Draw.imageHeight(GameSettings.levelLabel) - Draw.imageHeight(GameSettings.bigDigits[0])) / 2;
                Draw.drawImage(graphics, GameSettings.levelLabel, (getWidth() - Draw.imageWidth(GameSettings.levelLabel)) / 2, i, 0);
                drawNumber(graphics, GameSettings.bigDigits, (getWidth() - text.length() * Draw.imageWidth(GameSettings.bigDigits[0])) / 2, i + Draw.imageHeight(GameSettings.bigDigits[0]) + 4, text, 0);
            }
            int hudY = Draw.imageHeight(GameSettings.energyLabel) + 4;
            Draw.drawImage(graphics, GameSettings.scoreLabel, 1, hudY + 1, 0);
            String text = Integer.toString(player2.score);
            // Score padded with leading zero images to nine digits, e.g. 1234 gets five; a longer
            // score gets no padding.
            drawNumber(graphics, GameSettings.smallDigits, 1 + Draw.imageWidth(GameSettings.scoreLabel), hudY + 1, text, 9 - text.length());
            int rightHud = MainCanvas.screenWidth - Draw.imageWidth(GameSettings.livesIcon) - Draw.imageWidth(GameSettings.smallDigits[0]) - 1;
            Draw.drawImage(graphics, GameSettings.livesIcon, rightHud, 1, 0);
            // Lives use a single digit image, so Player2.lives has to stay within 0 to 9.
            Draw.drawImage(graphics, GameSettings.smallDigits[Player2.lives], getWidth() - Draw.imageWidth(GameSettings.smallDigits[0]), 1, 0);
            Draw.drawImage(graphics, GameSettings.energyLabel, 1, 1, 0);
            // Energy bar fills the space between the energy label and the lives icon; its fill is
            // health × (barW - 4) / 100, e.g. health 50 and barW 84 give 40 pixels.
            int barW = (rightHud - Draw.imageWidth(GameSettings.energyLabel)) - 4;
            graphics.setColor(36694);
            graphics.fillRect(Draw.imageWidth(GameSettings.energyLabel) + 2, 3, barW, 4);
            // Below 33 and above 0 the fill turns red and a white outline shows every other paint.
            if(player2.health < 33 && player2.health > 0)
            {
                blinkOn = !blinkOn;
                if(blinkOn)
                {
                    graphics.setColor(0xffffff);
                    graphics.drawRect(Draw.imageWidth(GameSettings.energyLabel) + 2, 3, barW, 3);
                }
                graphics.setColor(0xff0000);
            } else
            {
                graphics.setColor(65138);
            }
            graphics.fillRect(Draw.imageWidth(GameSettings.energyLabel) + 4, 4, (player2.health * (barW - 4)) / 100, 2);
            int iconY = Draw.imageHeight(GameSettings.livesIcon) + 3;
            // Item icons sit under the lives icon at the right edge, teleport left of bomb.
            if(player2.hasTeleport)
                Draw.drawImage(graphics, GameSettings.teleportIcon, getWidth() - Draw.imageWidth(GameSettings.bombIcon) - Draw.imageWidth(GameSettings.teleportIcon) - 3, iconY + 1, 0);
            if(player2.hasBomb)
                Draw.drawImage(graphics, GameSettings.bombIcon, getWidth() - Draw.imageWidth(GameSettings.bombIcon) - 1, iconY + 1, 0);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer("Exception lancee dans paint (GameScreen) ! ")).append(exception.toString()).toString());
        }
        busy = false;
    }

    /**
     * Runs one simulation step and returns the base class result, or 0 while busy or paused, or 2
     * when key 32 is pressed in the pause menu or on the game over screen.
     */
    public final byte updateGame()
    {
        if(busy)
            return 0;
        busy = true;
        try
        {
            // Paused: key 64 resumes, restoring soft keys and music, and key 32 returns 2; nothing
            // else runs.
            if(gameState == 1 && menuOpen)
                if(isKeyPressed(64))
                {
                    MainCanvas.popSoftKeys();
                    TextPanel.clearText();
                    MainCanvas.pushSoftKeys((byte)4);
                    menuOpen = !menuOpen;
                    MainCanvas.clearKeys();
                    // Replays the track remembered when pausing.
                    if(MainCanvas.currentTrack != -1)
                        Draw.playSound(MainCanvas.currentTrack, MainCanvas.loopMedia);
                    return 0;
                } else
                if(isKeyPressed(32))
                    return 2;
                else
                {
                    return 0;
                }
            thrustPressed = false;
            brakePressed = false;
            leftPressed = false;
            rightPressed = false;
            // One control per step: held thrust wins, then held brake, then a left or right press.
            if(isKeyHeld(2049))
                thrustPressed = true;
            else
            if(isKeyHeld(131074))
                brakePressed = true;
            else
            if(isKeyPressed(8196))
            {
                // After a left press the same two bits, 8192 and 4, are cleared from
                // MainCanvas.keysReleased.
                MainCanvas.keysReleased &= -8197;
                MainCanvas.keysReleased &= -5;
                leftPressed = true;
            } else
            if(isKeyPressed(32776))
            {
                // After a right press the bits 32768 and 8 are cleared from
                // MainCanvas.keysReleased.
                MainCanvas.keysReleased &= -32769;
                MainCanvas.keysReleased &= -9;
                rightPressed = true;
            }
            gameTime += timeStep;
            long l;
            // Measured frame gap, capped at 150 ms.
            if((l = System.currentTimeMillis() - lastFrameTime) > 150L)
                l = 150L;
            frameMillis = l;
            lastFrameTime = System.currentTimeMillis();
            switch(gameState)
            {
            case 1:
                if(isKeyPressed(262144))
                    showMinimap = !showMinimap;
                // Fire on a press or with auto-fire: the interval becomes 250 before the shot,
                // while setState(2) sets it to 125 at each level start.
                if((isKeyPressed(16912) || GameSettings.autoFire) && !playerDown)
                {
                    player2.fireInterval = 250;
                    player2.spawnShot(bullets, gameTime, true);
                }
                if(isKeyPressed(128) && !playerDown)
                    player2.teleport(gameTime);
                if(isKeyPressed(256) && !playerDown && player2.hasBomb)
                {
                    // The bomb becomes an entity particle of kind 7 at the player's position, and
                    // the player's bomb is used up.
                    Particle particle = new Particle(7, 0, player2.x, player2.y, 2, GameSettings.bombFrames, effectFrameTimes, true, false, gameTime, this);
                    entities.addElement(particle);
                    player2.hasBomb = false;
                }
                // In play, key 32 just clears the pending keys.
                if(isKeyPressed(32))
                {
                    if(gameState == -1)
                        break;
                    MainCanvas.clearKeys();
                }
                if(isKeyPressed(64))
                {
                    // Pausing pushes soft key set 2 and stops music; resume replays
                    // MainCanvas.currentTrack.
                    menuOpen = !menuOpen;
                    MainCanvas.pushSoftKeys((byte)2);
                    if(GameSettings.soundOn)
                    {
                        // Sauvegarde morceau actuel
                        int track = MainCanvas.currentTrack;
                        Draw.stopSound();
                        MainCanvas.currentTrack = track;
                    }
                }
                break;
            }
            // While paused nothing is simulated and keys are dropped.
            if(menuOpen)
            {
                MainCanvas.clearKeys();
                return 0;
            }
            switch(gameState)
            {
            case 1:
                // Releasing fire without auto-fire cancels queued repeat shots.
                if(!isKeyHeld(16912) && !GameSettings.autoFire)
                    player2.repeatShots = 0;
                break;
            }
            switch(gameState)
            {
            default:
                break;

            case 1:
            case 4:
                // Level cleared: the world keeps updating below, and after 1000 units the next
                // level starts with a fresh tile layout.
                if(gameState == 4)
                {
                    if(gameTime - endTime > 1000)
                    {
                        // The higher level feeds setState(2): shorter spawn interval, more
                        // asteroids and higher score values.
                        player2.level++;
                        player2.reset(0, false);
                        setState(2);
                        shuffleTiles();
                        break;
                    }
                } else
                {
                    // Countdown clamps at 0.
                    stateTimer += timeStep;
                    if(timeLeft > timeStep)
                        timeLeft -= timeStep;
                    else
                        timeLeft = 0;
                    if(!playerDown)
                        player2.updateControls();
                    if(player2.repeatShots > 0 && !playerDown && player2.spawnShot(bullets, gameTime, false))
                        player2.repeatShots--;
                    // entities holds the boss, asteroids, pickups and a dropped bomb, so the level
                    // is cleared once all are gone.
                    if(entities.size() < 1)
                        setState(4);
                }
                player2.update(gameTime);
                // Camera centred on the player and wrapped once into the world.
                cameraX = player2.x - getWidth() / 2;
                if(cameraX < 0)
                    cameraX += worldWidth;
                cameraY = player2.y - getHeight() / 2;
                if(cameraY < 0)
                    cameraY += worldHeight;
                viewOffsetX = -cameraX % Draw.imageWidth(GameSettings.backgroundTile);
                viewOffsetY = -cameraY % Draw.imageHeight(GameSettings.backgroundTile);
                // While the boss lives and fewer than 20 asteroids are counted, a big one spawns
                // every spawnInterval units; kills also push lastSpawnTime forward.
                if(krystaloid != null && asteroidCount < 20 && gameTime - lastSpawnTime > spawnInterval)
                {
                    spawnAt((byte)0, 0, 0, gameTime);
                    asteroidCount++;
                    lastSpawnTime = gameTime;
                }
                // Bullets move, expired ones are dropped (bi-- keeps the next one from being
                // skipped), and a live bullet strikes the first non-pickup entity its box meets.
                for(int bi = 0; bi < bullets.size(); bi++)
                {
                    Bullet bullet;
                    (bullet = (Bullet)bullets.elementAt(bi)).move(gameTime);
                    if(bullet.isExpired(this))
                    {
                        bullets.removeElementAt(bi--);
                    } else
                    {
                        for(int ei = 0; ei < entities.size(); ei++)
                        {
                            Sprite sprite;
                            if(!(sprite = (Sprite)entities.elementAt(ei)).isPickup() && bullet.intersects(sprite.boxX, sprite.boxY, sprite.boxWidth, sprite.boxHeight))
                            {
                                // Type 4 bullets pass through their targets
                                if(bullet.type != 4)
                                    bullets.removeElementAt(bi--);
                                // When hit reports true the target breaks by kind; otherwise only
                                // a boss hit shows sparks.
                                if(sprite.hit(bullet.damage))
                                {
                                    Actor actor = (Actor)sprite;
                                    switch(actor.kind)
                                    {
                                    case 0:
                                        // A big asteroid splits into 2 to 4 mediums cycling with
                                        // level: (level - 1) % 3 + 2 gives 2 at level 1, 4 at
                                        // level 3, 2 again at level 4; the count rises by the
                                        // pieces minus the big one removed.
                                        int drops = (player2.level - 1) % 3 + 2;
                                        for(int shot = 0; shot < drops; shot++)
                                            spawnAt((byte)1, sprite.x, sprite.y, gameTime);

                                        asteroidCount += drops - 1;
                                        addEffect(sprite.x - (Draw.imageWidth(GameSettings.explosionFrames[0]) - sprite.width) / 2, sprite.y - (Draw.imageHeight(GameSettings.explosionFrames[0]) - sprite.height) / 2, GameSettings.explosionFrames);
                                        entities.removeElementAt(ei--);
                                        spawnDrop(sprite);
                                        player2.addScore(sprite.scoreValue);
                                        break;

                                    case 1:
                                        // Medium asteroids split the same way into small ones,
                                        // then fall into the default branch, which counts the
                                        // medium out, removes it, spawns a drop and scores.
                                        int count = (player2.level - 1) % 3 + 2;
                                        for(int n = 0; n < count; n++)
                                            spawnAt((byte)2, sprite.x, sprite.y, gameTime);

                                        asteroidCount += count;
                                        // fall through

                                    default:
                                        // Small asteroids and other kinds: one less in the count,
                                        // a small explosion, removal, a possible drop and score.
                                        asteroidCount--;
                                        addEffect(sprite.x - (Draw.imageWidth(GameSettings.smallExplosionFrames[0]) - sprite.width) / 2, sprite.y - (Draw.imageHeight(GameSettings.smallExplosionFrames[0]) - sprite.height) / 2, GameSettings.smallExplosionFrames);
                                        entities.removeElementAt(ei--);
                                        spawnDrop(sprite);
                                        player2.addScore(sprite.scoreValue);
                                        break;

                                    // Matched by value though written after default; the boss is
                                    // not removed here but starts a 3000-unit explosion once,
                                    // scoring once and shaking the screen 120 frames if no shake
                                    // is running.
                                    case 3:
                                        if(!krystaloidExploding)
                                        {
                                            krystaloidExploding = true;
                                            explosionStartTime = gameTime;
                                            explosionLastTime = gameTime;
                                            player2.addScore(sprite.scoreValue);
                                            if(shakeTimer < 0)
                                                shakeTimer = 120;
                                        }
                                        break;
                                    }
                                    // A kill delays the next boss spawn by a full interval.
                                    lastSpawnTime = gameTime;
                                } else
                                if(((Actor)sprite).kind == 3)
                                {
                                    // Boss hit without a kill: a spark near the bullet, pushed
                                    // ahead by four times its speed and randomly within two shot
                                    // sizes, turned from screen to world coordinates by adding the
                                    // camera.
                                    int a = Draw.imageWidth(GameSettings.shotFrames[0][0]);
                                    int b = Draw.imageHeight(GameSettings.shotFrames[0][0]);
                                    addEffect(bullet.screenX + (bullet.speedX << 2) + cameraX + randomRange(0, 2 * a) - Draw.imageWidth(GameSettings.sparkFrames[0]) / 2, bullet.screenY + (bullet.speedY << 2) + cameraY + randomRange(0, 2 * b) - Draw.imageHeight(GameSettings.sparkFrames[0]) / 2, GameSettings.sparkFrames);
                                }
                                if(bullet.type == 4)
                                    continue;
                                break;
                            }
                        }

                    }
                }

                // Player contact: pickups are collected, other sprites deal 3; a hit reporting
                // true knocks the player out with sparks at screen centre and a 40-frame shake,
                // otherwise only the vibration flag is set. Removed sprites leave the list and the
                // rest update.
                int hurt = 0;
                for(int ei = 0; ei < entities.size(); ei++)
                {
                    Sprite sprite = (Sprite)entities.elementAt(ei);
                    if(player2.overlaps(sprite.boxX, sprite.boxY, sprite.boxWidth, sprite.boxHeight))
                    {
                        if(sprite.isPickup())
                            player2.pickUp((Particle)sprite);
                        else
                        if(player2.hit(3))
                        {
                            addEffect(cameraX + (MainCanvas.screenWidth - Draw.imageWidth(GameSettings.sparkFrames[0])) / 2, cameraY + (MainCanvas.screenHeight - Draw.imageHeight(GameSettings.sparkFrames[0])) / 2, GameSettings.sparkFrames);
                            playerDown = true;
                            player2.controllable = false;
                            player2.visible = false;
                            hitTime = gameTime;
                            if(shakeTimer < 0)
                                shakeTimer = 40;
                        } else
                        {
                            hurt = 1;
                        }
                    }
                    if(sprite.removed)
                        entities.removeElementAt(ei--);
                    else
                        sprite.update(gameTime);
                }

                // Vibrates 200 ms on contact without a knock-out.
                if(GameSettings.vibrateOn && hurt != 0)
                    Draw.vibrate(200);
                if(playerDown)
                {
                    // After 1500 units a knocked-out player respawns with one life less, or the
                    // game ends when none are left.
                    if(gameTime - hitTime > 1500)
                    {
                        playerDown = false;
                        // Player2.lives is static, so it carries across levels.
                        if(Player2.lives > 0)
                        {
                            Player2.lives--;
                            player2.reset(gameTime, true);
                        } else
                        {
                            setState(3);
                        }
                    }
                    // Stops vibration while knocked out if contact continues.
                    if(GameSettings.vibrateOn && hurt != 0)
                        Draw.stopVibration();
                }
                if(krystaloidExploding)
                {
                    // Boss death: a spark every 125 units at a random point on the boss, read as
                    // index 0 of entities; after 3000 units it is removed and krystaloid cleared,
                    // stopping spawns.
                    if(gameTime - explosionLastTime > 125)
                    {
                        explosionLastTime = gameTime;
                        Sprite sprite = (Sprite)entities.elementAt(0);
                        int i = Draw.imageWidth(GameSettings.sparkFrames[0]);
                        int j = Draw.imageHeight(GameSettings.sparkFrames[0]);
                        addEffect(sprite.x + randomRange(0, sprite.width) - i / 2, sprite.y + randomRange(0, sprite.height) - j / 2, GameSettings.sparkFrames);
                    }
                    if(gameTime - explosionStartTime > 3000)
                    {
                        krystaloidExploding = false;
                        entities.removeElementAt(0);
                        krystaloid = null;
                    }
                }
                // Effects whose update returns true have finished and are removed.
                for(int ei = 0; ei < effects.size(); ei++)
                    if(((Sprite)effects.elementAt(ei)).update(gameTime))
                        effects.removeElementAt(ei--);

                break;

            case 2:
                // Level intro: the camera follows the player offset by the world size; after 500
                // units play starts with the clock reset and the score saved to GameSettings.
                cameraX = (player2.x - getWidth() / 2) + worldWidth;
                cameraY = (player2.y - getHeight() / 2) + worldHeight;
                if(startTime != 0 && gameTime - startTime > 500)
                {
                    gameTime = 0;
                    GameSettings.savedScore = player2.score;
                    setState(1);
                }
                break;

            case 3:
                // Game over: effects finish playing; after 1000 units the explosion frame arrays
                // are released, again on later steps, and key 32 returns 2.
                if(endTime != 0)
                {
                    for(int i = 0; i < effects.size(); i++)
                        if(((Sprite)effects.elementAt(i)).update(gameTime))
                            effects.removeElementAt(i--);

                    if(gameTime - endTime > 1000)
                    {
                        GameSettings.explosionFrames = null;
                        GameSettings.sparkFrames = null;
                        GameSettings.smallExplosionFrames = null;
                        System.gc();
                    }
                    if(isKeyPressed(32))
                        return 2;
                }
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println((new StringBuffer("Exception lancee dans TimerExpired (GameScreen) ! ")).append(e.getMessage()).append(", debug: ").append(0).toString());
        }
        return super.updateGame();
    }

    /**
     * Adds one asteroid: kind 1 medium at (x, y), kind 2 small at (x, y), anything else big at the
     * boss centre, with a random look variant and a score of 100, 200 or 50 times the level.
     */
    private void spawnAt(byte kind, int x, int y, int time)
    {
        int side = randomRange(0, 2);
        Actor actor;
        switch(kind)
        {
        case 1:
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.mediumAsteroidC : GameSettings.mediumAsteroidB) : GameSettings.mediumAsteroidA, 
                mediumFrameTimes, true, false, 0, 1, 100 * player2.level, this);
            break;

        case 2:
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.smallAsteroidC : GameSettings.smallAsteroidB) : GameSettings.smallAsteroidA, 
                smallFrameTimes, true, false, 0, 1, 200 * player2.level, this);
            break;

        default:
            // Spawned from the centre of the boss
            x = krystaloid.x + (Draw.imageWidth(GameSettings.krystaloidFrames[0]) - Draw.imageWidth(GameSettings.bigAsteroidA[0])) / 2;
            y = krystaloid.y + (Draw.imageHeight(GameSettings.krystaloidFrames[0]) - Draw.imageHeight(GameSettings.bigAsteroidA[0])) / 2;
            // The x and y passed in are replaced here, so the big asteroids setState(2) creates
            // with random coordinates also start on the boss; krystaloid must be set.
            actor = new Actor(kind, x, y, 8, 
                side != 0 ? (side != 1 ? GameSettings.bigAsteroidC : GameSettings.bigAsteroidB) : GameSettings.bigAsteroidA, 
                bigFrameTimes, true, false, 0, 1, 50 * player2.level, this);
            break;
        }
        entities.addElement(actor);
    }
    
    /**
     * Adds an effect sprite of six 20-unit frames at a world position; updateGame removes it once
     * its update reports done.
     */
    public final void addEffect(int x, int y, int[] frames) {
        Sprite effect = new Sprite(x, y, 6, frames, effectFrameTimes, false, false, gameTime, false, 0, this);
        effects.addElement(effect);
    }
    
    /**
     * Picks a pickup from cumulative weights: a roll of 0..100 takes the first index whose running
     * sum exceeds it, e.g. 30 passes 9 and 23 and stops at 31, index 2, a bomb. Rolls from 50 up,
     * including 100 where no sum exceeds it, reach the default and drop nothing. Point pickups
     * carry 1000 + 100 × (level - 1), others 10 + level - 1.
     */
    private void spawnDrop(Sprite source)
    {
        int sum = 0;
        // A new two-entry timing array for each drop.
        frameTimes = new int[2];
        frameTimes[0] = 100;
        frameTimes[1] = 100;
        int roll = randomRange(0, 100);
        for(int idx = 0; idx < 7; idx++)
            if((sum += dropChances[idx]) > roll)
            {
                roll = idx;
                break;
            }
        int points = 10 + (player2.level - 1);
        switch(roll)
        {
        case 0:
            bonusFrames = GameSettings.gunBonusFrames;
            break;

        case 1:
            points = 1000 + (player2.level - 1) * 100;
            bonusFrames = GameSettings.pointsBonusFrames;
            break;

        case 2:
            bonusFrames = GameSettings.bombBonusFrames;
            break;

        case 3:
            bonusFrames = GameSettings.teleportBonusFrames;
            break;

        case 4:
            bonusFrames = GameSettings.shieldBonusFrames;
            break;

        case 5:
            bonusFrames = GameSettings.lifeBonusFrames;
            break;

        default:
            roll = 6;
            bonusFrames = null;
            break;
        }
        if(roll < 6)
        {
            Particle particle = new Particle(roll, points, source.x, source.y, 
                2, bonusFrames, frameTimes, true, false, gameTime, this);
            entities.addElement(particle);
        }
    }

    /**
     * Blast around (bombX, bombY) reaching a quarter of the canvas size on each axis, compared
     * with top-left positions; e.g. a 176-pixel canvas gives 44 pixels horizontally. The player
     * takes 12 and may be knocked out; non-pickup entities in reach take 12, and destroyed ones
     * score, the boss starts exploding and others are removed with a drop, without splitting.
     */
    public final void explodeBomb(int bombX, int bombY)
    {
        if(shakeTimer < 0)
            shakeTimer = 40;
        if(Math.abs(player2.x - bombX) < spreadWidth / 4 && Math.abs(player2.y - bombY) < spreadHeight / 4 && player2.hit(12))
        {
            addEffect(player2.x - (Draw.imageWidth(GameSettings.sparkFrames[0]) - player2.width) / 2, player2.y - (Draw.imageHeight(GameSettings.sparkFrames[0]) - player2.height) / 2, GameSettings.sparkFrames);
            playerDown = true;
            player2.controllable = false;
            player2.visible = false;
            hitTime = gameTime;
        }
        for(int idx = 0; idx < entities.size(); idx++)
        {
            Sprite sprite;
            if(!(sprite = (Sprite)entities.elementAt(idx)).isPickup() && Math.abs(sprite.x - bombX) < spreadWidth / 4 && Math.abs(sprite.y - bombY) < spreadHeight / 4 && sprite.hit(12))
            {
                player2.addScore(sprite.scoreValue);
                Actor actor = (Actor)sprite;
                if(actor.kind == 3)
                {
                    krystaloidExploding = true;
                    explosionStartTime = gameTime;
                    explosionLastTime = gameTime;
                } else
                {
                    asteroidCount--;
                    addEffect(sprite.x - (Draw.imageWidth(GameSettings.smallExplosionFrames[0]) - sprite.width) / 2, sprite.y - (Draw.imageHeight(GameSettings.smallExplosionFrames[0]) - sprite.height) / 2, GameSettings.smallExplosionFrames);
                    entities.removeElementAt(idx--);
                    spawnDrop(sprite);
                }
                lastSpawnTime = gameTime;
            }
        }
    }

    /**
     * Draws padCount zero images, then one image per character via charAt - 48; text must hold
     * digits only, and each image advances x by the first image's width.
     */
    private static void drawNumber(Graphics graphics, int[] frames, int x, int y, String text, int padCount)
    {
        int d = Draw.imageWidth(frames[0]);
        for(int idx = 0; idx < padCount; idx++)
        {
            Draw.drawImage(graphics, frames[0], x, y, 0);
            x += d;
        }
        for(int idx = 0; idx < text.length(); idx++)
        {
            int charAt = text.charAt(idx);
            charAt -= 48;
            Draw.drawImage(graphics, frames[charAt], x, y, 0);
            x += d;
        }
    }

    /**
     * Applies a state change; the new value is stored in gameState at the end, and states 2, 3 and
     * 4 also run setup.
     */
    private void setState(int newState)
    {
        switch(newState)
        {
        // Level start: clears the lists, resets per-level values, then places the boss and big
        // asteroids; the 500 ms sleep blocks the calling thread.
        case 2:
            gameState = newState;
            startTime = 0;
            System.gc();
            try
            {
                Thread.sleep(500L);
            }
            catch(Exception exception) { }
            entities.removeAllElements();
            effects.removeAllElements();
            bullets.removeAllElements();
            player2.repeatShots = 0;
            playerDown = false;
            player2.fireInterval = 125;
            gameTime = 1;
            timeLeft = 120000;
            lastSpawnTime = 0;
            if(player2.level < 100)
            {
                // Spawn interval falls linearly from 5000 at level 1 toward 2000; e.g. level 50
                // gives -147000 / 99 = -1484 after truncating division, plus 5000 = 3516. From
                // level 100 it stays at 2000.
                spawnInterval = (-3000 * (player2.level - 1)) / 99 + 5000;
                GameSettings.level = player2.level;
            } else
            {
                spawnInterval = 2000;
            }
            asteroidCount = 0;
            krystaloidExploding = false;
            frameTimes = new int[3];
            for(int i = 0; i < 3; i++)
                frameTimes[i] = 100;

            // Boss at the world centre, with level-scaled values 100 + 10 × level and 2500 ×
            // level.
            krystaloid = new Actor((byte)3, worldWidth / 2, worldHeight / 2, 3, 
                GameSettings.krystaloidFrames, frameTimes, true, true, 0, 
                100 + 10 * player2.level, 2500 * player2.level, this);
            entities.addElement(krystaloid);
            // 5 + level big asteroids, at most 20.
            for(int i = 0; i < Math.min(5 + player2.level, 20); i++)
            {
                spawnAt((byte)0, randomRange(0, worldWidth), randomRange(0, worldHeight), gameTime);
                asteroidCount++;
            }

            stateTimer = 0;
            // gameTime is 1 here, so startTime is non-zero.
            startTime = gameTime;
            break;

        // Game over: soft key set 7 replaces the current one.
        case 3:
            gameState = newState;
            endTime = 0;
            stateTimer = 0;
            endTime = gameTime;
            MainCanvas.popSoftKeys();
            MainCanvas.pushSoftKeys((byte)7);
            System.gc();
            break;

        case 4:
            endTime = gameTime;
            // Time bonus in whole thousands, e.g. 45678 left adds 45000.
            player2.addScore(timeLeft / 1000 * 1000);
            break;
        }
        gameState = newState;
    }

    /**
     * True when any bit of the mask is set in MainCanvas.keysHeld; a combined mask such as 2049
     * (2048 | 1) matches either bit.
     */
    private static boolean isKeyHeld(int key)
    {
        if((MainCanvas.keysHeld & key) != 0)
            return true;
        return false;
    }

    /**
     * True when any bit of the mask is set in MainCanvas.keysPressed, so masks like 16912 accept
     * several keys.
     */
    private static boolean isKeyPressed(int key)
    {
        if((MainCanvas.keysPressed & key) != 0)
            return true;
        return false;
    }
}
