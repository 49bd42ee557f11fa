/*
 * Runs one race of a side-scrolling driving game on a full-screen canvas. A background thread
 * advances the game state and repaints in a loop, and paint draws the road, level tiles,
 * obstacles, the player's car, an optional ghost rival and the HUD from that shared state. A level
 * is a byte map of rows three lanes wide. loadLevel loads it and builds the obstacle sprites, and
 * beginRun then resets per-run state and starts the intro and start-light countdown. Both must run
 * before the loop touches the obstacles. In race mode, input events stored with recordInput can be
 * saved as a best run; in replay and ghost modes the stored events are fed back to the player car
 * or the rival, frame by frame. showNotify starts the loop, stopGame ends it, and the thread then
 * frees images and hands control back to the midlet.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceCanvas extends FullCanvas implements Runnable {
    public SpeedsterN30 midlet;
    private Thread gameThread;
    /**
     * Exit flag that run checks on every pass. stopGame sets it, and only resumeGame clears it,
     * when it creates a new thread.
     */
    private boolean threadStopped;
    /**
     * When set, run skips updateFrame but still repaints, so the pause menu stays on screen.
     */
    private boolean paused;
    /**
     * Base time for both the countdown (seconds since the intro ended) and the race clock.
     * resumeTimer shifts it forward by the time spent paused.
     */
    private long startTime;
    private long pauseTime;
    /**
     * Whole seconds of race time. Zero also tells resumeTimer and pauseTimer that no timed race is
     * under way.
     */
    private int elapsedSeconds;
    /**
     * Milliseconds run sleeps after each repaint, so one frame takes this plus update and paint
     * time.
     */
    private static final int FRAME_DELAY = 25;
    /**
     * Counts game ticks from beginRun. It advances only once the car has left STATE_IDLE, or while
     * a banner scrolls, and recorded events are keyed on it.
     */
    private int frameCount;
    public Random random;
    private Image menuBottomImage;
    private Image speedImage;
    private Image roadBorderImage;
    public Image carImage;
    private Image explodeImage;
    private Image waterImage;
    private Image lightImage;
    private Image bannerImage;
    private Image barImage;
    private Image enemyCarImage;
    /**
     * Pixel size of one map cell. It is also the scale between car distance and map rows: row =
     * distance / 21.
     */
    public static final int TILE_SIZE = 21;
    /**
     * Tile sheets indexed by a map value's tens digit, each holding 21-pixel frames side by side.
     * showNotify loads them and run releases them when the loop ends.
     */
    private Image[] blockImages = new Image[5];
    public CarController playerCar;
    public CarController rivalCar;
    /**
     * One image per CarSprite type, indexed by the sprite's type.
     */
    public Image[] enemyImages = new Image[CarSprite.TYPE_COUNT];
    public Image boxImage;
    public Image ghostImage;
    /**
     * Built by loadLevel from the map. paint and updateFrame iterate it without a null check, so
     * it must exist before the loop runs.
     */
    public CarSprite[] obstacles;
    /**
     * Indexed [row][lane]: one row per 21-pixel step along the track and three lanes, with lane 0
     * drawn lowest on screen.
     */
    public byte[][] levelMap;
    /**
     * Track length of each level in map rows. Pixels are rows * TILE_SIZE, so level 0 is 200 * 21
     * = 4200 pixels.
     */
    public static final int[] levelLengths = new int[] { 200, 220, 240, 260, 280, 300, 320, 340, 360, 380 };
    private int levelIndex;
    /**
     * Countdown step in seconds, -1 before the countdown begins. It selects the frame of the light
     * sheet and triggers the start sounds.
     */
    private int timerStage;
    /**
     * Row 0 holds frame numbers and row 1 event codes. Each row is split into up to ten chunks of
     * chunkSize entries, so at most 1000 events fit.
     */
    private int[][][] recording;
    /**
     * Index of the last stored event; -1 means none.
     */
    private int recordCount;
    public static final int MODE_RACE = 0;
    public static final int MODE_REPLAY = 1;
    public static final int MODE_GHOST = 2;
    private int gameState;
    /**
     * -1 hides the menu. Any value from 0 up draws it and makes keyPressed send keys only to it,
     * but the selection keys act only when it is 0.
     */
    private int menuState;
    private int menuIndex;
    private String[] menuItems;
    /**
     * Row 0 holds frame numbers and row 1 the matching codes, in recorded order. replayIndex
     * points at the next entry to apply.
     */
    private int[][] replayData;
    private int replayIndex;
    /**
     * Copied from playerCar.getScore() every tick and added into score at the next beginRun. When
     * the thread ends in race mode, score plus this value is reported.
     */
    private int carryOver;
    private int score;
    private boolean timerActive;
    /**
     * The intro draws trailingCars - 1 extra car sprites alongside the convoy.
     */
    public int trailingCars;
    /**
     * Screen x of the lead car in the intro convoy. It advances 5 pixels per tick and is held
     * while introOffset counts down.
     */
    private int introX;
    /**
     * Extra x of the player car during the intro. It shrinks from 16 to 0 in steps of 2, sliding
     * the car to its racing x of 10.
     */
    private int introOffset;
    public static final int ANCHOR_TOP = 16;
    public static final int ANCHOR_BOTTOM = 32;
    /**
     * Left x of the end-of-level plane and banner. -300 or below means hidden; while it is higher,
     * updateFrame does nothing but scroll it.
     */
    private int bannerOffset;
    private Image planeImage;
    /**
     * The ACTION_ values are both the banner's follow-up action and the index into bannerTexts,
     * whose order loadMenuText matches.
     */
    private static final int ACTION_MENU = 0;
    private static final int ACTION_NEXT = 1;
    private static final int ACTION_FINISH = 2;
    private static final int ACTION_RETRY = 3;
    private String[] bannerTexts;
    private int bannerAction;
    /**
     * Entries per recording chunk.
     */
    private int chunkSize;
    private static final int[] SPRITE_X_OFFSETS = new int[] { 25, 51, 25, 34 };
    private static final int[] SPRITE_Y_OFFSETS = new int[] { 62, 75, 60, 67 };

    /**
     * All image loads share one try block, so the first load that throws skips every later one and
     * leaves those fields null.
     */
    public RaceCanvas(SpeedsterN30 midlet) {
        menuState = -1;
        menuIndex = 0;
        menuItems = new String[3];
        bannerTexts = new String[4];
        chunkSize = 100;
        this.midlet = midlet;
        try {
            menuBottomImage = Image.createImage("/images/menu_bottom.png");
            speedImage = Image.createImage("/images/speed.png");
            roadBorderImage = Image.createImage("/images/road_border.png");
            carImage = Image.createImage("/images/car_main.png");
            explodeImage = Image.createImage("/images/explode.png");
            waterImage = Image.createImage("/images/water.png");
            lightImage = Image.createImage("/images/light.png");
            bannerImage = Image.createImage("/images/banner.png");
            boxImage = Image.createImage("/images/box.png");
            barImage = Image.createImage("/images/bar.png");
            for (int i = 0; i < 
                enemyImages.length; i++) {
                enemyImages[i] = Image.createImage(
                    new StringBuffer()
                        .append("/images/car_enemy")
                        .append(i)
                        .append(".png")
                        .toString()
                );
            }
            // The fourth enemy image doubles as the intro convoy car.
            enemyCarImage = enemyImages[3];
            ghostImage = Image.createImage("/images/car_ghost.png");
        } catch (Exception e) {
        }
        random = new Random();
        playerCar = new CarController(this);
        rivalCar = new CarController(this, true);
        gameState = MODE_RACE;
        menuState = -1;
        // Runs last because it needs the midlet and the text arrays set above.
        loadMenuText();
    }

    /**
     * bannerTexts order must match ACTION_MENU through ACTION_RETRY. menuItems order must match
     * the indexes keyPressed checks: 0 continues, 1 ends the game, 2 exits.
     */
    public void loadMenuText() {
        bannerTexts[0] = midlet.localize(
            LocalizedStrings.GAME_OVER
        );
        bannerTexts[1] = midlet.localize(
            LocalizedStrings.LEVEL_COMPLETED
        );
        bannerTexts[2] = midlet.localize(
            LocalizedStrings.YOU_WIN
        );
        bannerTexts[3] = midlet.localize(
            LocalizedStrings.YOU_LOST
        );
        menuItems[0] = midlet.localize(
            LocalizedStrings.CONTINUE
        );
        menuItems[1] = midlet.localize(
            LocalizedStrings.END_GAME
        );
        menuItems[2] = midlet.localize(
            LocalizedStrings.EXIT_GAME
        );
    }

    /**
     * Draws in layers from back to front. The clip is reset before most layers because nearly
     * every sprite is one frame cut out of a sheet by clipping. World x positions become screen x
     * by subtracting playerCar.getDistance() and adding a fixed screen offset.
     */
    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        DirectUtils.getDirectGraphics(g);
        // The border pattern repeats every 9 pixels, so shifting one image by distance mod 9
        // scrolls it endlessly.
        int borderOffset = playerCar.getDistance() % 9;
        // The border strips fill rows 0–1 and 63–64. The road fills rows 2–62 between them.
        g.setClip(0, 0, getWidth(), 2);
        g.drawImage(roadBorderImage, -borderOffset, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 63, getWidth(), 2);
        g.drawImage(roadBorderImage, -borderOffset, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 2, getWidth(), 61);
        g.setColor(0xBBBBFF);
        g.fillRect(0, 2, getWidth(), 61);
        g.setColor(0xFFFFFF);
        // Sub-tile scroll amount: at distance 50 it is 8, so column 0 starts 8 pixels past the
        // left edge.
        int tileOffset = playerCar.getDistance() % TILE_SIZE;
        final int SECTION_GAP = 21;
        final int SECTION_WIDTH = 8;
        // Each 21-pixel section gets two 8-pixel dashes on both lane lines, at y 22 and y 43. Six
        // sections span 126 pixels.
        for (int i = 0; i < 6; i++) {
            g.drawLine(i * SECTION_GAP - tileOffset, 22, i * SECTION_GAP +
                SECTION_WIDTH -
                tileOffset, 22);
            g.drawLine(i * SECTION_GAP +
                16 -
                tileOffset, 22, i * SECTION_GAP +
                24 -
                tileOffset, 22);
            g.drawLine(i * SECTION_GAP - tileOffset, 43, i * SECTION_GAP +
                SECTION_WIDTH -
                tileOffset, 43);
            g.drawLine(i * SECTION_GAP +
                16 -
                tileOffset, 43, i * SECTION_GAP +
                24 -
                tileOffset, 43);
        }
        // Tiles with value tens digit as block image and ones digit as frame; 70+ are obstacles
        for (int i = 0; i < 8; i++) {
            // Eight columns of three lanes cover 168 pixels, and column i shows map row distance /
            // 21 + i. Near the track end those rows run past the map, and the catch skips them.
            for (int j = 0; j < 3; j++) {
                try {
                    // A ones digit of 0 marks an empty cell. Values of 70 and up are drawn later
                    // as obstacle sprites, not as tiles.
                    if (
                        levelMap
                            [playerCar.getDistance() / TILE_SIZE +
                            i][j] %
                            10 ==
                            0 ||
                            levelMap
                                [playerCar.getDistance() /
                                TILE_SIZE +
                                i][j] >=
                                70
                    ) {
                        continue;
                    }
                    int tileX =
                        -tileOffset +
                            i *
                                TILE_SIZE;
                    // Lane 0 lands at y 44, lane 1 at 22 and lane 2 at 0. The (2 - j) term adds
                    // one pixel for each lane below the top.
                    int tileY =
                        42 -
                            j *
                                TILE_SIZE +
                            (2 - j);
                    // Cells from sheet 2 are drawn over a fresh background fill, which covers the
                    // lane dashes under them.
                    if (
                        levelMap
                            [playerCar.getDistance() /
                            TILE_SIZE +
                            i][j] /
                            10 ==
                            2
                    ) {
                        g.setClip(0, 0, getWidth(), getHeight());
                        g.setColor(0xBBBBFF);
                        g.fillRect(
                            tileX,
                            tileY,
                            TILE_SIZE,
                            TILE_SIZE
                        );
                    }
                    g.setClip(
                        tileX,
                        tileY,
                        TILE_SIZE,
                        TILE_SIZE
                    );
                    // The ones digit is a 1-based frame number. For value 13, sheet 1 is drawn at
                    // tileX - 42, so its third 21-pixel frame falls inside the cell's clip.
                    g.drawImage(
                        blockImages
                            [levelMap
                                [playerCar.getDistance() /
                                TILE_SIZE +
                                i][j] /
                                10],
                        tileX -
                            TILE_SIZE *
                                (levelMap
                                        [playerCar.getDistance() /
                                        TILE_SIZE +
                                        i][j] %
                                    10 -
                                    1),
                        tileY,
                        Graphics.TOP | Graphics.LEFT
                    );
                } catch (Exception e) {
                }
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // Works out to 20 - distance. The start bar scrolls off once the distance exceeds 20 plus
        // the bar's width.
        int markerX =
            10 -
                (playerCar.getDistance() -
                    10);
        int markerY = 32 - barImage.getHeight() / 2;
        if (markerX > -barImage.getWidth()) {
            g.drawImage(barImage, markerX, markerY, Graphics.TOP | Graphics.LEFT);
        }
        // Only obstacles in state 1 are drawn. Screen x is posX - distance + 20, and y is measured
        // from the road centre line at 32.
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i].getState() == 1) {
                int carX =
                    obstacles[i].getPosX() -
                        (playerCar.getDistance() -
                            20);
                int carY = 32 + obstacles[i].getPosY();
                g.drawImage(
                    enemyImages[obstacles[i].getType()],
                    carX,
                    carY,
                    Graphics.HCENTER | Graphics.VCENTER
                );
                // Obstacles of type 3 also carry boxes, each drawn at its own position with the
                // same scroll.
                if (obstacles[i].getType() == 3) {
                    for (int j = 0; j < obstacles[i].boxX.length; j++) {
                        int boxX =
                            obstacles[i].boxX[j] -
                                (playerCar.getDistance() -
                                    20);
                        int boxY =
                            32 + obstacles[i].boxY[j];
                        g.drawImage(
                            boxImage,
                            boxX,
                            boxY,
                            Graphics.HCENTER | Graphics.VCENTER
                        );
                    }
                }
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // The ghost sheet holds three stacked frames, cycled by frameCount mod 3. The ghost sits
        // at 10 plus its distance lead, so a 30-pixel lead draws it at x 40.
        if (this.gameState == MODE_GHOST) {
            g.setClip(
                10 +
                    rivalCar.getDistance() -
                    playerCar.getDistance(),
                32 -
                    ghostImage.getHeight() / 6 +
                    rivalCar.getLateralPos(),
                ghostImage.getWidth(),
                ghostImage.getHeight() / 3
            );
            g.drawImage(
                ghostImage,
                10 +
                    rivalCar.getDistance() -
                    playerCar.getDistance(),
                32 -
                    ghostImage.getHeight() / 6 +
                    rivalCar.getLateralPos() -
                    (ghostImage.getHeight() / 3) *
                        (frameCount % 3),
                Graphics.TOP | Graphics.LEFT
            );
        }
        g.setClip(0, 0, getWidth(), getHeight());
        // While the car is idle, the convoy intro plays until introX passes the right edge by the
        // enemy car width plus 35.
        if (
            playerCar.getState() == CarController.STATE_IDLE &&
                introX < getWidth() + enemyCarImage.getWidth() + 35
        ) {
            g.drawImage(
                enemyCarImage,
                introX,
                33,
                Graphics.VCENTER | Graphics.RIGHT
            );
            // Behind the lead car, two 22-pixel slices of the same image are drawn, 17 pixels
            // apart.
            for (int i = 1; i < 3; i++) {
                g.setClip(
                    introX -
                        enemyCarImage.getWidth() -
                        17 *
                            i -
                        1,
                    32 -
                        enemyCarImage.getHeight() /
                            2 +
                        1,
                    22,
                    enemyCarImage.getHeight()
                );
                g.drawImage(
                    enemyCarImage,
                    introX -
                        enemyCarImage.getWidth() -
                        17 *
                            i -
                        1,
                    33,
                    Graphics.VCENTER | Graphics.LEFT
                );
            }
            // The player car rides with the convoy until introX reaches width - 16. After that it
            // is drawn at 10 + introOffset, which updateFrame shrinks to 0.
            if (
                introX < getWidth() - 16 &&
                    introOffset >= 16
            ) {
                drawCarSprite(
                    g,
                    introX -
                        enemyCarImage.getWidth() -
                        35 +
                        2,
                    32 -
                        carImage.getHeight() / 10 +
                        playerCar.getLateralPos(),
                    1
                );
            } else {
                drawCarSprite(
                    g,
                    10 +
                        introOffset,
                    32 -
                        carImage.getHeight() / 10 +
                        playerCar.getLateralPos(),
                    1
                );
            }
            // Extra sprites use frame 3 and are spaced one car width apart from the player's
            // convoy position. With trailingCars at 3 this draws two.
            for (int i = 0; i < trailingCars - 1; i++) {
                drawCarSprite(
                    g,
                    introX -
                        enemyCarImage.getWidth() -
                        35 +
                        2 +
                        carImage.getWidth() *
                            (i + 1),
                    32 -
                        carImage.getHeight() / 10 +
                        playerCar.getLateralPos(),
                    3
                );
            }
        } else if (playerCar.getState() == CarController.STATE_CRASHED) {
            // The explosion and splash sheets also hold five stacked frames, and getCrashFrame
            // picks the frame.
            g.setClip(
                10,
                32 -
                    explodeImage.getHeight() / 10 +
                    playerCar.getLateralPos(),
                explodeImage.getWidth(),
                explodeImage.getHeight() / 5
            );
            g.drawImage(
                explodeImage,
                10,
                32 -
                    explodeImage.getHeight() / 10 +
                    playerCar.getLateralPos() -
                    (explodeImage.getHeight() / 5) *
                        playerCar.getCrashFrame(),
                Graphics.TOP | Graphics.LEFT
            );
        } else if (playerCar.getState() == CarController.STATE_SPIN) {
            g.setClip(
                10,
                32 -
                    waterImage.getHeight() / 10 +
                    playerCar.getLateralPos(),
                waterImage.getWidth(),
                waterImage.getHeight() / 5
            );
            g.drawImage(
                waterImage,
                10,
                32 -
                    waterImage.getHeight() / 10 +
                    playerCar.getLateralPos() -
                    (waterImage.getHeight() / 5) *
                        playerCar.getCrashFrame(),
                Graphics.TOP | Graphics.LEFT
            );
        } else if (playerCar.getState() == CarController.STATE_BOOST) {
            // Boost is drawn in two layers: frame 4 at the car's usual spot, then frame 3 raised
            // by getWobble pixels.
            drawCarSprite(
                g,
                10,
                32 -
                    carImage.getHeight() / 10 +
                    playerCar.getLateralPos(),
                4
            );
            drawCarSprite(
                g,
                10,
                32 -
                    carImage.getHeight() / 10 +
                    playerCar.getLateralPos() -
                    playerCar.getWobble(),
                3
            );
        } else if (
            !playerCar.isPaused() ||
                frameCount % 2 == 1 ||
                playerCar.getState() != CarController.STATE_RUNNING
        ) {
            // Normal car, with its frame taken from getSteerSignal. When paused while running, the
            // car is drawn only on odd frames, so it blinks.
            drawCarSprite(
                g,
                10,
                32 -
                    carImage.getHeight() / 10 +
                    playerCar.getLateralPos(),
                playerCar.getSteerSignal()
            );
        }
        // Start lights at screen x 40 - distance. The sheet holds four frames side by side, chosen
        // by timerStage. At -1 the image lies just right of the clip, so nothing shows.
        markerX =
            20 -
                (playerCar.getDistance() - 20);
        markerY = 32 - lightImage.getHeight() / 2;
        if (markerX > -lightImage.getWidth() / 4) {
            g.setClip(
                markerX,
                markerY,
                lightImage.getWidth() / 4,
                lightImage.getHeight()
            );
            g.drawImage(
                lightImage,
                markerX -
                    (lightImage.getWidth() / 4) *
                        timerStage,
                markerY,
                Graphics.TOP | Graphics.LEFT
            );
        }
        // The start banner follows right after the lights and shows the right half of bannerImage.
        if (
            markerX >
                -(lightImage.getWidth() / 4 +
                    bannerImage.getWidth() / 2)
        ) {
            markerX +=
                lightImage.getWidth() / 4;
            markerY = 32 - bannerImage.getHeight() / 2;
            g.setClip(
                markerX,
                markerY,
                bannerImage.getWidth() / 2,
                bannerImage.getHeight()
            );
            g.drawImage(
                bannerImage,
                markerX -
                    (bannerImage.getWidth() / 2) *
                        1,
                markerY,
                Graphics.TOP | Graphics.LEFT
            );
        }
        // Works out to trackLength - distance. The finish banner uses the left half of bannerImage
        // and is drawn once that x is left of the right edge.
        markerX =
            levelLengths[levelIndex] *
                TILE_SIZE -
                (playerCar.getDistance() -
                    20) -
                20;
        if (markerX < getWidth()) {
            markerY = 32 - bannerImage.getHeight() / 2;
            g.setClip(
                markerX,
                markerY,
                bannerImage.getWidth() / 2,
                bannerImage.getHeight()
            );
            g.drawImage(
                bannerImage,
                markerX -
                    (bannerImage.getWidth() / 2) *
                        0,
                markerY,
                Graphics.TOP | Graphics.LEFT
            );
        }
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(
            menuBottomImage,
            0,
            getHeight(),
            Graphics.BOTTOM | Graphics.LEFT
        );
        // The speed gauge has five stacked frames, chosen by getGear.
        g.setClip(
            3,
            54,
            speedImage.getWidth(),
            speedImage.getHeight() / 5
        );
        g.drawImage(
            speedImage,
            3,
            54 -
                (speedImage.getHeight() / 5) *
                    playerCar.getGear(),
            Graphics.TOP | Graphics.LEFT
        );
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0xFF0000);
        // Progress bar up to 47 pixels wide. At distance 2100 on level 0 (4200 pixels), 47 * 2100
        // / 4200 gives 23.
        g.fillRect(
            47,
            62,
            (47 * playerCar.getDistance()) /
                (levelLengths[levelIndex] * TILE_SIZE),
            2
        );
        g.setFont(
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        );
        // A translucent box spans y 10 to 60 for the three items, which sit in rows 15 pixels
        // apart starting at y 15.
        if (menuState >= 0) {
            fillColoredQuad(
                g,
                10,
                10,
                getWidth() - 10,
                10 + 15 * menuItems.length + 5
            );
            for (int i = 0; i < menuItems.length; i++) {
                if (i == menuIndex) {
                    drawOutlinedText(
                        g,
                        menuItems[i],
                        getWidth() / 2,
                        15 + i * 15,
                        Graphics.TOP | Graphics.HCENTER
                    );
                } else {
                    g.setColor(0x990000);
                    g.drawString(
                        menuItems[i],
                        getWidth() / 2,
                        15 + i * 15,
                        Graphics.TOP | Graphics.HCENTER
                    );
                }
            }
        }
        // Visible for five ticks out of every ten, so the replay marker blinks.
        if (gameState == MODE_REPLAY && frameCount % 10 < 5) {
            g.setColor(0x990000);
            g.drawString("R", 5, 11, Graphics.TOP | Graphics.LEFT);
        }
        // On even and odd frames the plane is clipped and shifted differently by 5 pixels, so it
        // alternates between two looks.
        if (bannerOffset > -300) {
            if (frameCount % 2 == 0) {
                g.setClip(
                    bannerOffset,
                    32 - planeImage.getHeight() / 2,
                    planeImage.getWidth(),
                    planeImage.getHeight()
                );
                g.drawImage(
                    planeImage,
                    bannerOffset - 5,
                    32,
                    Graphics.VCENTER | Graphics.LEFT
                );
            } else {
                g.setClip(
                    bannerOffset,
                    32 - planeImage.getHeight() / 2,
                    5,
                    planeImage.getHeight()
                );
                g.drawImage(
                    planeImage,
                    bannerOffset,
                    32,
                    Graphics.VCENTER | Graphics.LEFT
                );
                g.setClip(
                    bannerOffset + 5,
                    32 - planeImage.getHeight() / 2,
                    planeImage.getWidth(),
                    planeImage.getHeight()
                );
                g.drawImage(
                    planeImage,
                    bannerOffset - 5,
                    32,
                    Graphics.VCENTER | Graphics.LEFT
                );
            }
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0x000088);
            // The box is 20 pixels wider than the text, and the text starts 10 pixels in, leaving
            // a 10-pixel margin on each side.
            g.fillRect(
                bannerOffset +
                    planeImage.getWidth(),
                23,
                g.getFont()
                    .charsWidth(
                        bannerTexts[
                            bannerAction
                        ].toCharArray(),
                        0,
                        bannerTexts[bannerAction].length()
                    ) + 20,
                18
            );
            g.setColor(0xFFFF00);
            g.setFont(
                Font.getFont(
                    Font.FACE_PROPORTIONAL,
                    Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM
                )
            );
            g.drawString(
                bannerTexts[bannerAction],
                bannerOffset +
                    planeImage.getWidth() +
                    10,
                32 -
                    g
                        .getFont()
                        .getHeight() /
                        2,
                Graphics.TOP | Graphics.LEFT
            );
        }
    }

    /**
     * The clip is one frame tall at (x, y), and the sheet is moved up by whole frame heights:
     * frame 3 lifts it three fifths of the sheet height.
     */
    private void drawCarSprite(Graphics g, int x, int y, int frame) {
        g.setClip(
            x,
            y,
            carImage.getWidth(),
            carImage.getHeight() / 5
        );
        g.drawImage(
            carImage,
            x,
            y -
                (carImage.getHeight() / 5) *
                    frame,
            Graphics.TOP | Graphics.LEFT
        );
    }

    /**
     * Yellow copies at the four diagonal one-pixel offsets form an outline, then red text goes on
     * top. The colour is left set to red.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0xFFFF00);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0x990000);
        g.drawString(text, x, y, anchor);
    }

    private void drawPlaceholder(Graphics g, int x, int y, int w, int h) {
    }

    /**
     * Fills the rectangle from (x1, y1) to (x2, y2) as a four-point polygon through Nokia's
     * DirectGraphics. DirectGraphics takes an ARGB colour, so the 0xAA alpha byte lets the game
     * show through.
     */
    public void fillColoredQuad(Graphics g, int x1, int y1, int x2, int y2) {
        int[] px = new int[4];
        int[] py = new int[4];
        px[0] = x1;
        px[1] = x2;
        px[2] = x2;
        px[3] = x1;
        py[0] = y1;
        py[1] = y1;
        py[2] = y2;
        py[3] = y2;
        DirectUtils.getDirectGraphics(g).fillPolygon(
            px,
            0,
            py,
            0,
            4,
            0xAAFFFFFF
        );
    }

    /**
     * With a menu open, keys go only to the menu and the method returns. Outside replay mode,
     * arrows and digit keys drive the car; in replay mode only the soft keys work, opening the
     * pause menu.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_STAR) {
            midlet.toggleSound();
        }
        if (menuState >= 0) {
            if (
                keyCode == KEY_SOFTKEY1 ||
                    keyCode == KEY_SOFTKEY2 ||
                    keyCode == KEY_NUM5
            ) {
                // menuState is cleared first so the menu disappears whichever item is chosen.
                // Continue restarts the loop and the clock, End stops the loop, and Exit stops it
                // and quits the application.
                if (menuState == 0) {
                    menuState = -1;
                    if (menuIndex == 0) {
                        resumeGame();
                        resumeTimer();
                    }
                    if (menuIndex == 1) {
                        stopGame();
                    }
                    if (menuIndex == 2) {
                        stopGame();
                        SpeedsterN30.exitApp();
                    }
                }
            } else if (keyCode == KEY_NUM2 || keyCode == KEY_UP_ARROW) {
                // The index is clamped between 0 and menuItems.length - 1.
                if (menuIndex > 0) {
                    menuIndex--;
                }
            } else if (
                keyCode == KEY_NUM8 ||
                    keyCode == KEY_DOWN_ARROW
            ) {
                if (menuIndex < menuItems.length - 1) {
                    menuIndex++;
                }
            }
            return;
        }
        if (gameState != MODE_REPLAY) {
            if (
                keyCode == KEY_SOFTKEY1 ||
                    keyCode == KEY_SOFTKEY2
            ) {
                // The pause menu cannot open during the intro and countdown, while the car is
                // still idle.
                if (playerCar.getState() != CarController.STATE_IDLE) {
                    pauseGame();
                    menuState = 0;
                    menuIndex = 0;
                }
            }
            // Because this is an else-if chain, a single press sets either throttle or steering,
            // never both.
            if (keyCode == KEY_NUM4 || keyCode == KEY_LEFT_ARROW) {
                playerCar.setThrottle(2);
            } else if (
                keyCode == KEY_NUM6 || keyCode == KEY_RIGHT_ARROW
            ) {
                playerCar.setThrottle(1);
            } else if (keyCode == KEY_NUM2 || keyCode == KEY_UP_ARROW) {
                playerCar.setSteerDirection(CarController.STEER_LEFT);
            } else if (
                keyCode == KEY_NUM8 ||
                    keyCode == KEY_DOWN_ARROW
            ) {
                playerCar.setSteerDirection(CarController.STEER_RIGHT);
            }
        } else if (
            keyCode == KEY_SOFTKEY1 ||
                keyCode == KEY_SOFTKEY2
        ) {
            if (playerCar.getState() != CarController.STATE_IDLE) {
                pauseGame();
                menuState = 0;
                menuIndex = 0;
            }
        }
    }

    /**
     * Releasing any key clears both throttle and steering, so a direction still held stops acting
     * when another key is released. In replay mode releases are ignored, because the inputs come
     * from replayData.
     */
    protected void keyReleased(int keyCode) {
        if (gameState != MODE_REPLAY) {
            playerCar.setThrottle(0);
            playerCar.setSteerDirection(CarController.STEER_NONE);
        }
    }

    /**
     * Stops the race clock and opens the menu in state 1 if none is open. It does not set paused,
     * so updateFrame keeps running.
     */
    public void showMenu() {
        pauseTimer();
        if (menuState == -1) {
            menuState = 1;
            menuIndex = 0;
        }
    }

    /**
     * gameState is set after loadLevel because loadLevel resets it to MODE_RACE. playerRun must
     * use the two-row layout, frame numbers then codes, that updateFrame reads.
     */
    public void startRecordedRun(int trackNumber, int[][] playerRun) {
        loadLevel(trackNumber);
        replayData = playerRun;
        playerCar.reset();
        gameState = MODE_REPLAY;
        replayIndex = 0;
    }

    /**
     * Same order as startRecordedRun: loadLevel first, then the mode. Here the events drive
     * rivalCar instead of the player.
     */
    public void startRivalRun(int trackNumber, int[][] timetrial) {
        loadLevel(trackNumber);
        replayData = timetrial;
        gameState = MODE_GHOST;
        rivalCar.reset();
        replayIndex = 0;
    }

    /**
     * Only race mode moves on; replay and ghost runs end after one track. The recording is saved
     * before loadLevel changes levelIndex, because saveRecording stores it under the current
     * index.
     */
    public void nextLevel() {
        if (gameState != MODE_RACE) {
            stopGame();
            return;
        }
        if (getState() != MODE_REPLAY) {
            saveRecording();
        }
        // After the last level (index 9) the loop is stopped instead.
        if (levelIndex < levelLengths.length - 1) {
            loadLevel(levelIndex + 1);
        } else {
            stopGame();
        }
    }

    /**
     * Clears the totals, sets the intro to draw two extra cars, and hides the banner.
     */
    public void resetRun() {
        score = 0;
        carryOver = 0;
        trailingCars = 3;
        bannerOffset = -300;
    }

    /**
     * Drops the old map and sprites before System.gc so their memory can be reclaimed before the
     * new arrays are allocated. The first pass counts cells that yield a sprite (70 and up, or 25)
     * so the array is sized exactly; the second builds them in the same row order.
     */
    public void loadLevel(int trackIndex) {
        levelIndex = trackIndex;
        gameState = MODE_RACE;
        levelMap = null;
        if (obstacles != null) {
            for (int i = 0; i < 
                obstacles.length; i++) {
                obstacles[i] = null;
            }
            obstacles = null;
        }
        System.gc();
        levelMap =
        loadLevelData(
            trackIndex,
            3,
            levelLengths[trackIndex]
        );
        int obsCount = 0;
        for (int i = 0; i < 
            levelMap.length; i++) {
            for (int j = 0; j < levelMap[i].length; j++) {
                if (
                    levelMap[i][j] >= 70 ||
                        levelMap[i][j] == 25
                ) {
                    obsCount++;
                }
            }
        }
        obstacles = new CarSprite[obsCount];
        int m = 0;
        for (int i = 0; i < 
            levelMap.length; i++) {
            for (int j = 0; j < levelMap[i].length; j++) {
                if (levelMap[i][j] >= 70) {
                    // The sprite type is the value minus 70, so 73 gives type 3, the kind paint
                    // draws with boxes.
                    obstacles[m++] =
                        new CarSprite(
                            this,
                            levelMap[i][j] -
                                70,
                            i,
                            j
                        );
                }
                if (levelMap[i][j] == 25) {
                    // nextInt() can be negative, and % 2 then gives -1 for odd values, so only
                    // even values choose type 4. Type 4 goes one row back and one lane up; type 5
                    // stays in the same row, one lane down.
                    if (random.nextInt() % 2 == 0) {
                        obstacles[m++] =
                        new CarSprite(
                            this,
                            4,
                            i -
                            1,
                            j +
                            1
                        );
                    } else {
                        obstacles[m++] =
                        new CarSprite(
                            this,
                            5,
                            i +
                            0,
                            j -
                            1
                        );
                    }
                }
            }
        }
        // Puts the car back at the start and zeroes the race clock for the new track.
        playerCar.reset();
        elapsedSeconds = 0;
    }

    public int getState() {
        return gameState;
    }

    /**
     * Must follow loadLevel, which creates the obstacles. recordCount is set to -1 so the first
     * recordInput lands in slot 0 of a newly allocated chunk 0. timerStage is set to -1 so the
     * lights stay hidden until the countdown starts.
     */
    public void beginRun() {
        score += carryOver;
        recording = null;
        System.gc();
        recording = new int[2][10][];
        recordCount = -1;
        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i].reset();
        }
        timerStage = -1;
        startTime = System.currentTimeMillis();
        frameCount = 0;
        if (gameState == MODE_GHOST) {
            rivalCar.reset();
        }
        replayIndex = 0;
        timerActive = false;
        elapsedSeconds = 0;
        // Restarts the convoy intro, which must finish before the countdown begins.
        introX = 0;
        introOffset = 16;
    }

    /**
     * Track length in pixels, the same unit as playerCar.getDistance().
     */
    public int getTrackLength() {
        return levelLengths[levelIndex] * TILE_SIZE;
    }

    /**
     * Reads length rows of width bytes from the level resource, one row after another. If the
     * resource is missing, in is null and the first read throws, so the already allocated all-zero
     * array comes back, which paint treats as empty cells.
     */
    public byte[][] loadLevelData(
        int trackNumber,
        int width,
        int length
    ) {
        byte[][] trackData = null;
        try {
            InputStream in =
            getClass().getResourceAsStream(
                new StringBuffer()
                    .append(
                        "/levels/level"
                    )
                    .append(trackNumber)
                    .append(".dat")
                    .toString()
            );
            System.gc();
            trackData = new byte[length][width];
            for (int i = 0; i < length; i++) {
                in.read(trackData[i]);
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return trackData;
    }

    /**
     * Starts a thread only when gameThread is null. stopGame nulls it, so the next call starts a
     * fresh loop.
     */
    public void resumeGame() {
        paused = false;
        if (gameThread == null) {
            threadStopped = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * The loop sees the flag at its next check. Cleanup and the return to the midlet then happen
     * on the game thread.
     */
    public void stopGame() {
        threadStopped = true;
        gameThread = null;
    }

    public void pauseGame() {
        paused = true;
        pauseTimer();
    }

    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Reloads the tile sheets and the plane image, which run releases when it exits, and then
     * restarts the loop.
     */
    protected void showNotify() {
        System.gc();
        try {
            for (int i = 0; i < 
                blockImages.length; i++) {
                blockImages[i] =
                Image.createImage(
                    new StringBuffer()
                        .append(
                            "/images/blocks"
                        )
                        .append(i)
                        .append(".png")
                        .toString()
                );
            }
            planeImage =
                Image.createImage(
                    "/images/plane.png"
                );
        } catch (Exception ex) {
        }
        System.gc();
        resumeGame();
    }

    /**
     * With no race time yet, the clock starts now. Otherwise it shifts by the paused span:
     * startTime 1000, paused at 5000 and resumed at 8000 gives 4000, so the time resumes at 4
     * seconds.
     */
    public void resumeTimer() {
        if (elapsedSeconds == 0) {
            startTime = System.currentTimeMillis();
        } else {
            startTime +=
            System.currentTimeMillis() -
                pauseTime;
        }
        timerActive = true;
    }

    /**
     * The pause moment is kept only once race time has begun; otherwise resumeTimer restarts from
     * now anyway.
     */
    public void pauseTimer() {
        if (elapsedSeconds != 0) {
            pauseTime = System.currentTimeMillis();
        }
        timerActive = false;
    }

    /**
     * Shows the first banner text sliding in from the right edge. When it leaves, updateFrame
     * calls stopGame.
     */
    public void prepareMenuBanner() {
        bannerAction = ACTION_MENU;
        bannerOffset = getWidth();
    }

    /**
     * In replay or ghost mode the run counts as won when the player's distance is at least the
     * rival's. In race mode the banner leads to the next level, or back to the menu after the last
     * one. The action also picks the banner text.
     */
    public void prepareBanner() {
        if (gameState != MODE_RACE) {
            if (
                playerCar.getDistance() >= rivalCar.getDistance()
            ) {
                bannerAction = ACTION_FINISH;
                midlet.playSound(3);
            } else {
                bannerAction = ACTION_RETRY;
                midlet.playSound(4);
            }
        } else {
            if (levelIndex < levelLengths.length - 1) {
                bannerAction = ACTION_NEXT;
            } else {
                bannerAction = ACTION_MENU;
            }
            midlet.playSound(3);
        }
        bannerOffset = getWidth();
    }

    /**
     * One game tick. While a banner scrolls nothing else moves. Otherwise it updates the clock,
     * applies the stored events due this frame, runs the intro or countdown while the car is idle,
     * and then updates the cars and obstacles.
     */
    private void updateFrame() {
        if (
            bannerOffset > -300 &&
                bannerOffset >= -(planeImage.getWidth() + 200)
        ) {
            bannerOffset -= 5;
            // Once the plane passes its width plus 200 pixels off the left edge, the banner's
            // action runs. nextLevel also stops the loop outside race mode.
            if (
                bannerOffset <
                    -(planeImage.getWidth() + 200)
            ) {
                if (bannerAction == ACTION_MENU) {
                    stopGame();
                } else {
                    nextLevel();
                }
            }
            frameCount++;
            return;
        }
        if (timerActive) {
            elapsedSeconds =
            (int) (System.currentTimeMillis() -
                    startTime) /
                1000;
        }
        // Seconds since startTime, computed even when the timer is off. The countdown needs it
        // because startTime is reset when the intro ends.
        int dt =
        (int) (System.currentTimeMillis() -
                startTime) /
            1000;
        try {
            // Recorded values up to 2 are steering inputs, higher ones encode a direction
            if (
                this.gameState == MODE_REPLAY &&
                    this.replayIndex <
                        replayData[0].length
            ) {
                // Applies every event stamped with the current frame, so several inputs from one
                // frame replay together. Matching is by equality, so frameCount must advance
                // exactly as it did while recording.
                while (
                    this.replayIndex <
                        replayData[0].length &&
                        replayData[0][
                            replayIndex
                        ] ==
                            frameCount
                ) {
                    if (
                        this.replayData[1][
                            this.replayIndex
                        ] <=
                            2
                    ) {
                        playerCar.setThrottle(
                            replayData[1][
                                replayIndex
                            ]
                        );
                    } else {
                        // Codes above 2 have 3 subtracted, so 3 becomes direction 0 and 5 becomes
                        // 2.
                        playerCar.setSteerDirection(
                            replayData[1][
                                replayIndex
                            ] -
                                2 -
                                1
                        );
                    }
                    replayIndex++;
                }
            }
            // The same playback as in replay mode, but driving rivalCar while the player keeps
            // live control.
            if (
                this.gameState == MODE_GHOST &&
                    this.replayIndex <
                        replayData[0].length
            ) {
                while (
                    this.replayIndex <
                        replayData[0].length &&
                        replayData[0][
                            replayIndex
                        ] ==
                            frameCount
                ) {
                    if (
                        this.replayData[1][
                            this.replayIndex
                        ] <=
                            2
                    ) {
                        rivalCar.setThrottle(
                            replayData[1][
                                replayIndex
                            ]
                        );
                    } else {
                        rivalCar.setSteerDirection(
                            replayData[1][
                                replayIndex
                            ] -
                                2 -
                                1
                        );
                    }
                    replayIndex++;
                }
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
        if (playerCar.getState() == CarController.STATE_IDLE) {
            if (
                introX <
                    getWidth() +
                        enemyCarImage.getWidth() +
                        35
            ) {
                // The convoy moves 5 pixels per tick. At width - 16 the step is undone while
                // introOffset still exceeds 0, so the convoy pauses for 8 ticks as the player car
                // slides into place.
                introX += 5;
                if (
                    introX >=
                        getWidth() -
                            16 &&
                        introOffset > 0
                ) {
                    introX -= 5;
                    introOffset -= 2;
                }
                if (
                    introX >=
                        getWidth() +
                            enemyCarImage.getWidth() +
                            35
                ) {
                    // The intro has ended. The countdown counts whole seconds from this moment.
                    startTime =
                        System.currentTimeMillis();
                }
            } else {
                // Stages 0, 1 and 2 play sound 0. Stage 3 plays sound 1 and releases the car, and
                // in ghost mode the rival too.
                int prevTimerStage = timerStage;
                timerStage =
                    dt;
                if (
                    prevTimerStage !=
                        timerStage
                ) {
                    if (timerStage == 0) {
                        midlet.playSound(0);
                    } else if (timerStage == 1) {
                        midlet.playSound(0);
                    } else if (timerStage == 2) {
                        midlet.playSound(0);
                    } else if (timerStage == 3) {
                        midlet.playSound(1);
                    }
                }
                // elapsedSeconds is zeroed first so that resumeTimer takes a fresh startTime as
                // the moment the race begins.
                if (timerStage >= 3) {
                    playerCar.setState(CarController.STATE_RUNNING);
                    if (gameState == MODE_GHOST) {
                        rivalCar.setState(CarController.STATE_RUNNING);
                    }
                    elapsedSeconds = 0;
                    resumeTimer();
                }
            }
        } else {
            // frameCount advances only after the car leaves idle, so recorded frame numbers count
            // from the start of the race.
            frameCount++;
        }
        // Cars and obstacles update on every non-banner tick, including during the intro and
        // countdown.
        playerCar.update();
        if (gameState == MODE_GHOST) {
            rivalCar.update();
        }
        for (int i = 0; i < obstacles.length; i++) {
            obstacles[i].update();
        }
        // Carries the player's current score, which beginRun adds into score for the next level.
        carryOver = playerCar.getScore();
    }

    /**
     * Appends one event with the current frame number. At recordCount 250 it goes to chunk 2, slot
     * 50, and a new chunk is allocated at counts 0, 100, 200 and so on.
     */
    public void recordInput(int key) {
        recordCount++;
        try {
            if (recordCount % chunkSize == 0) {
                recording[0][
                recordCount / chunkSize
                ] =
                    new int[chunkSize];
                recording[1][
                recordCount / chunkSize
                ] =
                    new int[chunkSize];
            }
            recording[0][recordCount / chunkSize][
            recordCount % chunkSize
            ] =
                frameCount;
            recording[1][recordCount / chunkSize][
            recordCount % chunkSize
            ] =
                key;
        } catch (Exception ex) {
            // Failure to store, such as a 1001st event or no recording, drops the event and rolls
            // the count back.
            recordCount--;
        }
        System.gc();
    }

    /**
     * replayData is released first to free memory for the flattened copy. The run is stored only
     * when isNewBestTrack accepts this level and frameCount.
     */
    public void saveRecording() {
        if (recording == null) {
            return;
        }
        replayData = null;
        System.gc();
        if (midlet.isNewBestTrack(levelIndex, frameCount)) {
            // Flattens the recordCount + 1 stored events into two rows, frame numbers then codes,
            // in stored order. If recordCount is still -1, both rows are empty. This only happens
            // when midlet.isNewBestTrack returns true for this level and frame count.
            replayData =
            new int[2][recordCount + 1];
            for (int i = 0; i < 
                replayData[0].length; i++) {
                replayData[0][i] =
                recording[0][i / chunkSize][
                i % chunkSize
                ];
                replayData[1][i] =
                recording[1][i / chunkSize][
                i % chunkSize
                ];
            }
            midlet.saveTrack(
                levelIndex,
                frameCount,
                replayData
            );
        }
        recording = null;
        System.gc();
    }

    /**
     * Each pass updates unless paused, then repaints and waits for the paint to finish before
     * sleeping FRAME_DELAY milliseconds.
     */
    public void run() {
        startTime = System.currentTimeMillis();
        while (!threadStopped) {
            if (!paused) {
                updateFrame();
                // During the intro frameCount stays 0, so this collects garbage on every tick
                // until the race starts.
                if (frameCount % 10 == 0) {
                    System.gc();
                }
            }
            // Repaints even when paused, so the menu and key changes still show.
            repaint();
            serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(
                    FRAME_DELAY
                );
            } catch (Exception ex) {
            }
        }
        System.gc();
        try {
            // Releases the tile sheets, plane and recording, which showNotify or beginRun recreate
            // before the next run.
            for (int i = 0; i < 
                blockImages.length; i++) {
                blockImages[i] = null;
            }
            planeImage = null;
            recording = null;
            System.gc();
        } catch (Exception ex) {
        }
        System.gc();
        // Race mode reports the banked score plus the current level's score; replay and ghost runs
        // return to the main menu.
        if (gameState == MODE_RACE) {
            midlet.showResult(score + carryOver);
        } else {
            midlet.showMainMenu();
        }
    }
}
