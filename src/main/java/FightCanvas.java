/*
 * Runs a whole keypad fighting game on one full-screen canvas. A thread started by the constructor
 * ticks once per frameDelay milliseconds (80 normally). Each tick it applies the pending key, and
 * during a live fight it matches key combos, drives the computer fighters, updates the round
 * clock, resolves hits and checks for the end of the round, then forces a synchronous repaint.
 * paint() dispatches on screenState to one drawing routine per screen; on the fight screen it also
 * moves the camera and advances each fighter's animation, so game state moves forward inside paint
 * as well as in run(). All fighter state lives in the per-slot int table fighterStats, and
 * frameCounter is a single animation counter reused by every screen and by the curtain, so each
 * screen change resets it; before a fight is drawn, reloadAssets() must load sprites, stage images
 * and move tables for the player and opponent slots.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FightCanvas extends FullCanvas implements Runnable {
  /**
   * Set by the constructor; the main menu, pause menu and game-pass handlers call its shutdown()
   * to quit.
   */
  protected static FighterMIDlet midlet;
  
  /**
   * Replaced by startThread(), which the constructor calls and run() calls again after catching an
   * exception.
   */
  protected static Thread gameThread;
  
  /**
   * run() keeps ticking while this is false; resetGame() sets it back to false.
   */
  protected boolean stopRequested = false;
  
  /**
   * Target length of one tick in milliseconds: 80 normally, raised to 200 by checkRoundEnd() for
   * the knockout fall and set back to 80 by updateFighter() when that fall finishes.
   */
  protected short frameDelay = 80;
  
  protected Random random = new Random();
  
  protected SoundManager sound = null;
  
  protected final short initialMode = 0;
  
  /**
   * Equal to DirectGraphics.FLIP_HORIZONTAL, so it is both the transform passed to drawImage() and
   * the facing value stored in a fighter's slot 6: 0 means the unmirrored sprite facing toward
   * larger x, this value means mirrored to face the other way.
   */
  protected final short flipFlag = 8192;
  
  protected final short roundLimit = 5;
  
  /**
   * Stage number within a story run, 0 to 4. startRound() advances it after the player's second
   * round win and shows the game-pass screen when it reaches 5. Stage graphics repeat every three
   * stages because drawStage() and reloadAssets() use it modulo 3.
   */
  protected short stageIndex = 0;
  
  /**
   * Round within the current stage. reloadAssets() zeroes it and startRound() increments it, so
   * the first round is 1; decideAiAction() uses it to widen the AI's reach and shift its odds.
   */
  protected short roundNumber = 0;
  
  /**
   * Menu difficulty, cycled 0, 1, 2 by the left and right keys on the difficulty item;
   * decideAiAction() adds it to its odds and uses it to widen the range of moves it draws from.
   */
  protected byte difficulty = 1;
  
  /**
   * One second in milliseconds: the round clock drops by one per step, and checkSpecialMoves()
   * discards buffered keys older than one step.
   */
  protected final long timeStep = 1000L;
  
  protected DirectGraphics directGraphics = null;
  
  protected Graphics graphics = null;
  
  /**
   * Background layer images for the current stage. reloadAssets() replaces the array with the
   * loaded pack, so its length (10, 6 or 12 for packs 6, 7 and 8) is the layer count drawStage()
   * loops over, matching the layer rows of its position tables.
   */
  protected Image[] stageImages = new Image[12];
  
  protected final short menuItemCount = 3;
  
  protected final short screenWidth = 176;
  
  protected final short screenHeight = 208;
  
  protected final short panelWidth = 176;
  
  protected final short fieldHeight = 128;
  
  /**
   * Pixels the camera moves per tick when the player is entirely off screen; updateCamera() uses 2
   * for ordinary edge scrolling.
   */
  protected final short scrollStep = 4;
  
  /**
   * Camera offset added to a world x to get a screen x. It ranges from 0 down to -528, which is
   * worldWidth minus the 176-pixel screen; startRound() sets -264 to centre the view.
   */
  protected short scrollX = -88;
  
  protected final short topY = 47;
  
  /**
   * World width in pixels, four screens of 176; fighters are clamped inside it and drawStage()
   * tiles its full-speed layers four times across it.
   */
  protected final short worldWidth = 704;
  
  /**
   * Cursor shared by the main menu (0 to 7) and the pause menu (0 to 2); opening the pause menu
   * does not reset it.
   */
  protected short menuCursor = 0;
  
  /**
   * +1 after moving down and -1 after moving up; drawMainMenu() uses it to slide the rows in from
   * below or from above.
   */
  protected short menuDirection = 1;
  
  protected final short barSpacing = 14;
  
  /**
   * Number of main menu items; the cursor and the three-row window wrap at this count.
   */
  protected byte menuCount = 8;
  
  protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
  /**
   * While true, paint() draws the opening curtain over the current screen and handleInput()
   * returns without acting; drawCurtain() clears it after 17 frames, counting on the shared
   * frameCounter.
   */
  protected boolean transitioning = false;
  
  protected boolean pendingReset = false;
  
  /**
   * When true every sound call is skipped; toggled from the menu's sound item.
   */
  protected boolean soundOff = false;
  
  /**
   * Screen ids for screenState. These and the key codes below are final fields with constant
   * initializers, which makes them compile-time constants that run(), paint() and handleInput()
   * can use as case labels.
   */
  protected final short logoScreen = 1;
  
  protected final short splashScreen = 2;
  
  protected final short menuScreen = 3;
  
  protected final short helpScreen = 4;
  
  protected final short aboutScreen = 5;
  
  protected final short characterScreen = 6;
  
  protected final short versusScreen = 7;
  
  protected final short stageTitleScreen = 8;
  
  protected final short fightScreen = 9;
  
  /**
   * Game modes for gameMode: in story mode run() lets the AI drive only the opponent, in show mode
   * it drives both fighters, and in train mode neither fighter gets AI moves.
   */
  protected final short storyMode = 1;
  
  protected final short trainMode = 2;
  
  protected final short showMode = 3;
  
  protected final short pauseMenuScreen = 10;
  
  protected final short pausedScreen = 11;
  
  protected final short gamePassScreen = 12;
  
  /**
   * Current screen; the canvas starts on the logo animation.
   */
  protected short screenState = logoScreen;
  
  protected short gameMode = storyMode;
  
  /**
   * Round phase on the fight screen: 0 during the Ready countdown, 1 while fighting (the only
   * phase in which run() updates fight logic), 2 during the KO and result display.
   */
  protected short phase = 0;
  
  /**
   * Key codes as keyPressed() receives them: the negative values are the navigation and soft keys,
   * and 48 to 57 are the character codes of the digits 0 to 9.
   */
  protected final short keyUp = -1;
  
  protected final short keyDown = -2;
  
  protected final short keyLeft = -3;
  
  protected final short keyRight = -4;
  
  protected final short keyFire = -5;
  
  /**
   * Left soft key, labelled OK on the menus and MENU on the fight screen, where it opens the pause
   * menu.
   */
  protected final short keyOk = -6;
  
  /**
   * Right soft key, labelled BACK on the menus and PAUSE on the fight screen.
   */
  protected final short keyBack = -7;
  
  protected final short key0 = 48;
  
  protected final short key1 = 49;
  
  protected final short key2 = 50;
  
  protected final short key3 = 51;
  
  protected final short key4 = 52;
  
  protected final short key5 = 53;
  
  protected final short key6 = 54;
  
  protected final short key9 = 57;
  
  /**
   * Last key code from keyPressed(), already remapped on the fight screen; written on the event
   * thread and read by handleInput() on the game thread.
   */
  protected short lastKey = 0;
  
  /**
   * Set by keyPressed() and cleared by keyReleased(). handleInput() clears it on every screen
   * except for ordinary keys on the fight screen, so a held fight key is recorded again on every
   * tick.
   */
  protected boolean keyPending = false;
  
  /**
   * Result of the last combo comparison in checkSpecialMoves(); the stale-key purge there runs
   * only when it is false.
   */
  protected boolean comboMatched = false;
  
  /**
   * keyPressed() drops keys while this is false; resetGame() and reloadAssets() clear it while
   * they rebuild the tables and set it again at their end.
   */
  protected boolean inputEnabled = true;
  
  protected long frameStart = 0L;
  
  /**
   * Number of fighter slots; every per-fighter array is sized by it, though only the player and
   * opponent rows are loaded for a fight.
   */
  protected byte fighterCount = 6;
  
  /**
   * Sprite images per fighter slot, up to 21; reloadAssets() replaces the player and opponent rows
   * with their loaded packs, and the values in moveFrames index into these rows.
   */
  protected Image[][] fighterSprites = new Image[this.fighterCount][21];
  
  // Per-fighter state: [0] x, [1] y, [2] move, [3] move frame, [4] width, [5] height, [6] facing,
  // [11] health, [12] power meter, [24] round result, [25] rounds won.
  protected int[][] fighterStats = new int[this.fighterCount][26];
  
  /**
   * Slot of the human-controlled fighter, picked on the character screen. Besides the slots listed
   * above, fighterStats uses [7] super combo running, [8] step in the super sequence, [9] x
   * restored when the super ends, [10] a 1-to-4 tick counter, [13] attack start time or 500000,
   * [14] to [18] attack box flag and screen rectangle, [19] hit already applied, [20] pending hit
   * effect, [21] damage still shown on the health bar, [22] effect drawing enabled and [23] jump
   * direction.
   */
  protected short playerIndex = 0;
  
  /**
   * Slot of the computer opponent; pickOpponent() rolls it at random so that it differs from
   * playerIndex.
   */
  protected short cpuIndex = 5;
  
  /**
   * Recent fight keys as decimal strings, oldest first, kept to at most three entries and parallel
   * to inputTimes. reloadAssets() creates both vectors, so they exist only once a fight has been
   * loaded.
   */
  protected Vector inputKeys;
  
  /**
   * Press times in milliseconds, as decimal strings, one for each entry of inputKeys.
   */
  protected Vector inputTimes;
  
  /**
   * Full health; the health bars scale their 74 inner pixels by value over this.
   */
  protected final short healthMax = 100;
  
  /**
   * Full super meter, drawn as three segments of 10. A full meter allows a super combo, and 10
   * points pay for the stronger of the three-key specials.
   */
  protected final short meterMax = 30;
  
  /**
   * Screen y of the fighters' feet; sprites are drawn bottom-anchored at a fighter's y, and
   * landing frames snap y back to this.
   */
  protected short groundLine = 163;
  
  /**
   * Per fighter and move, the sprite index shown on each animation frame; a move lasts as many
   * ticks as its row has entries.
   */
  byte[][][] moveFrames = new byte[this.fighterCount][][];
  
  /**
   * Per fighter, move and frame, the {dx, dy} that updateFighter() applies when that frame is
   * shown.
   */
  byte[][][][] moveOffsets = new byte[this.fighterCount][][][];
  
  long roundStart = 0L;
  
  /**
   * One animation counter shared by every screen, the curtain and the round banner; code that
   * switches screens sets it to 0 first.
   */
  short frameCounter = 0;
  
  /**
   * Seconds left in the round: 99 minus the whole seconds since roundStartTime.
   */
  int roundTimer = 0;
  
  /**
   * Help page shown, wrapping through 0 to 7 to match the eight pages in drawMoveList().
   */
  byte movePage = 0;
  
  /**
   * Opponent slot chosen for each stage so far; resetGame() fills it with -1.
   */
  byte[] stageOpponents = new byte[5];
  
  /**
   * Time the fight phase of the round began; resuming from a pause adds the paused span to it, so
   * the clock leaves the pause out.
   */
  long roundStartTime = 0L;
  
  /**
   * Time the fight was paused, set by hideNotify() and by the pause keys.
   */
  long pauseStartTime = 0L;
  
  /**
   * Ring size on the character screen, cycling 1 to 5.
   */
  short markerFrame = 0;
  
  /**
   * Shared full-screen image: the logo, splash, menu, character and about screens each load it
   * lazily when it is null, and leaving those screens sets it back to null.
   */
  Image backgroundImage = null;
  
  /**
   * Digit images 0 to 9 for the round clock, from pack 12.
   */
  Image[] digitImages = new Image[10];
  
  /**
   * On the character screen the first image of packs 0 to 5; after reloadAssets() the HUD faces
   * from pack 11.
   */
  Image[] portraits = new Image[this.fighterCount];
  
  /**
   * HUD images from pack 15; index 7 is drawn centred as the hit spark by drawHitFlash().
   */
  Image[] hudIcons = new Image[8];
  
  /**
   * Pack 16, loaded once in the constructor and left alone by resetGame(); drawn by drawHud() and
   * drawCharacterInfo().
   */
  Image[] fontImages = new Image[5];
  
  /**
   * Builds the sound helper, loads the images kept for the whole session and starts the game
   * thread at once, which begins on the logo screen.
   */
  public FightCanvas(FighterMIDlet owner) {
    midlet = owner;
    this.sound = new SoundManager(owner);
    this.fontImages = loadImageSet(16, (byte)1);
    startThread();
  }
  
  /**
   * Called when the canvas is hidden: a live fight drops to the paused screen and records the
   * time, so resuming can shift roundStartTime by the hidden span.
   */
  public void hideNotify() {
    if (this.screenState == fightScreen) {
      this.screenState = pausedScreen;
      this.pauseStartTime = currentTime();
    } 
  }
  
  /**
   * Game loop. Each tick advances both fighters' 1-to-4 counters, applies a pending key, runs
   * fight logic in phase 1, forces a repaint and sleeps out the rest of frameDelay.
   */
  public void run() {
    try {
      while (!this.stopRequested) {
        this.frameStart = currentTime();
        // Counts 1, 2, 3, 4, 1 and so on; drawHud() and drawStage() use the value 1 to blink the
        // meter segments and flicker layers, and some flashes take their size from its parity.
        this.fighterStats[this.playerIndex][10] = (this.fighterStats[this.playerIndex][10] < 4) ? ++this.fighterStats[this.playerIndex][10] : 1;
        this.fighterStats[this.cpuIndex][10] = (this.fighterStats[this.cpuIndex][10] < 4) ? ++this.fighterStats[this.cpuIndex][10] : 1;
        // Input is applied before the fight logic so that a combo or a pause takes effect on this
        // same tick.
        if (this.keyPending)
          handleInput(); 
        switch (this.screenState) {
          case fightScreen:
            // Fight logic runs only in phase 1; the Ready countdown (phase 0) and the KO sequence
            // (phase 2) are advanced by drawRoundBanner() during paint.
            if (this.phase == 1) {
              checkSpecialMoves();
              // Train mode matches no case here, so neither fighter gets AI moves.
              switch (this.gameMode) {
                case storyMode:
                  decideAiAction(this.cpuIndex);
                  break;
                case showMode:
                  decideAiAction(this.cpuIndex);
                  decideAiAction(this.playerIndex);
                  break;
              } 
              // For example 30.6 seconds after roundStartTime, 30600 / 1000 gives 30 with long
              // division, so the clock reads 69; it reaches 0 after 99 seconds.
              this.roundTimer = (int)(99L - (currentTime() - this.roundStartTime) / timeStep);
              // Collisions are resolved after the AI and the combos have chosen this tick's moves,
              // and before checkRoundEnd() reads the health they change.
              resolveCollisions();
              checkRoundEnd();
            } 
            break;
        } 
        repaint();
        // serviceRepaints() blocks until paint() has run, so the animation steps done inside paint
        // happen exactly once per tick and before the sleep.
        serviceRepaints();
        long now = currentTime();
        // Sleeps only the unused part of the tick: if this tick took 30 ms with frameDelay 80 it
        // sleeps 50 ms, and a tick longer than frameDelay does not sleep at all.
        if (now - this.frameStart < this.frameDelay)
          Thread.sleep(this.frameDelay - (now - this.frameStart)); 
      } 
    } catch (Exception e) {
      // Any exception ends this loop: the game is reset to the splash screen and a new thread
      // takes over, while this one returns.
      System.out.println("The error is run()");
      e.printStackTrace();
      resetGame();
      startThread();
    } 
  }
  
  /**
   * Stores the Graphics and its DirectGraphics wrapper in fields so every drawing helper uses this
   * call's context, then draws the current screen.
   */
  public void paint(Graphics screen) {
    try {
      this.graphics = screen;
      screen.setFont(this.font);
      this.directGraphics = DirectUtils.getDirectGraphics(screen);
      switch (this.screenState) {
        case logoScreen:
          drawLogo();
          break;
        case splashScreen:
          drawSplash();
          break;
        case menuScreen:
          drawMainMenu();
          break;
        case helpScreen:
          drawMoveList();
          break;
        case aboutScreen:
          drawAbout("Final Fighters", "1.1");
          break;
        case characterScreen:
          drawCharacterInfo();
          break;
        case versusScreen:
          drawVersus();
          break;
        // The stage title is shown under the curtain; once drawCurtain() has cleared
        // transitioning, this paint loads the fight assets synchronously and moves on to the
        // versus screen.
        case stageTitleScreen:
          drawStageTitle();
          if (!this.transitioning) {
            reloadAssets();
            this.screenState = versusScreen;
          } 
          break;
        case fightScreen:
          // drawStage() also moves the camera; the opponent is updated and drawn before the
          // player, so the player's sprite lands on top.
          drawStage();
          // updateFighter() advances each fighter by one animation frame as it draws it, so
          // fighter movement happens here in paint.
          updateFighter(this.cpuIndex);
          updateFighter(this.playerIndex);
          // Slot 20 is set when resolveCollisions() settled a hit or a block this tick; the effect
          // is drawn after both fighters so it sits over them, and drawHitEffect() clears the
          // slot.
          if (this.fighterStats[this.cpuIndex][20] != 0)
            drawHitEffect(this.cpuIndex); 
          if (this.fighterStats[this.playerIndex][20] != 0)
            drawHitEffect(this.playerIndex); 
          drawHud();
          drawRoundBanner();
          break;
        case pauseMenuScreen:
          drawPauseMenu();
          break;
        case pausedScreen:
          drawPausedScreen();
          break;
        case gamePassScreen:
          drawGamePass();
          break;
      } 
      // The curtain is drawn last so it covers whatever screen was painted beneath it.
      if (this.transitioning)
        drawCurtain(); 
    } catch (Exception exception) {
      System.out.println("paint() have error!");
      exception.printStackTrace();
    } 
  }
  
  /**
   * Resets the clip to the full 176 by 208 screen before filling, so the whole screen is cleared
   * whatever clip was left before.
   */
  protected void fillBackground(int color) {
    this.graphics.setColor(color);
    this.graphics.setClip(0, 0, 176, 208);
    this.graphics.fillRect(0, 0, 176, 208);
  }
  
  /**
   * Animates the opening logo from four rectangles of one image, timed by frameCounter. Part 0 is
   * uncovered by a shrinking black band over frames 5 to 12, part 1 slides right during frames 19
   * to 32, part 2 stays put, part 3 drops into place over frames 41 to 45, and frames 61 to 69
   * close black bars from both sides before switching to the splash.
   */
  protected void drawLogo() {
    // Each part: source x, source y, width, height, x offset, y offset.
    int[][] logoParts = { 
        { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 }, { 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };
    // Screen position that each part's offsets are added to.
    int originX = 29;
    int originY = 80;
    // Black is set once here and reused by the covering rectangles below, since drawImage() does
    // not change the colour.
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 176, 208);
    if (null == this.backgroundImage)
      this.backgroundImage = loadImageFile("/cwa.png"); 
    // Each part is drawn by clipping to its destination rectangle and offsetting the whole image
    // so the wanted source rectangle lands inside that clip.
    for (int part = 0; part < logoParts.length; part++) {
      if (part == 1) {
        if (this.frameCounter > 18 && this.frameCounter < 33) {
          // The table is rebuilt on every call, so this offset starts from 16 each time: at frame
          // 25 the part sits 16 + 7 * 5 = 51 pixels right of originX.
          logoParts[part][4] = logoParts[part][4] + (this.frameCounter - 18) * 5;
        } else {
          // An offset of -500 puts the clip off screen, hiding the part outside its frames.
          logoParts[part][4] = -500;
        } 
      } else if (part == 3) {
        if (this.frameCounter >= 45) {
          // Frames 45 and later hold the final offset; this test comes first, so the falling
          // formula below only applies to frames 41 to 44.
          logoParts[part][5] = 25;
        } else if (this.frameCounter > 40 && this.frameCounter < 47) {
          // Quadratic drop: at frame 41 the offset is 25 + 6 * 6 * 3 = 133, and at frame 44 it is
          // 25 + 3 * 3 * 3 = 52, before settling at 25.
          logoParts[part][5] = 25 + (7 - (this.frameCounter - 40)) * (7 - (this.frameCounter - 40)) * 3;
        } else {
          logoParts[part][5] = -500;
        } 
      } 
      this.graphics.setClip(originX + logoParts[part][4], originY + logoParts[part][5], logoParts[part][2], logoParts[part][3]);
      // The image origin is shifted left and up by the source x and y, so the source rectangle's
      // corner lands on the clip's corner.
      this.graphics.drawImage(this.backgroundImage, originX - logoParts[part][0] + logoParts[part][4], originY - logoParts[part][1] + logoParts[part][5], Graphics.LEFT | Graphics.TOP);
      if (part == 0) {
        // Part 0 stays fully covered by a black rectangle for frames 0 to 4.
        if (this.frameCounter < 5) {
          this.graphics.fillRect(originX + logoParts[part][4], originY + logoParts[part][5], logoParts[part][2], logoParts[part][3]);
          continue;
        } 
        // Frames 5 to 12 shrink the cover from top and bottom by one pixel each per frame; at
        // frame 11 it is 1 pixel high, and at frame 12 its height is negative, so nothing is
        // filled.
        if (this.frameCounter >= 5 && this.frameCounter < 13)
          this.graphics.fillRect(originX + logoParts[part][4], originY + logoParts[part][5] + this.frameCounter - 5, logoParts[part][2], logoParts[part][3] - (this.frameCounter - 5) * 2); 
        // continue skips the part-3 handling; frameCounter still advances once, after the loop.
        continue;
      } 
      if (part == 3) {
        this.graphics.setClip(0, 0, 176, 208);
        // Frames 61 to 68 grow black bars inward from both edges, 176 * n / 16 wide, about 11
        // pixels per frame; at frame 68 each is 88 wide and they meet in the middle.
        if (this.frameCounter > 60 && this.frameCounter < 69) {
          this.graphics.fillRect(0, 0, 176 * (this.frameCounter - 60) / 16, 208);
          this.graphics.fillRect(176 - 176 * (this.frameCounter - 60) / 16, 0, 176 * (this.frameCounter - 60) / 16, 208);
          continue;
        } 
        // Frame 69 draws the closed bars once more, releases the logo image and starts the splash
        // from frame 0.
        if (this.frameCounter == 69) {
          this.graphics.fillRect(0, 0, 176 * (this.frameCounter - 60) / 16, 208);
          this.graphics.fillRect(176 - 176 * (this.frameCounter - 60) / 16, 0, 176 * (this.frameCounter - 60) / 16, 208);
          this.backgroundImage = null;
          this.frameCounter = 0;
          this.screenState = splashScreen;
        } 
      } 
    } 
    this.frameCounter++;
  }
  
  /**
   * Slides the splash picture in from the right and bounces it, one table entry per tick, then
   * draws a second image and opens the main menu.
   */
  protected void drawSplash() {
    // Per-frame picture offsets: eight horizontal steps of 32 pixels followed by a small vertical
    // bounce. frameCounter indexes it, so it must be 0 on entry, as drawLogo() and resetGame()
    // leave it.
    int[][] slideOffsets = { 
        { 96, 0 }, { 64, 0 }, { 32, 0 }, { 0, 0 }, { -32, 0 }, { -64, 0 }, { -96, 0 }, { -128, 0 }, { 0, -16 }, { 0, -8 }, 
        { 0, 0 }, { 0, -8 }, { 0, 0 }, { 0, -4 }, { 0, 0 } };
    if (this.backgroundImage == null)
      this.backgroundImage = loadImageFrame(9); 
    fillBackground(0);
    this.graphics.drawImage(this.backgroundImage, slideOffsets[this.frameCounter][0], slideOffsets[this.frameCounter][1] + 4, Graphics.LEFT | Graphics.TOP);
    this.frameCounter++;
    // After the 15th frame the second image is drawn at once in this same paint and released, and
    // the menu takes over on the next tick.
    if (this.frameCounter == slideOffsets.length) {
      this.frameCounter = 0;
      this.backgroundImage = loadImageFrame(14);
      this.graphics.drawImage(this.backgroundImage, 2, 2, Graphics.LEFT | Graphics.TOP);
      this.backgroundImage = null;
      System.gc();
      Thread.yield();
      this.screenState = menuScreen;
    } 
  }
  
  /**
   * End screen after the fifth stage; its soft keys read MENU and QUIT, which handleInput() maps
   * to a reset and to shutdown.
   */
  protected void drawGamePass() {
    fillBackground(0);
    this.directGraphics.setARGBColor(1728053247);
    this.graphics.fillRect(0, 6, 176, 24);
    this.graphics.fillRect(0, 36, 176, 154);
    this.graphics.setColor(16711680);
    this.graphics.drawString("GAME PASS\uff01", 88, 24, Graphics.HCENTER | Graphics.BOTTOM);
    this.graphics.setColor(65280);
    this.graphics.drawString("     Thank you for trying", 4, 58, Graphics.LEFT | Graphics.BOTTOM);
    this.graphics.drawString("Nimbus games and please", 4, 78, Graphics.LEFT | Graphics.BOTTOM);
    this.graphics.drawString("continue to support us!", 4, 98, Graphics.LEFT | Graphics.BOTTOM);
    drawSoftKeys(3, 4);
  }
  
  /**
   * Draws a three-row window onto the menu list: the previous, current and next items, with the
   * current one in the middle row, sliding into place over seven ticks after each cursor move.
   */
  protected void drawMainMenu() {
    this.graphics.setClip(0, 0, 176, 208);
    String[] items = { 
        "Start", "Train", "Show", "Help", "< Normal >", "Sound ON", "About", "Exit" };
    int menuWidth = 56;
    int menuHeight = 30;
    // The window is 56 by 30, centred horizontally at x 60 and ending at y 192, just above the
    // soft-key bar.
    short menuX = (short)((176 - menuWidth) / 2);
    short menuY = (short)(192 - menuHeight);
    int scrollFrames = 7;
    // 2 pixels per tick, so the 14-pixel row spacing is covered in 7 ticks.
    short scrollSpeed = (short)(14 / scrollFrames);
    // Items 4 and 5 are relabelled from the current settings on every frame.
    items[4] = (this.difficulty == 0) ? "< Easy >" : ((this.difficulty == 1) ? "< Normal >" : "< Hard >");
    items[5] = this.soundOff ? "Sound OFF" : "Sound ON";
    this.graphics.setFont(this.font);
    if (this.backgroundImage == null)
      this.backgroundImage = loadImageFrame(10); 
    this.graphics.setColor(0);
    this.graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
    this.graphics.setClip(menuX + 2, menuY + 2, menuWidth - 4, menuHeight - 4);
    // Index of the item in the top row, wrapping below 0: with the cursor on 0 it is 7, so the
    // rows read Exit, Start, Train.
    int firstItem = (this.menuCursor - 1 < 0) ? (this.menuCount - 1) : (this.menuCursor - 1);
    // Starts at -14 times the direction and moves 2 pixels per tick toward 0. Right after a down
    // press the rows are drawn 14 pixels lower, where they sat before the move, and they rise into
    // place by frame 7.
    int scrollOffset = -this.menuDirection * 14 + this.menuDirection * this.frameCounter * scrollSpeed;
    for (int row = 0; row < 3; row++) {
      this.graphics.setColor((row == 1) ? 16777215 : 10066329);
      // Row indices past the last item wrap by subtracting the item count.
      this.graphics.drawString(items[(row + firstItem > this.menuCount - 1) ? (row + firstItem - this.menuCount) : (row + firstItem)], menuX + menuWidth / 2 + 1, menuY + menuHeight / 2 - 21 + row * 14 - scrollOffset, Graphics.HCENTER | Graphics.TOP);
    } 
    this.graphics.setClip(0, 0, 176, 208);
    // The frame image is drawn after the text, over the window's area.
    this.graphics.drawImage(this.backgroundImage, menuX, menuY, Graphics.LEFT | Graphics.TOP);
    // The counter stops at 7, so the rows rest until the next cursor move resets it.
    if (this.frameCounter < scrollFrames)
      this.frameCounter++; 
    drawSoftKeys(1, 0);
  }
  
  /**
   * Opening curtain: two black bars meeting at the screen's middle (y 104), each shrinking by 4
   * pixels per frame. At frame 0 they cover the whole screen and at frame 16 each is 40 pixels
   * high; after that frame transitioning is cleared and frameCounter is reset for the screen
   * underneath.
   */
  protected void drawCurtain() {
    this.graphics.setColor(0);
    this.graphics.setClip(0, 0, 176, 208);
    this.graphics.fillRect(0, 0, 176, 104 - 4 * this.frameCounter);
    this.graphics.fillRect(0, 104 + 4 * this.frameCounter, 176, 104 - 4 * this.frameCounter);
    this.frameCounter++;
    if (this.frameCounter > 16) {
      this.transitioning = false;
      this.frameCounter = 0;
      System.gc();
      Thread.yield();
    } 
  }
  
  /**
   * Character select: a picture with a pulsing ring on the selected fighter, a profile text
   * scrolling up in a lower-left panel, and the fighter's image in a lower-right panel. The arrow
   * keys in handleInput() change playerIndex and restart the scroll.
   */
  protected void drawCharacterInfo() {
    // Ring centre for each fighter slot, relative to the picture's corner.
    int[][] markerOffsets = { 
        { 104, 30 }, { 109, 25 }, { 10, 8 }, { 108, 17 }, { 94, 41 }, { 27, 17 } };
    int boxWidth = 176;
    int boxHeight = 78;
    short boxX = (short)((176 - boxWidth) / 2);
    int boxY = 47;
    String[][] profiles = { 
        { "Name: Ein", "Birthday: Jun. 1", "Age: 19", "Height: 164CM", "Weight: 46KG", "BHW:88 53 88", "Blood Type: B", "Hobby: Music", "Dislike: Frog" }, 
        { "Name: Taine", "Birthday: Dec. 8", "Age: 20", "Height: 185CM", "Weight: 137KG", "BHW: Unknow", "Blood Type: AB", "Hobby: Bath", "Dislike:Indecision" }, 
        { "Name: Goo", "Birthday: Apr. 25", "Age: 21", "Height: 182CM", "Weight: 89KG", "BWH: 125 86 89", "Blood Type: O", "Hobby: Can", "Dislike:Falseness" }, 
        { "Name: Ron", "Birthday: Mar. 26", "Age: 23", "Height: 172CM", "Weight: 64KG", "BWH: 113 84 65", "Blood Type: O", "Hobby: Gigot", "Dislike: Snake" }, 
        { "Name: Leigh", "Birthday: Sept. 1", "Age: 22", "Height: 164CM", "Weight: 47KG", "BWH: 85 69 90", "Blood Type: A", "Hobby: Candy", "Dislike: Hooligan" }, 
        { "Name: Veer", "Birthday: Jul. 29", "Age: 19", "Height: 185CM", "Weight: 93KG", "BWH: 131 89 92", "Blood Type: A", "Hobby: Affray", "Dislike: Gun" } };
    if (this.backgroundImage == null)
      this.backgroundImage = loadImageFrame(13); 
    // The first image of packs 0 to 5 is loaded once per visit; leaving with OK releases them
    // again.
    if (this.portraits[0] == null)
      for (short s = 0; s < this.fighterCount; s++)
        this.portraits[s] = loadImageSet(s, (byte)0)[0];  
    fillBackground(0);
    this.graphics.setColor(39168);
    this.graphics.fillRect(boxX, boxY - 12, boxWidth, boxHeight + 12);
    this.graphics.setColor(65878);
    this.graphics.fillRect(boxX + 2, boxY + 2 - 12, boxWidth - 4, boxHeight - 4 + 12);
    // The picture's corner lands at x 28, y 45.
    this.graphics.drawImage(this.backgroundImage, 24 + boxX + 4, boxY + 4 - 6, Graphics.LEFT | Graphics.TOP);
    this.graphics.setColor(0xFF0000 | 13056 * (5 - this.markerFrame));
    // A circle of radius 2 * markerFrame around the fighter's mark: its box starts 2 * markerFrame
    // up and left of the centre and is 4 * markerFrame across, so the ring grows from radius 2 to
    // 10 and restarts.
    this.graphics.drawArc(24 + boxX + 4 + markerOffsets[this.playerIndex][0] - this.markerFrame * 2, boxY + 4 + markerOffsets[this.playerIndex][1] - this.markerFrame * 2 - 6, this.markerFrame * 4, this.markerFrame * 4, 0, 360);
    this.markerFrame++;
    if (this.markerFrame > 5)
      this.markerFrame = 1; 
    // Profile panel from y 127 to 174 (height 128 - 127 + 47 = 48) and 137 wide, with a 2-pixel
    // border.
    this.graphics.setClip(0, boxY + boxHeight + 2, 137, 128 - (boxY + boxHeight + 2) + boxY);
    this.graphics.setColor(39168);
    this.graphics.fillRect(0, boxY + boxHeight + 2, 137, 128 - (boxY + boxHeight + 2) + boxY);
    this.graphics.setColor(0);
    this.graphics.fillRect(2, boxY + boxHeight + 4, 133, 128 - (boxY + boxHeight + 6) + boxY);
    // The text scroll shares frameCounter with the curtain, so it waits until the curtain has
    // finished.
    if (!this.transitioning) {
      this.graphics.setClip(3, boxY + boxHeight + 6, 131, 128 - (boxY + boxHeight + 10) + boxY);
      this.graphics.setColor(65280);
      // Line n is drawn at y 163 + 14 * n - frameCounter, so the text starts near the panel's
      // bottom and rises one pixel per tick.
      for (short line = 0; line < profiles[this.playerIndex].length; line++)
        this.graphics.drawString(profiles[this.playerIndex][line], 9, 128 + boxY + line * 14 - this.frameCounter * 1 - 12, Graphics.LEFT | Graphics.TOP); 
      this.frameCounter++;
      // With nine lines the scroll restarts after 9 * 14 + 9 + 30 = 165 ticks, once the last line
      // has left the panel.
      if (this.frameCounter > profiles[this.playerIndex].length * 14 + profiles[this.playerIndex].length + 30)
        this.frameCounter = 0; 
    } 
    // Right panel, 37 pixels wide from x 139, holding the fighter's image bottom-centred at x 157.
    this.graphics.setClip(139, boxY + boxHeight + 2, 37, 128 - (boxY + boxHeight + 2) + boxY);
    this.graphics.setColor(39168);
    this.graphics.fillRect(139, boxY + boxHeight + 2, 37, 128 - (boxY + boxHeight + 2) + boxY);
    this.graphics.setColor(65280);
    this.graphics.fillRect(141, boxY + boxHeight + 4, 33, 128 - (boxY + boxHeight + 6) + boxY);
    this.graphics.setClip(141, boxY + boxHeight + 4, 33, 128 - (boxY + boxHeight + 6) + boxY);
    this.graphics.drawImage(this.portraits[this.playerIndex], 157, 123 + boxY, Graphics.HCENTER | Graphics.BOTTOM);
    this.graphics.setClip(0, 0, 176, 208);
    this.graphics.drawImage(this.fontImages[3], 0, 0, Graphics.LEFT | Graphics.TOP);
    this.graphics.drawImage(this.fontImages[4], 0, 195, Graphics.LEFT | Graphics.BOTTOM);
    drawSoftKeys(1, 2);
  }
  
  /**
   * Versus card shown after the fight assets are loaded: both fighters' first sprites in frames,
   * the opponent mirrored with flipFlag to face the player, and their names. It is drawn only on
   * the first tick; after six ticks the fight screen takes over with frameCounter back at 0 for
   * the Ready countdown.
   */
  protected void drawVersus() {
    if (this.frameCounter == 0) {
      int frameWidth = 48;
      int frameHeight = 48;
      fillBackground(0);
      this.graphics.setColor(5395080);
      this.graphics.setClip(42 - frameWidth / 2, 104 - frameHeight - 2, frameWidth + 4, frameHeight + 4);
      this.graphics.drawImage(this.fighterSprites[this.playerIndex][0], 44, 104, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.drawRect(42 - frameWidth / 2, 104 - frameHeight - 2, frameWidth + 3, frameHeight + 3);
      this.graphics.setColor(5395080);
      this.graphics.setClip(132 - frameWidth / 2 - 2, 104 - frameHeight - 2, frameWidth + 4, frameHeight + 4);
      this.directGraphics.drawImage(this.fighterSprites[this.cpuIndex][0], 133, 104, Graphics.HCENTER | Graphics.BOTTOM, flipFlag);
      this.graphics.drawRect(132 - frameWidth / 2 - 2, 104 - frameHeight - 2, frameWidth + 3, frameHeight + 3);
      this.graphics.setClip(0, 0, 176, 208);
      this.graphics.setColor(16711680);
      this.graphics.drawString("VS", 88, 104 - frameHeight + 1 + this.fighterSprites[this.cpuIndex][0].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
      String[] names = { "Ein", "Taine", "Goo", "Ron", "Leigh", "Veer" };
      this.graphics.setColor(16711680);
      this.graphics.drawString(names[this.playerIndex], 44, 104 + frameHeight / 2, Graphics.HCENTER | Graphics.TOP);
      this.graphics.drawString(names[this.cpuIndex], 132, 104 + frameHeight / 2, Graphics.HCENTER | Graphics.TOP);
    } 
    this.frameCounter++;
    if (this.frameCounter >= 6) {
      this.frameCounter = 0;
      this.screenState = fightScreen;
    } 
  }
  
  /**
   * Stage name for stageIndex 0 to 4 on a filled field between black top and bottom bands; paint()
   * shows it while the curtain opens and then loads the fight.
   */
  protected void drawStageTitle() {
    String[] stageNames = { "Koran Palace", "Secret Space", "Blizzard Plain", "Koran Palace", "Secret Space" };
    fillBackground(16777215);
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 176, 48);
    this.graphics.fillRect(0, 160, 176, 48);
    this.graphics.setColor(16711935);
    this.graphics.drawString(stageNames[this.stageIndex], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
  }
  
  /**
   * About screen: three text lines stacked above a logo cut from the same image as the logo
   * animation's first part, and two lines below it.
   */
  protected void drawAbout(String title, String version) {
    int lineHeight = 14;
    int[] logoRect = { 0, 15, 85, 13 };
    if (null == this.backgroundImage)
      this.backgroundImage = loadImageFile("/cwa.png"); 
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 176, 208);
    this.graphics.setColor(16776960);
    // Lines are stacked upward from the logo in steps of lineHeight + 2: the lowest of the three
    // sits at y 104 - 6 - 8 = 90 and the highest at 58, each bottom-anchored.
    this.graphics.drawString(title, 88, 104 - logoRect[3] / 2 - 8 - 2 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
    this.graphics.drawString("Version: " + version, 88, 104 - logoRect[3] / 2 - 8 - 1 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
    this.graphics.drawString("www.nimbus-games.example", 88, 104 - logoRect[3] / 2 - 8 - 0 * (lineHeight + 2), Graphics.HCENTER | Graphics.BOTTOM);
    // Clip and offset select the 85 by 13 source rectangle at (0, 15), centred at x 88 just below
    // the screen's middle.
    this.graphics.setClip(88 - logoRect[2] / 2, 104 - logoRect[3] / 2 + 4, logoRect[2], logoRect[3]);
    this.graphics.drawImage(this.backgroundImage, 88 - logoRect[2] / 2 - logoRect[0], 104 - logoRect[3] / 2 - logoRect[1] + 4, Graphics.LEFT | Graphics.TOP);
    this.graphics.setClip(0, 0, 176, 208);
    this.graphics.drawString("Copyright Nimbus Ltd 2005", 88, 104 + logoRect[3] / 2 + 16 + 0 * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP);
    this.graphics.drawString("All Rights Reserved", 88, 104 + logoRect[3] / 2 + 16 + 1 * (lineHeight + 2), Graphics.HCENTER | Graphics.TOP);
    drawSoftKeys(0, 2);
  }
  
  /**
   * Help pages: two of basic controls and one of special moves per fighter. The digits are keypad
   * keys; during a fight keyPressed() maps the arrows to 1, 4 and 5 and key 2 to 9, and short and
   * long 9 match the {9, 3} and {9, 9, 3} style sequences in checkSpecialMoves(), since a held key
   * adds an entry on every tick.
   */
  protected void drawMoveList() {
    String[][] pages = { 
        { 
          "       Action", "Forward: 5", "Backward: 4", "Jump: 1", "Defend: 4", "Jump Forwards:1>5" }, { 
          "       Action", "Jump Backwards:1>4", "Punch: 3", "Kick: 6" }, { 
          "         Ein", "Pulse Punch: short9>3", "Rising-dragon Punch:", "short9>6", "Tornado Kick: long9>3", 
          "Super Combo: long9>6" }, { 
          "         Taine", "Head Dash: short9>3", "Thousand Hands:", "short9>6", "Hundred-time Falls:", 
          "long9>3", "Super Combo: long9>6" }, { 
          "         Goo", "Hand Blade: short9>3", "Reverse Kick: short9>6", "Feet Blade: long9>3", "Super Combo: long9>6" }, { 
          "         Ron", "Pulse Punch: short9>3", "Rising-dragon Punch:", "short9>6", "Tornado Kick: long9>3", 
          "Super Combo: long9>6" }, { 
          "         Leigh", "Chinese Qigong:", "short9>3", "Hundred-split Kick:", "short9>6", 
          "Crane Kick: long9>3", "Super Combo: long9>6" }, { 
          "         Veer", "Spirit Burst: short9>3", "Devil Double Kick:", "short9>6", "Air Tread: long9>3", "Super Combo: long9>6" } };
    fillBackground(0);
    this.graphics.setColor(6710886);
    this.graphics.fillRect(0, 20, 176, 170);
    this.graphics.setColor(65280);
    // Lines start at y 51 and are 18 pixels apart; the longest page has 7 lines.
    for (short line = 0; line < pages[this.movePage].length; line++)
      this.graphics.drawString(pages[this.movePage][line], 36, 51 + line * 18, Graphics.LEFT | Graphics.TOP); 
    drawSoftKeys(0, 2);
    this.graphics.setColor(16777215);
    this.graphics.drawString("page down/up", 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
  }
  
  /**
   * Draws the bottom 14-pixel bar with two labels picked by index from the labels table, 0 giving
   * an empty label; it resets the clip first, so it can follow any clipped drawing.
   */
  protected void drawSoftKeys(int leftLabel, int rightLabel) {
    short barHeight = 14;
    String[] labels = { "", "OK", "BACK", "MENU", "QUIT", "PAUSE" };
    this.graphics.setClip(0, 0, 176, 208);
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 208 - barHeight, 176, barHeight);
    this.graphics.setColor(16777215);
    this.graphics.drawString(labels[leftLabel], 2, 208, Graphics.LEFT | Graphics.BOTTOM);
    this.graphics.drawString(labels[rightLabel], 174, 208, Graphics.RIGHT | Graphics.BOTTOM);
  }
  
  /**
   * Draws the fight background for the current stage: horizontal sky bands, then layers of
   * repeated images scrolled at 1/6, 1/3 or full camera speed. It first moves the camera for both
   * fighters, and it replaces the whole background with static lines during a super combo or with
   * a solid fill on the KO fall's even frames.
   */
  protected void drawStage() {
    // Per stage and layer, the (x, y) of each copy of that layer's image within one 176-pixel
    // tile; y is added to 47, the top of the fight field.
    short[][][][] layerPositions = { 
        { { { 0, -12 }, { 37, -12 }, { 74, -12 }, { 111, -12 }, { 148, -12 } }, { { 0, 45 }, { 52, 45 }, { 93, 45 } },
          { { 29, 7 }, { 131, 7 } }, { { 0, 79 }, { 32, 79 }, { 64, 79 }, { 96, 79 }, { 128, 79 }, { 160, 79 } },
          { { 11, -5 }, { 133, -5 } }, { { 0, 96 }, { 32, 96 }, { 64, 96 }, { 96, 96 }, { 128, 96 }, { 160, 96 } },
          { { 20, 79 }, { 42, 79 }, { 107, 79 }, { 135, 79 } }, { { 31, 60 }, { 121, 60 } },
          { { 12, 56 }, { 23, 37 }, { 34, 56 }, { 99, 56 }, { 113, 37 }, { 126, 56 } },
          { { 16, 58 }, { 27, 38 }, { 39, 58 }, { 103, 58 }, { 117, 38 }, { 131, 58 } } },
        { { { 2, 22 }, { 77, 22 }, { 140, 22 } }, { { 6, 33 }, { 71, 33 }, { 136, 33 } },
          { { 0, 71 }, { 16, 71 }, { 32, 71 }, { 48, 71 }, { 64, 71 }, { 80, 71 }, { 96, 71 }, { 102, 71 }, { 118, 71 }, { 134, 71 },
            { 150, 71 }, { 166, 71 } }, { { 72, 36 }, { 116, 36 } }, { { 4, 36 } }, { { 27, 86 }, { 108, 86 }, { 46, 90 }, { 127, 90 } } },
        { { { 0, 3 }, { 85, 3 }, { 170, 3 } }, { { 0, 25 }, { 51, 26 }, { 102, 25 }, { 153, 25 } },
          { { 0, 95 }, { 32, 95 }, { 64, 95 }, { 96, 95 }, { 128, 95 }, { 160, 95 } }, { { 6, 72 }, { 74, 68 } },
          { { 52, 71 }, { 121, 73 }, { 114, 72 } }, { { 142, 64 } }, { { 33, 77 }, { 85, 13 }, { 120, 3 }, { 163, 78 } },
          { { 31, 75 }, { 83, 11 }, { 118, 1 }, { 161, 76 } }, { { 13, 3 }, { 21, 10 }, { 41, 58 }, { 82, 78 }, { 152, 58 } },
          { { 11, 1 }, { 19, 8 }, { 39, 56 }, { 80, 76 }, { 151, 56 } }, { { 5, 75 }, { 47, 70 }, { 54, 4 }, { 147, 69 } },
          { { 3, 74 }, { 45, 68 }, { 52, 2 }, { 145, 67 } } } };
    // Width of each layer image, used only to decide whether a copy is on screen.
    short[][] layerWidths = { 
        { 37, 34, 56, 32, 29, 32, 14, 14, 30, 22, 14 }, { 36, 35, 16, 60, 61, 26 }, { 85, 51, 32, 22, 21, 28, 5, 9, 5, 9, 5, 9 } };
    // Layers below the first bound scroll at 1/6 speed, up to the second bound at 1/3, the rest at full speed.
    short[][] layerBounds = { 
        { 3, 4 }, { 2, 2 }, { 1, 2 } };
    // Layers that may skip drawing on ticks where the player's counter is 1.
    short[][] flickerLayers = { { 9 }, { 1 }, { 7, 9, 11 } };
    // Colours of the sky bands, top to bottom, per stage.
    int[][] skyColors = { 
        { 10092543, 3355443 }, { 16750950, 16764006, 11636302, 9794875, 7821867, 16771784 }, { 13311, 3381759, 13434879, 16777215 } };
    // Band edges in pixels below the field top; band i runs from entry i to entry i + 1, so each
    // row has one more entry than the matching colour row. Stage 0's two bands cover 0 to 64 and
    // 64 to 128.
    int[][] skyBands = { 
        { 0, 64, 128 }, { 0, 3, 32, 62, 65, 70, 128 }, { 0, 32, 64, 96, 128 } };
    // ARGB colour of the static lines for each fighter's super combo, indexed by fighter slot.
    int[] superColors = { -1426574040, -1426063616, -1434958849, -1429877254, -1438275850, -1426128896 };
    // Camera first, so the background and both fighters use the same scrollX this tick.
    updateCamera(this.playerIndex);
    updateCamera(this.cpuIndex);
    fillBackground(0);
    // During a super combo only static lines are drawn behind the fighters, in the colour of
    // whichever fighter is running the super, the player being checked first.
    if (this.fighterStats[this.playerIndex][7] == 1 || this.fighterStats[this.cpuIndex][7] == 1) {
      fillBackground(0);
      drawStatic(superColors[(this.fighterStats[this.playerIndex][7] == 1) ? this.playerIndex : this.cpuIndex]);
      return;
    } 
    // Move 12 is the KO fall started by checkRoundEnd(); on its even frames the field gets a solid
    // fill instead of the stage.
    if (this.fighterStats[this.playerIndex][2] == 12 && modulo(this.fighterStats[this.playerIndex][3], 2) == 0 || this.fighterStats[this.cpuIndex][2] == 12 && modulo(this.fighterStats[this.cpuIndex][3], 2) == 0) {
      this.graphics.setColor(16777215);
      this.graphics.fillRect(0, 47, 176, 128);
      return;
    } 
    // Stages 3 and 4 reuse the graphics of stages 0 and 1.
    int stage = modulo(this.stageIndex, 3);
    this.graphics.setClip(0, 47, 176, 128);
    for (short band = 0; band < skyColors[stage].length; band++) {
      this.graphics.setColor(skyColors[stage][band]);
      this.graphics.fillRect(0, 47 + skyBands[stage][band], 176, skyBands[stage][band + 1] - skyBands[stage][band]);
    } 
    this.graphics.setClip(0, 47, 176, 128);
    // Layer order is draw order, so later layers overlap earlier ones.
    for (short layer = 0; layer < this.stageImages.length; layer++) {
      if (layer < layerBounds[stage][0]) {
        for (short item = 0; item < layerPositions[stage][layer].length; item++) {
          for (short tile = 0; tile < 2; tile++) {
            // A copy is drawn only when its left or right edge lies strictly between 0 and 176.
            // The slow layers shift by scrollX / 6 and repeat over two tiles, so at scrollX -528
            // they shift 88 pixels.
            if ((this.scrollX / 6 + tile * 176 + layerPositions[stage][layer][item][0] < 176 && this.scrollX / 6 + tile * 176 + layerPositions[stage][layer][item][0] > 0) || (this.scrollX / 6 + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] < 176 && this.scrollX / 6 + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] > 0))
              this.graphics.drawImage(this.stageImages[layer], this.scrollX / 6 + tile * 176 + layerPositions[stage][layer][item][0], 47 + layerPositions[stage][layer][item][1], Graphics.LEFT | Graphics.TOP); 
          } 
        } 
      } else if (layer > layerBounds[stage][1]) {
        for (short item = 0; item < layerPositions[stage][layer].length; item++) {
          for (short tile = 0; tile < 4; tile++) {
            for (short flicker = 0; flicker < flickerLayers[stage].length; flicker++) {
              // On a flicker layer, when the player's counter is 1 and a 1-in-4 roll hits, the
              // method returns, leaving this layer's remaining copies and all later layers undrawn
              // for this tick.
              if (layer == flickerLayers[stage][flicker] && this.fighterStats[this.playerIndex][10] == 1 && randomInt(4) == 1)
                return; 
            } 
            // Full-speed layers move with scrollX and repeat over four tiles, covering the
            // 704-pixel world.
            if ((this.scrollX + tile * 176 + layerPositions[stage][layer][item][0] < 176 && this.scrollX + tile * 176 + layerPositions[stage][layer][item][0] > 0) || (this.scrollX + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] < 176 && this.scrollX + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] > 0))
              this.graphics.drawImage(this.stageImages[layer], this.scrollX + tile * 176 + layerPositions[stage][layer][item][0], 47 + layerPositions[stage][layer][item][1], Graphics.LEFT | Graphics.TOP); 
          } 
        } 
      } else {
        for (short item = 0; item < layerPositions[stage][layer].length; item++) {
          for (short tile = 0; tile < 2; tile++) {
            // Middle layers shift by scrollX / 3 across two tiles.
            if ((this.scrollX / 3 + tile * 176 + layerPositions[stage][layer][item][0] < 176 && this.scrollX / 3 + tile * 176 + layerPositions[stage][layer][item][0] > 0) || (this.scrollX / 3 + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] < 176 && this.scrollX / 3 + tile * 176 + layerPositions[stage][layer][item][0] + layerWidths[stage][layer] > 0))
              this.graphics.drawImage(this.stageImages[layer], this.scrollX / 3 + tile * 176 + layerPositions[stage][layer][item][0], 47 + layerPositions[stage][layer][item][1], Graphics.LEFT | Graphics.TOP); 
          } 
        } 
      } 
    } 
  }
  
  /**
   * Keeps the camera on the action and the fighter inside the world. A fighter's x is its left
   * edge when facing 0 and its right edge when mirrored, which is why each test picks a different
   * edge by facing. drawStage() calls it for both fighters on every painted fight tick.
   */
  protected void updateCamera(short fighter) {
    // If the player is entirely off screen on either side, the camera moves 4 pixels toward it.
    if (fighter == this.playerIndex && this.fighterStats[fighter][0] + this.scrollX < 0)
      this.scrollX += scrollStep; 
    if (fighter == this.playerIndex && this.fighterStats[fighter][0] + this.scrollX > 176)
      this.scrollX -= scrollStep; 
    // Leading edge past the right of the screen: scroll 2 pixels left, or at the world's end pin
    // scrollX to -528 and set the fighter against the right world edge. Facing 0 at x 600 with
    // width 40 and scrollX -400 gives 240 > 176, so scrollX becomes -402.
    if (((this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.fighterStats[fighter][4] + this.scrollX) : (this.fighterStats[fighter][0] + this.scrollX)) > 176) {
      if (this.scrollX <= -526) {
        this.scrollX = -528;
        this.fighterStats[fighter][0] = (this.fighterStats[fighter][6] == 0) ? (short)(worldWidth - this.fighterStats[fighter][4]) : worldWidth;
      } else {
        this.scrollX -= 2;
      } 
    } else if (((this.fighterStats[fighter][6] == 0) ? (this.scrollX + this.fighterStats[fighter][0]) : (this.scrollX - this.fighterStats[fighter][4] + this.fighterStats[fighter][0])) <= 0) {
      // Mirror case for the left side: scroll 2 pixels right, or at scrollX 0 pin it there and set
      // the fighter against the left world edge.
      if (this.scrollX >= 0) {
        this.scrollX = 0;
        this.fighterStats[fighter][0] = (this.fighterStats[fighter][6] == 0) ? 0 : (short)this.fighterStats[fighter][4];
      } else {
        this.scrollX += 2;
      } 
    } 
    // Finally clamp x to the world by the anchor rule, 0 to 704 minus width when facing 0 and
    // width to 704 when mirrored, and clamp scrollX at 0 when facing 0 and at -528 when mirrored.
    if (this.fighterStats[fighter][6] == 0) {
      if (this.fighterStats[fighter][0] <= 0) {
        this.fighterStats[fighter][0] = 0;
      } else if (this.fighterStats[fighter][0] >= worldWidth - this.fighterStats[fighter][4]) {
        this.fighterStats[fighter][0] = (short)(worldWidth - this.fighterStats[fighter][4]);
      } 
      if (this.scrollX >= 0)
        this.scrollX = 0; 
    } else {
      if (this.fighterStats[fighter][0] <= this.fighterStats[fighter][4]) {
        this.fighterStats[fighter][0] = this.fighterStats[fighter][4];
      } else if (this.fighterStats[fighter][0] >= worldWidth) {
        this.fighterStats[fighter][0] = worldWidth;
      } 
      if (this.scrollX <= -528)
        this.scrollX = -528; 
    } 
  }
  
  /**
   * Advances one fighter by one animation frame and draws it. It wraps up a finished move, moves
   * the fighter by the frame's offsets and clamps it, handles landing, swaps facing when the
   * fighters cross, draws the shadow, sprite and any special-move projectile, plays sounds, and
   * steps the super combo sequence. Only the player and opponent slots have tables, so it must be
   * called with one of them.
   */
  protected void updateFighter(short fighter) {
    // Horizontal step per jump frame for each fighter, applied in the world direction given by
    // slot 23 rather than by facing.
    short[][] dashSteps = { 
        { 6, 6, 8, 8, 9, 8, 8, 6, 6 }, { 5, 5, 7, 7, 9, 7, 7, 5, 5 }, { 5, 5, 7, 7, 9, 7, 7, 5, 5 }, { 5, 5, 7, 7, 9, 7, 7, 5, 5 }, { 5, 5, 7, 7, 9, 7, 7, 5, 5 }, { 
          5, 5, 7, 7, 9, 7, 7, 5, 5 } };
    // +1 when facing 0, toward larger x; -1 when mirrored.
    int direction = (this.fighterStats[fighter][6] == 0) ? 1 : -1;
    short opponent = opponentIndex(fighter);
    // Slot 3 was pushed past the end on the previous call; this is where a finished move is
    // wrapped up.
    if (this.fighterStats[fighter][3] >= this.moveFrames[fighter][this.fighterStats[fighter][2]].length)
      if (this.fighterStats[fighter][2] == 12) {
        // The KO fall holds its last frame, enters phase 2 so drawRoundBanner() shows the outcome,
        // and restores the normal tick length.
        this.phase = 2;
        this.frameDelay = 80;
        this.fighterStats[fighter][3] = this.moveFrames[fighter][this.fighterStats[fighter][2]].length - 1;
      } else {
        // Ending a one-frame walk copies its dx into frame 0 of the idle row, so the idle frame
        // that follows keeps moving the same way; any other move resets it to 0. This writes into
        // the tables loadMoveTables() built for this fight.
        if (this.fighterStats[fighter][2] == 1) {
          this.moveOffsets[fighter][0][0][0] = this.moveOffsets[fighter][1][0][0];
        } else if (this.fighterStats[fighter][2] == 2) {
          this.moveOffsets[fighter][0][0][0] = this.moveOffsets[fighter][2][0][0];
        } else {
          this.moveOffsets[fighter][0][0][0] = 0;
        } 
        this.fighterStats[fighter][3] = 0;
        this.fighterStats[fighter][2] = 0;
        // Back to idle: 500000 marks no attack for the priority test in resolveCollisions(), the
        // jump direction is cleared and the attack box removed.
        this.fighterStats[fighter][13] = 500000;
        this.fighterStats[fighter][23] = 0;
        setAttackBox(fighter, 0, 0, 0, 0, 0);
      }  
    // Width and height come from the current frame's sprite, so body boxes and anchors follow the
    // animation.
    this.fighterStats[fighter][4] = (short)this.fighterSprites[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]]].getWidth();
    this.fighterStats[fighter][5] = (short)this.fighterSprites[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]]].getHeight();
    // Moves 4 and up move by dx in the facing direction; idle and walking (0 to 2) use dx as a
    // world offset, so walk move 1 (dx -4 or -5) goes left and move 2 goes right whatever the
    // facing.
    if (this.fighterStats[fighter][2] >= 4) {
      this.fighterStats[fighter][0] = this.fighterStats[fighter][0] + this.moveOffsets[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]][0] * direction;
    } else if (this.fighterStats[fighter][2] == 3) {
      // Jumps take their horizontal step from dashSteps: 1 moves right and 2 moves left, while 0
      // and the AI's value 3 move neither way. Fighter 0 on frame 4 moves 9 pixels.
      switch (this.fighterStats[fighter][23]) {
        case 1:
          this.fighterStats[fighter][0] = this.fighterStats[fighter][0] + dashSteps[fighter][this.fighterStats[fighter][3]];
          break;
        case 2:
          this.fighterStats[fighter][0] = this.fighterStats[fighter][0] - dashSteps[fighter][this.fighterStats[fighter][3]];
          break;
      } 
    } else {
      this.fighterStats[fighter][0] = this.fighterStats[fighter][0] + this.moveOffsets[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]][0];
    } 
    if (this.fighterStats[fighter][6] == 0) {
      // Facing 0, x is kept between 0 and 704 minus the opponent's width; mirrored, x is kept at
      // least its own width plus the opponent's.
      this.fighterStats[fighter][0] = (this.fighterStats[fighter][0] <= 0) ? 0 : ((this.fighterStats[fighter][0] >= worldWidth - this.fighterStats[opponent][4]) ? (short)(worldWidth - this.fighterStats[opponent][4]) : (short)this.fighterStats[fighter][0]);
    } else {
      this.fighterStats[fighter][0] = (this.fighterStats[fighter][0] <= this.fighterStats[fighter][4] + this.fighterStats[opponent][4]) ? (short)(this.fighterStats[fighter][4] + this.fighterStats[opponent][4]) : (short)this.fighterStats[fighter][0];
    } 
    // Vertical offsets accumulate, so a jump's dy list rises and falls back; the checks below snap
    // y to the ground on landing frames.
    this.fighterStats[fighter][1] = this.fighterStats[fighter][1] + this.moveOffsets[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]][1];
    // The last jump frame, frame length - 8 of moves 11 and 12, and any idle frame put the feet
    // back on groundLine.
    if (this.fighterStats[fighter][2] == 3 && this.fighterStats[fighter][3] == this.moveFrames[fighter][this.fighterStats[fighter][2]].length - 1)
      this.fighterStats[fighter][1] = this.groundLine; 
    if (this.fighterStats[fighter][2] == 11 && this.fighterStats[fighter][3] == this.moveFrames[fighter][this.fighterStats[fighter][2]].length - 8)
      this.fighterStats[fighter][1] = this.groundLine; 
    if (this.fighterStats[fighter][2] == 12 && this.fighterStats[fighter][3] == this.moveFrames[fighter][this.fighterStats[fighter][2]].length - 8)
      this.fighterStats[fighter][1] = this.groundLine; 
    if (this.fighterStats[fighter][2] == 0)
      this.fighterStats[fighter][1] = this.groundLine; 
    // Swap facing when the fighters cross each other.
    if (this.fighterStats[fighter][2] <= 3 && this.fighterStats[opponent][2] <= 3 && ((this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.fighterStats[fighter][4] / 2) : (this.fighterStats[fighter][0] - this.fighterStats[fighter][4] / 2)) > ((this.fighterStats[opponent][6] == 0) ? (this.fighterStats[opponent][0] + this.fighterStats[opponent][4] / 2) : (this.fighterStats[opponent][0] - this.fighterStats[opponent][4] / 2)) && this.fighterStats[fighter][6] == 0) {
      // Crossing over: the fighter facing 0 turns to mirrored and the other turns to 0. Because
      // the anchor switches between left and right edge, each x is shifted by that fighter's width
      // so neither sprite jumps on screen.
      this.fighterStats[fighter][6] = flipFlag;
      this.fighterStats[fighter][0] = this.fighterStats[fighter][0] + this.fighterStats[fighter][4];
      this.fighterStats[opponent][6] = 0;
      this.fighterStats[opponent][0] = this.fighterStats[opponent][0] - this.fighterStats[opponent][4];
      // direction is recomputed so the shadow and projectile below use the new facing.
      direction = (this.fighterStats[fighter][6] == 0) ? 1 : -1;
    } 
    this.graphics.setColor(6710886);
    // Shadow: an 18 by 8 ellipse on the ground line, centred under the sprite, which extends width
    // pixels from x in the facing direction.
    this.graphics.fillArc(this.fighterStats[fighter][0] + this.scrollX + direction * this.fighterStats[fighter][4] / 2 - 9, this.groundLine - 4, 18, 8, 0, 360);
    this.graphics.setClip(0, 47, 176, 176);
    // The sprite is anchored bottom-left at x when facing 0 and bottom-right when mirrored, with
    // the same facing value passed as the flip transform.
    this.directGraphics.drawImage(this.fighterSprites[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][this.fighterStats[fighter][3]]], this.fighterStats[fighter][0] + this.scrollX, this.fighterStats[fighter][1], ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
    // Slot 22 is set when a move starts and cleared once its projectile has connected, so a
    // projectile is drawn and given an attack box only until it hits. The cases below go by
    // fighter slot and move; slots 1 and 5 set no attack box here.
    if (this.fighterStats[fighter][22] == 1)
      switch (fighter) {
        case 0:
          switch (this.fighterStats[fighter][2]) {
            case 6:
              if (this.fighterStats[fighter][3] > 1) {
                // Fighter 0's projectile starts from the front of the sprite and travels 14 pixels
                // per frame from frame 2 on: at frame 4 it is width + 14 pixels ahead of x.
                this.directGraphics.drawImage(this.fighterSprites[fighter][14], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 3)), this.fighterStats[fighter][1] - 12, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                // The attack box is stored in screen coordinates, with scrollX included, the same
                // space resolveCollisions() uses for body boxes; when mirrored, its left edge is
                // the right-anchored draw position minus the image width.
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 3))) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 3)) - this.fighterSprites[fighter][14].getWidth()), this.fighterStats[fighter][1] - 12 - this.fighterSprites[fighter][14].getHeight(), this.fighterSprites[fighter][14].getWidth(), this.fighterSprites[fighter][14].getHeight());
              } else {
                // Frames 0 and 1 show a charging flash instead; a size of 2 * (frame + 1) is
                // capped by drawHitFlash() to a radius of 20.
                drawHitFlash(this.fighterStats[fighter][0] + this.scrollX + direction * 10, this.fighterStats[fighter][1] - 16, 2 * (this.fighterStats[fighter][3] + 1), -510680, (byte)0);
              } 
              // playWeav() is called once per move, on frame 5.
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
          } 
          break;
        case 2:
          switch (this.fighterStats[fighter][2]) {
            case 6:
              if (this.fighterStats[fighter][3] > 1) {
                // Fighter 2's projectile alternates between sprites 13 and 14 with the frame's
                // parity.
                this.directGraphics.drawImage(this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 2)), this.fighterStats[fighter][1] - 12, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 2))) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 14 * (this.fighterStats[fighter][3] - 2)) - this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getWidth()), this.fighterStats[fighter][1] - 12 - this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getHeight(), this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getWidth(), this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getHeight());
              } 
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
            case 7:
              if (this.fighterStats[fighter][3] > 1) {
                // Move 7's overlay stays at width - 18 ahead of x instead of travelling.
                this.directGraphics.drawImage(this.fighterSprites[fighter][15], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] - 18), this.fighterStats[fighter][1] - 10, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] - 18)) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] - 18) - this.fighterSprites[fighter][15].getWidth()), this.fighterStats[fighter][1] - 10 - this.fighterSprites[fighter][15].getHeight(), this.fighterSprites[fighter][15].getWidth(), this.fighterSprites[fighter][15].getHeight());
              } 
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
            case 8:
              if (this.fighterStats[fighter][3] > 1) {
                // Move 8 travels 24 pixels per frame, faster than move 6's 14.
                this.directGraphics.drawImage(this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 24 * (this.fighterStats[fighter][3] - 2)), this.fighterStats[fighter][1] - 12, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 24 * (this.fighterStats[fighter][3] - 2))) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + 24 * (this.fighterStats[fighter][3] - 2)) - this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getWidth()), this.fighterStats[fighter][1] - 12 - this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getHeight(), this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getWidth(), this.fighterSprites[fighter][13 + modulo(this.fighterStats[fighter][3], 2)].getHeight());
              } else {
                drawHitFlash(this.fighterStats[fighter][0] + this.scrollX + direction * 10, this.fighterStats[fighter][1] - 16, 2 * (this.fighterStats[fighter][3] + 1), -510680, (byte)0);
              } 
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
          } 
          break;
        case 3:
          switch (this.fighterStats[fighter][2]) {
            case 6:
              if (this.fighterStats[fighter][3] < 2) {
                // Fighter 3 flashes on frames 0 and 1; both parities of the tick counter give
                // sizes of 1 or 2, which drawHitFlash() draws at radius 20.
                drawHitFlash(this.fighterStats[fighter][0] + this.scrollX + direction * 5, this.fighterStats[fighter][1] - 19, modulo(this.fighterStats[fighter][10], 2) + 1, -1, (byte)0);
              } else {
                // From frame 2 the image travels 12 pixels per frame from the front of the sprite.
                this.directGraphics.drawImage(this.fighterSprites[fighter][15], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + (this.fighterStats[fighter][3] - 2) * 12), this.fighterStats[fighter][1] - 10, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + this.fighterStats[fighter][3] * 7)) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + this.fighterStats[fighter][3] * 7) - this.fighterSprites[fighter][15].getWidth()), this.fighterStats[fighter][1] - 10 - this.fighterSprites[fighter][15].getHeight(), this.fighterSprites[fighter][15].getWidth(), this.fighterSprites[fighter][15].getHeight());
              } 
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
          } 
          break;
        case 4:
          switch (this.fighterStats[fighter][2]) {
            case 6:
              if (this.fighterStats[fighter][3] < 2) {
                // Fighter 4's flash takes size 0 or 1 from the tick counter's parity, so it
                // alternates between radius 10 and 20.
                drawHitFlash(this.fighterStats[fighter][0] + this.scrollX + direction * 5, this.fighterStats[fighter][1] - 19, modulo(this.fighterStats[fighter][10], 2), -1, (byte)0);
              } else {
                // The image travels 8 pixels per frame from the front of the sprite.
                this.directGraphics.drawImage(this.fighterSprites[fighter][15], this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + this.fighterStats[fighter][3] * 8), this.fighterStats[fighter][1] - 6, ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                setAttackBox(fighter, 1, (this.fighterStats[fighter][6] == 0) ? (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + (this.fighterStats[fighter][3] - 2) * 12)) : (this.fighterStats[fighter][0] + this.scrollX + direction * (this.fighterStats[fighter][4] + (this.fighterStats[fighter][3] - 2) * 12) - this.fighterSprites[fighter][15].getWidth()), this.fighterStats[fighter][1] - 6 - this.fighterSprites[fighter][15].getHeight(), this.fighterSprites[fighter][15].getWidth(), this.fighterSprites[fighter][15].getHeight());
              } 
              if (!this.soundOff)
                if (this.fighterStats[fighter][3] == 5) {
                  this.sound.stopAll();
                  this.sound.playWeav();
                }  
              break;
          } 
          break;
        case 5:
          switch (this.fighterStats[fighter][2]) {
            case 8:
              if (this.fighterStats[fighter][3] > 6) {
                // Fighter 5's move 8 overlays sprite 12 just ahead of the body from frame 7 on,
                // with its sound on frame 7.
                this.directGraphics.drawImage(this.fighterSprites[fighter][12], this.fighterStats[fighter][0] + this.scrollX + direction * 8, this.fighterStats[fighter][1], ((this.fighterStats[fighter][6] == 0) ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, this.fighterStats[fighter][6]);
                if (!this.soundOff)
                  if (this.fighterStats[fighter][3] == 7) {
                    this.sound.stopAll();
                    this.sound.playWeav();
                  }  
              } 
              break;
          } 
          break;
      }  
    // Moves 11 and 12 (10 is not greater than 10) play the impact sound on frames 5 and 9, and a
    // jump plays it on its landing frame 8.
    if (this.fighterStats[fighter][2] > 10 && (this.fighterStats[fighter][3] == 5 || this.fighterStats[fighter][3] == 9) && !this.soundOff) {
      this.sound.stopAll();
      this.sound.playBreak();
    } 
    if (this.fighterStats[fighter][2] == 3 && this.fighterStats[fighter][3] == 8 && !this.soundOff) {
      this.sound.stopAll();
      this.sound.playBreak();
    } 
    // The frame advances after drawing, so an overrun is caught at the top of the next call.
    this.fighterStats[fighter][3] = this.fighterStats[fighter][3] + 1;
    // During a super combo the attacker is placed in front of the opponent on every tick, and
    // whenever a move finishes the next one from superSequence starts with its hit re-armed. After
    // the last entry the super ends, the x saved in slot 9 is restored and the opponent is knocked
    // down with move 11.
    if (this.fighterStats[fighter][7] == 1) {
      // Move sequence played during a super combo.
      short[][] superSequence = { { 0, 6, 5, 5, 4, 4, 7, 8 }, { 0, 5, 5, 4, 6, 4, 7, 8 }, { 0, 5, 5, 4, 6, 7, 4, 8 }, { 0, 6, 5, 4, 6, 7, 4, 5 }, { 0, 7, 5, 5, 6, 7, 5, 4 }, { 0, 4, 4, 6, 6, 6, 7, 4 } };
      // Stands one and a half opponent widths back on its own side: with an opponent 40 wide that
      // is 80 - 20 = 60 pixels.
      this.fighterStats[fighter][0] = (short)(this.fighterStats[opponent][0] - direction * (this.fighterStats[opponent][4] * 2 - this.fighterStats[opponent][4] / 2));
      // This runs right after the increment, so it takes over before the next call's end-of-move
      // check would return the fighter to idle.
      if (this.fighterStats[fighter][3] == this.moveFrames[fighter][this.fighterStats[fighter][2]].length) {
        this.fighterStats[fighter][3] = 0;
        this.fighterStats[fighter][19] = 0;
        this.fighterStats[fighter][22] = 1;
        this.fighterStats[fighter][8] = this.fighterStats[fighter][8] + 1;
        // The super begins on entry 0, the idle move still running when it started, then plays
        // entries 1 to 7, and ends when slot 8 reaches 8.
        if (this.fighterStats[fighter][8] == superSequence[fighter].length) {
          this.fighterStats[fighter][7] = 0;
          this.fighterStats[fighter][8] = 0;
          this.fighterStats[fighter][2] = 0;
          this.fighterStats[fighter][0] = this.fighterStats[fighter][9];
          this.fighterStats[fighter][19] = 0;
          this.fighterStats[opponent][2] = 11;
          this.fighterStats[opponent][3] = 0;
        } else {
          this.fighterStats[fighter][2] = superSequence[fighter][this.fighterStats[fighter][8]];
        } 
      } 
    } 
  }
  
  /**
   * Draws the spark or block burst for a contact resolved this tick, then clears the request in
   * slot 20 (1 hit landed, 2 blocked). A projectile contact is drawn at the centre of its attack
   * box and also removes the projectile; a body contact is drawn at the leading edge of the
   * striking part listed for the sprite frame.
   */
  protected void drawHitEffect(short fighter) {
    // Per sprite frame: x, y, width, height of the striking part.
    short[][][] hitBoxes = { 
        { 
          { 0, 0, 0, 0 }, { 31, 2, 16, 15 }, { 19, 3, 13, 11 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, 
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 26, 4, 20, 17 }, { 6, 0, 13, 24 }, { 0, 0, 0, 0 }, { 28, 0, 18, 26 }, 
          { 20, 9, 18, 22 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 } }, { 
          { 0, 0, 0, 0 }, { 35, 4, 17, 17 }, { 33, 0, 17, 16 }, { 30, 12, 18, 20 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, 
          { 21, 17, 16, 15 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 48, 21 }, { 0, 0, 54, 28 } }, { 
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 28, 1, 19, 18 }, 
          { 0, 0, 0, 0 }, { 0, 0, 38, 29 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 33, 14, 17, 17 }, { 0, 0, 0, 0 }, 
          { 0, 0, 0, 0 }, { 0, 0, 48, 10 }, { 0, 0, 48, 10 }, { 0, 0, 53, 58 } }, { 
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, 
          { 29, 6, 16, 23 }, { 0, 8, 15, 24 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 33, 6, 11, 12 }, { 0, 0, 0, 0 }, 
          { 24, 10, 10, 10 }, { 22, 9, 12, 13 }, { 14, 0, 16, 17 } }, { 
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 37, 6, 16, 14 }, { 0, 0, 35, 12 }, { 0, 0, 25, 8 }, 
          { 23, 18, 12, 12 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 31, 6, 14, 12 }, { 21, 20, 21, 16 }, 
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 16, 13 } }, { 
          { 0, 0, 0, 0 }, { 34, 0, 18, 19 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 54, 22 }, { 0, 0, 0, 0 }, 
          { 0, 0, 0, 0 }, { 29, 0, 26, 22 }, { 23, 0, 31, 28 }, { 3, 26, 20, 17 }, { 18, 15, 18, 21 }, { 0, 0, 0, 0 }, 
          { 0, 0, 0, 0 } } };
    // +1 when facing 0, -1 when mirrored, as in updateFighter().
    int direction = (this.fighterStats[fighter][6] == 0) ? 1 : -1;
    // updateFighter() has already advanced slot 3 this tick, so the frame that was shown is one
    // less, floored at 0.
    int frame = (this.fighterStats[fighter][3] - 1 < 0) ? 0 : (this.fighterStats[fighter][3] - 1);
    this.graphics.setClip(0, 0, 176, 208);
    // Slot 14 set means the contact came from the attack box; clearing slots 14 and 22 removes the
    // box and stops the projectile being drawn.
    if (this.fighterStats[fighter][14] == 1) {
      if (this.fighterStats[fighter][20] == 1) {
        // Box centre: x + width / 2 and y + height / 2 of the stored screen rectangle.
        drawHitFlash(this.fighterStats[fighter][15] + this.fighterStats[fighter][17] / 2, this.fighterStats[fighter][16] + this.fighterStats[fighter][18] / 2, 1, -331090, (byte)1);
      } else if (this.fighterStats[fighter][20] == 2) {
        drawBurst(this.fighterStats[fighter][15] + this.fighterStats[fighter][17] / 2, this.fighterStats[fighter][16] + this.fighterStats[fighter][18] / 2, -331090);
      } 
      this.fighterStats[fighter][14] = 0;
      this.fighterStats[fighter][22] = 0;
    } else if (hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][3] != 0) {
      // A zero height means that sprite frame has no striking part, so nothing is drawn. The point
      // is direction * (part x + part width) from the anchor, the far edge of the part, and half
      // its height below its top, which is y - sprite height + part y.
      if (this.fighterStats[fighter][20] == 1) {
        drawHitFlash(this.scrollX + this.fighterStats[fighter][0] + direction * hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][0] + direction * hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][2], this.fighterStats[fighter][1] - this.fighterStats[fighter][5] + hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][1] + hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][3] / 2, 1, -1, (byte)1);
      } else if (this.fighterStats[fighter][20] == 2) {
        drawBurst(this.scrollX + this.fighterStats[fighter][0] + direction * hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][0] + direction * hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][2], this.fighterStats[fighter][1] - this.fighterStats[fighter][5] + hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][1] + hitBoxes[fighter][this.moveFrames[fighter][this.fighterStats[fighter][2]][frame]][3] / 2, 1717986918);
      } 
    } 
    // Cleared on every call, so an effect shows for one tick only.
    this.fighterStats[fighter][20] = 0;
  }
  
  /**
   * Mode 0 fills a circle of radius 10 * min(size + 1, 2), so size 0 gives radius 10 and any
   * larger size gives 20; mode 1 plays the hit sound and draws HUD image 7 centred on the point.
   */
  protected void drawHitFlash(int x, int y, int size, int color, byte mode) {
    if (mode == 0) {
      this.graphics.setColor(color);
      this.graphics.fillArc(x - ((size + 1 > 2) ? 2 : (size + 1)) * 10, y - ((size + 1 > 2) ? 2 : (size + 1)) * 10, ((size + 1 > 2) ? 2 : (size + 1)) * 20, ((size + 1 > 2) ? 2 : (size + 1)) * 20, 0, 360);
    } else {
      if (!this.soundOff) {
        this.sound.stopAll();
        this.sound.playBeat();
      } 
      this.graphics.drawImage(this.hudIcons[7], x, y, Graphics.HCENTER | Graphics.VCENTER);
    } 
  }
  
  /**
   * Six random horizontal lines across the fight field for the super combo: x from -3 to 4, y from
   * 47 to 174, width 168 to 183, and height 1 because randomInt(1) is always 0.
   */
  protected void drawStatic(int color) {
    this.directGraphics.setARGBColor(color);
    for (short s = 0; s < 6; s++) {
      int x = 4 - randomInt(8);
      int y = 47 + randomInt(128);
      int width = 168 + randomInt(16);
      int height = 1 + randomInt(1);
      this.graphics.fillRect(x, y, width, height);
    } 
  }
  
  /**
   * Block effect: a 12 by 18 ellipse around the point in the given ARGB colour, with the block
   * sound.
   */
  protected void drawBurst(int x, int y, int color) {
    this.graphics.setClip(0, 0, 176, 208);
    this.directGraphics.setARGBColor(color);
    this.graphics.fillArc(x - 6, y - 8, 12, 18, 0, 360);
    if (!this.soundOff) {
      this.sound.stopAll();
      this.sound.playBulwalk();
    } 
  }
  
  /**
   * Fight HUD: health bars with a trailing strip for recent damage, super meters in three
   * segments, faces, round-win markers, the clock and the MENU and PAUSE labels. It also decays
   * the trailing damage by one point per painted tick.
   */
  protected void drawHud() {
    this.graphics.setClip(0, 0, 176, 208);
    // Slot 21 holds damage recently taken; it shrinks by 1 per tick and stops at 0.
    this.fighterStats[this.playerIndex][21] = this.fighterStats[this.playerIndex][21] - 1;
    this.fighterStats[this.playerIndex][21] = (this.fighterStats[this.playerIndex][21] <= 0) ? 0 : this.fighterStats[this.playerIndex][21];
    this.fighterStats[this.cpuIndex][21] = this.fighterStats[this.cpuIndex][21] - 1;
    this.fighterStats[this.cpuIndex][21] = (this.fighterStats[this.cpuIndex][21] <= 0) ? 0 : this.fighterStats[this.cpuIndex][21];
    int hpWidth = 77;
    int hpHeight = 7;
    int hpX = 0;
    int hpY = 32;
    int cpuHpWidth = 77;
    int cpuHpHeight = 7;
    int cpuHpX = 176 - cpuHpWidth - 1;
    int cpuHpY = 32;
    int meterWidth = 77;
    int meterHeight = 7;
    int meterX = 0;
    int meterY = 208 - meterHeight - 18;
    int cpuMeterWidth = 77;
    int cpuMeterHeight = 7;
    int cpuMeterX = 176 - cpuMeterWidth - 1;
    int cpuMeterY = 208 - cpuMeterHeight - 18;
    this.graphics.setColor(16777215);
    this.graphics.fillRect(hpX + 1, hpY + 1, hpWidth - 1, hpHeight - 1);
    this.graphics.fillRect(cpuHpX + 1, cpuHpY + 1, cpuHpWidth - 1, cpuHpHeight - 1);
    this.graphics.setColor(16711680);
    // The first bar spans health plus trailing damage and the bar drawn over it spans health
    // alone, so the difference shows as a shrinking strip. With health 70 and 10 trailing: 80 * 74
    // / 100 = 59 pixels, then 70 * 74 / 100 = 51.
    this.graphics.fillRect(hpX + 2, hpY + 2, (this.fighterStats[this.playerIndex][11] + this.fighterStats[this.playerIndex][21]) * (hpWidth - 3) / healthMax, hpHeight - 3);
    // The opponent's bars grow leftward from the right end, so their x is the right end minus the
    // filled width.
    this.graphics.fillRect(cpuHpX - 1 + cpuHpWidth - (this.fighterStats[this.cpuIndex][11] + this.fighterStats[this.cpuIndex][21]) * (cpuHpWidth - 3) / healthMax, cpuHpY + 2, (this.fighterStats[this.cpuIndex][11] + this.fighterStats[this.cpuIndex][21]) * (cpuHpWidth - 3) / healthMax, cpuHpHeight - 3);
    this.graphics.setColor(16776960);
    this.graphics.fillRect(hpX + 2, hpY + 2, this.fighterStats[this.playerIndex][11] * (hpWidth - 3) / healthMax, hpHeight - 3);
    this.graphics.fillRect(cpuHpX - 1 + cpuHpWidth - this.fighterStats[this.cpuIndex][11] * (cpuHpWidth - 3) / healthMax, cpuHpY + 2, this.fighterStats[this.cpuIndex][11] * (hpWidth - 3) / healthMax, cpuHpHeight - 3);
    this.graphics.setColor(10066329);
    this.graphics.drawRoundRect(hpX, hpY, hpWidth, hpHeight, 2, 2);
    this.graphics.drawRoundRect(cpuHpX, cpuHpY, cpuHpWidth, cpuHpHeight, 2, 2);
    this.graphics.drawImage(this.fontImages[1], 176 / 2, hpY - 15, Graphics.HCENTER | Graphics.TOP);
    this.graphics.setColor(16777215);
    this.graphics.fillRect(meterX + 1, meterY + 1, meterWidth - 1, meterHeight - 1);
    this.graphics.fillRect(cpuMeterX + 1, cpuMeterY + 1, cpuMeterWidth - 1, cpuMeterHeight - 1);
    this.graphics.setColor(4463580);
    // The meter is proportional over 74 pixels: 25 points gives 25 * 74 / 30 = 61 pixels.
    this.graphics.fillRect(meterX + 2, meterY + 2, this.fighterStats[this.playerIndex][12] * (meterWidth - 3) / meterMax, meterHeight - 3);
    this.graphics.fillRect(cpuMeterX + cpuMeterWidth - this.fighterStats[this.cpuIndex][12] * (cpuMeterWidth - 3) / meterMax - 1, cpuMeterY + 2, this.fighterStats[this.cpuIndex][12] * (cpuMeterWidth - 3) / meterMax, cpuMeterHeight - 3);
    this.graphics.setColor((this.fighterStats[this.playerIndex][10] == 1) ? 4463580 : 6750156);
    // Each complete 10 points is redrawn as a 24-pixel segment whose colour depends on whether the
    // player's tick counter is 1, so full segments blink; 25 points gives two segments.
    for (int s = 0; s < this.fighterStats[this.playerIndex][12] / 10; s++)
      this.graphics.fillRect(meterX + 2 + s * ((meterWidth - 3) / 3 + 1), meterY + 2, (meterWidth - 3) / 3, meterHeight - 3); 
    for (int s = 0; s < this.fighterStats[this.cpuIndex][12] / 10; s++)
      this.graphics.fillRect(cpuMeterX + cpuMeterWidth - s * ((cpuMeterWidth - 3) / 3 + 1) - ((cpuMeterWidth - 3) / 3 + 1), cpuMeterY + 2, (cpuMeterWidth - 3) / 3, cpuMeterHeight - 3); 
    this.graphics.setColor(16777215);
    // Divider lines at one and two thirds of each meter.
    this.graphics.drawLine(meterX + 2 + (meterWidth - 3) * 1 / 3, meterY + 2, meterX + 2 + (meterWidth - 3) * 1 / 3, meterY + 2 + meterHeight - 3);
    this.graphics.drawLine(meterX + 2 + (meterWidth - 3) * 2 / 3, meterY + 2, meterX + 2 + (meterWidth - 3) * 2 / 3, meterY + 2 + meterHeight - 3);
    this.graphics.drawLine(cpuMeterX + 2 + (cpuMeterWidth - 3) * 1 / 3, cpuMeterY + 2, cpuMeterX + 2 + (cpuMeterWidth - 3) * 1 / 3, cpuMeterY + 2 + cpuMeterHeight - 3);
    this.graphics.drawLine(cpuMeterX + 2 + (cpuMeterWidth - 3) * 2 / 3, cpuMeterY + 2, cpuMeterX + 2 + (cpuMeterWidth - 3) * 2 / 3, cpuMeterY + 2 + cpuMeterHeight - 3);
    this.graphics.setColor(10066329);
    this.graphics.drawRoundRect(meterX, meterY, meterWidth, meterHeight, 2, 2);
    this.graphics.drawRoundRect(cpuMeterX, cpuMeterY, cpuMeterWidth, cpuMeterHeight, 2, 2);
    this.graphics.drawImage(this.fontImages[2], 0, meterY - 2, Graphics.LEFT | Graphics.TOP);
    this.graphics.drawImage(this.fontImages[0], 0, hpY - 26, Graphics.LEFT | Graphics.TOP);
    // Faces from pack 11, the opponent's mirrored to face inward.
    this.directGraphics.drawImage(this.portraits[this.playerIndex], 2, (hpY - 18) / 2, Graphics.LEFT | Graphics.TOP, 0);
    this.directGraphics.drawImage(this.portraits[this.cpuIndex], 173, (cpuHpY - 18) / 2, Graphics.RIGHT | Graphics.TOP, flipFlag);
    this.graphics.setColor(16777215);
    this.graphics.drawRect(2, (hpY - 18) / 2, 18, 18);
    this.graphics.drawRect(155, (cpuHpY - 18) / 2, 18, 18);
    this.graphics.setColor(16711680);
    // One marker per round won, from slot 25, 9 pixels apart: rightward for the player, leftward
    // from x 131 for the opponent.
    for (int win = 0; win < this.fighterStats[this.playerIndex][25]; win++)
      this.graphics.fillRect(hpX + 18 + 22 + win * 9, (hpY + 18) / 2 - 6, 6, 6); 
    for (int win = 0; win < this.fighterStats[this.cpuIndex][25]; win++)
      this.graphics.fillRect(131 - win * 9, (cpuHpY + 18) / 2 - 6, 6, 6); 
    drawNumber(this.roundTimer, (this.roundTimer < 100) ? (176 / 2) : (176 / 2 + 4), hpY - 6);
    drawSoftKeys(3, 5);
  }
  
  /**
   * Pause menu over the frozen fight: all three items, then the selected one drawn again in a
   * second colour over itself.
   */
  protected void drawPauseMenu() {
    String[] items = { "Resume", "Main menu", "Exit" };
    this.directGraphics.setARGBColor(1728053247);
    this.graphics.fillRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
    this.graphics.setColor(16711680);
    this.graphics.drawRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
    this.graphics.setColor(16776960);
    for (short s = 0; s < items.length; s++)
      this.graphics.drawString(items[s], 176 / 2, 81 + s * 22, Graphics.HCENTER | Graphics.TOP); 
    this.graphics.setColor(16711680);
    this.graphics.drawString(items[this.menuCursor], 176 / 2, 81 + this.menuCursor * 22, Graphics.HCENTER | Graphics.TOP);
    this.graphics.setClip(0, 0, 176, 208);
    drawSoftKeys(1, 2);
  }
  
  /**
   * Pause notice, shown after the right soft key or when the canvas is hidden; only the right soft
   * key resumes.
   */
  protected void drawPausedScreen() {
    this.directGraphics.setARGBColor(1728053247);
    this.graphics.fillRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
    this.graphics.setColor(16711680);
    this.graphics.drawRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
    this.graphics.drawString("Pause\u2026", 176 / 2, 101, Graphics.HCENTER | Graphics.TOP);
    drawSoftKeys(0, 2);
  }
  
  /**
   * Draws a positive number right to left: the ones digit at x and each higher digit 7 pixels
   * further left, so 42 puts 2 at x and 4 at x - 7. Zero or a negative value draws nothing.
   */
  protected void drawNumber(int value, int x, int y) {
    for (byte digit = 0; value > 0; digit++) {
      this.graphics.drawImage(this.digitImages[(value >= 10) ? modulo(value, 10) : value], x - digit * 7, y, 0);
      value /= 10;
    } 
  }
  
  /**
   * Overlay driven by phase and frameCounter. Phase 0 counts 3, 2, 1 over 24 ticks and then starts
   * the fight phase and the clock. Phase 2 shows KO and the outcome, credits the round win, shows
   * the match result if someone has two wins, and calls startRound() at tick 48.
   */
  protected void drawRoundBanner() {
    switch (this.phase) {
      case 0:
        this.graphics.setClip(35 - 11, 70 - 11, 139 - 11, 127 - 23);
        this.directGraphics.setARGBColor(1728053247);
        this.graphics.fillRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
        this.graphics.setColor(16711680);
        this.graphics.drawRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
        this.graphics.drawString("Ready\u2026", 176 / 2, 105, Graphics.HCENTER | Graphics.BOTTOM);
        // 3 - frameCounter / 8: ticks 0 to 7 show 3, 8 to 15 show 2, and 16 to 23 show 1.
        this.graphics.drawString((3 - this.frameCounter / 8) + "", 176 / 2, 119, Graphics.HCENTER | Graphics.BOTTOM);
        this.graphics.setClip(0, 0, 176, 208);
        this.frameCounter++;
        if (this.frameCounter >= 24) {
          this.phase = 1;
          // The clock starts here, after the countdown, not when the round was set up.
          this.roundStartTime = currentTime();
          this.frameCounter = 0;
        } 
        return;
      case 2:
        break;
      default:
        return;
    } 
    // One two-line quote per fighter slot, shown for the match winner.
    String[][] quotes = { 
        { "  Hope for your kind co-", "nsideration next time." }, { "  Can't you fight a little", "better?" }, { "  Pal, I'm No.1 soldier,", "ya know?" }, { "  See my Rising-dragon", "Punch?" }, { "  Ho-ho, am I the stro-", "ngest woman?" }, { "  Go to hell! You can", "never bear my punches!" } };
    String[] names = { "Ein", "Taine", "Goo", "Ron", "Leigh", "Veer" };
    int portraitWidth = 32;
    int portraitHeight = 32;
    // Ticks 0 to 23 show the KO box.
    if (this.frameCounter < 24) {
      // checkRoundEnd() zeroes frameCounter before phase 2 begins, so tick 1 comes once per round
      // and the win is credited once, from the player's result in slot 24.
      if (this.frameCounter == 1)
        if (this.fighterStats[this.playerIndex][24] == 2) {
          this.fighterStats[this.cpuIndex][25] = this.fighterStats[this.cpuIndex][25] + 1;
        } else if (this.fighterStats[this.playerIndex][24] == 1) {
          this.fighterStats[this.playerIndex][25] = this.fighterStats[this.playerIndex][25] + 1;
        }  
      this.graphics.setClip(35 - 11, 70 - 11, 139 - 11, 127 - 23);
      this.directGraphics.setARGBColor(1728053247);
      this.graphics.fillRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
      this.graphics.setColor(16711680);
      this.graphics.drawRect(35 - 11, 70 - 11, 137 - 10, 125 - 22);
      this.graphics.drawString("KO", 176 / 2, 92, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.drawString((this.fighterStats[this.playerIndex][24] == 1) ? "You win!" : "You lose!", 176 / 2, 110, Graphics.HCENTER | Graphics.BOTTOM);
      this.graphics.setClip(0, 0, 176, 208);
    } else if (this.frameCounter > 36) {
      // From tick 37 the screen is cleared until the next round starts at tick 48.
      fillBackground(0);
    } else if (this.fighterStats[this.playerIndex][25] == 2 || this.fighterStats[this.cpuIndex][25] == 2) {
      // Ticks 24 to 36, only when either fighter has two wins: the winner's sprite in a frame, a
      // win and lose line, and the winner's quote.
      fillBackground(0);
      this.graphics.setColor(9830914);
      this.graphics.fillRect(0, 47, 176, 128);
      this.graphics.setColor(16777215);
      this.graphics.drawRect(176 / 2 - portraitWidth / 2 - 2, 63, portraitWidth + 3, portraitHeight + 3);
      this.graphics.setColor(16776960);
      this.graphics.fillRect(176 / 2 - portraitWidth / 2, 65, portraitWidth, portraitHeight);
      this.graphics.setClip(176 / 2 - portraitWidth / 2 + 1, 66, portraitWidth - 2, portraitHeight - 2);
      this.graphics.drawImage(this.fighterSprites[(this.fighterStats[this.playerIndex][24] == 1) ? this.playerIndex : this.cpuIndex][0], 176 / 2 - portraitWidth / 2 + portraitWidth / 2, 65, Graphics.HCENTER | Graphics.TOP);
      this.graphics.setClip(0, 47, 176, 128);
      this.graphics.setColor(16776960);
      this.graphics.drawString((this.fighterStats[this.playerIndex][24] == 1) ? (names[this.playerIndex] + ":Win        " + names[this.cpuIndex] + ":lose") : (names[this.playerIndex] + ":lose        " + names[this.cpuIndex] + ":Win"), 176 / 2, 104, Graphics.HCENTER | Graphics.TOP);
      this.graphics.setColor(14297642);
      this.graphics.fillRect(0, 123, 176, 93);
      this.graphics.setColor(16777215);
      for (int line = 0; line < quotes[(this.fighterStats[this.playerIndex][24] == 1) ? this.playerIndex : this.cpuIndex].length; line++)
        this.graphics.drawString(quotes[(this.fighterStats[this.playerIndex][24] == 1) ? this.playerIndex : this.cpuIndex][line], 28, 135 + line * 14, Graphics.LEFT | Graphics.TOP); 
    } else {
      // No match winner yet: jump to tick 37, so the result screen is skipped and about ten blank
      // ticks pass before the next round.
      this.frameCounter = 37;
    } 
    this.frameCounter++;
    // startRound() resets the fighters and then continues the stage or moves to the next stage,
    // the end screen or a reset.
    if (this.frameCounter == 48)
      startRound(); 
  }
  
  protected void setMagentaColor() {
    this.graphics.setColor(16711935);
  }
  
  /**
   * Records a fighter's attack box in slots 14 to 18: the active flag, then screen x, y, width and
   * height; all zeros removes it.
   */
  protected void setAttackBox(int fighter, int active, int x, int y, int width, int height) {
    this.fighterStats[fighter][14] = (short)active;
    this.fighterStats[fighter][15] = (short)x;
    this.fighterStats[fighter][16] = (short)y;
    this.fighterStats[fighter][17] = (short)width;
    this.fighterStats[fighter][18] = (short)height;
  }
  
  /**
   * Applies damage from this fighter to its opponent for moves 4 to 9, once while slot 19 is
   * clear. The opponent loses half the table value, floored at 0, and that amount is added to its
   * trailing damage unless the hit knocked it out; the attacker gains an eighth and the opponent a
   * quarter of the value as meter, both capped at 30.
   */
  protected void applyHit(short fighter) {
    short opponent = opponentIndex(fighter);
    // Per fighter, the base value for moves 4 to 9 in order: fighter 0's move 6 is 12, giving 6
    // damage, 1 meter point to the attacker and 3 to the opponent.
    byte[][] damageTable = { 
        { 4, 8, 12, 15, 20, 30 }, { 6, 8, 12, 15, 20, 32 }, { 5, 9, 12, 15, 20, 32 }, { 5, 10, 15, 20, 20, 30 }, { 4, 8, 15, 18, 15, 28 }, { 
          5, 9, 18, 22, 18, 32 } };
    if (this.fighterStats[fighter][2] - 4 >= 0 && this.fighterStats[fighter][2] - 4 < damageTable[fighter].length) {
      if (this.fighterStats[fighter][19] == 0) {
        this.fighterStats[fighter][19] = 1;
        this.fighterStats[opponent][11] = this.fighterStats[opponent][11] - damageTable[fighter][this.fighterStats[fighter][2] - 4] / 2;
        this.fighterStats[opponent][11] = (this.fighterStats[opponent][11] <= 0) ? 0 : this.fighterStats[opponent][11];
        this.fighterStats[opponent][21] = this.fighterStats[opponent][21] + ((this.fighterStats[opponent][11] <= 0) ? 0 : (damageTable[fighter][this.fighterStats[fighter][2] - 4] / 2));
        this.fighterStats[fighter][12] = this.fighterStats[fighter][12] + damageTable[fighter][this.fighterStats[fighter][2] - 4] / 8;
        this.fighterStats[fighter][12] = (this.fighterStats[fighter][12] >= meterMax) ? meterMax : this.fighterStats[fighter][12];
        this.fighterStats[opponent][12] = this.fighterStats[opponent][12] + damageTable[fighter][this.fighterStats[fighter][2] - 4] / 4;
        this.fighterStats[opponent][12] = (this.fighterStats[opponent][12] >= meterMax) ? meterMax : this.fighterStats[opponent][12];
      } 
      return;
    } 
  }
  
  /**
   * Decides the round. At time-out the fighter with more health wins and a tie goes to the
   * opponent; at zero health the loser starts the KO fall (move 12) at 200 ms per tick and any
   * super combo is cancelled. Slot 24 records 1 for the winner and 2 for the loser.
   */
  protected void checkRoundEnd() {
    if (this.roundTimer <= 0) {
      if (this.fighterStats[this.playerIndex][11] > this.fighterStats[this.cpuIndex][11]) {
        this.fighterStats[this.playerIndex][24] = 1;
        this.fighterStats[this.cpuIndex][24] = 2;
      } else {
        this.fighterStats[this.playerIndex][24] = 2;
        this.fighterStats[this.cpuIndex][24] = 1;
      } 
      // Time-out goes to phase 2 at once; a knockout stays in phase 1 until updateFighter()
      // finishes the fall.
      this.phase = 2;
      this.frameCounter = 0;
    } else if (this.fighterStats[this.playerIndex][11] <= 0) {
      this.fighterStats[this.playerIndex][24] = 2;
      this.fighterStats[this.cpuIndex][24] = 1;
      // The move check keeps the fall from restarting on every tick while health stays at 0.
      if (this.fighterStats[this.playerIndex][2] != 12) {
        setFighterState(this.playerIndex, 12, 0, 0, 0, 0, 0);
        this.frameDelay = 200;
        this.frameCounter = 0;
        this.fighterStats[this.cpuIndex][7] = 0;
        this.fighterStats[this.playerIndex][7] = 0;
      } 
    } else if (this.fighterStats[this.cpuIndex][11] <= 0) {
      this.fighterStats[this.playerIndex][24] = 1;
      this.fighterStats[this.cpuIndex][24] = 2;
      if (this.fighterStats[this.cpuIndex][2] != 12) {
        setFighterState(this.cpuIndex, 12, 0, 0, 0, 0, 0);
        this.frameDelay = 200;
        this.frameCounter = 0;
        this.fighterStats[this.cpuIndex][7] = 0;
        this.fighterStats[this.playerIndex][7] = 0;
      } 
    } 
  }
  
  /**
   * Chooses the opponent for the current stage at random from the slots other than the player and
   * records it in stageOpponents.
   */
  protected void pickOpponent() {
    this.cpuIndex = (short)randomInt(this.fighterCount);
    while (this.cpuIndex == this.playerIndex)
      this.cpuIndex = (short)randomInt(this.fighterCount); 
    this.stageOpponents[this.stageIndex] = (byte)this.cpuIndex;
    // Re-roll until every stage has a distinct opponent other than the player.
    for (short stage = 0; stage <= this.stageIndex; stage++) {
      // Each stage is compared with all earlier ones; after a reroll, stage is set to 0 and the
      // outer loop's increment resumes the checks from stage 1.
      for (short earlier = 0; earlier < stage; earlier++) {
        if (this.stageOpponents[stage] == this.stageOpponents[earlier] || this.stageOpponents[stage] == this.playerIndex) {
          this.cpuIndex = (short)randomInt(this.fighterCount);
          this.stageOpponents[stage] = (byte)this.cpuIndex;
          stage = 0;
        } 
      } 
    } 
  }
  
  /**
   * Runs on the event thread and only records the key. On the fight screen the up, left and right
   * arrows become 1, 4 and 5 and key 2 becomes 9, so arrows and digits share one combo table; keys
   * are dropped while input is disabled.
   */
  public void keyPressed(int keyCode) {
    if (!this.inputEnabled)
      return; 
    if (this.screenState == fightScreen) {
      int mapped = (keyCode == key2) ? key9 : keyCode;
      mapped = (mapped == keyUp) ? key1 : mapped;
      mapped = (mapped == keyLeft) ? key4 : mapped;
      keyCode = (mapped == keyRight) ? key5 : mapped;
    } 
    this.lastKey = (short)keyCode;
    this.keyPending = true;
  }
  
  /**
   * Releasing any key stops the held key being recorded again and clears the player's jump
   * direction, so a jump drifts only while its key is held.
   */
  public void keyReleased(int keyCode) {
    this.keyPending = false;
    this.fighterStats[this.playerIndex][23] = 0;
  }
  
  /**
   * Applies lastKey to the current screen. Most screens clear keyPending so a press acts once,
   * while ordinary fight keys leave it set so they are recorded on each tick while held.
   */
  protected void handleInput() {
    // keyPending stays set here, so a key pressed during the curtain is handled when it ends,
    // unless it was released first.
    if (this.transitioning)
      return; 
    switch (this.screenState) {
      case menuScreen:
        this.keyPending = false;
        switch (this.lastKey) {
          case keyOk:
          case keyFire:
            // Items 0 to 2 open character select in story, train or show mode behind the curtain,
            // 3 opens help, 6 about and 7 quits; items 4 and 5 respond only to left and right.
            switch (this.menuCursor) {
              case 0:
                this.screenState = characterScreen;
                this.gameMode = storyMode;
                this.transitioning = true;
                this.frameCounter = 0;
                break;
              case 1:
                this.screenState = characterScreen;
                this.gameMode = trainMode;
                this.transitioning = true;
                this.frameCounter = 0;
                break;
              case 2:
                this.screenState = characterScreen;
                this.gameMode = showMode;
                this.transitioning = true;
                this.frameCounter = 0;
                break;
              case 3:
                this.screenState = helpScreen;
                break;
              case 6:
                this.screenState = aboutScreen;
                break;
              case 7:
                midlet.shutdown();
                break;
            } 
            // Every OK press on the menu plays the menu sound and drops the menu image, so the
            // next screen loads its own.
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            this.backgroundImage = null;
            System.gc();
            Thread.yield();
            break;
          case keyRight:
            if (this.menuCursor == 4) {
              // Difficulty cycles 0, 1, 2, 0; the sound item toggles, and the click below is heard
              // only if sound is now on.
              this.difficulty = (this.difficulty >= 2) ? 0 : (byte)(this.difficulty + 1);
            } else if (this.menuCursor == 5) {
              this.soundOff = !this.soundOff;
            } 
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyLeft:
            if (this.menuCursor == 4) {
              this.difficulty = (this.difficulty <= 0) ? 2 : (byte)(this.difficulty - 1);
            } else if (this.menuCursor == 5) {
              this.soundOff = !this.soundOff;
            } 
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyDown:
            // Wrapping cursor; frameCounter 0 restarts the scroll animation in the direction just
            // moved.
            this.menuCursor = (this.menuCursor >= this.menuCount - 1) ? 0 : (short)(this.menuCursor + 1);
            this.menuDirection = 1;
            this.frameCounter = 0;
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyUp:
            this.menuCursor = (this.menuCursor <= 0) ? (short)(this.menuCount - 1) : (short)(this.menuCursor - 1);
            this.menuDirection = -1;
            this.frameCounter = 0;
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
        } 
        break;
      case helpScreen:
        this.keyPending = false;
        switch (this.lastKey) {
          case keyBack:
            // Back goes through resetGame(), which returns to the splash animation before the
            // menu.
            resetGame();
            break;
          case keyDown:
            // Pages wrap from 7 to 0 and from 0 to 7.
            this.movePage = (this.movePage >= 7) ? 0 : (byte)(this.movePage + 1);
            break;
          case keyUp:
            this.movePage = (this.movePage <= 0) ? 7 : (byte)(this.movePage - 1);
            break;
        } 
        break;
      case aboutScreen:
        this.keyPending = false;
        if (this.lastKey == keyBack)
          resetGame(); 
        break;
      case characterScreen:
        this.keyPending = false;
        switch (this.lastKey) {
          case keyBack:
            resetGame();
            break;
          case keyOk:
          case keyFire:
            // OK picks the opponent, releases the character-screen images and shows the stage
            // title behind the curtain; the fight assets load when the curtain ends.
            pickOpponent();
            this.backgroundImage = null;
            this.frameCounter = 0;
            for (short s = 0; s < this.portraits.length; s++)
              this.portraits[s] = null; 
            System.gc();
            Thread.yield();
            this.screenState = stageTitleScreen;
            this.transitioning = true;
            break;
          case keyRight:
          case keyDown:
            // Changing fighter drops the sprite row of the one being left, then moves playerIndex
            // with wrap-around and restarts the profile scroll.
            for (short s = 0; s < this.fighterSprites[this.playerIndex].length; s++)
              this.fighterSprites[this.playerIndex][s] = null; 
            this.playerIndex = (this.playerIndex >= this.fighterCount - 1) ? 0 : (short)(this.playerIndex + 1);
            this.frameCounter = 0;
            break;
          case keyLeft:
          case keyUp:
            for (short s = 0; s < this.fighterSprites[this.playerIndex].length; s++)
              this.fighterSprites[this.playerIndex][s] = null; 
            this.playerIndex = (this.playerIndex <= 0) ? (short)(this.fighterCount - 1) : (short)(this.playerIndex - 1);
            this.frameCounter = 0;
            break;
        } 
        if (!this.soundOff) {
          this.sound.stopAll();
          this.sound.playMenu();
        } 
        break;
      case fightScreen:
        switch (this.lastKey) {
          // Right soft key pauses, left soft key opens the pause menu, and any other key goes to
          // the combo buffer.
          case keyBack:
            this.keyPending = false;
            this.pauseStartTime = currentTime();
            this.screenState = pausedScreen;
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyOk:
            this.keyPending = false;
            this.pauseStartTime = currentTime();
            this.screenState = pauseMenuScreen;
            break;
          default:
            // keyPending is left set here, so recordInput() runs on every tick until the key is
            // released.
            recordInput();
            break;
        } 
        break;
      case pauseMenuScreen:
        this.keyPending = false;
        switch (this.lastKey) {
          case keyBack:
            // Resuming adds the paused span to roundStartTime: paused at 10000 ms and resumed at
            // 15000 ms shifts it by 5000, so the clock resumes where it stopped.
            this.roundStartTime += currentTime() - this.pauseStartTime;
            this.screenState = fightScreen;
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyOk:
          case keyFire:
            switch (this.menuCursor) {
              case 0:
                this.roundStartTime += currentTime() - this.pauseStartTime;
                this.screenState = fightScreen;
                break;
              case 1:
                // Main menu from the pause menu goes through resetGame(), which starts at the
                // splash.
                resetGame();
                break;
              case 2:
                midlet.shutdown();
                break;
            } 
            break;
          case keyDown:
            // The pause menu cursor wraps over its three items.
            this.menuCursor = (this.menuCursor >= 2) ? 0 : (short)(this.menuCursor + 1);
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
          case keyUp:
            this.menuCursor = (this.menuCursor <= 0) ? 2 : (short)(this.menuCursor - 1);
            if (!this.soundOff) {
              this.sound.stopAll();
              this.sound.playMenu();
            } 
            break;
        } 
        break;
      case pausedScreen:
        this.keyPending = false;
        if (this.lastKey == keyBack) {
          this.roundStartTime += currentTime() - this.pauseStartTime;
          this.screenState = fightScreen;
        } 
        break;
      case gamePassScreen:
        this.keyPending = false;
        switch (this.lastKey) {
          case keyBack:
            midlet.shutdown();
            break;
          case keyOk:
          case keyFire:
            resetGame();
            break;
        } 
        break;
    } 
  }
  
  /**
   * Feeds a fight key either to jump steering or to the combo buffer. During a jump, 4 sets slot
   * 23 to 2 (drift left) and 5 sets it to 1 (drift right); otherwise the key and its time are
   * appended, and the oldest entry is dropped beyond three.
   */
  protected void recordInput() {
    if (this.fighterStats[this.playerIndex][2] == 3) {
      switch (this.lastKey) {
        case key4:
          this.fighterStats[this.playerIndex][23] = 2;
          break;
        case key5:
          this.fighterStats[this.playerIndex][23] = 1;
          break;
      } 
    } else {
      this.inputKeys.addElement(intToString(this.lastKey));
      this.inputTimes.addElement(longToString(currentTime()));
    } 
    // The buffer is trimmed to three keys on every call, jumping or not.
    if (this.inputKeys.size() > 3) {
      this.inputKeys.removeElementAt(0);
      this.inputTimes.removeElementAt(0);
    } 
  }
  
  /**
   * Picks one action for an AI fighter from its own health band, the opponent's current move and
   * the distance between them, then starts the matching move if the fighter is idle. Action codes:
   * 0 idle, 1 and 2 walks, 3 jump, 4 to 7 and 9 the same move numbers, 8 the stronger special if
   * 10 meter is available, and 10 or more a super combo with a full meter or move 7.
   */
  protected void decideAiAction(short fighter) {
    // Reach grows by 2 pixels per round: round 1 gives 14, which sets the close range below.
    short reach = (short)(12 + this.roundNumber * 2);
    short action = 0;
    // Denominator of most rolls: randomInt(chance) == 1 is true about once in chance calls, 1 in 5
    // in round 1 on normal. Later rounds lower it and higher difficulty raises it.
    short chance = (short)(5 - this.roundNumber + this.difficulty);
    // Range of the random offsets added to move numbers, 1, 3 or 5 by difficulty; on normal, 4 +
    // randomInt(spread * 2) draws moves 4 to 9.
    short spread = (short)(1 + 2 * this.difficulty);
    // health / 20: 0 and 1 are under 40, 2 and 3 are 40 to 79, 4 and 5 are 80 to 100.
    switch (this.fighterStats[fighter][11] / 20) {
      case 0:
      case 1:
        switch (this.fighterStats[opponentIndex(fighter)][2]) {
          case 0:
            // Close range: horizontal distance at most both widths plus reach. Far range, tested
            // next, is at least both widths plus 8 * reach, and anything between is mid range.
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              // In round 1 on normal: a 1-in-10 roll picks from 3 to 5 (3 being a jump), else a
              // 1-in-5 roll picks a move from 4 to 9, else a 1-in-5 roll walks, else the fighter
              // stays idle.
              action = (short)((randomInt(chance * 2) == 1) ? (3 + randomInt(spread)) : ((randomInt(chance) == 1) ? (4 + randomInt(spread * 2)) : ((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0)));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : 0);
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 1:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (4 + randomInt(spread * 2)) : 0);
              break;
            } 
            if (this.fighterStats[fighter][6] == 0) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 1 : 2));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 2 : 1));
            break;
          case 2:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (4 + randomInt(spread * 2)) : 0);
              break;
            } 
            if (this.fighterStats[fighter][6] == 0) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 2 : 1));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 1 : 2));
            break;
          case 3:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread)) : 0);
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : ((randomInt(chance) == 1) ? 6 : 0));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 4:
          case 5:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((this.fighterStats[fighter][6] == 0) ? 1 : 2));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : ((this.fighterStats[fighter][6] == 0) ? 1 : 2));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread * 2)) : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 6:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (7 + randomInt(spread * 2)) : ((randomInt(chance / 2) == 1) ? 3 : 0));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : 0);
              break;
            } 
            action = (short)((randomInt(2) == 1) ? 3 : 9);
            break;
          case 7:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (7 + randomInt(spread * 2)) : ((randomInt(chance / 2) == 1) ? 3 : 9));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : 0);
              break;
            } 
            action = (short)((randomInt(2) == 1) ? 3 : 9);
            break;
          case 8:
            // Against the opponent's move 8 the AI mostly guards (9) and only rarely tries action
            // 10.
            action = (short)((randomInt(3 * chance) == 1) ? 10 : 9);
            break;
          case 9:
          case 10:
          case 11:
            action = (short)((randomInt(2) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0);
            break;
        } 
        break;
      case 2:
      case 3:
        switch (this.fighterStats[opponentIndex(fighter)][2]) {
          case 0:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance * 2) == 1) ? (3 + randomInt(spread)) : ((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0)));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : ((randomInt(chance) == 1) ? 6 : 0));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 1:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (4 + randomInt(spread)) : 0);
              break;
            } 
            if (this.fighterStats[fighter][6] == 0) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 1 : 2));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 2 : 1));
            break;
          case 2:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (4 + randomInt(spread)) : 0);
              break;
            } 
            if (this.fighterStats[fighter][6] == 0) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 2 : 1));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 1 : 2));
            break;
          case 3:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? ((randomInt(chance) == 1) ? (6 + randomInt(spread)) : ((this.fighterStats[fighter][6] == 0) ? 1 : 2)) : 0);
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0);
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 4:
          case 5:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread)) : ((randomInt(chance) == 1) ? 3 : ((this.fighterStats[fighter][6] == 0) ? 1 : 2)));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? 6 : ((randomInt(chance) == 1) ? 9 : ((this.fighterStats[fighter][6] == 0) ? 2 : 1)));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((randomInt(4 * chance) == 1) ? 11 : 9));
            break;
          case 6:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread * 2)) : ((this.fighterStats[fighter][6] == 0) ? 3 : 0));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? 9 : ((randomInt(chance) == 1) ? 3 : 0));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 3 : 9);
            break;
          case 7:
          case 8:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((this.fighterStats[fighter][6] == 0) ? 3 : 9));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? 9 : ((randomInt(chance) == 1) ? 3 : 0));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 3 : 9);
            break;
          case 9:
            action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : 6);
            break;
          case 10:
          case 11:
            action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0);
            break;
        } 
        break;
      case 4:
      case 5:
        switch (this.fighterStats[opponentIndex(fighter)][2]) {
          case 0:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance * 2) == 1) ? (3 + randomInt(spread)) : ((randomInt(chance) == 1) ? (5 + randomInt(spread)) : ((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : 0)));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : 0);
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 1:
          case 2:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance * 2) == 1) ? 3 : ((randomInt(chance) == 1) ? (4 + randomInt(spread)) : ((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : 0)));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][2] == 2) ? 2 : 1));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? (randomInt(spread) + 5) : 0);
            break;
          case 3:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread)) : 0);
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 2 : 1) : ((randomInt(chance) == 1) ? 6 : 0));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : ((this.fighterStats[fighter][6] == 0) ? 2 : 1));
            break;
          case 4:
          case 5:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance / 2) == 1) ? (4 + randomInt(2 * spread)) : ((randomInt(chance) == 1) ? (6 + randomInt(spread)) : 0));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? 0 : ((this.fighterStats[opponentIndex(fighter)][6] == 0) ? 2 : 1));
              break;
            } 
            action = (short)((randomInt(chance) == 1) ? 6 : ((this.fighterStats[opponentIndex(fighter)][6] == 0) ? 1 : 2));
            break;
          case 6:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (7 + randomInt(spread)) : ((randomInt(chance) == 1) ? 3 : 0));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : 0);
              break;
            } 
            action = (short)((randomInt(2) == 1) ? 3 : ((randomInt(2) == 1) ? 6 : 9));
            break;
          case 7:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((randomInt(chance) == 1) ? 3 : 9));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : 0);
              break;
            } 
            action = (short)((randomInt(2) == 1) ? 3 : ((randomInt(spread) == 1) ? 6 : 9));
            break;
          case 8:
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach) {
              action = (short)((randomInt(chance) == 1) ? (6 + randomInt(spread + 1)) : ((randomInt(chance) == 1) ? 3 : 9));
              break;
            } 
            if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + 8 * reach) {
              action = (short)((randomInt(chance) == 1) ? (8 + randomInt(spread)) : 9);
              break;
            } 
            action = (short)((randomInt(2) == 1) ? 3 : ((randomInt(spread) == 1) ? 6 : 9));
            break;
          case 9:
          case 10:
          case 11:
            action = (short)((randomInt(2) == 1) ? ((this.fighterStats[fighter][6] == 0) ? 1 : 2) : 0);
            break;
        } 
        break;
    } 
    // Near a stage edge, prefer an attack over retreating.
    if (this.fighterStats[fighter][11] > 0) {
      // This rule applies only at close range: facing 0 within 10 screen pixels of the left edge,
      // or mirrored at world x 694 or more, a 1-in-3 roll picks move 6 or 7, else a 1-in-3 roll
      // jumps, else move 4 or 5.
      if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) <= this.fighterStats[opponentIndex(fighter)][4] + this.fighterStats[fighter][4] + reach)
        switch (this.fighterStats[fighter][6]) {
          case 0:
            if (this.fighterStats[fighter][0] + this.scrollX <= 10)
              action = (short)((randomInt(3) == 1) ? (6 + randomInt(2)) : ((randomInt(3) == 1) ? 3 : (4 + randomInt(2)))); 
            break;
          case flipFlag:
            if (this.fighterStats[fighter][0] >= 694)
              action = (short)((randomInt(3) == 1) ? (6 + randomInt(2)) : ((randomInt(3) == 1) ? 3 : (4 + randomInt(2)))); 
            break;
        }  
    } 
    // Fighters at least a screen width apart always walk: facing 0 uses action 2 and mirrored uses
    // action 1.
    if (absValue(this.fighterStats[opponentIndex(fighter)][0] - this.fighterStats[fighter][0]) >= 176)
      action = (short)((this.fighterStats[fighter][6] == 0) ? 2 : 1); 
    // No new action while the opponent runs a super combo.
    if (this.fighterStats[opponentIndex(fighter)][7] == 1)
      return; 
    // A jump gets a random drift of 1, 2 or 3 if it has none; 3 matches neither case in
    // updateFighter(), so that jump goes straight up.
    if (action == 3)
      this.fighterStats[fighter][23] = (short)((this.fighterStats[fighter][23] == 0) ? (1 + randomInt(3)) : this.fighterStats[fighter][23]); 
    // A new move starts only from idle; otherwise the decision is dropped.
    if (this.fighterStats[fighter][2] == 0) {
      if (action >= 10) {
        // Super combo: slot 9 keeps the opponent's x, which updateFighter() moves this fighter to
        // when the super ends, and the full meter is spent.
        if (this.fighterStats[fighter][12] == meterMax) {
          this.fighterStats[fighter][7] = 1;
          this.fighterStats[fighter][8] = 0;
          this.fighterStats[fighter][9] = this.fighterStats[opponentIndex(fighter)][0];
          this.fighterStats[fighter][19] = 1;
          this.fighterStats[fighter][12] = this.fighterStats[fighter][12] - meterMax;
        } else {
          this.fighterStats[fighter][2] = 7;
        } 
      } else if (action == 8) {
        // Action 8 costs 10 meter; without it move 6 is used instead.
        if (this.fighterStats[fighter][12] >= 10) {
          this.fighterStats[fighter][2] = 8;
          this.fighterStats[fighter][12] = this.fighterStats[fighter][12] - 10;
        } else {
          this.fighterStats[fighter][2] = 6;
        } 
      } else if (action == 1) {
        // When facing 0, action 1 becomes walk 2 while the opponent is in moves 4 to 9; mirrored
        // it is always walk 1. Action 2 below follows the same rule with the facings swapped.
        this.fighterStats[fighter][2] = (this.fighterStats[fighter][6] == 0) ? ((this.fighterStats[opponentIndex(fighter)][2] > 3 && this.fighterStats[opponentIndex(fighter)][2] < 10) ? 2 : 1) : 1;
      } else if (action == 2) {
        this.fighterStats[fighter][2] = (this.fighterStats[fighter][6] == flipFlag) ? ((this.fighterStats[opponentIndex(fighter)][2] > 3 && this.fighterStats[opponentIndex(fighter)][2] < 10) ? 1 : 2) : 2;
      } else {
        this.fighterStats[fighter][2] = action;
        if (action > 3 && action < 10) {
          // Attack moves record their start time since the round began, which resolveCollisions()
          // uses to let the earlier start win; other moves get 500000, later than any round time.
          this.fighterStats[fighter][13] = (int)(currentTime() - this.roundStartTime);
          if (!this.soundOff)
            if (action > 3 && action < 9)
              this.sound.playShoot();  
        } else {
          this.fighterStats[fighter][13] = 500000;
        } 
      } 
      // Every started move begins at frame 0 with its effects enabled and its hit not yet applied.
      this.fighterStats[fighter][3] = 0;
      this.fighterStats[fighter][22] = 1;
      this.fighterStats[fighter][19] = 0;
    } 
  }
  
  /**
   * Resolves contact between the player and the opponent once per fight tick. Body boxes are
   * screen rectangles built from each fighter's x, width and height, with x the right edge when
   * mirrored; projectile boxes come from slots 15 to 18, and the outer switches pick the case by
   * which fighters have an active attack box. Between overlapping attacks the earlier start time
   * in slot 13 wins, and a guard (move 9) turns a hit into a block that pushes the guard back 5
   * pixels.
   */
  protected void resolveCollisions() {
    switch (this.fighterStats[this.playerIndex][14]) {
      case 0:
        switch (this.fighterStats[this.cpuIndex][14]) {
          case 0:
            // Body against body. The fighter with the smaller start time acts first; since idle,
            // walking and jumping hold 500000, any attack started this round outranks them.
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              if (this.fighterStats[this.playerIndex][13] < this.fighterStats[this.cpuIndex][13]) {
                // If the first attacker's move number is at least the defender's, only the
                // defender is hit; otherwise both are hit and both react.
                if (this.fighterStats[this.playerIndex][2] >= 4 && this.fighterStats[this.playerIndex][2] < 9) {
                  if (this.fighterStats[this.cpuIndex][2] < 9) {
                    if (this.fighterStats[this.playerIndex][2] >= this.fighterStats[this.cpuIndex][2]) {
                      applyHit(this.playerIndex);
                      // The victim reacts with move 10 on the ground or 11 in the air after moves
                      // 4 and 5, and always with 11 after stronger moves; the attacker keeps its
                      // move and frame and gets the hit effect 1.
                      setFighterState(this.cpuIndex, (this.fighterStats[this.playerIndex][2] < 6) ? ((this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                      setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                    } else {
                      applyHit(this.playerIndex);
                      applyHit(this.cpuIndex);
                      setFighterState(this.cpuIndex, (this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                      setFighterState(this.playerIndex, (this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                    } 
                  } else if (this.fighterStats[this.cpuIndex][2] == 9) {
                    // Against a guard the attacker returns to idle with the block effect 2 and the
                    // guard slides 5 pixels backward.
                    setFighterState(this.playerIndex, 0, 0, 0, 0, 2, 0);
                    // Backward is against the facing direction: -5 when facing 0.
                    this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                  } 
                } else if (this.fighterStats[this.playerIndex][2] == 9) {
                  setFighterState(this.cpuIndex, 0, 0, 0, 0, 2, 0);
                  this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
                } else if (this.fighterStats[this.playerIndex][2] >= 0 && this.fighterStats[this.playerIndex][2] < 4 && this.fighterStats[this.cpuIndex][2] >= 4 && this.fighterStats[this.cpuIndex][2] < 9) {
                  // The earlier start belongs to a non-attacking player while the opponent
                  // attacks, so the same move-number rule is applied with the roles swapped.
                  if (this.fighterStats[this.cpuIndex][2] >= this.fighterStats[this.playerIndex][2]) {
                    applyHit(this.cpuIndex);
                    setFighterState(this.playerIndex, (this.fighterStats[this.cpuIndex][2] < 6) ? ((this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 0, 0);
                    setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                  } else {
                    applyHit(this.playerIndex);
                    applyHit(this.cpuIndex);
                    setFighterState(this.cpuIndex, (this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10, 0, 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                    setFighterState(this.playerIndex, (this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10, 0, 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                  } 
                } 
              } else if (this.fighterStats[this.cpuIndex][13] < this.fighterStats[this.playerIndex][13]) {
                // Mirror of the branch above with the opponent's attack starting first.
                if (this.fighterStats[this.cpuIndex][2] >= 4 && this.fighterStats[this.cpuIndex][2] < 9) {
                  if (this.fighterStats[this.playerIndex][2] < 9) {
                    if (this.fighterStats[this.cpuIndex][2] >= this.fighterStats[this.playerIndex][2]) {
                      applyHit(this.cpuIndex);
                      setFighterState(this.playerIndex, (this.fighterStats[this.cpuIndex][2] < 6) ? ((this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 0, 0);
                      setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                    } else {
                      applyHit(this.playerIndex);
                      applyHit(this.cpuIndex);
                      setFighterState(this.cpuIndex, (this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                      setFighterState(this.playerIndex, (this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                    } 
                  } else if (this.fighterStats[this.playerIndex][2] == 9) {
                    setFighterState(this.cpuIndex, 0, 0, 0, 0, 2, 0);
                    this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
                  } 
                } else if (this.fighterStats[this.cpuIndex][2] == 9) {
                  setFighterState(this.playerIndex, 0, 0, 0, 0, 2, 0);
                  this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                } else if (this.fighterStats[this.cpuIndex][2] >= 0 && this.fighterStats[this.cpuIndex][2] < 4 && this.fighterStats[this.playerIndex][2] >= 4 && this.fighterStats[this.playerIndex][2] < 9) {
                  applyHit(this.playerIndex);
                  setFighterState(this.cpuIndex, (this.fighterStats[this.playerIndex][2] < 6) ? ((this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                } 
              } else if (this.fighterStats[this.cpuIndex][13] == this.fighterStats[this.playerIndex][13]) {
                // Equal start times, such as two fighters who have not attacked, fall to these
                // checks; two non-attacking bodies simply push each other back 5 pixels.
                if (this.fighterStats[this.playerIndex][2] >= 4 && this.fighterStats[this.playerIndex][2] < 9) {
                  if (this.fighterStats[this.cpuIndex][2] < 4) {
                    applyHit(this.playerIndex);
                    setFighterState(this.cpuIndex, (this.fighterStats[this.playerIndex][2] < 6) ? ((this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                    setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                  } else if (this.fighterStats[this.cpuIndex][2] >= 4 && this.fighterStats[this.cpuIndex][2] < 9) {
                    applyHit(this.playerIndex);
                    applyHit(this.cpuIndex);
                    setFighterState(this.cpuIndex, (this.fighterStats[this.cpuIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                    setFighterState(this.playerIndex, (this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                  } 
                } else if (this.fighterStats[this.playerIndex][2] < 4) {
                  if (this.fighterStats[this.cpuIndex][2] < 4) {
                    this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                    this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
                  } else if (this.fighterStats[this.cpuIndex][2] >= 4 && this.fighterStats[this.cpuIndex][2] < 9) {
                    applyHit(this.cpuIndex);
                    setFighterState(this.playerIndex, (this.fighterStats[this.cpuIndex][2] < 6) ? ((this.fighterStats[this.playerIndex][1] < this.groundLine) ? 11 : 10) : 11, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 0, 0);
                    setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                  } 
                } 
              } 
            } 
            return;
          case 1:
            // Player's body against the opponent's projectile: the player takes the hit unless
            // guarding, in which case the projectile shows the block effect and the guard slides
            // back.
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)this.fighterStats[this.cpuIndex][15], (short)this.fighterStats[this.cpuIndex][16], (short)this.fighterStats[this.cpuIndex][17], (short)this.fighterStats[this.cpuIndex][18])) {
              if (this.fighterStats[this.playerIndex][13] <= this.fighterStats[this.cpuIndex][13]) {
                if (this.fighterStats[this.playerIndex][2] > 3 && this.fighterStats[this.playerIndex][2] < 9) {
                  applyHit(this.cpuIndex);
                  setFighterState(this.playerIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                } else if (this.fighterStats[this.playerIndex][2] == 9) {
                  setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 2, 0);
                  this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
                } else if (this.fighterStats[this.playerIndex][2] >= 0 && this.fighterStats[this.playerIndex][2] < 4) {
                  applyHit(this.cpuIndex);
                  setFighterState(this.playerIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                } 
              } else if (this.fighterStats[this.playerIndex][13] > this.fighterStats[this.cpuIndex][13]) {
                if (this.fighterStats[this.playerIndex][2] < 9) {
                  applyHit(this.cpuIndex);
                  setFighterState(this.playerIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
                } else if (this.fighterStats[this.playerIndex][2] == 9) {
                  setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 2, 0);
                  this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
                } 
              } 
              return;
            } 
            // No projectile contact, so body contact is checked, where only the player can strike,
            // since the opponent's attack is its projectile.
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              if (this.fighterStats[this.playerIndex][2] > 3 && this.fighterStats[this.playerIndex][2] < 9) {
                applyHit(this.playerIndex);
                setFighterState(this.cpuIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
              } else if (this.fighterStats[this.playerIndex][2] != 9 && this.fighterStats[this.playerIndex][2] >= 0 && this.fighterStats[this.playerIndex][2] < 4) {
                this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
              } 
            } 
            return;
        } 
        return;
      case 1:
        switch (this.fighterStats[this.cpuIndex][14]) {
          case 0:
            // Mirror case: the player's projectile against the opponent's body, with the same
            // guard rule.
            if (boxOverlap((short)this.fighterStats[this.playerIndex][15], (short)this.fighterStats[this.playerIndex][16], (short)this.fighterStats[this.playerIndex][17], (short)this.fighterStats[this.playerIndex][18], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              if (this.fighterStats[this.cpuIndex][13] <= this.fighterStats[this.playerIndex][13]) {
                if (this.fighterStats[this.cpuIndex][2] < 9) {
                  applyHit(this.playerIndex);
                  setFighterState(this.cpuIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                } else if (this.fighterStats[this.cpuIndex][2] == 9) {
                  setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 2, 0);
                  this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                } 
              } else if (this.fighterStats[this.playerIndex][13] < this.fighterStats[this.cpuIndex][13]) {
                if (this.fighterStats[this.cpuIndex][2] < 9) {
                  applyHit(this.playerIndex);
                  setFighterState(this.cpuIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
                  setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
                } else if (this.fighterStats[this.cpuIndex][2] == 9) {
                  setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 2, 0);
                  this.fighterStats[this.cpuIndex][0] += (this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5;
                } 
              } 
              break;
            } 
            // Then body contact, where only the opponent can strike.
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              if (this.fighterStats[this.cpuIndex][2] > 3 && this.fighterStats[this.cpuIndex][2] < 9) {
                applyHit(this.cpuIndex);
                setFighterState(this.playerIndex, 11, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 0, 0);
                setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
              } else if (this.fighterStats[this.cpuIndex][2] != 9 && this.fighterStats[this.cpuIndex][2] >= 0 && this.fighterStats[this.cpuIndex][2] < 4) {
                // Only the player is pushed back in this case.
                this.fighterStats[this.playerIndex][0] += (this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5;
              } 
            } 
            return;
          case 1:
            // Two projectiles meeting cancel: both fighters get effect 1, which draws a spark at
            // each box and removes both projectiles, no damage is done, and both are pushed back 5
            // pixels.
            if (boxOverlap((short)this.fighterStats[this.playerIndex][15], (short)this.fighterStats[this.playerIndex][16], (short)this.fighterStats[this.playerIndex][17], (short)this.fighterStats[this.playerIndex][18], (short)this.fighterStats[this.cpuIndex][15], (short)this.fighterStats[this.cpuIndex][16], (short)this.fighterStats[this.cpuIndex][17], (short)this.fighterStats[this.cpuIndex][18])) {
              setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, 0, 1, 0);
              setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, 0, 1, 0);
              this.fighterStats[this.cpuIndex][0] = this.fighterStats[this.cpuIndex][0] + ((this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5);
              this.fighterStats[this.playerIndex][0] = this.fighterStats[this.playerIndex][0] + ((this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5);
              return;
            } 
            // Otherwise a projectile touching the other fighter's body hits, the player's being
            // checked first; only if neither touches do overlapping bodies push apart.
            if (boxOverlap((short)this.fighterStats[this.playerIndex][15], (short)this.fighterStats[this.playerIndex][16], (short)this.fighterStats[this.playerIndex][17], (short)this.fighterStats[this.playerIndex][18], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              applyHit(this.playerIndex);
              setFighterState(this.cpuIndex, 11, 0, 0, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 0, 0);
              setFighterState(this.playerIndex, this.fighterStats[this.playerIndex][2], this.fighterStats[this.playerIndex][3], 1, (this.fighterStats[this.playerIndex][7] == 1) ? 1 : 0, 1, 0);
              return;
            } 
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)this.fighterStats[this.cpuIndex][15], (short)this.fighterStats[this.cpuIndex][16], (short)this.fighterStats[this.cpuIndex][17], (short)this.fighterStats[this.cpuIndex][18])) {
              applyHit(this.cpuIndex);
              setFighterState(this.playerIndex, 11, 0, 0, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 0, 0);
              setFighterState(this.cpuIndex, this.fighterStats[this.cpuIndex][2], this.fighterStats[this.cpuIndex][3], 1, (this.fighterStats[this.cpuIndex][7] == 1) ? 1 : 0, 1, 0);
              return;
            } 
            if (boxOverlap((short)(this.scrollX + ((this.fighterStats[this.playerIndex][6] == 0) ? this.fighterStats[this.playerIndex][0] : (this.fighterStats[this.playerIndex][0] - this.fighterStats[this.playerIndex][4]))), (short)(this.fighterStats[this.playerIndex][1] - this.fighterStats[this.playerIndex][5]), (short)this.fighterStats[this.playerIndex][4], (short)this.fighterStats[this.playerIndex][5], (short)(this.scrollX + ((this.fighterStats[this.cpuIndex][6] == 0) ? this.fighterStats[this.cpuIndex][0] : (this.fighterStats[this.cpuIndex][0] - this.fighterStats[this.cpuIndex][4]))), (short)(this.fighterStats[this.cpuIndex][1] - this.fighterStats[this.cpuIndex][5]), (short)this.fighterStats[this.cpuIndex][4], (short)this.fighterStats[this.cpuIndex][5])) {
              this.fighterStats[this.cpuIndex][0] = this.fighterStats[this.cpuIndex][0] + ((this.fighterStats[this.cpuIndex][6] == 0) ? -5 : 5);
              this.fighterStats[this.playerIndex][0] = this.fighterStats[this.playerIndex][0] + ((this.fighterStats[this.playerIndex][6] == 0) ? -5 : 5);
            } 
            return;
        } 
        return;
    } 
  }
  
  /**
   * Sets a fighter's move, frame, attack-box flag, hit-applied flag, pending effect and
   * effect-drawing flag (slots 2, 3, 14, 19, 20 and 22). It also moves this fighter and its
   * opponent 3 pixels backward each, so a resolved contact, which calls it twice, pushes each
   * fighter 6 pixels away.
   */
  protected void setFighterState(short fighter, int move, int frame, int attackActive, int hitDone, int effect, int effectActive) {
    this.fighterStats[fighter][2] = (short)move;
    this.fighterStats[fighter][3] = (short)frame;
    this.fighterStats[fighter][14] = (short)attackActive;
    this.fighterStats[fighter][19] = (short)hitDone;
    this.fighterStats[fighter][20] = (short)effect;
    this.fighterStats[fighter][22] = (short)effectActive;
    this.fighterStats[fighter][0] = this.fighterStats[fighter][0] + ((this.fighterStats[fighter][6] == 0) ? -3 : 3);
    this.fighterStats[opponentIndex(fighter)][0] = this.fighterStats[opponentIndex(fighter)][0] + ((this.fighterStats[opponentIndex(fighter)][6] == 0) ? -3 : 3);
  }
  
  /**
   * Inclusive rectangle test: boxes that only touch count as overlapping, so x 0 width 10 and x 10
   * width 5 overlap because 0 + 10 >= 10.
   */
  protected boolean boxOverlap(short x1, short y1, short width1, short height1, short x2, short y2, short width2, short height2) {
    return x1 + width1 >= x2 && x1 <= x2 + width2 && y1 + height1 >= y2 && y1 <= y2 + height2;
  }
  
  /**
   * Starts a new game thread on this canvas; the static field keeps the latest one.
   */
  protected void startThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }
  
  /**
   * Returns to the splash screen with every fight table, image array and counter rebuilt, keeping
   * the difficulty and sound choices, the font images and the input vectors. keyPressed() ignores
   * keys until input is re-enabled at the end.
   */
  protected void resetGame() {
    this.inputEnabled = false;
    this.stopRequested = false;
    this.frameDelay = 80;
    this.groundLine = 163;
    this.stageIndex = 0;
    this.roundNumber = 0;
    for (short s = 0; s < this.stageImages.length; s++)
      this.stageImages[s] = null; 
    this.stageImages = new Image[12];
    this.scrollX = -88;
    this.menuCursor = 0;
    this.menuDirection = 1;
    this.menuCount = 8;
    this.transitioning = false;
    this.pendingReset = false;
    // Resets land on the splash animation, not directly on the menu; frameCounter is zeroed below
    // for its offsets table.
    this.screenState = splashScreen;
    this.gameMode = storyMode;
    this.phase = 0;
    this.lastKey = 0;
    this.keyPending = false;
    this.comboMatched = false;
    this.frameStart = 0L;
    for (short s = 0; s < this.fighterSprites.length; s++)
      this.fighterSprites[s] = null; 
    this.fighterSprites = new Image[this.fighterCount][21];
    for (short s = 0; s < this.fighterStats.length; s++)
      this.fighterStats[s] = null; 
    this.fighterStats = new int[this.fighterCount][26];
    this.playerIndex = 0;
    this.cpuIndex = 5;
    for (short s = 0; s < this.moveFrames.length; s++)
      this.moveFrames[s] = null; 
    this.moveFrames = new byte[this.fighterCount][][];
    for (short s = 0; s < this.moveOffsets.length; s++)
      this.moveOffsets[s] = null; 
    this.moveOffsets = new byte[this.fighterCount][][][];
    this.roundStart = 0L;
    this.frameCounter = 0;
    this.roundTimer = 0;
    this.movePage = 0;
    for (short s = 0; s < this.stageOpponents.length; s++)
      this.stageOpponents[s] = -1; 
    this.roundStartTime = 0L;
    this.pauseStartTime = 0L;
    this.markerFrame = 0;
    this.backgroundImage = null;
    for (short s = 0; s < this.digitImages.length; s++)
      this.digitImages[s] = null; 
    this.digitImages = new Image[10];
    for (short s = 0; s < this.hudIcons.length; s++)
      this.hudIcons[s] = null; 
    this.hudIcons = new Image[8];
    for (short s = 0; s < this.portraits.length; s++)
      this.portraits[s] = null; 
    this.portraits = new Image[this.fighterCount];
    this.inputEnabled = true;
  }
  
  /**
   * Loads a fight: clears every image and table, loads the sprite packs for the opponent and
   * player, the stage pack (6 + stage modulo 3), HUD faces, digits, icons and the move tables,
   * gives both fighters fresh stats (so round wins restart at 0 each stage) and new combo buffers,
   * and starts round 1. paint() calls it once the stage title's curtain has finished.
   */
  protected void reloadAssets() {
    this.inputEnabled = false;
    for (short s = 0; s < this.stageImages.length; s++)
      this.stageImages[s] = null; 
    for (short s = 0; s < this.fighterSprites.length; s++)
      this.fighterSprites[s] = null; 
    for (short s = 0; s < this.fighterStats.length; s++)
      this.fighterStats[s] = null; 
    for (short s = 0; s < this.moveFrames.length; s++)
      this.moveFrames[s] = null; 
    for (short s = 0; s < this.moveOffsets.length; s++)
      this.moveOffsets[s] = null; 
    for (short s = 0; s < this.portraits.length; s++)
      this.portraits[s] = null; 
    for (short s = 0; s < this.digitImages.length; s++)
      this.digitImages[s] = null; 
    for (short s = 0; s < this.hudIcons.length; s++)
      this.hudIcons[s] = null; 
    this.backgroundImage = null;
    // Only the two fighting slots get sprites; the other rows stay null.
    this.fighterSprites = new Image[this.fighterCount][21];
    this.fighterSprites[this.cpuIndex] = loadImageSet(this.cpuIndex, (byte)1);
    this.fighterSprites[this.playerIndex] = loadImageSet(this.playerIndex, (byte)1);
    this.stageImages = new Image[12];
    this.stageImages = loadImageSet(6 + modulo(this.stageIndex, 3), (byte)1);
    this.portraits = new Image[this.fighterCount];
    this.portraits = loadImageSet(11, (byte)1);
    this.digitImages = loadImageSet(12, (byte)1);
    this.hudIcons = loadImageSet(15, (byte)1);
    // The outer move arrays must exist before loadMoveTables() fills the player and opponent rows.
    this.moveFrames = new byte[this.fighterCount][][];
    this.moveOffsets = new byte[this.fighterCount][][][];
    loadMoveTables();
    // Stats are rebuilt before startRound() writes the starting positions into them.
    this.fighterStats = new int[this.fighterCount][26];
    for (short fighter = 0; fighter < this.fighterCount; fighter++) {
      for (short field = 0; field < this.fighterStats[fighter].length; field++)
        this.fighterStats[fighter][field] = 0; 
    } 
    this.inputKeys = new Vector(5);
    this.inputTimes = new Vector(5);
    // Zeroed so the first startRound() call makes it 1.
    this.roundNumber = 0;
    this.frameCounter = 0;
    this.keyPending = false;
    startRound();
    this.inputEnabled = true;
  }
  
  /**
   * Sets up the next round: both fighters at full health on the ground at fixed positions, idle
   * and facing each other, and phase 0 for the countdown. It then checks the match: two player
   * wins advance the stage or, after the fifth, show the end screen, and two opponent wins reset
   * the game.
   */
  protected void startRound() {
    this.frameCounter = 0;
    this.phase = 0;
    this.roundTimer = 0;
    this.roundNumber++;
    // Camera centred on the world: screen x is world x - 264, so the player's left edge at 276
    // sits at 12 and the opponent's right edge at 428 sits at 164.
    this.scrollX = -264;
    this.fighterStats[this.playerIndex][0] = 276;
    this.fighterStats[this.playerIndex][1] = this.groundLine;
    this.fighterStats[this.playerIndex][2] = 0;
    this.fighterStats[this.playerIndex][3] = 0;
    this.fighterStats[this.playerIndex][6] = 0;
    this.fighterStats[this.playerIndex][11] = healthMax;
    this.fighterStats[this.playerIndex][24] = 0;
    this.fighterStats[this.cpuIndex][0] = 428;
    this.fighterStats[this.cpuIndex][1] = this.groundLine;
    this.fighterStats[this.cpuIndex][2] = 0;
    this.fighterStats[this.cpuIndex][3] = 0;
    this.fighterStats[this.cpuIndex][6] = flipFlag;
    this.fighterStats[this.cpuIndex][11] = healthMax;
    this.fighterStats[this.cpuIndex][24] = 0;
    // Round wins in slot 25 are credited by drawRoundBanner() before it calls this, and are
    // cleared only when reloadAssets() rebuilds the stats.
    if (this.fighterStats[this.playerIndex][25] >= 2) {
      this.stageIndex++;
      if (this.stageIndex >= 5) {
        this.screenState = gamePassScreen;
      } else {
        // frameCounter was already zeroed above, as the curtain needs.
        pickOpponent();
        this.screenState = stageTitleScreen;
        this.transitioning = true;
      } 
    } else if (this.fighterStats[this.cpuIndex][25] >= 2) {
      resetGame();
    } 
  }
  
  /**
   * Installs the frame and offset tables for the player and opponent slots only. Each fighter has
   * 13 moves indexed by move number: 0 idle, 1 and 2 walks, 3 jump, 4 to 8 attacks, 9 guard, 10
   * and 11 hit reactions, and 12 the KO fall.
   */
  protected void loadMoveTables() {
    // Sprite frame indices for each fighter's moves.
    byte[][][] frameTable = { 
        { { 0, 4, 0 }, { 5 }, { 5 }, { 0, 10, 10, 10, 10, 10, 10, 10, 10 }, { 8, 8, 8 }, { 1, 1, 1 },
          { 0, 0, 6, 6, 6, 6, 6, 6 }, { 2, 2, 9, 9, 9, 10, 10, 10 }, { 11, 11, 12, 12, 11, 12, 12 }, { 3, 3, 3 },
          { 7, 7, 7 }, { 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13 },
          { 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13 } },
        { { 7, 9, 7 }, { 0 }, { 0 }, { 7, 5, 5, 5, 5, 5, 5, 5, 5 }, { 1, 1, 1 }, { 6, 6, 6 }, { 11, 11, 11, 11, 11, 11 },
          { 2, 3, 2, 3, 2, 3, 2 }, { 5, 5, 5, 10, 10, 10, 10, 10 }, { 8, 8, 8 }, { 4, 4, 4 },
          { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 } },
        { { 0, 12, 0 }, { 1 }, { 1 }, { 0, 4, 4, 4, 4, 4, 4, 4, 4 }, { 5, 5, 5 }, { 10, 10, 10 }, { 0, 8, 8, 9, 9, 0, 0 },
          { 11, 11, 7, 7, 7, 7, 0 }, { 0, 8, 8, 9, 9, 0, 0 }, { 3, 3, 3 }, { 2, 2, 2 },
          { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 }, { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 } },
        { { 4, 0, 0 }, { 2 }, { 2 }, { 0, 11, 11, 11, 11, 11, 11, 11, 11 }, { 13, 13, 13 }, { 10, 10, 10 },
          { 1, 1, 8, 8, 8, 8, 8, 8, 8, 8 }, { 13, 13, 14, 14, 14, 12, 12, 12 }, { 0, 6, 7, 6, 7, 6, 7 }, { 3, 3, 3 },
          { 5, 5, 5 }, { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 }, { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 } },
        { { 0, 12, 0 }, { 1 }, { 1 }, { 0, 13, 13, 13, 13, 13, 13, 13, 13 }, { 3, 3, 3 }, { 10, 10, 10 },
          { 0, 0, 7, 7, 7, 7, 7, 7, 7, 7 }, { 11, 6, 10, 11, 6, 10, 11, 6, 10, 11, 6, 10 },
          { 5, 14, 4, 5, 14, 4, 5, 14, 4, 5, 14, 4 }, { 2, 2, 2 }, { 8, 8, 8 }, { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 },
          { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 } },
        { { 9, 9, 9 }, { 9 }, { 9 }, { 0, 3, 3, 3, 3, 3, 3, 3, 3 }, { 1, 1, 1 }, { 7, 7, 7 }, { 6, 6, 4, 4, 4, 4, 4 },
          { 8, 8, 8, 10, 10, 10, 10, 10 }, { 3, 3, 3, 3, 3, 3, 3, 3, 9, 9 }, { 6, 6, 6 }, { 11, 11, 11 },
          { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 } } };
    // Per-frame x and y movement for each fighter's moves.
    byte[][][][] offsetTable = { 
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -4, 0 } }, { { 4, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
          { { -6, 0 }, { 0, 0 }, { 6, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
          { { 16, 0 }, { 8, 0 }, { 8, 0 }, { 4, -8 }, { 4, -8 }, { 0, -4 }, { 4, 10 }, { 2, 10 } },
          { { 0, -8 }, { 6, 0 }, { 10, 0 }, { 10, 0 }, { 8, 0 }, { 8, 0 }, { 6, 8 } }, { { -4, 0 }, { 2, 0 }, { -2, 0 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } },
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -4, 0 } }, { { 4, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 9, 0 }, { 9, 0 }, { -18, 0 } },
          { { 6, -16 }, { 8, 0 }, { 12, 0 }, { 12, 0 }, { 8, 0 }, { 8, 16 } },
          { { 6, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { -6, 0 } },
          { { 6, -8 }, { 12, -16 }, { 12, -16 }, { 12, 12 }, { 12, 12 }, { 8, 8 }, { 8, 8 }, { 0, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } },
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -5, 0 } }, { { 5, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
          { { 4, 0 }, { 0, 0 }, { -4, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
          { { 2, 0 }, { 2, 0 }, { 4, -6 }, { 4, -12 }, { 4, -12 }, { 6, 12 }, { 8, 18 } },
          { { 4, 0 }, { 0, 0 }, { -4, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } },
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -4, 0 } }, { { 4, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
          { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
          { { 16, 0 }, { 8, 0 }, { 8, 0 }, { 4, -8 }, { 4, -8 }, { 0, -4 }, { 4, 10 }, { 2, 10 } },
          { { 0, 0 }, { 18, -16 }, { -14, 0 }, { 24, 0 }, { -14, 0 }, { 24, 0 }, { -4, 16 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } },
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -5, 0 } }, { { 5, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
          { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
          { { 6, 0 }, { 6, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
          { { 6, -6 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 6, 6 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } },
        { { { 0, 0 }, { 0, 0 }, { 0, 0 } }, { { -4, 0 } }, { { 4, 0 } },
          { { 0, 0 }, { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, -8 }, { 0, 0 }, { 0, 16 }, { 0, 20 }, { 0, 24 } },
          { { 6, 0 }, { -6, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
          { { -3, 0 }, { 0, -3 }, { 8, -3 }, { 8, -2 }, { 8, 0 }, { 8, 3 }, { 8, 5 } },
          { { 6, -4 }, { 6, 0 }, { 6, 0 }, { 12, 0 }, { 12, 0 }, { 12, 0 }, { 12, 0 }, { 6, 4 } },
          { { 0, 0 }, { 4, -16 }, { 8, -12 }, { 12, -6 }, { 12, -6 }, { 12, 0 }, { 12, 6 }, { 8, 6 }, { 4, 12 }, { 2, 16 } },
          { { -6, 0 }, { 3, 0 }, { -3, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
          { { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 }, { 0, 0 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } },
          { { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 }, { 0, 4 }, { 0, 0 },
            { 0, 0 }, { 0, 0 } } } };
    // The rows are shared references to these tables, which are built anew on each call;
    // updateFighter() writes into the idle row of moveOffsets.
    this.moveFrames[this.playerIndex] = frameTable[this.playerIndex];
    this.moveFrames[this.cpuIndex] = frameTable[this.cpuIndex];
    this.moveOffsets[this.playerIndex] = offsetTable[this.playerIndex];
    this.moveOffsets[this.cpuIndex] = offsetTable[this.cpuIndex];
  }
  
  /**
   * Matches the buffered fight keys against the combo table and starts the matched move for the
   * player. Combos are tried from the highest move number down, each compared only against the
   * oldest buffered keys, since a mismatch at a start position ends the search for that combo. A
   * match empties the buffer whether or not the player was idle to act on it; with no match, keys
   * older than one second are dropped.
   */
  protected void checkSpecialMoves() {
    // Combos are ignored while the opponent's super combo runs.
    if (this.fighterStats[this.cpuIndex][7] == 1)
      return; 
    // Key sequences for each move, matched against the recent key presses.
    short[][][] comboTable = { 
        { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } }, { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } }, { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } }, { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } }, { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } }, { 
          { key4 }, { key5 }, { key1 }, { key3 }, { key6 }, { key9, key3 }, { key9, key6 }, { key9, key9, key3 }, 
          { key9, key9, key6 } } };
    // Walks move numbers 9 down to 1, the combo for move m being row m - 1, so {9, 9, 6} is tried
    // before {9, 6} and before {6}; buffered keys [9, 9, 6] therefore match the super.
    for (short move = (short)comboTable[this.playerIndex].length; move >= 1; move--) {
      for (short start = 0; start <= this.inputKeys.size() - comboTable[this.playerIndex][move - 1].length; start++) {
        for (short step = 0; step < comboTable[this.playerIndex][move - 1].length; step++) {
          if (comboTable[this.playerIndex][move - 1][step] != stringToInt((String)this.inputKeys.elementAt(start + step))) {
            this.comboMatched = false;
            break;
          } 
          this.comboMatched = true;
        } 
        if (!this.comboMatched)
          break; 
        // Only an idle player acts on the match.
        if (this.fighterStats[this.playerIndex][2] == 0) {
          // The highest move's combo is the super: with a full meter it starts the super combo,
          // saving the player's own x in slot 9 and emptying the meter; otherwise it plays move 7.
          if (move == comboTable[this.playerIndex].length) {
            if (this.fighterStats[this.playerIndex][12] == meterMax) {
              this.fighterStats[this.playerIndex][7] = 1;
              this.fighterStats[this.playerIndex][8] = 0;
              this.fighterStats[this.playerIndex][9] = this.fighterStats[this.playerIndex][0];
              this.fighterStats[this.playerIndex][19] = 1;
              this.fighterStats[this.playerIndex][12] = 0;
            } else {
              this.fighterStats[this.playerIndex][2] = 7;
            } 
          } else {
            // {9, 9, 3} costs 10 meter for move 8 and falls back to move 6.
            if (move == 8) {
              if (this.fighterStats[this.playerIndex][12] >= 10) {
                this.fighterStats[this.playerIndex][2] = 8;
                this.fighterStats[this.playerIndex][12] = this.fighterStats[this.playerIndex][12] - 10;
              } else {
                this.fighterStats[this.playerIndex][2] = 6;
              } 
            } else if (move == 1) {
              // Key 4 while facing 0 becomes a guard (move 9) when the opponent is in any move
              // above 2, otherwise a walk left; key 5 follows the same rule when mirrored.
              this.fighterStats[this.playerIndex][2] = (this.fighterStats[this.playerIndex][6] == 0) ? ((this.fighterStats[this.cpuIndex][2] > 2) ? 9 : 1) : 1;
            } else if (move == 2) {
              this.fighterStats[this.playerIndex][2] = (this.fighterStats[this.playerIndex][6] == flipFlag) ? ((this.fighterStats[this.cpuIndex][2] > 2) ? 9 : 2) : 2;
            } else if (this.fighterStats[this.cpuIndex][7] != 1) {
              this.fighterStats[this.playerIndex][2] = move;
            } 
            // Start time for the priority test in resolveCollisions(); non-attacks get 500000.
            if (move > 3 && move < 10) {
              this.fighterStats[this.playerIndex][13] = (int)(currentTime() - this.roundStartTime);
            } else {
              this.fighterStats[this.playerIndex][13] = 500000;
            } 
            if (!this.soundOff)
              if (move > 3 && move < 9)
                this.sound.playShoot();  
          } 
          this.fighterStats[this.playerIndex][3] = 0;
          this.fighterStats[this.playerIndex][22] = 1;
          this.fighterStats[this.playerIndex][19] = 0;
        } 
        // The buffer is emptied after any match, even when the player was busy and nothing
        // started.
        this.inputKeys.removeAllElements();
        this.inputTimes.removeAllElements();
      } 
    } 
    // Drop key presses older than one second.
    if (!this.comboMatched)
      for (short s = 0; s < this.inputTimes.size(); s++) {
        // Removing an entry shifts the rest down, so the index is stepped back to check the entry
        // that moved into this position.
        if (currentTime() - stringToLong((String)this.inputTimes.elementAt(s)) > timeStep) {
          this.inputKeys.removeElementAt(s);
          this.inputTimes.removeElementAt(s--);
        } 
      }  
  }
  
  /**
   * Any slot other than the player maps to the player.
   */
  protected short opponentIndex(short fighter) {
    return (fighter == this.playerIndex) ? this.cpuIndex : this.playerIndex;
  }
  
  protected long currentTime() {
    return System.currentTimeMillis();
  }
  
  protected int absValue(int value) {
    return (value < 0) ? -value : value;
  }
  
  /**
   * Remainder with the sign of value, the same as %: modulo(7, 3) is 1 and modulo(-7, 3) is -1.
   */
  protected int modulo(int value, int divisor) {
    return value - value / divisor * divisor;
  }
  
  /**
   * The combo buffers store keys and times as strings; this and the three helpers below convert to
   * and from them.
   */
  protected String intToString(int value) {
    return Integer.toString(value);
  }
  
  protected String longToString(long value) {
    return Long.toString(value);
  }
  
  protected int stringToInt(String text) {
    return Integer.parseInt(text);
  }
  
  protected long stringToLong(String text) {
    return Long.parseLong(text);
  }
  
  /**
   * Clears the sign bit so the result lies in 0 to bound - 1; randomInt(1) is always 0, and bound
   * must be positive.
   */
  protected int randomInt(int bound) {
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }
  
  /**
   * Loads one resource image, returning null if that fails.
   */
  protected Image loadImageFile(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception exception) {
      System.out.println("The error code is 11.\n " + exception.toString());
      return null;
    } 
  }
  
  // Image packs are stored with every byte shifted by 5; each pack holds consecutive PNG images.
  protected Image[] loadImageSet(int index, byte mode) {
    // Bytes in each pack file, indexed by pack number; the whole file is read into memory before
    // images are cut from it.
    int[] fileSizes = { 
        6556, 6947, 6553, 6895, 7160, 5965, 3604, 3083, 3251, 5202, 
        440, 1750, 2072, 902, 204, 1873, 1692 };
    // Byte length of each image inside a pack, in order; pack 12's ten lengths add up to its 2072
    // bytes.
    int[][] imageSizes = { 
        { 428, 463, 427, 415, 425, 415, 463, 462, 468, 435, 414, 563, 496, 426, 256 }, { 584, 650, 626, 675, 558, 552, 485, 601, 535, 595, 586, 500 }, { 421, 405, 426, 419, 421, 489, 387, 570, 485, 476, 481, 404, 424, 225, 221, 299 }, { 407, 461, 424, 423, 420, 394, 469, 465, 452, 385, 462, 454, 456, 412, 499, 312 }, { 458, 443, 433, 529, 451, 441, 463, 471, 483, 430, 503, 524, 453, 447, 364, 267 }, { 479, 508, 482, 493, 488, 457, 454, 496, 450, 468, 472, 494, 224 }, 
        { 333, 345, 478, 163, 273, 270, 214, 217, 686, 397 }, { 251, 468, 252, 882, 911, 319 }, { 364, 586, 230, 327, 261, 378, 174, 192, 174, 199, 174, 192 }, { 5202 }, { 440 }, { 284, 296, 306, 266, 293, 305 }, 
        { 208, 204, 211, 209, 208, 209, 208, 207, 202, 206 }, { 902 }, { 204 }, { 207, 189, 188, 194, 181, 191, 202, 521 }, { 364, 419, 283, 441, 185 } };
    // Mode 0 loads only the first image of the pack; otherwise every image listed for it.
    int count = (mode == 0) ? 1 : imageSizes[index].length;
    Image[] images = new Image[count];
    int offset = 0;
    byte[] data = new byte[fileSizes[index]];
    try {
      // A missing resource gives a null stream, so the read below throws and the catch returns the
      // array with its entries still null.
      InputStream inputStream = getClass().getResourceAsStream("/" + index + ".png");
      for (int i = 0; i < fileSizes[index]; i++)
        data[i] = (byte)(inputStream.read() - 5); 
      for (int i = 0; i < count; i++) {
        // Images are cut back to back: image i starts at the sum of the lengths before it, so in
        // pack 12 the third image starts at 208 + 204 = 412.
        images[i] = Image.createImage(data, offset, imageSizes[index][i]);
        offset += imageSizes[index][i];
      } 
      inputStream.close();
      inputStream = null;
      data = null;
      System.gc();
      Thread.yield();
      return images;
    } catch (Exception exception) {
      System.out.println("createImage:" + index + ".png");
      exception.printStackTrace();
      // On failure the array is returned with the images decoded so far and null for the rest.
      return images;
    } 
  }
  
  /**
   * Loads only the first image of a pack; its size tables repeat those in loadImageSet() and must
   * stay in step with them.
   */
  protected Image loadImageFrame(int index) {
    Image image = null;
    int[] fileSizes = { 
        6556, 6947, 6553, 6895, 7160, 5965, 3604, 3083, 3251, 5202, 
        440, 1750, 2072, 902, 204, 1873, 1692 };
    int[][] imageSizes = { 
        { 428, 463, 427, 415, 425, 415, 463, 462, 468, 435, 414, 563, 496, 426, 256 }, { 584, 650, 626, 675, 558, 552, 485, 601, 535, 595, 586, 500 }, { 421, 405, 426, 419, 421, 489, 387, 570, 485, 476, 481, 404, 424, 225, 221, 299 }, { 407, 461, 424, 423, 420, 394, 469, 465, 452, 385, 462, 454, 456, 412, 499, 312 }, { 458, 443, 433, 529, 451, 441, 463, 471, 483, 430, 503, 524, 453, 447, 364, 267 }, { 479, 508, 482, 493, 488, 457, 454, 496, 450, 468, 472, 494, 224 }, 
        { 333, 345, 478, 163, 273, 270, 214, 217, 686, 397 }, { 251, 468, 252, 882, 911, 319 }, { 364, 586, 230, 327, 261, 378, 174, 192, 174, 199, 174, 192 }, { 5202 }, { 440 }, { 284, 296, 306, 266, 293, 305 }, 
        { 208, 204, 211, 209, 208, 209, 208, 207, 202, 206 }, { 902 }, { 204 }, { 207, 189, 188, 194, 181, 191, 202, 521 }, { 364, 419, 283, 441, 185 } };
    int offset = 0;
    byte[] data = new byte[fileSizes[index]];
    try {
      InputStream inputStream = getClass().getResourceAsStream("/" + index + ".png");
      // The whole file is read and shifted even though only the first image is decoded.
      for (int i = 0; i < fileSizes[index]; i++)
        data[i] = (byte)(inputStream.read() - 5); 
      image = Image.createImage(data, offset, imageSizes[index][0]);
      inputStream.close();
      inputStream = null;
      data = null;
      System.gc();
      Thread.yield();
      return image;
    } catch (Exception exception) {
      System.out.println("createImage2:" + index + ".png");
      exception.printStackTrace();
      return image;
    } 
  }
}
