/*
 * Draws the game's screens onto a 176×204 area and loads the art and text they need: the main
 * menu, level select, settings, text pages, the isometric fortress board, the fight animation, the
 * roster and the pause screen. Each load method fills the shared images array with a different set
 * of sheets, so what a slot holds depends on which loader ran last. renderState picks a screen
 * from GameScreen2.state and, on the board, from GameBoard.state. Text is read from TextResource
 * files under dataPath and wrapped with TextWrapper. Three Scroller popups keep the scroll state
 * that the list, title and subtitle helpers read and clear. Board drawing depends on the camera
 * fields and rowOffsets, so computeRowOffsets must run before setCameraTarget, clampCamera or any
 * board paint.
 */
package game;

import app.fire.FireEffect;
import app.input.KeyCanvas;
import app.ui.BitmapFont;
import app.ui.MenuItem;
import app.ui.MenuList;
import app.ui.Scroller;
import app.ui.Spinner;
import app.ui.TextResource;
import app.ui.TextWrapper;
import app.ui.Ticker;
import game.grid.GridTable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The unqualified tables used below (tutorialCells, slotColumns, pieceColumns, shieldOrder,
 * rosterRows) are not declared in this class, so they come from the supertypes.
 */
public final class GameScreen extends KeyCanvas implements GridTable, GameListener {

   /**
    * Created at 176×204 by paint in App.state 0 once the canvas is shown, and copied to the screen
    * on later paints in that state.
    */
   protected Image offscreen = null;
   /**
    * bannerY is the top of the softkey row. loadUi sets it to 176, and the 28 px softkey frames
    * then reach the bottom edge at 204. barWidth is the normal-mode time gauge position, 0..164.
    */
   private int bannerY, bannerX, barWidth;

   // UI art
   private Image symbolsImage = null;
   private Image softkeyImage = null;
   private Image fontOffImage = null;
   private Image fontOnImage = null;
   private Image menuItemBar = null;
   private Image subMenuImage, backgroundImage, pieceImage;
   /**
    * Twelve slots that each screen loader reuses. Slot 0 holds the card sheet in board mode, the
    * shield sheet on the main menu and the level shield on level select, so draw code must match
    * the loader that ran.
    */
   private Image[] images, fightImages;
   private BitmapFont textRenderer;
   /**
    * One row per entry in common.txt. setPaths decides which rows hold one raw line and which hold
    * wrapped lines.
    */
   protected String[][] commonTexts = null;
   protected String[] fortressTexts = null;
   protected String[][] messageTexts = null;

   // tutorial, character description, help and status texts
   private String[][] tutorialTexts;
   private String[][] charDescTexts = null;
   private String[] aboutTexts = null;
   private String[] statusTexts;

   // sweep animation on the selected bar
   private int scrollOffset;
   private long scrollTime;

   // fortress board layout
   private int[] rowOffsets;
   public GameBoard board = null;
   /**
    * cameraX and cameraY shift all board drawing. clampCamera and snapCamera hold them within
    * 4..97 and 0..153.
    */
   public int cameraX = 0;
   public int cameraY = 0;
   private int targetX = 0;
   private int targetY = 0;
   /**
    * cellSize is the tick count of one step. drawCell divides timers[0].count by it, so it must be
    * non-zero while a piece moves.
    */
   public int cellSize, stepSize;

   // board resources and piece-drawing data
   private int stripHeight;
   /**
    * Source corner of each card in the cards sheet, which loadLevelData lays out as a grid of five
    * 46×51 cards per row.
    */
   private int[] spriteX, spriteY;
   public FireEffect fireEffect;
   private int fireX, fireY;
   /**
    * Count of 26 px sub-menu tiles drawn across a popup. loadUi sets it to 7 (182 px, just wider
    * than 176) only when all its images loaded, so it stays 0 otherwise and the tile loops draw
    * nothing.
    */
   private int tileCount;

   // the menus of the screens, and the shield layout of the main menu
   public Spinner mainMenu = null;
   /**
    * X offset into the shield sheet for each menu item id, equal to shieldOrder[id] × 37.
    */
   private int[] tileOffsets;
   public MenuList contextMenu = null;
   public MenuList ingameMenu = null;
   public MenuList difficultyMenu = null;
   public MenuList levelSelectMenu = null;
   /**
    * First row of five level buttons shown on level select. Two rows are drawn from there.
    */
   public int levelRow;
   public MenuList charMenu = null;
   public MenuList startMenu = null;
   public MenuList settingsMenu = null;

   // nested UI screens
   public Scroller listPopup, titlePopup, subPopup;
   private Font titleFont, listFont;
   private String[] listItems;
   private String titleText;
   private String subText;
   /**
    * Nine frame indices of 0..2 for the path animation. resetSequence keeps each one different
    * from the one before it and the last different from the first.
    */
   private int[] sequence;
   private int sequenceIndex;
   private long sequenceTime;
   public String[] extraLines;

   // health + time gauge widths
   private int healthBarWidth;
   private int timeBarWidth;

   // piece animation frame
   private int selectedIndex;

   // fight animation frames and timing
   private int leftFrameTime, rightFrameTime;
   private int leftFrame, rightFrame;
   private long leftNextTime, rightNextTime;
   /**
    * leftBase and rightBase are added to the frame number when indexing frameOffsets, so the
    * frames after a death can follow the fight frames in the same table row.
    */
   private int leftBase, leftCount, rightBase, rightCount;
   private int leftX, rightX, leftSrcX, rightSrcX;
   private boolean fightDone;
   private boolean leftWins;
   private int leftId, rightId;
   /**
    * Card index into spriteX and spriteY for the result screen, set by showResult.
    */
   private int resultCard;
   /**
    * timers[0] drives the step between cells (its count is read in drawCell), timers[1] the fight
    * slide-in, and timers[2] the piece's animation frame.
    */
   public Ticker[] timers;
   public MenuList languageMenu;
   public String dataPath;
   public String rootPath;

