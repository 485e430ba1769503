/*
 * Shows a logo animation with a music prompt, then hands control to GameMain. The constructor
 * enters state 5, which loads the images. While in that state, render calls renderSequence, which
 * shows the prompt, a short transition, the rows of the sequence table and a final hold, then
 * switches to state 3. update reads the prompt answer into MusicPlayer.musicEnabled and, in state
 * 3, calls GameMain.startMenu. The animation and the switch to state 3 advance inside render, once
 * per paint. States 0 to 2 play a content sprite, state 4 draws a text prompt, and static helpers
 * draw other panels.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import game.draw.Sprite;
import game.ui.Input;
import game.ui.Screen;
import util.MusicPlayer;

public final class IntroScreen extends Screen {
    /**
     * The logo state: render draws it through renderSequence, and setState loads the images when
     * it is entered.
     */
    public static final int SCREEN_LOGO = 5;
    /**
     * Entered when the intro is done; the next update calls GameMain.startMenu.
     */
    public static final int SCREEN_GAME = 3;
    public Sprite content;
    private int state;
    public boolean soundEnabled;
    public boolean animating;
    public boolean transitioning;
    public boolean askingSound;
    private int frameCounter;
    Image gameLogo;
    Image soundAskImage;
    Image background;
    Image logoImages[];
    public int screenWidth;
    public int screenHeight;
    /**
     * Centre x of the three animation columns; loadImages replaces these with 66, 120 and 172 for
     * the 240-wide screen.
     */
    int columnX[] = {48, 120, 190};
    /**
     * Vertical offsets copied into sequence rows; for a code other than 5, the offset is added to
     * the column's y.
     */
    int offsets[] = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Offsets for rows whose code is 5. drawSequenceFrame matches the offset against these values
     * at draw time: 18 selects logo51Image, 15 selects logoImages[5], -2 selects logo52Image and 0
     * draws nothing.
     */
    int steps[];
    int baseY;
    /**
     * Read only when the constructor builds sequence, so changing it later does not alter a table
     * that already exists.
     */
    public static int holdFrames = 40;
    /**
     * Frame table: each row holds three (code, y offset) pairs, one per column, followed by one or
     * two more numbers that drawSequenceFrame does not read.
     */
    int sequence[][];
    /**
     * Shared by all instances and loaded on first use by the static panel helpers.
     */
    static Image lastImage = null;
    static Image moreImage = null;
    static int panelWidth = 240;
    static int panelHeight = 320;
    /**
     * Static, so the position outlives an instance; each switch to state 3 sets it back to 0 so
     * the next IntroScreen starts from the top of the table.
     */
    public static int sequenceIndex = 0;
    Image logo51Image;
    Image logo52Image;
    public boolean endingPlaying;

    /**
     * Builds the frame table from the offsets and steps values, then enters the logo state, which
     * loads the images. askingSound starts true, so the prompt is the first thing renderSequence
     * shows.
     */
    public IntroScreen(Screen screen) {
        int[] initialOffsets = {
                16, 12, 2, -8, -12
        };
        steps = new int[] {
                18, 15, -2, 0
        };
        baseY = 72;
        // Row example: {5, 0, 5, -2, 5, 15} draws nothing in column 0, logo52Image in column 1 and
        // logoImages[5] in column 2.
        sequence = new int[][] {
                {
                        2, offsets[6], 0, offsets[6], 1, offsets[6], 500
                }, {
                        2, offsets[2], 0, offsets[2], 1, offsets[2], holdFrames
                }, {
                        2, offsets[1], 0, offsets[1], 1, offsets[1], holdFrames
                }, {
                        2, offsets[0], 0, offsets[0], 1, offsets[0], holdFrames, 2
                }, {
                        -1, steps[0], -1, steps[0], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[0], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[1], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[2], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[3], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[0], -1, steps[0], holdFrames
                }, {
                        -1, steps[0], 5, steps[1], 5, steps[0], holdFrames, 1
                }, {
                        -1, steps[0], 5, steps[2], 5, steps[1], holdFrames
                }, {
                        5, steps[0], 5, steps[3], 5, steps[2], holdFrames
                }, {
                        5, steps[1], 5, steps[0], 5, steps[3], holdFrames
                }, {
                        5, steps[2], 5, steps[1], 5, steps[0], holdFrames
                }, {
                        5, steps[3], 5, steps[2], 5, steps[1], holdFrames
                }, {
                        5, steps[0], 5, steps[3], 5, steps[2], holdFrames
                }, {
                        5, steps[1], 5, steps[0], 5, steps[3], holdFrames
                }, {
                        5, steps[2], 2, offsets[0], 5, steps[0], holdFrames
                }, {
                        5, steps[3], 2, offsets[1], 5, steps[1], holdFrames
                }, {
                        5, steps[0], 2, offsets[2], 5, steps[2], holdFrames
                }, {
                        5, steps[1], 2, offsets[3], 5, steps[3], holdFrames
                }, {
                        5, steps[2], 2, offsets[4], 5, steps[0], holdFrames
                }, {
                        5, steps[3], 2, offsets[5], 5, steps[1], holdFrames
                }, {
                        3, offsets[0], 2, offsets[6], 5, steps[2], holdFrames
                }, {
                        3, offsets[1], 2, offsets[6], 5, steps[3], holdFrames
                }, {
                        3, offsets[2], 2, offsets[6], 5, steps[0], holdFrames
                }, {
                        3, offsets[3], 2, offsets[6], 5, steps[1], holdFrames
                }, {
                        3, offsets[4], 2, offsets[6], 5, steps[2], holdFrames
                }, {
                        3, offsets[5], 2, offsets[6], 5, steps[3], holdFrames
                }, {
                        4, offsets[0], 2, offsets[6], 3, offsets[6], holdFrames
                }, {
                        4, offsets[1], 2, offsets[6], 3, offsets[6], holdFrames
                }, {
                        4, offsets[2], 2, offsets[6], 3, offsets[6], holdFrames
                }, {
                        4, offsets[6], 2, offsets[6], 3, offsets[6], 1000
                }
        };
        logo51Image = null;
        logo52Image = null;
        animating = true;
        transitioning = false;
        askingSound = true;
        setState(SCREEN_LOGO);
    }

    public final void render(Graphics g) {
        switch (state) {
            case 0:
            case 1:
                // States 0 and 1 draw the content sprite on white (16777215) and state 2 on black;
                // state 3 draws nothing because the next update leaves for the GameCanvas.
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                if (content != null) {
                    content.draw(g);
                }
                break;

            case 2:
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                if (content != null) {
                    content.draw(g);
                }
                break;

            case 3:
                break;

            case 4:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // setColor keeps only the low 24 bits, so -1 draws in white.
                g.setColor(-1);
                g.drawString("\u662F\u5426\u5F00\u542F\u97F3\u4E50", 120, 160, Graphics.HCENTER | Graphics.TOP);
                // The two labels sit in the bottom corners over the same 55x25 hit areas that
                // update tests: x 0 to 55 and 185 to 240, y 295 to 320.
                g.drawString("\u662F", 2, 320 - Input.fontHeight, 0);
                g.drawString("\u5426", 240 - Input.chineseWidth - 2, 320 - Input.fontHeight, 0);
                break;

            default:
                break;
        }
        if (SCREEN_LOGO == state) {
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            // The translation is cleared so renderSequence draws at absolute screen coordinates,
            // then restored for the caller.
            g.translate(-translateX, -translateY);
            renderSequence(g);
            g.translate(translateX, translateY);
        }
    }

    public final void release() {
        if (content != null) {
            content.release();
        }
        content = null;
        gameLogo = null;
        soundAskImage = null;
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; i++) {
                logoImages[i] = null;
            }

            logoImages = null;
        }
    }

    public final void update() {
        switch (state) {
            case 0:
                // advance returning 2 ends the clip: state 0 moves on to 1, and states 1 and 2
                // move on to the prompt in state 4.
                if (content.advance() == 2) {
                    setState(1);
                }
                break;

            case 1:
                if (content.advance() == 2) {
                    content.setFrame(content.getFrameCount(content.getSequence()) - 1);
                    setState(4);
                }
                break;

            case 2:
                if (content.advance() == 2) {
                    setState(4);
                }
                break;

            case 3:
                // Called on every update in this state; startMenu ignores repeats once its canvas
                // exists.
                GameMain.instance.startMenu();
                break;

            case 4:
                // Key code 131072 or a tap in the bottom-left 55x25 area turns music on; 262144 or
                // the bottom-right area turns it off. Both choices lead to state 3.
                if (Input.consumeKeyEvent(131072) || Input.consumePointerInRect(0, 295, 55, 25)) {
                    MusicPlayer.musicEnabled = true;
                    setState(3); //  直接进入游戏页面
                } else if (Input.consumeKeyEvent(262144) || Input.consumePointerInRect(185, 295, 55, 25)) {
                    MusicPlayer.musicEnabled = false;
                    setState(3); //  直接进入游戏页面;
                }
                break;
        }

        // Runs whatever the state is, so the prompt that renderSequence draws in state 5 is
        // answered here. Turning music on starts index 2 at once, and either choice starts the
        // transition by setting frameCounter back to 0.
        if (askingSound) {
            int choice = -1;
            if (Input.consumeKeyEvent(131072) || Input.consumePointerInRect(0, 295, 55, 25)) {
                choice = 1;
            } else if (Input.consumeKeyEvent(262144) || Input.consumePointerInRect(185, 295, 55, 25)) {
                choice = 2;
            }
            if (choice == 1) {
                MusicPlayer.musicEnabled = true;
                GameMain.musicPlayer.playIndex(2, true, 1, 1);
                soundEnabled = true;
                askingSound = false;
                transitioning = true;
                frameCounter = 0;
            } else if (choice == 2) {
                MusicPlayer.musicEnabled = false;
                askingSound = false;
                soundEnabled = false;
                transitioning = true;
                frameCounter = 0;
            }
        }
    }

    /**
     * Only entering SCREEN_LOGO loads images, so the constructor's call is what fills every image
     * field.
     */
    private void setState(int newState) {
        state = newState;
        if (newState == SCREEN_LOGO) {
            loadImages();
        }
    }

    /**
     * Picks one phase per call, in this order of priority: endingPlaying, transitioning,
     * askingSound, animating, then the final hold. Each call advances that phase's counter, so the
     * pace follows the paint rate.
     */
    public final void renderSequence(Graphics g) {
        if (endingPlaying) {
            // Phases by frameCounter: 1 to 20 show gameLogo and logoImages[2], 21 to 40 show
            // logoImages[0], and 41 to 70 show logoImages[4]. At 71 the images are dropped and the
            // screen switches to state 3.
            frameCounter++;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (frameCounter > 70) {
                gameLogo = null;
                logoImages[4] = null;
                logoImages[2] = null;
                setState(SCREEN_GAME);
                sequenceIndex = 0;
                return;
            }
            if (frameCounter > 40) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImages[4], screenWidth / 2, (screenHeight / 2) - 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (frameCounter > 20) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(logoImages[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if (frameCounter > 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(gameLogo, screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(logoImages[2], screenWidth / 2, (screenHeight / 2) + 10, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            return;
        }
        if (transitioning) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImages[2], screenWidth / 2, (screenHeight / 2) + 10, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(gameLogo, screenWidth / 2, (screenHeight / 2) - 70, Graphics.HCENTER | Graphics.VCENTER);
            // frameCounter is 0 when the choice is made, so this view lasts 21 calls before the
            // animation begins.
            if (transitioning) {
                frameCounter++;
                if (frameCounter > 20) {
                    transitioning = false;
                    frameCounter = 0;
                }
            }
            return;
        }

        if (askingSound) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(gameLogo, screenWidth / 2, (screenHeight / 2) - 70, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(logoImages[2], screenWidth / 2, (screenHeight / 2) + 10, Graphics.HCENTER | Graphics.VCENTER);
            // This count is discarded, because update resets frameCounter to 0 when a choice is
            // made.
            frameCounter++;
            g.setColor(0xff0000);
            g.drawImage(soundAskImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

            return;
        }
        if (animating) {
            // Incremented before drawing, so the first row shown is row 1. When the index reaches
            // sequence.length - 1, which is 33 for the 34 rows, animation stops and that last row
            // is the one held afterwards.
            sequenceIndex++;
            if (sequenceIndex >= sequence.length - 1) {
                animating = false;
                frameCounter = 0;
            }

            drawSequenceFrame(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            drawSequenceFrame(g);
            frameCounter++;
            // After 20 held frames the screen switches to the game. If music was turned on, the
            // switch waits until the player reports PREFETCHED. The images are dropped only at that
            // point, because the frame is still drawn while waiting.
            if (frameCounter > 20) {
                if (soundEnabled) {
                    if (MusicPlayer.getPlayerState() == Player.PREFETCHED) {
                        setState(SCREEN_GAME);
                        gameLogo = null;
                        soundAskImage = null;
                        background = null;
                        logoImages = null;
                        logo51Image = null;
                        logo52Image = null;
                        sequenceIndex = 0;
                    }
                } else {
                    setState(SCREEN_GAME);
                    gameLogo = null;
                    soundAskImage = null;
                    background = null;
                    logoImages = null;
                    logo51Image = null;
                    logo52Image = null;
                    sequenceIndex = 0;
                }
            }
        }
    }

    /**
     * Draws the background, then each column of the current row. Code -1 leaves the column empty,
     * 3 and 4 move the image to the left or right column, 5 picks a special image by its offset,
     * and any other code indexes logoImages with the offset added to y.
     */
    public final void drawSequenceFrame(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(background, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        for (int col = 0; col < 3; col++) {
            if (sequence[sequenceIndex][col * 2] == -1) {
                continue;
            }
            int drawX = columnX[col];
            // In the last four rows, code 4 in column 0 draws at the right and code 3 in column 2
            // at the left, so those images trade places.
            if (sequence[sequenceIndex][col * 2] == 3) {
                drawX = columnX[0];
            } else if (sequence[sequenceIndex][col * 2] == 4) {
                drawX = columnX[2];
            }
            if (sequence[sequenceIndex][col * 2] == 5) {
                // Nudges the special images 1 pixel left in columns 1 and 2.
                int rowOffsets[] = {
                        0, -1, -1
                };
                if (sequence[sequenceIndex][col * 2 + 1] == steps[0]) {
                    g.drawImage(logo51Image, drawX + rowOffsets[col], baseY + 55, Graphics.HCENTER | Graphics.TOP);
                } else if (sequence[sequenceIndex][col * 2 + 1] == steps[1]) {
                    // The 15 case is centred at baseY + 83, which is 163 with baseY 80, while
                    // logo51Image and logo52Image hang by their top edge from baseY + 55.
                    g.drawImage(logoImages[sequence[sequenceIndex][col * 2]], drawX,
                            (baseY + 28) + 55, Graphics.HCENTER | Graphics.VCENTER);
                } else if (sequence[sequenceIndex][col * 2 + 1] == steps[2]) {
                    g.drawImage(logo52Image, drawX + rowOffsets[col], baseY + 55, Graphics.HCENTER | Graphics.TOP);
                }
                continue;
            }
            // Example with baseY 80: code 2 with offset 2 in column 1 centres logoImages[2] at x
            // 120, y 80 + 28 + 2 + 55 = 165.
            g.drawImage(logoImages[sequence[sequenceIndex][col * 2]], drawX,
                    (baseY + 28) + sequence[sequenceIndex][col * 2 + 1] + 55, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Loads every image under /logoPng, then derives the layout from the fixed 240x320 size. All
     * loads share one try whose exception is swallowed, so a failed load leaves that image and
     * every later one null, while the layout values below are still set.
     */
    public final void loadImages() {
        screenWidth = 240;
        screenHeight = 320;
        try {
            gameLogo = Image.createImage((new StringBuffer("/logoPng")).append("/gameLogo.png").toString());
            if (screenWidth >= 240) {
                background = Image.createImage((new StringBuffer("/logoPng")).append("/bg.png").toString());
                soundAskImage = Image
                        .createImage((new StringBuffer("/logoPng")).append("/soundAsk.png").toString());
            } else if (screenWidth > 128 && screenWidth < 240) {
                background = Image.createImage((new StringBuffer("/logoPng")).append("/bg.png").toString());
                soundAskImage = Image
                        .createImage((new StringBuffer("/logoPng")).append("/soundAsk.png").toString());
            } else {
                background = Image.createImage((new StringBuffer("/logoPng")).append("/z_bg.png").toString());
                soundAskImage = Image
                        .createImage((new StringBuffer("/logoPng")).append("/soundAsk.png").toString());
            }
            // Six images, logo0.png to logo5.png, so sequence codes 0 to 5 index this array
            // directly.
            logoImages = new Image[6];
            for (int i = 0; i < 6; i++) {
                logoImages[i] = Image
                        .createImage((new StringBuffer("/logoPng")).append("/logo").append(i).append(".png")
                                .toString());
            }

            logo51Image = Image.createImage((new StringBuffer("/logoPng")).append("/logo51.png").toString());
            logo52Image = Image.createImage((new StringBuffer("/logoPng")).append("/logo52.png").toString());
        } catch (Exception e) {
        }
        // For width 240 this gives columns at 66, 120 and 172, and baseY is 320 / 2 - 80 = 80.
        columnX[0] = screenWidth / 2 - 54;
        columnX[1] = screenWidth / 2;
        columnX[2] = screenWidth / 2 + 52;
        baseY = screenHeight / 2 - 80;
    }

    /**
     * Draws the last.png panel centred on black, then shows three slices of more.png by clipping:
     * the image is placed so that only the wanted slice falls inside each clip. On the 240x320
     * panel the centre slice is the image's top-left 120x12, and the corner slices are x 0 to 24
     * and x 24 to 48, both at y 90 to 102. The clip is left set to the last corner.
     */
    public static final void drawLastScreen(Graphics g) {
        try {
            // Both images are cached in static fields and shared by the three panel helpers; a
            // failed load is swallowed and tried again on the next call.
            if (lastImage == null) {
                lastImage = Image.createImage((new StringBuffer("/logoPng")).append("/last.png").toString());
            }
            if (moreImage == null) {
                moreImage = Image.createImage((new StringBuffer("/logoPng")).append("/more.png").toString());
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, panelWidth, panelHeight);
        g.setColor(0);
        g.fillRect(0, 0, panelWidth, panelHeight);
        g.drawImage(lastImage, panelWidth / 2, panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(panelWidth / 2 - 60, panelHeight / 2, 120, 12);
        g.drawImage(moreImage, panelWidth / 2 - 60, panelHeight / 2, 0);
        g.setClip(0, panelHeight - 14, 24, 12);
        g.drawImage(moreImage, 0, (panelHeight - 14) - 90, 0);
        g.setClip(panelWidth - 24, panelHeight - 14, 24, 12);
        g.drawImage(moreImage, (panelWidth - 24) - 24, (panelHeight - 14) - 90, 0);
    }

    /**
     * Same layout as drawLastScreen with other slices of more.png. The centre clip at (80, 160),
     * with the image drawn at (26, 142), shows x 54 to 134, y 18 to 30. The 12-wide corner clips
     * show x 72 to 84 and x 84 to 96, both at y 90 to 102.
     */
    public static final void drawMoreScreen(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage((new StringBuffer("/logoPng")).append("/last.png").toString());
            }
            if (moreImage == null) {
                moreImage = Image.createImage((new StringBuffer("/logoPng")).append("/more.png").toString());
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, panelWidth, panelHeight);
        g.setColor(0);
        g.fillRect(0, 0, panelWidth, panelHeight);
        g.drawImage(lastImage, panelWidth / 2, panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(panelWidth / 2 - 40, panelHeight / 2, 80, 12);
        g.drawImage(moreImage, (panelWidth / 2 - 40) - 54, (panelHeight / 2) - 18, 0);
        g.setClip(0, panelHeight - 14, 12, 12);
        g.drawImage(moreImage, 0 - 72, (panelHeight - 14) - 90, 0);
        g.setClip(panelWidth - 12, panelHeight - 14, 12, 12);
        g.drawImage(moreImage, (panelWidth - 12) - 84, (panelHeight - 14) - 90, 0);
    }

    /**
     * A variant with a 48-high centre window showing x 54 to 134, y 36 to 84 of more.png, and
     * 24-wide corners showing x 0 to 24 and x 48 to 72, both at y 90 to 102.
     */
    public static final void drawMoreScreenTall(Graphics g) {
        try {
            if (lastImage == null) {
                lastImage = Image.createImage((new StringBuffer("/logoPng")).append("/last.png").toString());
            }
            if (moreImage == null) {
                moreImage = Image.createImage((new StringBuffer("/logoPng")).append("/more.png").toString());
            }
        } catch (Exception e) {
        }
        g.setClip(0, 0, panelWidth, panelHeight);
        g.setColor(0);
        g.fillRect(0, 0, panelWidth, panelHeight);
        g.drawImage(lastImage, panelWidth / 2, panelHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(panelWidth / 2 - 40, panelHeight / 2, 80, 48);
        g.drawImage(moreImage, (panelWidth / 2 - 40) - 54, (panelHeight / 2) - 36, 0);
        g.setClip(0, panelHeight - 14, 24, 12);
        g.drawImage(moreImage, 0, (panelHeight - 14) - 90, 0);
        g.setClip(panelWidth - 24, panelHeight - 14, 24, 12);
        g.drawImage(moreImage, (panelWidth - 24) - 48, (panelHeight - 14) - 90, 0);
    }
}