   public GameScreen() {
      // All three tickers are created here, before any other method runs, because drawCell,
      // setPieceFrame and startFight read them without null checks.
      this.timers = new Ticker[3];
      this.timers[1] = new Ticker();
      this.timers[0] = new Ticker();
      this.timers[2] = new Ticker();
      this.languageMenu = null;
      this.dataPath = null;
      this.rootPath = null;
      try {
         // Twelve empty slots. The board, menu and level loaders fill these later and
         // releaseImages empties them.
         this.images = new Image[12];

         for(int i = 0; i < 12; ++i) {
            this.images[i] = null;
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   public final void loadUi() {
      try {
         // Softkey frames, icons and both font sheets come from here. If any one fails, the catch
         // clears five of them, and drawIconTile and paint then fall back to plain text or skip
         // drawing.
         this.symbolsImage = Image.createImage("/gui_symbols.png");
         this.softkeyImage = Image.createImage("/softkey.png");
         this.fontOffImage = Image.createImage("/font_off.png");
         this.fontOnImage = Image.createImage("/font_on.png");
         this.menuItemBar = Image.createImage("/menu_item_bar.png");
         this.subMenuImage = Image.createImage("/sub_menu.png");
         this.tileCount = 7;
      } catch (Exception e) {
         this.symbolsImage = null;
         this.softkeyImage = null;
         this.fontOffImage = null;
         this.fontOnImage = null;
         this.menuItemBar = null;
      }

      this.bannerY = 176;
      this.bannerX = 0;
      // Glyphs are 12×12 cells laid out 10 per row. The off sheet is used for normal text and the
      // on sheet for highlighted text, and fontmap.bin maps characters to cells.
      this.textRenderer = new BitmapFont();
      this.textRenderer.columns = 10;
      this.textRenderer.charHeight = 12;
      this.textRenderer.charWidth = 12;
      this.textRenderer.image = this.fontOffImage;
      this.textRenderer.highlightImage = this.fontOnImage;
      this.textRenderer.loadGlyphs("/fontmap.bin");
   }

   public final void setPaths(String root, String data) {
      this.rootPath = root;
      this.dataPath = data;
      // common.txt is read only when both paths are set. Otherwise commonTexts keeps its old
      // value, which may be null, and paint falls back to its built-in labels.
      if (this.rootPath != null && data != null) {
         TextResource reader;
         (reader = new TextResource()).open(new StringBuffer().append(this.dataPath).append("/common.txt").toString(), 0);
         // The first token of each text file is its entry count, and that count sizes the array. A
         // non-number there makes Integer.valueOf throw.
         this.commonTexts = new String[Integer.valueOf(reader.next()).intValue()][];

         for(int i = 0; i < this.commonTexts.length; ++i) {
            // Each index is read either as one line or wrapped to 176 px with a 12 px character
            // width. Indices above 14 take the default branch, consume no token and stay null.
            switch(i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 11:
            case 13:
            case 14:
               this.commonTexts[i] = new String[1];
               this.commonTexts[i][0] = reader.next();
               break;
            case 4:
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
               this.commonTexts[i] = TextWrapper.wrapText(reader.next(), 176, 12);
               break;
            default:
               break;
            }
         }

         reader.close();
      }
   }

   public final void loadTutorial() {
      TextResource reader;
      (reader = new TextResource()).open(new StringBuffer().append(this.dataPath).append("/tutorial.txt").toString(), 0);
      // Every tutorial entry is wrapped to 150 px, so the text fits inside the popup frame drawn
      // by renderState case 21.
      this.tutorialTexts = new String[Integer.valueOf(reader.next()).intValue()][];

      for(int i = 0; i < this.tutorialTexts.length; ++i) {
         this.tutorialTexts[i] = TextWrapper.wrapText(reader.next(), 150, 12);
      }

      reader.close();
   }

   public final void showTutorialText(int step) {
      // Many tutorial steps share one text row. For example, steps 1, 15, 23 and 50 all show row
      // 0. Step 4 adds only 2 gap rows; the other mapped steps add 4. An unmapped step leaves the
      // list unchanged.
      switch(step) {
      case 0:
         this.setListItems(this.tutorialTexts[10], 4, null);
         return;
      case 1:
      case 15:
      case 23:
      case 50:
         this.setListItems(this.tutorialTexts[0], 4, null);
         return;
      case 2:
      case 7:
      case 11:
      case 16:
      case 19:
      case 24:
      case 25:
      case 36:
      case 38:
      case 40:
         this.setListItems(this.tutorialTexts[5], 4, null);
         return;
      case 3:
      case 6:
      case 51:
         this.setListItems(this.tutorialTexts[7], 4, null);
         return;
      case 4:
         this.setListItems(this.tutorialTexts[11], 2, null);
         return;
      case 5:
      case 28:
         this.setListItems(this.tutorialTexts[6], 4, null);
         return;
      case 8:
      case 13:
      case 21:
      case 32:
      case 43:
      case 53:
         this.setListItems(this.tutorialTexts[9], 4, null);
         return;
      case 9:
         this.setListItems(this.tutorialTexts[12], 4, null);
         return;
      case 10:
      case 55:
         this.setListItems(this.tutorialTexts[4], 4, null);
         return;
      case 12:
         this.setListItems(this.tutorialTexts[14], 4, null);
         return;
      case 14:
         this.setListItems(this.tutorialTexts[15], 4, null);
         return;
      case 17:
         this.setListItems(this.tutorialTexts[16], 4, null);
         return;
      case 18:
         this.setListItems(this.tutorialTexts[1], 4, null);
         return;
      case 20:
         this.setListItems(this.tutorialTexts[17], 4, null);
         return;
      case 22:
         this.setListItems(this.tutorialTexts[18], 4, null);
         return;
      case 26:
         this.setListItems(this.tutorialTexts[20], 4, null);
         return;
      case 27:
         this.setListItems(this.tutorialTexts[2], 4, null);
         return;
      case 29:
         this.setListItems(this.tutorialTexts[21], 4, null);
         return;
      case 30:
         this.setListItems(this.tutorialTexts[23], 4, null);
         return;
      case 31:
         this.setListItems(this.tutorialTexts[24], 4, null);
         return;
      case 33:
         this.setListItems(this.tutorialTexts[25], 4, null);
         return;
      case 34:
      case 45:
         this.setListItems(this.tutorialTexts[3], 4, null);
         return;
      case 35:
         this.setListItems(this.tutorialTexts[26], 4, null);
         return;
      case 37:
      case 39:
         this.setListItems(this.tutorialTexts[27], 4, null);
         return;
      case 41:
         this.setListItems(this.tutorialTexts[28], 4, null);
         return;
      case 42:
         this.setListItems(this.tutorialTexts[29], 4, null);
         return;
      case 44:
         this.setListItems(this.tutorialTexts[30], 4, null);
         return;
      case 46:
         this.setListItems(this.tutorialTexts[31], 4, null);
         return;
      case 47:
         this.setListItems(this.tutorialTexts[8], 4, null);
         return;
      case 48:
         this.setListItems(this.tutorialTexts[32], 4, null);
         return;
      case 49:
         this.setListItems(this.tutorialTexts[34], 4, null);
         return;
      case 52:
         this.setListItems(this.tutorialTexts[35], 4, null);
         return;
      case 54:
         this.setListItems(this.tutorialTexts[36], 4, null);
         return;
      case 56:
         this.setListItems(this.tutorialTexts[37], 4, null);
         return;
      case 57:
         this.setListItems(this.tutorialTexts[38], 4, null);
      default:
      }
   }

   private void drawIconTile(Graphics g, int srcY, int x, int y, boolean isSprite) {
      // Nothing is drawn unless both UI sheets loaded. The clip is saved first because the code
      // below narrows it with clipRect.
      if (g != null && this.symbolsImage != null && this.softkeyImage != null) {
         int cX = g.getClipX();
         int cY = g.getClipY();
         int cW = g.getClipWidth();
         int cH = g.getClipHeight();

         // In sprite mode a 28×28 softkey frame is drawn and the icon is moved 7 px in on each
         // side, so a 14 px icon sits centered (7 + 14 + 7 = 28).
         if (isSprite) {
            g.clipRect(x, y, 28, 28);
            g.drawImage(this.softkeyImage, x, y, 20);
            x += 7;
            y += 7;
         }

         // A negative index draws only the frame. Index 9, for example, gives column 9 & 3 = 1 and
         // row 9 >> 2 = 2, so the sheet is shifted by (14, 28).
         if (srcY >= 0) {
            // symbols sheet has four 14px icons per row
            g.clipRect(x, y, 14, 14);
            g.drawImage(this.symbolsImage, x - (srcY & 3) * 14, y - (srcY >> 2) * 14, 20);
         }

         // Restoring the saved clip means callers keep their own clip after drawing an icon.
         g.setClip(cX, cY, cW, cH);
      }
   }

   /**
    * The right-hand index comes first. The left key is drawn at x 0 and the right key at 148,
    * which is 176 − 28, on the bannerY row. A negative index leaves just an empty frame.
    */
   private void drawSoftkeys(Graphics g, int rightIndex, int leftIndex) {
      g.setClip(0, 0, 176, 204);
      this.drawIconTile(g, leftIndex, 0, this.bannerY, true);
      this.drawIconTile(g, rightIndex, 148, this.bannerY, true);
   }

   public final boolean loadSplash(int index) {
      boolean result = true;

      try {
         // The file name is built from the index, so callers can step through splash screens until
         // this returns false.
         this.backgroundImage = Image.createImage(new StringBuffer().append("/splash_").append(index).append(".png").toString());
      } catch (Exception e) {
         result = false;
      }

      return result;
   }

   public final void resetScroll() {
      this.scrollOffset = 0;
      // The sweep starts at the left edge and moves on after 3 units of App.now.
      this.scrollTime = App.now + 3L;
   }

   public final void updateScroll() {
      // The offset moves by at most 2 px per call, however much time has passed, so a slow frame
      // rate slows the sweep instead of making it skip.
      if (App.now >= this.scrollTime) {
         this.scrollOffset += 2;
         if (this.scrollOffset >= 176) {
            this.scrollOffset = 0;
         }

         this.scrollTime = App.now + 3L;
      }

   }

   private void drawScanline(Graphics g, int sY) {
      // r and b start at 255 and drop by 31 and 8 on each of the 8 steps, so the trail fades from
      // near the base color at the center to its darkest at the ends.
      int r = 255;
      int b = 255;
      // The two lines sit 1 px inside the top and bottom of the 21 px menu bar: y = top + 1 and y1
      // = top + 19.
      int y1 = sY + 21 - 1 - 1;
      int y = sY + 1;
      g.setClip(0, 0, 176, 204);
      g.setColor(16759296);
      g.drawLine(0, y, 176, y);
      g.drawLine(0, y1, 176, y1);

      for(int i = 0; i < 8; ++i) {
         r -= 31;
         b -= 8;
         // The red channel stays at 255. b fills the green byte and r fills the blue byte.
         g.setColor((255 << 16) + (b << 8) + r);
         // The top sweep grows on both sides of scrollOffset. The bottom one is mirrored at 176 −
         // offset, so the two move in opposite directions. With offset 40, the top spans about x
         // 33..48 and the bottom about 129..143.
         g.drawLine(this.scrollOffset - i, y, this.scrollOffset - i + 1, y);
         g.drawLine(this.scrollOffset + i, y, this.scrollOffset + i + 1, y);
         g.drawLine(176 - (this.scrollOffset - i), y1, 176 - (this.scrollOffset - i + 1), y1);
         g.drawLine(176 - (this.scrollOffset + i), y1, 176 - (this.scrollOffset + i + 1), y1);
      }

   }

   public final void loadLevelData() {
      TextResource reader;
      (reader = new TextResource()).open(new StringBuffer().append(this.dataPath).append("/fortress.txt").toString(), 0);
      // fortress.txt entries are short labels read one per line, unwrapped.
      this.fortressTexts = new String[Integer.valueOf(reader.next()).intValue()];

      int i;
      for(i = 0; i < this.fortressTexts.length; ++i) {
         this.fortressTexts[i] = reader.next();
      }

      reader.close();
      reader.open(new StringBuffer().append(this.dataPath).append("/messages.txt").toString(), 0);
      this.messageTexts = new String[Integer.valueOf(reader.next()).intValue()][];

      for(i = 0; i < this.messageTexts.length; ++i) {
         // Message 15 is wrapped to 131 px, the same width as the character descriptions, because
         // showCharDesc shows it in their place next to the 23 px portrait. Other messages use 150
         // px.
         this.messageTexts[i] = TextWrapper.wrapText(reader.next(), i == 15 ? 131 : 150, this.textRenderer.charWidth);
      }

      reader.close();

      // The catch is empty, so a missing bar or card image leaves that slot holding whatever it
      // had before.
      try {
         this.images[0] = Image.createImage("/cards.png");
         this.images[5] = Image.createImage("/timebar.png");
         this.images[6] = Image.createImage("/timebar_icon.png");
         this.images[7] = Image.createImage("/timebar_icon_danger.png");
      } catch (Exception e) {
      }

      this.spriteX = new int[10];
      this.spriteY = new int[10];

      for(i = 0; i < 10; ++i) {
         // Cards are five per row, 46 × 51 each. Index 7, for example, gives (7 % 5 × 46, 7 / 5 ×
         // 51) = (92, 51).
         this.spriteX[i] = i % 5 * 46;
         this.spriteY[i] = i / 5 * 51;
      }

      try {
         this.images[1] = Image.createImage("/tiles.png");
         this.images[2] = Image.createImage("/pieces.png");
         this.images[3] = Image.createImage("/ladder.png");
         this.images[4] = Image.createImage("/walls.png");
         this.images[8] = Image.createImage("/skull.png");
         this.images[10] = Image.createImage("/beams.png");
         // Slot 9 and backgroundImage are cleared, so drawBackground skips the path animation and
         // tiles fort_strip instead of drawing a single background.
         this.images[9] = null;
         this.backgroundImage = null;
         this.images[11] = Image.createImage("/fort_strip.png");
         // stripHeight sets the vertical step when drawBackground stacks the strip.
         this.stripHeight = this.images[11].getHeight();
      } catch (Exception e) {
         this.images[1] = null;
         this.images[2] = null;
         this.images[3] = null;
         this.images[4] = null;
         this.images[8] = null;
         this.backgroundImage = null;
      }

      // The path animation sequence is reseeded each time a level's art loads.
      this.resetSequence(App.now);
   }

   public final void computeRowOffsets() {
      // board must already be set. Each layer starts 28 px per column of the layer below further
      // down. For example, widths {4, 3, …} give offsets 0, 112 and 196.
      this.rowOffsets = new int[this.board.layerCount];
      this.rowOffsets[0] = 0;

      for(int i = 1; i < this.board.layerCount; ++i) {
         this.rowOffsets[i] = this.rowOffsets[i - 1] + 28 * this.board.layerWidths[i - 1];
      }

   }

   private final void drawCell(Graphics g, int slotIndex, int cellDrawX, int cellDrawY, int layerIndex, boolean useFlags) {
      // Each cell is a 56×28 diamond box. Cells entirely off the 176×204 area are skipped; the −56
      // and −28 bounds let partly visible edge cells still draw.
      if (cellDrawX >= -56 && cellDrawY >= -28 && cellDrawX <= 176 && cellDrawY <= 204) {
         Image gridImage = this.images[1];
         // cell lies within the area of the layer below
         boolean aboveLower = layerIndex != 0 && slotIndex % this.board.layerWidths[layerIndex] < this.board.layerWidths[layerIndex - 1] && slotIndex / this.board.layerWidths[layerIndex] < this.board.layerHeights[layerIndex - 1];
         byte cellBits;
         // Flag bits are used when drawing the board as a whole in camera view (case 30). Mark
         // bits are used in play.
         if (useFlags) {
            cellBits = this.board.cellFlags[layerIndex][slotIndex];
         } else {
            cellBits = this.board.cellMarks[layerIndex][slotIndex];
         }

         int cellSprite;
         // The search finds the first of 9 objects on this layer and cell. In play it also
         // requires status 1; with flags, any status matches. If no object matches, cellSprite
         // ends at 9.
         for(cellSprite = 0; cellSprite < 9 && (this.board.objLayers[cellSprite] != layerIndex || this.board.objCells[cellSprite] != slotIndex || this.board.objStatus[cellSprite] != 1 && !useFlags); ++cellSprite) {
         }

         g.setClip(cellDrawX, cellDrawY, 56, 28);
         // The last slot of layer 0 or 1 gets the tile at (56, 28) while the player is on the
         // layer above at slot 0, or about to move to slot 0.
         if (layerIndex < 2 && slotIndex == this.board.cellFlags[layerIndex].length - 1 && this.board.layer == layerIndex + 1 && (this.board.cellIndex == 0 || this.board.nextCell == 0)) {
            g.drawImage(gridImage, cellDrawX - 56, cellDrawY - 28, 0);
         } else if ((cellBits & 128) == 0 && !useFlags) {
            g.drawImage(gridImage, cellDrawX, cellDrawY - 28, 0);
         } else {
            switch(cellSprite) {
            case 0:
            case 1:
               g.drawImage(gridImage, cellDrawX, cellDrawY - 84, 0);
               break;
            case 4:
            case 5:
               g.drawImage(gridImage, cellDrawX - 56, cellDrawY - 56, 0);
               break;
            default:
               if ((cellBits & 32) != 0) {
                  g.drawImage(gridImage, cellDrawX, cellDrawY - 56, 0);
                  break;
               }

               if (aboveLower) {
                  g.drawImage(gridImage, cellDrawX - 56, cellDrawY, 0);
               } else {
                  g.drawImage(gridImage, cellDrawX, cellDrawY, 0);
               }
            }
         }

         // During board state 2 the tutorial step names a layer and slot in tutorialCells, and
         // that cell gets the overlay tile from row 4 (y 112).
         if (GameScreen2.tutorialStep >= 0 && GameBoard.state == 2 && tutorialCells[GameScreen2.tutorialStep][0] == layerIndex && tutorialCells[GameScreen2.tutorialStep][1] == slotIndex) {
            g.drawImage(gridImage, cellDrawX, cellDrawY - 112, 0);
         }

         if ((cellBits & 8) != 0) {
            // The wall sheet is drawn at the same x both times. A 30 px clip at cellDrawX shows
            // its left half for bit 8, and a clip starting 30 px further right shows its right
            // half for bit 1.
            g.setClip(cellDrawX, cellDrawY - 10, 30, 24);
            g.drawImage(this.images[4], cellDrawX, cellDrawY - 10, 0);
         }

         if ((cellBits & 1) != 0) {
            g.setClip(cellDrawX + 30, cellDrawY - 10, 30, 24);
            g.drawImage(this.images[4], cellDrawX, cellDrawY - 10, 0);
         }

         boolean highlight = false;
         // Highlights appear only in board state 2 and only while App.pulseOn is set, so they
         // blink.
         if (GameBoard.state == 2 && App.pulseOn) {
            int objState;
            if ((cellSprite == 0 || cellSprite == 1) && ((objState = this.board.findSelectedObject()) == 0 || objState == 1)) {
               highlight = true;
            }

            if ((cellBits & 16) != 0 || (cellBits & 32) != 0) {
               byte selBits = this.board.cellMarks[this.board.layer][this.board.cellIndex];
               // A cell with bit 16 lights when the selected cell one layer down has bit 32 and
               // mapToPrevLayer leads from this cell to it. The bit 32 check below is the mirror
               // case for the layer above.
               if ((cellBits & 16) != 0 && (selBits & 32) != 0 && layerIndex - 1 == this.board.layer && this.board.mapToPrevLayer(layerIndex, slotIndex) == this.board.cellIndex) {
                  highlight = true;
               }

               if ((cellBits & 32) != 0 && (selBits & 16) != 0 && layerIndex + 1 == this.board.layer && this.board.mapToNextLayer(layerIndex, slotIndex) == this.board.cellIndex) {
                  highlight = true;
               }
            }

            // The selected cell itself lights only when it has bit 16, bit 32, or object 0 or 1 on
            // it.
            if (this.board.layer == layerIndex && this.board.cellIndex == slotIndex && ((cellBits & 16) != 0 || (cellBits & 32) != 0 || cellSprite == 0 || cellSprite == 1)) {
               highlight = true;
            }
         }

         if (highlight) {
            g.setClip(cellDrawX, cellDrawY, 56, 28);
            g.drawImage(gridImage, cellDrawX - 56, cellDrawY - 84, 0);
         }

         if ((cellBits & 16) != 0) {
            // The ladder's clip top is the midpoint between the lower layer's offset and this
            // layer's offset. For offsets 0 and 112 it is 134 − cameraY. Bit 16 therefore needs
            // layerIndex of at least 1.
            int oY = this.rowOffsets[layerIndex - 1];
            g.setClip(0, oY + 78 + (this.rowOffsets[layerIndex] - oY >> 1) - this.cameraY, 176, 204);
            g.drawImage(this.images[3], cellDrawX + 21, cellDrawY - 82, 0);
         }

         // object standing on this cell
         int objPiece;
         if (cellSprite >= 0 && cellSprite < 9) {
            // slotColumns gives the 23 px column in the pieces sheet for the object on this cell.
            // A value of 9 means no object.
            objPiece = slotColumns[cellSprite];
         } else {
            objPiece = -1;
         }

         if (objPiece >= 0) {
            int pieceX = cellDrawX + 16;
            // The piece is 37 px tall and its bottom sits 4 px below the cell's vertical middle. A
            // cell at (100, 50) draws it at (116, 31).
            int pieceY = cellDrawY + 14 - 37 + 4;
            g.setClip(pieceX, pieceY, 23, 37);
            g.drawImage(this.images[2], pieceX - objPiece * 23, pieceY, 0);
         }

         // The player piece is drawn on its current cell. During board state 3 it is also drawn on
         // the target cell, so it can cross the boundary between the two.
         if (this.board.layer == layerIndex && this.board.cellIndex == slotIndex || GameBoard.state == 3 && this.board.nextLayer == layerIndex && this.board.nextCell == slotIndex) {
            boolean moving = GameBoard.state == 3 && this.board.nextLayer == layerIndex && this.board.nextCell == slotIndex;
            if (this.board != null) {
               boolean hasFrame = true;
               int frameSlot;
               // pieceColumns gives the static frame for the character. A negative character hides
               // the piece.
               if (this.board.character >= 0) {
                  frameSlot = pieceColumns[this.board.character];
               } else {
                  frameSlot = -1;
                  hasFrame = false;
               }

               int pieceWidth = 23;
               if (hasFrame && GameBoard.state == 3) {
                  // While moving, the frame width comes from
                  // frameRects[character][animation][1][frame], and timers[2] picks the frame.
                  pieceWidth = GameConstants.frameRects[this.board.character][this.selectedIndex][1][this.timers[2].count];
               }

               // Centers the piece in the 56 px cell. For width 23 this adds 16.
               int drawX = cellDrawX + (56 - pieceWidth >> 1);
               int drawY = cellDrawY - 19;
               int moveTick = this.timers[0].count;
               if (hasFrame && moving) {
                  // On the target cell the offset starts at 14 and falls to 0 as the tick reaches
                  // cellSize. With cellSize 10 and tick 5 it is 14 − 7 = 7. x moves twice as far
                  // as y, following the 2:1 slope of the diamonds.
                  int moveOffset = 14 - moveTick * 14 / this.cellSize;
                  switch(GameBoard.moveDirection) {
                  case 1:
                     drawX -= moveOffset << 1;
                     drawY += moveOffset;
                     break;
                  case 2:
                     drawX += moveOffset << 1;
                     drawY -= moveOffset;
                     break;
                  case 4:
                     drawX -= moveOffset << 1;
                     drawY -= moveOffset;
                     break;
                  case 8:
                     drawX += moveOffset << 1;
                     drawY += moveOffset;
                     break;
                  default:
                     // An unknown direction hides the piece on this cell.
                     hasFrame = false;
                  }
               } else if (hasFrame) {
                  switch(GameBoard.state) {
                  case 3:
                     int curLayer = this.board.layer;
                     int curCell = this.board.cellIndex;
                     int nextLayer = this.board.nextLayer;
                     int nextCell = this.board.nextCell;
                     if (nextLayer == curLayer) {
                        // On the source cell of a move within one layer, the piece moves the other
                        // way by the elapsed share, so the two clipped copies line up.
                        int stepAnim = moveTick * 14 / this.cellSize;
                        g.setColor(255);
                        switch(GameBoard.moveDirection) {
                        case 1:
                           drawX += stepAnim << 1;
                           drawY -= stepAnim;
                           break;
                        case 2:
                           drawX -= stepAnim << 1;
                           drawY += stepAnim;
                           break;
                        case 4:
                           drawX += stepAnim << 1;
                           drawY += stepAnim;
                           break;
                        case 8:
                           drawX -= stepAnim << 1;
                           drawY -= stepAnim;
                           break;
                        default:
                           hasFrame = false;
                        }
                        break;
                     }

                     int objLayer0 = this.board.objLayers[0];
                     int objSpot0 = this.board.objCells[0];
                     int objLayer1 = this.board.objLayers[1];
                     int objSpot1 = this.board.objCells[1];
                     // A move between object 0's cell and object 1's cell hides the piece on the
                     // source cell.
                     if ((curLayer == objLayer0 && curCell == objSpot0 || curLayer == objLayer1 && curCell == objSpot1) && (nextLayer == objLayer0 && nextCell == objSpot0 || nextLayer == objLayer1 && nextCell == objSpot1)) {
                        hasFrame = false;
                        break;
                     }

                     // For a move between layers, the piece slides vertically by the elapsed share
                     // of the rowOffsets difference.
                     drawY += moveTick * (this.rowOffsets[this.board.nextLayer] - this.rowOffsets[this.board.layer]) / this.cellSize;
                     break;
                  default:
                     break;
                  }
               }

               if (hasFrame) {
                  int visX;
                  int visW;
                  // The piece is clipped to this cell's 56 px span, and whatever sticks out is
                  // drawn by the copy on the neighbouring cell.
                  if (drawX < cellDrawX) {
                     visX = cellDrawX;
                     visW = pieceWidth - (cellDrawX - drawX);
                  } else {
                     visX = drawX;
                     visW = drawX + pieceWidth < cellDrawX + 56 ? pieceWidth : cellDrawX + 56 - visX;
                  }

                  g.setClip(visX, drawY, visW, 37);
                  // Outside state 3 the static frame from the pieces sheet is drawn. Without the
                  // return, the animated branch below would also run.
                  if (GameBoard.state != 3) {
                     g.drawImage(this.images[2], drawX - frameSlot * 23, drawY, 0);
                     return;
                  }

                  // While moving, the frame comes from the piece sheet loaded by loadPieceImage,
                  // at the x offset in frameRects[…][0].
                  g.drawImage(this.pieceImage, drawX - GameConstants.frameRects[this.board.character][this.selectedIndex][0][this.timers[2].count], drawY, 0);
               }
            }
         }

      }
   }

   // draws one layer as an isometric diamond: upper triangle, middle band, lower triangle
   private final void drawCellGrid(Graphics g, int layerIndex, int originCellY, boolean isSprite) {
      // Diagonals run from the back corner down. Each step goes 14 px down, cells in a row are 56
      // px apart, and the center sits at x 112 − cameraX.
      int layerOriginY = originCellY - this.cameraY;
      int layerWidth = this.board.layerWidths[layerIndex];
      int layerHeight = this.board.layerHeights[layerIndex];
      int layerSize = layerWidth * layerHeight;
      int rowEnd;
      int rowStart;

      // rowStart is the smaller side and rowEnd the larger. The diamond grows for rowStart
      // diagonals, keeps its width until rowEnd, and then shrinks up to pad = width + height − 1.
      if (layerWidth < layerHeight) {
         rowStart = layerWidth;
         rowEnd = layerHeight;
      } else {
         rowStart = layerHeight;
         rowEnd = layerWidth;
      }

      // Example with 2 columns and 3 rows: pad = 4 and minDimension = 2. The phases draw slot 0,
      // then slots 2 and 1, then 4 and 3, then 5, which covers all six cells.
      int pad = layerWidth + layerHeight - 1;
      int minDimension = layerWidth < layerHeight ? layerWidth : layerHeight;

      int originScreenX = -this.cameraX + 112;
      int cellDrawY = layerOriginY;
      int topRight = 0;

      // Growing part. Diagonal d draws d + 1 cells, starting at slot d × width and moving up one
      // row and right one column by subtracting width − 1.
      for(int rowSpan = 0; rowSpan < rowStart; ++rowSpan) {
         int colStart = topRight;
         int cellDrawX = originScreenX;

         for(int dJ = 0; dJ <= rowSpan; ++dJ) {
            this.drawCell(g, colStart, cellDrawX, cellDrawY, layerIndex, isSprite);
            cellDrawX += 56;
            colStart -= layerWidth - 1;
         }

         cellDrawY += 14;
         originScreenX -= 28;
         topRight += layerWidth;
      }

      int slotIndex = rowStart * layerWidth;
      // Middle band. Every diagonal has minDimension cells and starts a quarter of that width left
      // of center.
      int bandX = -this.cameraX + 112 - (minDimension * 56 >> 2);
      cellDrawY = layerOriginY + (rowStart * 28 >> 1);

      for(int dI = rowStart; dI < rowEnd; ++dI) {
         int colStart = slotIndex;
         int cellDrawX = bandX;

         for(int dJ = 0; dJ < minDimension; ++dJ) {
            this.drawCell(g, colStart, cellDrawX, cellDrawY, layerIndex, isSprite);
            colStart -= layerWidth - 1;
            cellDrawX += 56;
         }

         cellDrawY += 14;
         // The start slot moves down a row while one remains; after that it moves one column right
         // along the last row.
         if (slotIndex < layerSize - layerWidth) {
            slotIndex += layerWidth;
         } else {
            ++slotIndex;
         }
      }

      // Shrinking part. The start slot is on the last row, and each diagonal is one cell shorter
      // and starts 28 px further right.
      if (rowEnd >= layerHeight) {
         slotIndex = rowEnd - layerHeight + 1 + (layerHeight - 1) * layerWidth;
      } else {
         slotIndex = (layerHeight - 1) * layerWidth;
      }

      int rowX = -this.cameraX + 112 + 28 - (pad - rowEnd) * 28;
      cellDrawY = layerOriginY + rowEnd * 14;

      for(int dI = rowEnd; dI < pad; ++dI) {
         int colStart = slotIndex;
         int cellDrawX = rowX;

         for(int dJ = 0; dJ < pad - dI; ++dJ) {
            this.drawCell(g, colStart, cellDrawX, cellDrawY, layerIndex, isSprite);
            colStart -= layerWidth - 1;
            cellDrawX += 56;
         }

         cellDrawY += 14;
         rowX += 28;
         ++slotIndex;
      }

   }

   private void drawBackground(Graphics g, boolean isSprite) {
      g.setClip(0, 0, 176, 204);
      g.setColor(0);
      // A loaded background replaces the strip. Otherwise the area is cleared and nine strips are
      // stacked down from 6 px above the camera's origin.
      if (this.backgroundImage != null) {
         g.drawImage(this.backgroundImage, 4 - this.cameraX, 0 - this.cameraY, 20);
      } else {
         g.fillRect(0, 0, 176, 204);
         int viewX = 4 - this.cameraX;
         int baseY = 0 - this.cameraY;

         Image strip = this.images[11];

         for(int i = 0; i < 9; ++i) {
            g.drawImage(strip, viewX, baseY - 6, 20);
            baseY += this.stripHeight;
         }
      }

      // Layers are drawn from 2 down to 0, so cells of lower layers paint over higher ones. Each
      // layer's origin is its rowOffsets entry plus 78.
      this.drawCellGrid(g, 2, this.rowOffsets[2] + 78, isSprite);
      this.drawCellGrid(g, 1, this.rowOffsets[1] + 78, isSprite);
      this.drawCellGrid(g, 0, this.rowOffsets[0] + 78, isSprite);
      if (this.images[9] != null) {
         // pathPoints holds x, y pairs. Each point shows a 6×16 frame picked by the shared
         // sequence index, so all points animate in step.
         int pathCount = GameConstants.pathPoints.length >> 1;

         for(int i = 0; i < pathCount; ++i) {
            int frameIndex = this.sequence[this.sequenceIndex];
            g.setClip(GameConstants.pathPoints[i << 1] - this.cameraX + 4, GameConstants.pathPoints[(i << 1) + 1] - this.cameraY, 6, 16);
            g.drawImage(this.images[9], GameConstants.pathPoints[i << 1] - frameIndex * 6 - this.cameraX + 4, GameConstants.pathPoints[(i << 1) + 1] - this.cameraY, 20);
         }
      }

      if (this.images[10] != null) {
         // The beam count comes from beamSources pairs. Each beam clips to its size at its
         // position and shifts the sheet by its source corner.
         int beamCount = GameConstants.beamSources.length >> 1;

         for(int i = 0; i < beamCount; ++i) {
            g.setClip(GameConstants.beamPositions[i << 1] - this.cameraX + 4, GameConstants.beamPositions[(i << 1) + 1] - this.cameraY, GameConstants.beamSizes[i << 1], GameConstants.beamSizes[(i << 1) + 1]);
            g.drawImage(this.images[10], GameConstants.beamPositions[i << 1] - GameConstants.beamSources[i << 1] - this.cameraX + 4, GameConstants.beamPositions[(i << 1) + 1] - GameConstants.beamSources[(i << 1) + 1] - this.cameraY, 20);
         }
      }

   }

   public final void setCameraTarget(int cell, int layer) {
      // Turns the slot into grid coordinates and then into diamond coordinates. For width 4 and
      // cell 6: gx 2, gy 1, cx 1, cy 3, targetX = 112 + 28 + 28 = 168, targetY = rowOffset + 78 +
      // 42.
      int gx = cell % this.board.layerWidths[layer];
      int gy = cell / this.board.layerWidths[layer];
      int cx = gx - gy;
      int cy = gx + gy;
      this.targetX = 112 + cx * 28 + 28;
      this.targetY = this.rowOffsets[layer] + 78 + cy * 14;
   }

   public final void clampCamera() {
      // This is a dead zone. The camera only recenters (88 and 102 are half of 176 and 204) when
      // the target leaves 70..106 px horizontally or 35..169 px vertically within the view.
      if (this.targetX - this.cameraX < 70 || this.targetX - this.cameraX > 106) {
         this.cameraX = this.targetX - 88;
      }

      if (this.targetY - this.cameraY < 35 || this.targetY - this.cameraY > 169) {
         this.cameraY = this.targetY - 102;
      }

      // The limits keep the view inside the drawn fortress, whichever branch ran above.
      if (this.cameraX < 4) {
         this.cameraX = 4;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraX > 97) {
         this.cameraX = 97;
      }

      if (this.cameraY > 153) {
         this.cameraY = 153;
      }

   }

   public final void snapCamera() {
      // Centers on the target at once, with no dead zone, under the same limits as clampCamera.
      this.cameraX = this.targetX - 88;
      this.cameraY = this.targetY - 102;
      if (this.cameraX < 4) {
         this.cameraX = 4;
      }

      if (this.cameraY < 0) {
         this.cameraY = 0;
      }

      if (this.cameraX > 97) {
         this.cameraX = 97;
      }

      if (this.cameraY > 153) {
         this.cameraY = 153;
      }

   }

   protected final void showPopup(String[] lines) {
      // The list popup must already exist. The lines go in with one gap row for scrolling.
      this.listPopup.configure(88, 85, 62, 12, true, 1, 100, false);
      this.setListItems(lines, 1, null);
      this.listPopup.start(App.now, 4);
   }

   private void drawPopupFrame(Graphics g, String[] lines, int listOffset, boolean drawSubtitle) {
      int lastX = 0;
      g.setClip(0, 0, 176, 204);

      // Seven 26 px sub-menu tiles form the backdrop band at y 40.
      for(int i = 0; i < this.tileCount; lastX += 26) {
         g.drawImage(this.subMenuImage, lastX, 40, 20);
         ++i;
      }

      // The subtitle is drawn only when the flag is false. The fight states pass false and the
      // message states pass true.
      if (!drawSubtitle) {
         this.drawSubtitle(g, 46, false, true);
      }

      g.setClip(0, 0, 176, 204);
      // A null line array draws only the frame, which the fight states use.
      if (lines != null) {
         this.drawListItems(g, true, true);
      }

   }

   private void drawMenu(Graphics g, MenuList menu, int y) {
      MenuItem item = menu.head;
      int visibleCount = menu.countMarked();
      // Spreads the marked items over the space below y. With y 20 and 4 items the gap is (176 −
      // 20 − 84) / 4 = 18, so items are 39 px apart. At least one item must be marked or the
      // division throws.
      int vertical = (176 - y - visibleCount * 21) / visibleCount;

      while(item != null) {
         // Only items with flag bit 2 take space and are drawn.
         if ((item.flags & 2) == 2) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(this.menuItemBar, 0, y, 20);
            // The selected item shows the sweep and the title popup's scrolling text. The others
            // show their first line, centered when it has at most 14 characters, or cut to 11 plus
            // "..." and drawn from x 0.
            if (item == menu.selected) {
               this.drawScanline(g, y);
               this.drawTitle(g, y + 4, true, true);
            } else if (item.lines[0].length() <= 14) {
               this.textRenderer.drawText(item.lines[0], g, 88, y + 4, false, true);
            } else {
               this.textRenderer.drawText(new StringBuffer().append(item.lines[0].substring(0, 11)).append("...").toString(), g, 0, y + 4, false, false);
            }

            y += vertical + 21;
         }

         item = item.next;
      }

   }

   public final void loadCharDescs() {
      TextResource reader;
      (reader = new TextResource()).open(new StringBuffer().append(this.dataPath).append("/chardesc.txt").toString(), 0);
      this.charDescTexts = new String[Integer.valueOf(reader.next()).intValue()][];

      for(int i = 0; i < this.charDescTexts.length; ++i) {
         // Wrapped to 131 px so the text fits to the right of the portrait drawn at x 10.
         this.charDescTexts[i] = TextWrapper.wrapText(reader.next(), 131, this.textRenderer.charWidth);
      }

      reader.close();
   }

   protected final void showCharDesc(long now) {
      String[] lines = null;
      int charIndex = this.charMenu.selected.id;
      // A character with its unresolved flag set shows its description, and any other shows
      // message 15. Ids outside 0..3 leave lines null, and the popup starts with its previous
      // items.
      if (this.board.unresolved[charIndex]) {
         switch(charIndex) {
         case 0:
            lines = this.charDescTexts[0];
            break;
         case 1:
            lines = this.charDescTexts[1];
            break;
         case 2:
            lines = this.charDescTexts[2];
            break;
         case 3:
            lines = this.charDescTexts[3];
         }
      } else {
         lines = this.messageTexts[15];
      }

      this.listPopup.configure(45, 106, 48, 12, false, 1, 100, false);
      if (lines != null) {
         this.setListItems(lines, 2, null);
      }

      this.listPopup.start(now, 2);
   }

   private void drawCharChoice(Graphics g) {
      g.setClip(0, 0, 176, 204);
      // The screen is only redrawn while the list popup has new content. The arrows below are
      // redrawn on every paint.
      if (this.listPopup.active) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         int lastX = 0;
         for(int i = 0; i < this.tileCount; lastX += 26) {
            g.drawImage(this.subMenuImage, lastX, 40, 20);
            ++i;
         }

         this.textRenderer.drawText(this.fortressTexts[2], g, 88, 46, false, true);
         MenuItem item;
         if (this.charMenu != null) {
            item = this.charMenu.selected;
         } else {
            item = null;
         }

         // Only an item with flag bits 1 and 2 both set is described.
         if (item != null && (item.flags & 3) == 3) {
            int charIndex = item.id;
            boolean hidden = this.board.unresolved[charIndex];
            String[] curLines = item.lines;
            int charFrame;
            if (charIndex >= 0) {
               charFrame = pieceColumns[charIndex];
            } else {
               charFrame = -1;
            }

            if (curLines != null) {
               this.textRenderer.drawText(curLines[0], g, 88, 82, true, true);
            }

            g.setClip(0, 106, 176, this.listPopup.visibleCount);
            this.drawListItems(g, false, true);
            g.setClip(10, 94, 23, 37);
            // Characters that are no longer unresolved show the skull picture; unresolved ones
            // show their piece frame.
            if (!hidden) {
               g.drawImage(this.images[8], 10, 94, 20);
            } else if (charFrame >= 0) {
               g.drawImage(this.images[2], 10 - charFrame * 23, 94, 20);
            }

            // The right key shows icon 0 only for an unresolved character. The left key shows icon
            // 1 when GameScreen2.canExit is set.
            this.drawSoftkeys(g, hidden ? 0 : -1, GameScreen2.canExit ? 1 : -1);
         }
      }

      // App.blinkOn flips the pair of arrow icons (9/5 and 8/4) between two looks.
      int cycleFrame = App.blinkOn ? 9 : 5;
      int danceFrame = App.blinkOn ? 8 : 4;
      g.setClip(0, 0, 176, 204);
      this.drawIconTile(g, cycleFrame, 7, 131, false);
      this.drawIconTile(g, danceFrame, 21, 131, false);
   }

   public final void showResult() {
      String text;
      // Maps the object the board reports to a card and a label. Objects 0 and 1 share a card, as
      // do 4 and 5, and −1 and −2 have their own. Any other value gives an empty label with card
      // 0.
      switch(this.board.selectedObject) {
      case -2:
         this.resultCard = 2;
         text = this.fortressTexts[5];
         break;
      case -1:
         this.resultCard = 0;
         text = this.fortressTexts[3];
         break;
      case 0:
      case 1:
         this.resultCard = 3;
         text = this.fortressTexts[4];
         break;
      case 2:
         this.resultCard = 5;
         text = this.fortressTexts[6];
         break;
      case 3:
         this.resultCard = 6;
         text = this.fortressTexts[7];
         break;
      case 4:
      case 5:
         this.resultCard = 1;
         text = this.fortressTexts[8];
         break;
      case 6:
         this.resultCard = 7;
         text = this.fortressTexts[9];
         break;
      case 7:
         this.resultCard = 8;
         text = this.fortressTexts[10];
         break;
      case 8:
         this.resultCard = 9;
         text = this.fortressTexts[11];
         break;
      default:
         text = "";
         this.resultCard = 0;
         break;
      }

      this.titlePopup.configure(88, 0, 176, 12, true, 4, 100, false);
      this.setPopupText(this.titlePopup, text, 2, null);
      this.titlePopup.start(App.now, 2);
      // A subtitle popup 150 px wide carries fortress text 1 under the result.
      this.showSubtitle(this.fortressTexts[1], 150);
   }

   public final void releaseImages() {
      this.images[0] = null;
      this.images[1] = null;
      this.images[2] = null;
      this.images[3] = null;
      this.images[4] = null;
      this.images[5] = null;
      this.images[6] = null;
      this.images[7] = null;
      this.images[8] = null;
      this.images[9] = null;
      this.images[10] = null;
      this.images[11] = null;
      this.pieceImage = null;
      this.fightImages = null;
      // Drops every screen image, including the piece and fight sheets, and then asks the VM to
      // collect garbage so the next loader has memory.
      System.gc();
   }

   public final void loadMenuImages() {
      try {
         this.images[0] = Image.createImage("/menu_shields.png");
         this.images[1] = Image.createImage("/menu_shield_edge.png");
         this.images[2] = Image.createImage("/menu_center.png");
         this.images[3] = Image.createImage("/menu_border.png");
         this.backgroundImage = Image.createImage("/background.png");
      } catch (Exception e) {
      }

      this.tileOffsets = new int[shieldOrder.length];

      for(int i = 0; i < shieldOrder.length; ++i) {
         // Each shield is 37 px wide, so shieldOrder value 3 gives offset 111.
         this.tileOffsets[i] = shieldOrder[i] * 37;
      }

   }

   private void drawMainMenu(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.drawImage(this.backgroundImage, 0, 0, 0);
      // coords holds x, y pairs relative to (70, 75), in the same order as the item list. The
      // selected item's pair is at index × 2.
      int index = this.mainMenu.indexOfSelected();
      g.drawImage(this.images[3], 10, 168, 20);
      // The fire effect and shield edge are drawn only in GameScreen2.state 1. The fire sits 10 px
      // above the selected shield.
      if (GameScreen2.state == 1) {
         this.fireX = 70 + this.mainMenu.coords[index << 1];
         this.fireY = 75 + this.mainMenu.coords[(index << 1) + 1] - 16 + 6;
         this.fireEffect.draw(g, this.fireX, this.fireY);
      }

      MenuItem item = this.mainMenu.head;
      int i = 0;

      while(item != null) {
         int x = 70 + this.mainMenu.coords[i];
         int y = 75 + this.mainMenu.coords[i + 1];
         g.setClip(x, y, 37, 40);
         // Each shield is a 37×40 clip of the sheet, picked by item id through tileOffsets.
         g.drawImage(this.images[0], x - this.tileOffsets[item.id], y, 20);
         item = item.next;
         i += 2;
      }

      g.setClip(0, 0, 176, 204);
      if (GameScreen2.state == 1) {
         g.drawImage(this.images[1], 70 + this.mainMenu.coords[index << 1], 75 + this.mainMenu.coords[(index << 1) + 1] - 1, 20);
      }

      this.mainMenu.selected.lines[0].length();
      this.drawIconTile(g, App.blinkOn ? 9 : 5, 30, 180, false);
      this.drawIconTile(g, App.blinkOn ? 8 : 4, 132, 180, false);
      this.drawTitle(g, 181, true, true);
      g.setClip(0, 0, 176, 204);
      if (GameScreen2.state == 1) {
         this.drawSoftkeys(g, 0, -1);
      } else {
         this.drawSoftkeys(g, -1, -1);
      }

      g.setClip(0, 0, 176, 204);
      // Anchor 3 centers the image horizontally and vertically on (88, 93).
      g.drawImage(this.images[2], 88, 93, 3);
   }

   public final void computeBarWidth() {
      // The gauge grows as time runs out. timeLeft 180 gives 0, timeLeft 90 gives 82, and timeLeft
      // 0 gives 164. The clamps hold it to that range for any other time.
      this.barWidth = (180 - this.board.timeLeft) * 164 / 180;
      if (this.barWidth < 0) {
         this.barWidth = 0;
      }

      if (this.barWidth > 164) {
         this.barWidth = 164;
      }

   }

   public final void computeBars() {
      GameBoard current;
      // Measures progress as the share of goalDistance already covered. With goal 10 and distance
      // 4 it is 6 × 164 / 10 = 98. If the board has no distances, −1 is used. goalDistance must
      // not be zero.
      this.healthBarWidth = (this.board.goalDistance - ((current = this.board).distances != null ? current.distances[current.layer][current.cellIndex] : -1)) * 164 / this.board.goalDistance;
      if (this.healthBarWidth < 0) {
         this.healthBarWidth = 0;
      } else if (this.healthBarWidth > 164) {
         this.healthBarWidth = 0;
      }

      // In hard mode the second gauge follows the snapshot's position against the snapshot's goal.
      // Otherwise timeBarWidth keeps its last value.
      if (GameScreen2.hardMode) {
         int limit = this.board.snapshot.goalDistance;
         current = this.board;
         int stamp = -1;
         if (current.snapshot != null && current.snapshot.distances != null) {
            stamp = current.snapshot.distances[current.snapshot.layer][current.snapshot.cellIndex];
         }

         this.timeBarWidth = (limit - stamp) * 164 / this.board.snapshot.goalDistance;
      }

      if (this.timeBarWidth < 0) {
         this.timeBarWidth = 0;
      } else if (this.timeBarWidth > 164) {
         this.timeBarWidth = 0;
      }

   }

   public final void buildStatusText() {
      // The four rows are the base value 180, the rewards, the penalties and, after a blank
      // separator, their sum. For example, rewards 20 and penalties −10 give a total of 190.
      String fmt = new StringBuffer().append(this.fortressTexts[13]).append(":|").append(180).append("|").toString();
      fmt = new StringBuffer().append(fmt).append(this.fortressTexts[14]).append(":|").append(this.board.rewards).append("|").toString();
      fmt = new StringBuffer().append(fmt).append(this.fortressTexts[0]).append(":|").append(this.board.penalties).append("||").toString();
      fmt = new StringBuffer().append(fmt).append(this.fortressTexts[15]).append(":|").append(180 + this.board.penalties + this.board.rewards).toString();
      this.statusTexts = TextWrapper.wrapText(fmt, 176, 12);
      this.listPopup.configure(0, 34, 132, 12, false, 1, 100, false);
      this.listPopup.itemCount = this.statusTexts.length;
      if (this.listPopup.visibleCount < this.statusTexts.length) {
         // A list taller than the window gets two extra rows, so the wrapped copy drawn by
         // renderState case 14 leaves a gap.
         this.listPopup.itemCount += 2;
      }

      this.listPopup.start(App.now, 2);
   }

   private void drawBonus(Graphics g) {
      // A zero delta, or hard mode, draws nothing. A positive delta gets a plus sign: 5 shows
      // "+5", while −3 shows "−3" from the number itself.
      if (this.board.stepDelta != 0 && !GameScreen2.hardMode) {
         this.textRenderer.drawText(new StringBuffer().append(this.board.stepDelta > 0 ? "+" : "").append(this.board.stepDelta).toString(), g, 88, 3, true, true);
      }

   }

   private void drawStatusLines(Graphics g, int y) {
      for(int i = 0; i < this.statusTexts.length; ++i) {
         // Each row is clipped to the list window and drawn centered, 12 px below the one before.
         g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
         this.textRenderer.drawText(this.statusTexts[i], g, 88, y, false, true);
         y += 12;
      }

   }

   private void drawRoster(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.setColor(0);
      g.fillRect(0, 0, 176, 204);
      // Drawing starts one partial step above the window edge, and two rows more than the window
      // holds, so rows slide in smoothly as stepCounter grows.
      int curY = this.listPopup.edge - this.listPopup.stepCounter;
      int endIndex = this.listPopup.pageIndex + this.listPopup.visibleCount + 2;

      for(int slotIndex = this.listPopup.pageIndex; slotIndex < endIndex; ++slotIndex) {
         int tickSlot = slotIndex;
         // When the list is longer than the window, indices past itemCount wrap to the start, so
         // the roster scrolls in a loop. Indices in the gap past rosterRows draw nothing.
         if (this.listPopup.itemCount > this.listPopup.visibleCount) {
            while(tickSlot >= this.listPopup.itemCount) {
               tickSlot -= this.listPopup.itemCount;
            }
         }

         if (tickSlot >= 0 && tickSlot < rosterRows.length) {
            g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
            this.drawSlotGroup(g, curY, tickSlot);
         }

         curY += this.listPopup.stepSize;
      }

      g.setClip(0, 0, 176, 204);
      // The legend pairs "?", icon 0 and icon 12 with fortress texts 16, 17 and 18, the same
      // badges drawSlotGroup puts under the cards.
      this.textRenderer.drawText("?", g, 21, 138, false, false);
      this.textRenderer.drawText(this.fortressTexts[16], g, 34, 138, true, false);
      this.drawIconTile(g, 0, 20, 152, false);
      this.textRenderer.drawText(this.fortressTexts[17], g, 34, 153, true, false);
      this.drawIconTile(g, 12, 20, 166, false);
      g.setClip(0, 0, 176, 204);
      this.textRenderer.drawText(this.fortressTexts[18], g, 34, 167, true, false);
   }

   private void drawSlotGroup(Graphics g, int y, int groupIndex) {
      int slotCount = rosterRows[groupIndex].length;
      int padding;
      // Spreads the cards with equal gaps. Three cards give (176 − 138) / 4 = 9, so they sit at x
      // 9, 64 and 119.
      int drawX = padding = (176 - slotCount * 46) / (slotCount + 1);

      g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
      g.drawImage(this.menuItemBar, 0, y + 51, 20);

      for(int i = 0; i < slotCount; ++i) {
         int slot = rosterRows[groupIndex][i];
         int status = this.board.objStatus[slot];
         // A negative status hides the slot and does not advance x. Slot 1 has no card (index −1)
         // but still takes its space.
         if (status >= 0) {
            int cardIndex;
            switch(slot) {
            case 0:
               cardIndex = 3;
               break;
            case 1:
            default:
               cardIndex = -1;
               break;
            case 2:
               cardIndex = 5;
               break;
            case 3:
               cardIndex = 6;
               break;
            case 4:
               cardIndex = 1;
               break;
            case 5:
               cardIndex = 1;
               break;
            case 6:
               cardIndex = 7;
               break;
            case 7:
               cardIndex = 8;
               break;
            case 8:
               cardIndex = 9;
            }

            if (cardIndex >= 0) {
               g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
               g.clipRect(drawX, y, 46, 51);
               g.drawImage(this.images[0], drawX - this.spriteX[cardIndex], y - this.spriteY[cardIndex], 20);
               int badgeIndex;
               // Status 0 writes "?" under the card, status 1 shows icon 0 and status 2 shows icon
               // 12. Any other status shows no badge.
               switch(status) {
               case 0:
                  g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
                  badgeIndex = -1;
                  this.textRenderer.drawText("?", g, drawX + 23, y + 51 + 4, false, true);
                  break;
               case 1:
                  badgeIndex = 0;
                  break;
               case 2:
                  badgeIndex = 12;
                  break;
               default:
                  badgeIndex = -1;
               }

               g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
               this.drawIconTile(g, badgeIndex, drawX + 16, y + 51 + 3, false);
            }

            drawX += padding + 46;
         }
      }

   }

   private void resetSequence(long now) {
      int i = 1;
      this.sequence = new int[9];
      // Each entry is 0..2 and differs from the one before it, and the last also differs from the
      // first, so the loop from 8 back to 0 never shows the same frame twice in a row.
      this.sequence[0] = Math.abs(App.random.nextInt()) % 3;

      while(i < 8) {
         do {
            this.sequence[i] = Math.abs(App.random.nextInt()) % 3;
         } while(this.sequence[i] == this.sequence[i - 1]);

         ++i;
      }

      do {
         this.sequence[8] = Math.abs(App.random.nextInt()) % 3;
      } while(this.sequence[8] == this.sequence[7] || this.sequence[8] == this.sequence[0]);

      this.sequenceTime = now + 100L;
      this.sequenceIndex = 0;
   }

   public final void tickSequence(long now) {
      // Moves one frame each time 100 units of App.now have passed, wrapping after the ninth.
      if (now >= this.sequenceTime) {
         ++this.sequenceIndex;
         if (this.sequenceIndex >= 9) {
            this.sequenceIndex = 0;
         }

         this.sequenceTime = now + 100L;
      }

   }

   public final void loadLevelGridImages() {
      try {
         // The level screen uses slots 0..2 and clears slots 4..10 to free memory before the
         // background loads. Slot 3 and slot 11 are not touched.
         this.images[0] = Image.createImage("/level_shield.png");
         this.images[1] = Image.createImage("/level_cursor.png");
         this.images[2] = Image.createImage("/menu_border.png");
         this.images[4] = null;
         this.images[4] = null;
         this.images[5] = null;
         this.images[6] = null;
         this.images[7] = null;
         this.images[8] = null;
         this.images[9] = null;
         this.images[10] = null;
         this.backgroundImage = Image.createImage("/background.png");
      } catch (Exception e) {
      }

   }

   public final void loadDifficultyImages() {
      try {
         // Clears slots 1..10, leaving slot 0 as it was, and loads only the shared background.
         this.images[1] = null;
         this.images[2] = null;
         this.images[3] = null;
         this.images[4] = null;
         this.images[4] = null;
         this.images[5] = null;
         this.images[6] = null;
         this.images[7] = null;
         this.images[8] = null;
         this.images[9] = null;
         this.images[10] = null;
         this.backgroundImage = Image.createImage("/background.png");
      } catch (Exception e) {
      }

   }

   public final void loadStartMenuImages() {
      try {
         // Same clearing as the difficulty loader: the start menu needs just the background and
         // the UI sheets.
         this.images[1] = null;
         this.images[2] = null;
         this.images[3] = null;
         this.images[4] = null;
         this.images[4] = null;
         this.images[5] = null;
         this.images[6] = null;
         this.images[7] = null;
         this.images[8] = null;
         this.images[9] = null;
         this.images[10] = null;
         this.backgroundImage = Image.createImage("/background.png");
      } catch (Exception e) {
      }

   }

   public final void setListItems(String[] lines, int visibleExtra, Font font) {
      this.listItems = lines;
      this.listFont = font;
      if (font != null) {
         // A system font sets the row height. Without one, the step set by configure stays.
         this.listPopup.stepSize = font.getHeight();
      }

      // A list longer than the window gets visibleExtra blank rows at its end, so the looping
      // scroll leaves a gap. For example, 10 lines, 6 visible and extra 4 give 14.
      if (lines.length > this.listPopup.visibleCount) {
         this.listPopup.itemCount = lines.length + visibleExtra;
      } else {
         this.listPopup.itemCount = lines.length;
      }

   }

   public final void setPopupText(Scroller target, String text, int visibleExtra, Font font) {
      // The title popup keeps its own text and font. Any other target is treated as the subtitle,
      // and its font is not stored.
      if (target == this.titlePopup) {
         this.titleText = text;
         this.titleFont = font;
      } else {
         this.subText = text;
      }

      // itemCount is counted in characters, or in font width divided by stepSize. When the text is
      // longer than the window, 2 is added for a gap.
      if (text.length() > target.visibleCount) {
         if (font != null) {
            target.itemCount = font.stringWidth(text) / target.stepSize + 2;
         } else {
            target.itemCount = text.length() + 2;
         }
      } else if (font != null) {
         target.itemCount = font.stringWidth(text) / target.stepSize;
      } else {
         target.itemCount = text.length();
      }

      // margin is where the second copy of the text starts. Twenty characters with 10 visible and
      // step 12 give itemCount 22 and margin 264.
      target.margin = target.itemCount * target.stepSize;
   }

   private void drawListItems(Graphics g, boolean flip, boolean visibleOnly) {
      // Clearing active means the list repaints only after the scroller sets it again, unless the
      // caller forces it with flip.
      if (this.listPopup.active || flip) {
         this.listPopup.active = false;
         int y = this.listPopup.edge - this.listPopup.stepCounter;
         int listSize = this.listItems.length;
         // One row more than the window holds is drawn, so a partly scrolled row at the bottom
         // still shows.
         int endIndex = this.listPopup.pageIndex + this.listPopup.visibleCount + 1;

         for(int itemIndex = this.listPopup.pageIndex; itemIndex < endIndex; ++itemIndex) {
            int tickSlot = itemIndex;
            // Wrapping is applied only when the caller asks for it, so non-looping pages stop at
            // their last line.
            if (this.listPopup.itemCount > this.listPopup.visibleCount && visibleOnly) {
               while(tickSlot >= this.listPopup.itemCount) {
                  tickSlot -= this.listPopup.itemCount;
               }
            }

            if (tickSlot >= 0 && tickSlot < listSize) {
               g.setClip(0, this.listPopup.edge, 176, this.listPopup.size);
               if (this.listFont != null) {
                  g.setFont(this.listFont);
                  g.setColor(16777215);
                  // Anchor 16 is TOP, combined with HCENTER (1) or LEFT (4), following the
                  // scroller's vertical flag.
                  g.drawString(this.listItems[tickSlot], this.listPopup.position, y, 16 | (this.listPopup.vertical ? 1 : 4));
               } else {
                  this.textRenderer.drawText(this.listItems[tickSlot], g, this.listPopup.position, y, false, this.listPopup.vertical);
               }
            }

            y += this.listPopup.stepSize;
         }

      }
   }

   private void drawTitle(Graphics g, int y, boolean flip, boolean flash) {
      // Always passes classic = true, so the title is drawn whenever its text is set. The flash
      // argument is not used.
      this.drawPopupText(this.titlePopup, this.titleText, g, y, flip, true, this.titleFont);
   }

   private void drawSubtitle(Graphics g, int y, boolean flip, boolean flash) {
      this.drawPopupText(this.subPopup, this.subText, g, y, flip, true, null);
   }

   private void drawPopupText(Scroller target, String text, Graphics g, int y, boolean flip, boolean classic, Font font) {
      if ((target.active || classic) && text != null) {
         target.active = false;
         // The clip is the popup's horizontal window over the full screen height.
         g.setClip(target.anchor, 0, target.size, 204);

         int drawX;
         boolean useVertical;
         // Text that fits is drawn once at the popup's position. Longer text scrolls left, and a
         // second copy follows margin px behind it.
         if (target.itemCount <= target.visibleCount) {
            drawX = target.position;
            useVertical = target.vertical;
         } else {
            // scrolling text: draw a second copy behind the first
            drawX = target.anchor - target.offset - target.stepCounter;
            useVertical = false;
            // The second copy is drawn only once its start has entered the window.
            if (drawX + target.margin < target.anchor + target.size) {
               if (font != null) {
                  g.setFont(font);
                  g.setColor(65535);
                  g.drawString(text, drawX + target.margin, y, 20);
               } else {
                  this.textRenderer.drawText(text, g, drawX + target.margin, y, flip, false);
               }
            }
         }

         if (font != null) {
            g.setFont(font);
            g.setColor(65535);
            g.drawString(text, drawX, y, 16 | (useVertical ? 1 : 4));
         } else {
            this.textRenderer.drawText(text, g, drawX, y, flip, useVertical);
         }

      }
   }

   public final void loadPieceImage(int kind) {
      try {
         this.pieceImage = Image.createImage(new StringBuffer().append("/pieces/").append(kind).append(".png").toString());
      } catch (Exception e) {
         this.pieceImage = null;
      }

      // The animation resets to set 0. setPieceFrame must run before a move is drawn so timers[2]
      // knows how many frames the set has.
      this.selectedIndex = 0;
   }

   public final void setPieceFrame(int index) {
      this.selectedIndex = index;
      // The frame count comes from the chosen set's offset row, so timers[2].count never goes past
      // the frameRects entries read in drawCell.
      this.timers[2].configure(1, 100, GameConstants.frameRects[this.board.character][index][0].length, true);
      this.timers[2].schedule(App.now);
   }

   protected final void startFight(int playerSlot, int opponentSlot, boolean playerWins) {
      // The slide-in timer is reset here, and startFightAnim starts it.
      this.timers[1].init(50, 50);
      if (playerSlot >= 0) {
         // The player side uses pieceColumns and the opponent side uses slotColumns, the same
         // tables drawCell uses for the pieces on the board.
         this.leftId = pieceColumns[playerSlot];
      } else {
         this.leftId = -1;
      }

      if (opponentSlot >= 0) {
         this.rightId = slotColumns[opponentSlot];
      } else {
         this.rightId = -1;
      }

      this.leftWins = playerWins;

      try {
         this.fightImages = new Image[2];
         if (this.leftId >= 0) {
            // Entry 0 of sequenceSpecs is the fight loop: its frame count and frame time.
            this.leftCount = GameConstants.sequenceSpecs[this.leftId][0][0];
            this.leftBase = 0;
            this.leftFrameTime = GameConstants.sequenceSpecs[this.leftId][0][1];
            this.fightImages[0] = Image.createImage(new StringBuffer().append("/fight/fight_").append(this.leftId).append(".png").toString());
         } else {
            this.fightImages[0] = null;
         }

         if (this.rightId >= 0) {
            this.rightCount = GameConstants.sequenceSpecs[this.rightId][0][0];
            this.rightBase = 0;
            this.rightFrameTime = GameConstants.sequenceSpecs[this.rightId][0][1];
            this.fightImages[1] = Image.createImage(new StringBuffer().append("/fight/fight_").append(this.rightId).append(".png").toString());
         } else {
            this.fightImages[1] = null;
         }
      } catch (Exception e) {
         // If either sheet fails to load, both are dropped and drawFight has nothing to draw.
         this.fightImages = null;
      }

   }

   protected final void startFightAnim() {
      this.leftFrame = 0;
      this.rightFrame = 0;
      this.leftNextTime = App.now + this.leftFrameTime;
      this.rightNextTime = App.now + this.rightFrameTime;
      // Both ids must be non-negative here, because they index frameOffsets directly.
      this.leftSrcX = GameConstants.frameOffsets[this.leftId][0][this.leftFrame];
      this.rightSrcX = GameConstants.frameOffsets[this.rightId][0][this.rightFrame];
      this.timers[1].schedule(App.now);
      this.fightDone = false;
   }

   protected final void showDeadFight() {
      try {
         // Only the loser's sheet is replaced by its death sheet. The winner keeps its fight
         // sheet.
         if (!this.leftWins) {
            this.fightImages[0] = Image.createImage(new StringBuffer().append("/fight/dead_").append(this.leftId).append(".png").toString());
         } else {
            this.fightImages[1] = Image.createImage(new StringBuffer().append("/fight/dead_").append(this.rightId).append(".png").toString());
         }
      } catch (Exception e) {
      }

      // The loser plays sequence 1 and the winner replays sequence 0. The loser's base skips past
      // the fight frames, so frameOffsets continues with the death frames in the same row.
      this.leftCount = GameConstants.sequenceSpecs[this.leftId][this.leftWins ? 0 : 1][0];
      this.leftBase = this.leftWins ? 0 : GameConstants.sequenceSpecs[this.leftId][0][0];
      this.leftFrameTime = GameConstants.sequenceSpecs[this.leftId][this.leftWins ? 0 : 1][1];
      this.rightCount = GameConstants.sequenceSpecs[this.rightId][this.leftWins ? 1 : 0][0];
      this.rightBase = this.leftWins ? GameConstants.sequenceSpecs[this.rightId][0][0] : 0;
      this.rightFrameTime = GameConstants.sequenceSpecs[this.rightId][this.leftWins ? 1 : 0][1];
      this.leftFrame = 0;
      this.rightFrame = 0;
      this.leftNextTime = App.now + this.leftFrameTime;
      this.rightNextTime = App.now + this.rightFrameTime;
      this.leftSrcX = GameConstants.frameOffsets[this.leftId][0][this.leftFrame + this.leftBase];
      this.rightSrcX = GameConstants.frameOffsets[this.rightId][0][this.rightFrame + this.rightBase];
      // With fightDone set, updateFight holds the last frame instead of looping.
      this.fightDone = true;
   }

   protected final void updateFight() {
      this.timers[1].tick(App.now);
      // progress grows with the slide timer. Until it passes 87, the fighters move in. For
      // example, count 500 gives progress 54 and centerX 27, which puts leftX at 102 and rightX at
      // 47.
      int progress = this.timers[1].count * 109 / 1000;
      int centerX;
      // Once in place, each side advances frames on its own clock. It loops back to 0 during the
      // fight and stays on the last frame after showDeadFight.
      if (progress > 87 || this.fightDone) {
         centerX = 43;
         if (App.now >= this.leftNextTime) {
            if (this.leftFrame < this.leftCount - 1) {
               ++this.leftFrame;
            } else if (!this.fightDone) {
               this.leftFrame = 0;
            }

            this.leftSrcX = GameConstants.frameOffsets[this.leftId][0][this.leftFrame + this.leftBase];
            this.leftNextTime = App.now + this.leftFrameTime;
         }

         if (App.now >= this.rightNextTime) {
            if (this.rightFrame < this.rightCount - 1) {
               ++this.rightFrame;
            } else if (!this.fightDone) {
               this.rightFrame = 0;
            }

            this.rightSrcX = GameConstants.frameOffsets[this.rightId][0][this.rightFrame + this.rightBase];
            this.rightNextTime = App.now + this.rightFrameTime;
         }
      } else {
         centerX = progress >> 1;
      }

      // The left sheet moves from x 129 to 86 and the right from 20 to 63 as centerX goes from 0
      // to 43.
      this.leftX = 129 - centerX;
      this.rightX = centerX + 20;
      this.subPopup.update(App.now);
   }

   private void drawFight(Graphics g) {
      // The clip width is the current frame's width from frameOffsets[id][1], and the sheet is
      // shifted by its source x.
      g.setClip(this.leftX, 104, GameConstants.frameOffsets[this.leftId][1][this.leftFrame + this.leftBase], 204);
      g.drawImage(this.fightImages[0], this.leftX - this.leftSrcX, 104, 20);
      g.setClip(this.rightX, 104, GameConstants.frameOffsets[this.rightId][1][this.rightFrame + this.rightBase], 204);
      g.drawImage(this.fightImages[1], this.rightX - this.rightSrcX, 104, 20);
   }

   public final void loadAboutText(boolean useExternal, Font font) {
      try {
         this.backgroundImage = Image.createImage("/background.png");
      } catch (Exception e) {
      }

      TextResource reader = new TextResource();
      String rawText;
      if (useExternal) {
         reader.open(new StringBuffer().append(this.dataPath).append("/about.txt").toString(), 0);
         // The about text is built from two tokens with the MIDlet-Version property placed between
         // them.
         rawText = new StringBuffer().append(reader.next()).append(App.instance.getAppProperty("MIDlet-Version")).append(reader.next()).toString();
      } else {
         // The help page joins the first help.txt token, the controls.txt token, and a help.txt
         // token read with mode 1.
         reader.open(new StringBuffer().append(this.dataPath).append("/help.txt").toString(), 0);
         String helpText = reader.next();
         reader.close();
         reader.open(new StringBuffer().append(this.dataPath).append("/controls.txt").toString(), 0);
         helpText = new StringBuffer().append(helpText).append(reader.next()).toString();
         reader.close();
         reader.open(new StringBuffer().append(this.dataPath).append("/help.txt").toString(), 1);
         rawText = new StringBuffer().append(helpText).append(reader.next()).toString();
      }

      reader.close();
      // Text is wrapped to 146 px using either the font's metrics or the 12 px bitmap glyphs.
      if (font != null) {
         this.aboutTexts = TextWrapper.wrapTextByFont(rawText, 146, font);
      } else {
         this.aboutTexts = TextWrapper.wrapText(rawText, 146, 12);
      }

      this.listPopup.configure(88, 52, 124, font == null ? 12 : font.getHeight(), true, 124, 0, true);
      // The list is given the default system font, so drawListItems uses drawString for these
      // lines.
      this.setListItems(this.aboutTexts, 0, Font.getDefaultFont());
      this.listPopup.start(0L, 0);
      this.titlePopup.configure(88, 13, 78, 12, true, 4, 100, false);
      // The page title is the label of the main menu item that opened it.
      this.setPopupText(this.titlePopup, this.mainMenu.selected.lines[0], 2, null);
      this.titlePopup.start(0L, 0);
   }

   public final boolean loadMoreGames(int index) {
      boolean success = true;

      try {
         this.backgroundImage = Image.createImage(new StringBuffer().append("/moregames").append(index).append(".png").toString());
      } catch (Exception e) {
         success = false;
      }

      return success;
   }

   public final void paint(Graphics g) {
      try {
         switch(App.state) {
         case 0:
            // The first paint after the canvas shows clears the screen and creates the 176×204
            // off-screen buffer. Later paints in this state copy that buffer to the screen.
            if (this.offscreen == null && this.isShown()) {
               g.setColor(0);
               g.fillRect(0, 0, this.getWidth(), this.getHeight());
               this.offscreen = Image.createImage(176, 204);
            } else if (this.offscreen != null) {
               g.drawImage(this.offscreen, 0, 0, 20);
            }
            break;
         case 1:
            boolean canRenderText = false;
            String label = null;
            int sw = this.getWidth();
            int sh = this.getHeight();
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            // The bitmap font is used only if its highlight sheet loaded. Otherwise the label
            // falls back to drawString.
            canRenderText = this.textRenderer != null && this.textRenderer.highlightImage != null;
            if (this.commonTexts != null) {
               label = this.commonTexts[1][0];
            }

            if (label == null) {
               label = "PAUSED";
            }

            if (canRenderText) {
               if (this.menuItemBar != null) {
                  g.drawImage(this.menuItemBar, 0, 102, 20);
               }

               // Centers the 12 px glyphs vertically in the 21 px bar: 102 + (21 − 12) / 2 = 106.
               this.textRenderer.drawText(label, g, 88, 102 + (21 - this.textRenderer.charHeight >> 1), true, true);
            } else {
               g.setColor(16777215);
               g.drawString(label, 88, 102, 0 | 16 | 1);
            }

            // The softkey icon is used when the UI sheets loaded. Otherwise a text label is placed
            // at the bottom-left, one font height above 204.
            if (this.softkeyImage != null && this.symbolsImage != null) {
               this.drawSoftkeys(g, 3, -1);
            } else {
               g.setColor(16777215);

               int font_height;
               try {
                  font_height = g.getFont().getHeight();
               } catch (Exception e) {
                  font_height = 16;
               }

               String continueLabel;
               if (this.commonTexts != null) {
                  continueLabel = this.commonTexts[2][0];
               } else {
                  continueLabel = "CONTINUE";
               }

               g.drawString(continueLabel, 0, 204 - font_height, 0 | 16 | 4);
            }
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

      // This runs even after an exception above, and blacks out anything the display has below the
      // 204 px game area.
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0);
      g.fillRect(0, 204, this.getWidth(), this.getHeight() - 204);
   }

   private void drawSettings(Graphics g) {
      g.setClip(0, 0, 176, 204);
      g.drawImage(this.backgroundImage, 0, 0, 0);
      g.drawImage(this.images[3], 10, 25, 20);
      g.setClip(0, 0, 37, 40);
      // The shield of the selected main menu item sits in the top-left 37×40 corner.
      g.drawImage(this.images[0], 0 - this.tileOffsets[this.mainMenu.selected.id], 0, 20);
      g.setClip(0, 0, 176, 204);
      this.drawSubtitle(g, 13, true, true);
      int drawY = 55;
      MenuItem item = this.settingsMenu.head;
      // Items share 121 px of height. With 3 marked items the gap is (121 − 63) / 3 = 19.
      int vertical = (121 - this.settingsMenu.countMarked() * 21) / this.settingsMenu.countMarked();

      while(item != null) {
         if ((item.flags & 2) == 2) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(this.menuItemBar, 0, drawY, 20);
            if (item == this.settingsMenu.selected) {
               this.drawScanline(g, drawY);
               this.drawTitle(g, drawY + 4, true, true);
               // Items with id 2 or more are value choices. The selected one gets left and right
               // arrows, and unselected ones get the prefix from commonTexts[13].
               if (item.id >= 2) {
                  int leftIcon = App.blinkOn ? 9 : 5;
                  int rightIcon = App.blinkOn ? 8 : 4;
                  g.setClip(0, 0, 176, 204);
                  this.drawIconTile(g, leftIcon, 0, drawY + 2, false);
                  this.drawIconTile(g, rightIcon, 162, drawY + 2, false);
               }
            } else {
               String curString;
               if (item.id >= 2) {
                  curString = new StringBuffer().append(this.commonTexts[13][0]).append(item.lines[0]).toString();
               } else {
                  curString = item.lines[0];
               }

               if (curString.length() <= 14) {
                  this.textRenderer.drawText(curString, g, 88, drawY + 4, false, true);
               } else {
                  this.textRenderer.drawText(new StringBuffer().append(curString.substring(0, 11)).append("...").toString(), g, 0, drawY + 4, false, false);
               }
            }

            drawY += vertical + 21;
         }

         item = item.next;
      }

      // The right key shows icon 0 only for ids below 2. The left key always shows icon 1.
      if (this.settingsMenu.selected.id >= 2) {
         this.drawSoftkeys(g, -1, 1);
      } else {
         this.drawSoftkeys(g, 0, 1);
      }

   }

   public final void renderState(Graphics g) {
      // Menu states 0..3 share the main menu. States with no case draw nothing.
      switch(GameScreen2.state) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.drawMainMenu(g);
         break;
      case 4:
      case 5: {
         this.drawBackground(g, false);
         int barX;
         Image barIcon;
         // Hard mode places the normal icon at timeBarWidth. Otherwise the icon sits at barWidth
         // and alternates with the danger icon while timeLeft is 36 or less.
         if (GameScreen2.hardMode) {
            barX = this.timeBarWidth;
            barIcon = this.images[6];
         } else {
            barX = this.barWidth;
            if (this.board.timeLeft <= 36 && App.blinkOn) {
               barIcon = this.images[7];
            } else {
               barIcon = this.images[6];
            }
         }

         g.setClip(0, 0, 176, 204);
         g.drawImage(this.images[5], 0, 0, 20);
         g.drawImage(barIcon, barX, 1, 20);
         // Level set 5 adds a second bar whose icon follows healthBarWidth.
         switch(GameScreen2.levelSet) {
         case 5:
            g.drawImage(this.images[5], 0, 18, 20);
            g.drawImage(this.images[6], this.healthBarWidth, 19, 20);
            break;
         default:
            break;
         }

         if (g != null && this.board != null) {
            // By default only the right key shows icon 3. The board state then decides on popups
            // and softkey icons.
            int rightIcon = 3;
            int leftIcon = -1;
            switch(GameBoard.state) {
            case 0:
               this.drawPopupFrame(g, this.messageTexts[17], 40, true);
               break;
            case 2: {
               byte selBits = this.board.cellMarks[this.board.layer][this.board.cellIndex];
               int objState = this.board.findSelectedObject();
               // While choosing, the right key stays only if the current cell has bit 16 or 32 or
               // holds object 0 or 1, matching the cells drawCell highlights. The left key shows
               // icon 2.
               if ((selBits & 16) == 0 && (selBits & 32) == 0 && objState != 0 && objState != 1) {
                  rightIcon = -1;
               }

               leftIcon = 2;
               break;
            }
            case 3:
            case 6:
            case 7:
            case 9:
            case 13:
            case 17:
               rightIcon = -1;
               break;
            case 5:
               this.drawPopupFrame(g, this.messageTexts[12], 40, true);
               break;
            case 8: {
               g.setClip(0, 0, 176, 204);
               // The bonus shows only for results −2, 0 and 1.
               switch(this.board.selectedObject) {
               case -2:
               case 0:
               case 1:
                  this.drawBonus(g);
                  break;
               default:
                  break;
               }

               int lastX = 0;
               for(int i = 0; i < this.tileCount; lastX += 26) {
                  g.drawImage(this.subMenuImage, lastX, 40, 20);
                  ++i;
               }

               this.drawSubtitle(g, 46, false, true);
               this.drawTitle(g, 140, true, true);
               g.setClip(65, 80, 46, 51);
               // The result card is a 46×51 clip at (65, 80) taken from the card sheet through
               // spriteX and spriteY.
               g.drawImage(this.images[0], 65 - this.spriteX[this.resultCard], 80 - this.spriteY[this.resultCard], 20);
               g.setClip(0, 0, 176, 204);
               break;
            }
            case 10:
               this.drawPopupFrame(g, this.messageTexts[0], 40, true);
               break;
            case 11:
               this.drawPopupFrame(g, this.messageTexts[1], 40, true);
               break;
            case 12:
               this.drawPopupFrame(g, this.messageTexts[2], 40, true);
               break;
            case 14:
               this.drawPopupFrame(g, null, 40, false);
               this.drawFight(g);
               break;
            case 15:
            case 16:
            case 19:
            case 20:
               this.drawBonus(g);
               this.drawPopupFrame(g, null, 40, false);
               this.drawFight(g);
               break;
            case 18:
               this.drawPopupFrame(g, null, 40, false);
               this.drawFight(g);
               break;
            case 21:
               this.drawPopupFrame(g, this.messageTexts[10], 40, true);
               break;
            case 22:
               this.drawBonus(g);
               this.drawPopupFrame(g, this.messageTexts[11], 40, true);
               break;
            default:
               break;
            }

            this.drawSoftkeys(g, rightIcon, leftIcon);
         }
         break;
      }
      case 6:
         // The text page is redrawn only while its list or title has new content.
         if (this.listPopup.active || this.titlePopup.active) {
            g.setClip(0, 0, 176, 204);
            g.drawImage(this.backgroundImage, 0, 0, 0);
            g.drawImage(this.images[3], 10, 25, 20);
            g.setClip(0, 0, 37, 40);
            g.drawImage(this.images[0], 0 - this.tileOffsets[this.mainMenu.selected.id], 0, 20);
            this.drawTitle(g, 13, true, true);
            g.setClip(0, 0, 176, 204);

            try {
               this.drawListItems(g, true, false);
            } catch (Exception e) {
            }
         }

         g.setClip(0, 0, 176, 204);
         // The up arrow shows once the list has scrolled. The down arrow shows while more rows lie
         // below the window.
         if (this.listPopup.pageIndex > 0) {
            this.drawIconTile(g, App.blinkOn ? 10 : 6, 81, 38, false);
         }

         if (this.listPopup.pageIndex < this.listPopup.itemCount - this.listPopup.visibleCount) {
            this.drawIconTile(g, App.blinkOn ? 11 : 7, 81, 176, false);
         }

         this.drawSoftkeys(g, -1, 1);
         break;
      case 8:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(this.backgroundImage, 88, 102, 3);
         // Link mode 1 hides the scrolling title.
         if (GameScreen2.linkMode != 1) {
            this.drawTitle(g, 0, false, true);
         }

         this.drawIconTile(g, App.blinkOn ? 9 : 5, 0, 95, false);
         this.drawIconTile(g, App.blinkOn ? 8 : 4, 148, 88, false);
         this.drawSoftkeys(g, -1, 1);
         break;
      case 9:
         this.drawSettings(g);
         break;
      case 11:
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(this.backgroundImage, 88, 102, 3);
         break;
      case 12:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawMenu(g, this.languageMenu, 20);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 13:
         g.setClip(0, 0, 176, 204);
         g.drawImage(this.backgroundImage, 0, 0, 20);
         this.drawMenu(g, this.difficultyMenu, 55);
         this.drawSoftkeys(g, 0, 1);
         break;
      case 14: {
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.drawImage(this.menuItemBar, 0, 13, 20);
         this.textRenderer.drawText(this.fortressTexts[12], g, 88, 17, true, true);
         // Rows scroll in 12 px steps. When the list is longer than the window, a second copy is
         // drawn itemCount rows lower, so the scroll loops.
         int rowY = 34 - (this.listPopup.stepCounter + this.listPopup.pageIndex * 12);
         this.drawStatusLines(g, rowY);
         if (this.listPopup.visibleCount < this.listPopup.itemCount) {
            this.drawStatusLines(g, rowY + 12 * this.listPopup.itemCount);
         }

         this.drawSoftkeys(g, 3, -1);
         break;
      }
      case 15:
         this.drawRoster(g);
         this.drawSoftkeys(g, -1, 1);
         break;
      case 16:
         this.drawCharChoice(g);
         break;
      case 17:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawMenu(g, this.ingameMenu, 20);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 19: {
         boolean isCampaign = GameScreen2.levelSet == 0;
         g.setClip(0, 0, 176, 204);
         if (this.listPopup.active) {
            g.drawImage(this.backgroundImage, 0, 0, 20);
            if (isCampaign) {
               this.drawListItems(g, false, true);
            }
         }

         g.setClip(0, 0, 176, 204);
         g.drawImage(this.menuItemBar, 0, 8, 20);
         this.drawScanline(g, 8);
         this.drawSubtitle(g, 12, true, true);
         MenuItem item = this.levelSelectMenu.head;
         int rowY = 82;
         // Skips to the first button of the visible row, five buttons per row.
         int skip = this.levelRow * 5;

         for(int i = 0; i < skip && item != null; item = item.next) {
            ++i;
         }

         // two rows of five level buttons
         for(int row = 0; item != null && row < 2; ++row) {
            int src = 15;

            for(int col = 0; col < 5 && item != null; ++col) {
               int levelId = item.id;
               // Only items with flag bits 1 and 2 set are drawn, and x moves 30 px only for
               // those, so hidden levels leave no holes.
               if ((item.flags & 3) == 3) {
                  g.setClip(0, 0, 176, 204);
                  g.drawImage(this.images[0], src, rowY, 20);
                  if (item == this.levelSelectMenu.selected) {
                     g.drawImage(this.images[1], src, rowY + 1, 20);
                  }

                  // Level numbers are 1-based with two digits (id 6 shows "07"). The highlight
                  // sheet marks levels with a high score above zero.
                  this.textRenderer.drawText(new StringBuffer().append(levelId + 1 < 10 ? "0" : "").append(levelId + 1).toString(), g, src + 1, rowY + 8, GameScreen2.highScores[levelId] > 0, false);
                  src += 30;
               }

               item = item.next;
            }

            // Running off the end restarts from the head, so the second row wraps around.
            if (item == null) {
               item = this.levelSelectMenu.head;
            }

            rowY += 32;
         }

         // Up and down arrows show only when there are more than 10 levels, which is more than two
         // rows hold.
         if (this.levelSelectMenu.count > 10) {
            g.setClip(0, 0, 176, 204);
            if (App.blinkOn) {
               this.drawIconTile(g, 10, 81, 66, false);
               this.drawIconTile(g, 11, 81, 144, false);
            } else {
               this.drawIconTile(g, 6, 81, 66, false);
               this.drawIconTile(g, 7, 81, 144, false);
            }
         }

         // Level sets other than 0 and 5 show the selected level's title and high score under the
         // grid.
         if (GameScreen2.levelSet != 0 && GameScreen2.levelSet != 5) {
            g.drawImage(this.images[2], 10, 154, 20);
            this.drawTitle(g, 167, false, true);
            this.textRenderer.drawText(new StringBuffer().append("").append(GameScreen2.highScores[this.levelSelectMenu.selected.id]).toString(), g, 88, 179, false, true);
         }

         this.drawSoftkeys(g, 0, 1);
         break;
      }
      case 20: {
         int lineY = 40;
         String[] lines = this.extraLines;
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         lineY += 45;
         // Extra lines are centered one glyph height apart, starting at y 85.
         if (lines != null) {
            for(int i = 0; i < lines.length; ++i) {
               this.textRenderer.drawText(lines[i], g, 88, lineY, false, true);
               lineY += this.textRenderer.charHeight;
            }
         }

         this.drawSoftkeys(g, 0, 12);
         break;
      }
      case 21:
         g.setClip(0, 0, 176, 204);
         if (this.listPopup.active) {
            int lastX = 0;
            // The popup backdrop sits 45 px above the list edge so the text falls inside it.
            for(int i = 0; i < this.tileCount; lastX += 26) {
               g.drawImage(this.subMenuImage, lastX, this.listPopup.edge - 45, 20);
               ++i;
            }

            this.drawListItems(g, false, true);
         }

         // These tutorial steps show icons 0 and 12; every other step shows only icon 3 on the
         // right.
         switch(GameScreen2.tutorialStep) {
         case 0:
         case 9:
         case 14:
         case 22:
         case 33:
         case 44:
         case 54:
            this.drawSoftkeys(g, 0, 12);
            break;
         default:
            this.drawSoftkeys(g, 3, -1);
         }
         break;
      case 23:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawMenu(g, this.contextMenu, 20);
         this.drawSoftkeys(g, 0, -1);
         break;
      case 25:
         g.setClip(0, 0, 176, 204);
         g.drawImage(this.backgroundImage, 0, 0, 20);
         this.drawMenu(g, this.startMenu, 55);
         this.drawSoftkeys(g, 0, -1);
         this.drawSoftkeys(g, 0, 1);
         break;
      case 26:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawPopupFrame(g, this.commonTexts[7], 40, true);
         this.drawSoftkeys(g, 3, -1);
         break;
      case 27:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawPopupFrame(g, this.commonTexts[10], 40, true);
         this.drawSoftkeys(g, 3, -1);
         break;
      case 30:
         this.drawBackground(g, true);
         g.setClip(0, 0, 176, 204);
         // Camera view. An edge arrow shows only while the camera can still move that way within
         // its limits of 4..97 and 0..153.
         if (this.cameraX < 97) {
            this.drawIconTile(g, App.pulseOn ? 8 : 4, 148, 102, true);
         }

         if (this.cameraX > 4) {
            this.drawIconTile(g, App.pulseOn ? 9 : 5, 0, 102, true);
         }

         if (this.cameraY < 153) {
            this.drawIconTile(g, App.pulseOn ? 11 : 7, 74, 176, true);
         }

         if (this.cameraY > 0) {
            this.drawIconTile(g, App.pulseOn ? 10 : 6, 74, 0, true);
         }

         this.drawSoftkeys(g, 0, 1);
         break;
      case 31:
         g.setClip(0, 0, 176, 204);
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         this.drawPopupFrame(g, this.commonTexts[5], 40, true);
         this.drawSoftkeys(g, 3, -1);
         break;
      case 32:
      case 33:
         g.setClip(0, 0, 176, 204);
         g.drawImage(this.menuItemBar, 0, 102, 20);
         // The sweep runs across a bar centered at y 102, with commonTexts[0] centered in it like
         // the pause label.
         this.drawScanline(g, 102);
         this.textRenderer.drawText(this.commonTexts[0][0], g, 88, 102 + (21 - this.textRenderer.charHeight >> 1), false, true);
         break;
      default:
         break;
      }

   }

   public final void showSubtitle(String title, int sizeX) {
      // The subtitle popup is reconfigured on every call with the given width, and its scroll
      // restarts from App.now.
      this.subPopup.configure(88, 0, sizeX, 12, true, 4, 100, false);
      this.setPopupText(this.subPopup, title, 2, null);
      this.subPopup.start(App.now, 2);
   }

   public final void showDescTitle() {
      // Shows commonTexts[3] as a 120 px scrolling title.
      this.titlePopup.configure(88, 0, 120, 12, true, 4, 100, false);
      this.setPopupText(this.titlePopup, this.commonTexts[3][0], 2, null);
      this.titlePopup.start(App.now, 2);
   }
}
