package game;

import app.ui.MenuItem;
import app.ui.MenuList;
import app.ui.Scroller;
import app.ui.Spinner;
import app.ui.TextResource;
import app.ui.TextWrapper;
import app.fire.FireEffect;
import app.input.KeyCanvas;
import game.grid.GridTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 implements GridTable, GameListener {
   /**
    * Current screen state, shared as a static. Most changes go through `setState` so that entry
    * and exit work runs, but a few transitions (into 2, 4, 5, 10 and 11) assign it directly and
    * skip that work.
    */
   public static int state;
   /**
    * Latched input flags. The first switch in `tick` sets them from the canvas key arrays, and
    * each state's update, or `setState` on entry, clears them once acted on, so a press outlives
    * the tick in which it arrived.
    */
   private boolean confirmPressed;
   private boolean upPressed;
   private boolean downPressed;
   private boolean leftPressed;
   private boolean rightPressed;
   private boolean selectPressed;
   private boolean softKeyPressed;
   private boolean backPressed;
   private boolean actionPending;
   private boolean rightSoftPressed;
   private boolean firePressed;
   /**
    * Direction flags for panning the camera in state 30. They are set on every tick whatever the
    * state, and stay set until a release of any direction key raises `dpadReleased`, which clears
    * all four in state 30.
    */
   private boolean dpadLeft;
   private boolean dpadRight;
   private boolean dpadUp;
   private boolean dpadDown;
   private boolean dpadReleased;
   private boolean leftSoftPressed;
   /**
    * Set only when a kind 1 transition is confirmed in state 20, and cleared again when state 28
    * restarts the startup sequence.
    */
   public boolean ready;
   public GameScreen canvas;
   private GameBoard gameBoard;
   /**
    * Index of the next splash picture. State 10 loads it, state 11 moves it on after two seconds,
    * and the sequence ends when `loadSplash` returns false.
    */
   private int splashIndex;
   private long deadline;
   private Spinner titleScreen;
   private boolean pendingBack;
   private boolean pendingNew;
   private boolean pendingStart;
   /**
    * Radius of the title spinner. States 0 and 1 grow it by one per tick up to 56, state 3 adds
    * `slideInStep` until it reaches 56, and state 2 adds `slideOutStep` while it is still above
    * zero.
    */
   private int menuRadius;
   /**
    * This field and the three after it hold values read from /speed.txt in state 28.
    * `buildMainMenu` passes them to the spinner, and states 2 and 3 use the slide steps.
    */
   private int spinSpeed;
   private int spinSlowDown;
   private int slideInStep;
   private int slideOutStep;
   private int spinPeriod;
   private MenuList difficultyMenu;
   private MenuList charMenu;
   /**
    * Decides whether the soft key on the character list may leave for the in-game menu. Entry to
    * state 16 sets it according to the state it came from.
    */
   public static boolean canExit;
   private MenuList ingameMenu;
   private int backState;
   private MenuList startMenu;
   private MenuList levelSelectMenu;
   private MenuList contextMenu;
   private MenuList settingsMenu;
   private MenuList languageMenu;
   /**
    * Best value stored for each entry of the current level list, with one slot per level.
    * `loadScores` allocates and fills it, `saveScores` writes it back, and a finished tutorial
    * lesson stores 1 in its slot.
    */
   public static int[] highScores = null;
   /**
    * Number of the level folder in use. 0 is the lesson set that drives the tutorial, 5 is the
    * hard-mode set, and -1 is set when the start menu is opened from the title.
    */
   public static int levelSet;
   private static int selectedLevel;
   /**
    * Selects what confirming in state 20 does: 0 resets the board, 1 sets `ready`, 2 does nothing
    * extra, 4 restarts a lesson, and 5 turns on looping music.
    */
   private int transitionKind;
   private int nextStateOnSuccess;
   private int nextStateOnFail;
   private boolean transitionDone;
   private boolean transitionBack;
   /**
    * Current tutorial message index, or -1 outside the tutorial. Free movement is allowed only at
    * a negative step or at step 56, and other steps accept only the key or character they ask for.
    */
   public static int tutorialStep;
   /**
    * Raised when a tutorial step has been met, so that the update for board state 2 shows the next
    * message by entering state 21.
    */
   private static boolean advanceTutorial;
   public static boolean hardMode;
   private boolean livesExhausted;
   /**
    * Which of the two hard-mode attempts is active. The per-attempt arrays have two slots, and
    * every increment wraps it back to 0 after 1.
    */
   private static int attemptIndex;
   private int[] setPerAttempt;
   private int[] levelPerAttempt;
   private int[] livesPerAttempt;
   private int[] shufflesPerAttempt;
   /**
    * Selects the loading branch that state 32 runs and the matching finishing branch in
    * `runPendingAction`, which state 33 repeats until it changes state.
    */
   private int menuKind;
   /**
    * State that `runPendingAction` enters once loading is finished.
    */
   private int nextMenuState;
   public static int linkMode;
   /**
    * Current entry in the more-games list, kept between 1 and `moreGamesCount` inclusive by the
    * wrap-around in state 8.
    */
   private int moreGamesIndex;
   private int moreGamesCount;
   private static String moreGamesUrl;
   /**
    * Sound requests. The code here only sets them: a track is requested by `trackId` together with
    * `playTrack`, `loopTrack` chooses repetition, and `stopSound` asks for silence.
    */
   public int trackId;
   public boolean soundEnabled = false;
   public boolean playTrack;
   public boolean loopTrack;
   public boolean stopSound;
   /**
    * Set when the settings screen is left, so that the main menu rebuilt afterwards does not
    * restart track 0 on top of music the settings screen already controls.
    */
   private boolean returnedFromSettings = false;
   /**
    * 1 when more than one language was offered at first start, so that the settings menu lists
    * languages; it is stored in the settings record.
    */
   private int languageSetting;
   /**
    * Set to 1 after a language change so that the rebuilt settings menu selects the newly active
    * language instead of the sound item.
    */
   private int settingsTarget;
   private String levelName;


   /**
    * Leaves the canvas, board and spinner empty; `initialize` must run before `tick`, which reads
    * the canvas at once.
    */
   public GameScreen2() {
      this.canvas = null;
      this.gameBoard = null;
      this.titleScreen = null;
   }

   /**
    * Builds the canvas and its key tables. Each array is KEY_COUNT long and is set to null before
    * allocation, so that a failed allocation leaves null rather than an older array.
    */
   public final void initialize() {
      this.canvas = new GameScreen();
      KeyCanvas keys = this.canvas;
      try {
         keys.pressedKeys = null;
         keys.pressedKeys = new boolean[KeyCanvas.KEY_COUNT];
      } catch (Exception ex) {
         keys.pressedKeys = null;
      }

      try {
         keys.releasedKeys = null;
         keys.releasedKeys = new boolean[KeyCanvas.KEY_COUNT];
      } catch (Exception ex) {
         keys.releasedKeys = null;
      }

      try {
         keys.keyCodes = null;
         keys.keyCodes = new int[KeyCanvas.KEY_COUNT];
      } catch (Exception ex) {
         keys.keyCodes = null;
      }

      try {
         keys.altKeyCodes = null;
         keys.altKeyCodes = new int[KeyCanvas.KEY_COUNT];
      } catch (Exception ex) {
         keys.altKeyCodes = null;
      }

      try {
         keys.gameActionMap = null;
         keys.gameActionMap = new int[KeyCanvas.KEY_COUNT];
      } catch (Exception ex) {
         keys.gameActionMap = null;
      }

      // /keys.txt holds three blocks of KEY_COUNT integers, one per line, read in order as primary
      // key codes, alternate codes and the game-action map. A non-numeric line makes
      // `Integer.valueOf` throw a NumberFormatException out of this method.
      TextResource reader;
      (reader = new TextResource()).open("/keys.txt", 0);

      String line;
      for(int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
         line = reader.next();
         keys.keyCodes[i] = Integer.valueOf(line).intValue();
      }

      for(int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
         line = reader.next();
         keys.altKeyCodes[i] = Integer.valueOf(line).intValue();
      }

      for(int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
         line = reader.next();
         keys.gameActionMap[i] = Integer.valueOf(line).intValue();
      }
      reader.close();

      // Drops any keys pressed during loading before the canvas goes full screen and visible.
      keys.clearPressed();
      keys.setFullScreenMode(true);
      keys.hidden = false;
      this.canvas.useGameActions = true;
      // The three scrolling text areas are shared by almost every state: `listPopup` for list and
      // body text, `titlePopup` for the heading line, and `subPopup` for a subtitle.
      this.canvas.listPopup = new Scroller();
      this.canvas.titlePopup = new Scroller();
      this.canvas.subPopup = new Scroller();
   }

   private void buildMainMenu() {
      this.titleScreen = new Spinner();
      this.canvas.mainMenu = this.titleScreen;
      this.menuRadius = 0;
      // mainmenu.txt, under the current language's data path, holds an item count followed by an
      // id line and a text line per item. The radius starts at 0 so that states 0 and 1 grow the
      // wheel outward.
      TextResource reader;
      (reader = new TextResource()).open(new StringBuffer().append(this.canvas.dataPath).append("/mainmenu.txt").toString(), 0);
      int count = Integer.valueOf(reader.next()).intValue();

      for(int i = 0; i < count; ++i) {
         int id = Integer.valueOf(reader.next()).intValue();
         String text = reader.next();
         this.titleScreen.addItemText(id, text, 3);
      }

      reader.close();
      // Spin settings come from /speed.txt, so state 28 must already have run.
      this.titleScreen.setup(count, this.spinSpeed, this.spinSlowDown, this.spinPeriod);
      this.titleScreen.select(0);
      this.canvas.titlePopup.configure(88, 0, 88, 12, true, 4, 100, false);
      // The heading shows the first line of the selected item; `setState(0)` refreshes it after
      // each spin.
      this.canvas.setPopupText(this.canvas.titlePopup, this.titleScreen.selected.lines[0], 2, null);
      this.canvas.titlePopup.start(App.now, 2);
   }

   /**
    * `index` is the item selected first. A wrap width of -1 in `loadMenuItems` keeps each entry as
    * a single line.
    */
   private void buildDifficultyMenu(int index) {
      this.difficultyMenu = new MenuList();
      this.loadMenuItems(this.difficultyMenu, "/difficultymenu.txt", -1, 12);
      this.difficultyMenu.select(index);
      this.canvas.difficultyMenu = this.difficultyMenu;
   }

   /**
    * Raises the first held direction it finds, checking up, down, left and right in that order,
    * and sets the matching piece frame (0 up, 1 down, 3 left, 2 right). It returns whether a
    * direction was taken. Inside the tutorial it does nothing except at step 56, so lessons can
    * limit the player to the moves they ask for.
    */
   private boolean handleMoveKeys() {
      if(tutorialStep >= 0 && tutorialStep != 56) {
         return false;
      } else {
         boolean handled = true;
         if(this.canvas.pressedKeys[10]) {
            GameBoard.upHeld = true;
            this.canvas.setPieceFrame(0);
         } else if(this.canvas.pressedKeys[11]) {
            GameBoard.downHeld = true;
            this.canvas.setPieceFrame(1);
         } else if(this.canvas.pressedKeys[12]) {
            GameBoard.leftHeld = true;
            this.canvas.setPieceFrame(3);
         } else if(this.canvas.pressedKeys[13]) {
            GameBoard.rightHeld = true;
            this.canvas.setPieceFrame(2);
         } else {
            handled = false;
         }

         return handled;
      }
   }

   /**
    * Runs one frame. Key mapping comes first, so flags latched here are seen by the state update
    * in the same call. `consumed` starts true and is cleared wherever no mapped key applied; only
    * then is the pressed-key array left intact.
    */
   public final void tick(long time) {
      boolean consumed = true;
      boolean released = true;
      // Direction and soft-key flags for state 30 are taken before the per-state mapping. If none
      // of these slots is down, `consumed` starts out false.
      if(this.canvas.pressedKeys[12]) {
         this.dpadLeft = true;
      } else if(this.canvas.pressedKeys[13]) {
         this.dpadRight = true;
      } else if(this.canvas.pressedKeys[10]) {
         this.dpadUp = true;
      } else if(this.canvas.pressedKeys[11]) {
         this.dpadDown = true;
      } else if(this.canvas.pressedKeys[14]) {
         this.leftSoftPressed = true;
      } else if(this.canvas.pressedKeys[15]) {
         this.rightSoftPressed = true;
      } else if(this.canvas.pressedKeys[16]) {
         this.firePressed = true;
      } else {
         consumed = false;
      }

      // A release of any of the four direction slots raises one shared flag, and the release array
      // is cleared so the same release is not counted again.
      if(this.canvas.releasedKeys[12]) {
         this.dpadReleased = true;
      } else if(this.canvas.releasedKeys[13]) {
         this.dpadReleased = true;
      } else if(this.canvas.releasedKeys[10]) {
         this.dpadReleased = true;
      } else if(this.canvas.releasedKeys[11]) {
         this.dpadReleased = true;
      } else {
         released = false;
      }

      if(released) {
         this.canvas.clearReleased();
      }

      // map the pressed keys to the flags of the current state
      switch(state) {
      // Title menu at rest: slot 13 and slot 12 ask for a spin in opposite directions, and slot 16
      // or 14 starts the highlighted item.
      case 1:
         if(this.canvas.pressedKeys[13]) {
            this.pendingNew = true;
            break;
         }

         if(this.canvas.pressedKeys[12]) {
            this.pendingBack = true;
            break;
         }

         // Slots 16 and 14 act as confirm throughout; when neither is down, `consumed` is cleared
         // so the key array is not wiped below.
         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            consumed = false;
            break;
         }

         this.pendingStart = true;
         break;
      case 4:
         // During play the mapping depends on the board's own state.
         switch(GameBoard.state) {
         case 0:
         case 8:
         case 14:
         case 15:
         case 18:
         case 19:
         case 21:
            if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
               consumed = false;
               break;
            }

            // Confirm finishes the board animation. After a fight (board states 18 and 14) it also
            // shows a result subtitle and plays track 6 when `hasBonus` is set, or track 7
            // otherwise, choosing the text by which of the two states ended.
            GameBoard.animDone = true;
            if(GameBoard.state == 18 || GameBoard.state == 14) {
               this.canvas.showDeadFight();
               if(GameBoard.hasBonus) {
                  if(GameBoard.state == 18) {
                     this.canvas.showSubtitle(this.canvas.fortressTexts[20], 150);
                  } else {
                     this.canvas.showSubtitle(this.canvas.fortressTexts[25], 150);
                  }

                  this.trackId = 6;
                  this.playTrack = true;
                  this.loopTrack = false;
               } else {
                  if(GameBoard.state == 18) {
                     this.canvas.showSubtitle(this.canvas.fortressTexts[21], 150);
                  } else {
                     this.canvas.showSubtitle(this.canvas.fortressTexts[24], 150);
                  }

                  this.trackId = 7;
                  this.playTrack = true;
                  this.loopTrack = false;
               }
            }

            // A pending bar animation is cut short here. In hard mode a downward one costs the
            // current attempt a life, and reaching zero sets `livesExhausted`, which the update
            // acts on once the board is back in state 2.
            if(!GameBoard.animUp && !GameBoard.animDown) {
               break;
            }

            if(GameBoard.animDown && hardMode) {
               --this.livesPerAttempt[attemptIndex];
               if(this.livesPerAttempt[attemptIndex] <= 0) {
                  this.livesExhausted = true;
               }
            }

            GameBoard.animUp = false;
            GameBoard.animDown = false;
            this.canvas.computeBarWidth();
            break;
         // Board waiting for a move: slot 15 asks for the in-game menu, and otherwise a direction
         // moves the piece or, failing that, confirm opens the context menu.
         case 2: {
            boolean directionHandled = false;
            if(this.canvas.pressedKeys[15]) {
               this.backPressed = true;
               break;
            }

            // Step -1 is play outside the tutorial and step 56 is its free-play step; any other
            // step falls to the default branch.
            switch(tutorialStep) {
            case -1:
            case 56:
               directionHandled = this.handleMoveKeys();
               break;
            default: {
               // tutorial steps that wait for one particular direction
               boolean stepDone = false;
               switch(tutorialStep) {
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
                  if(this.canvas.pressedKeys[10]) {
                     GameBoard.upHeld = true;
                     this.canvas.setPieceFrame(0);
                     stepDone = true;
                  }
                  break;
               case 3:
               case 6:
               case 51:
                  if(this.canvas.pressedKeys[12]) {
                     GameBoard.leftHeld = true;
                     this.canvas.setPieceFrame(3);
                     stepDone = true;
                  }
                  break;
               case 5:
               case 28:
                  if(this.canvas.pressedKeys[11]) {
                     GameBoard.downHeld = true;
                     this.canvas.setPieceFrame(1);
                     stepDone = true;
                  }
                  break;
               case 47:
                  if(this.canvas.pressedKeys[13]) {
                     GameBoard.rightHeld = true;
                     this.canvas.setPieceFrame(2);
                     stepDone = true;
                  }
                  break;
               default:
                  break;
               }

               // A met step is counted at once and `advanceTutorial` is raised, so the update for
               // board state 2 opens the next message.
               if(stepDone) {
                  directionHandled = true;
                  ++tutorialStep;
                  advanceTutorial = true;
               }
               break;
            }
            }

            // A direction that a tutorial step rejects also counts as not handled, so only confirm
            // can then act.
            if(!directionHandled) {
               if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
                  consumed = false;
               } else {
                  this.actionPending = true;
               }
            }
            break;
         }
         // Board state 3: direction keys are still passed on, and any key also sets
         // `confirmPressed`.
         case 3:
            this.handleMoveKeys();
            if(this.canvas.anyKeyDown) {
               this.confirmPressed = true;
               break;
            }

            consumed = false;
            break;
         case 5:
            // Board state 5: confirm ends the animation, and in hard mode it also uses up the
            // attempt's lives.
            if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
               consumed = false;
               break;
            }

            if(hardMode) {
               this.livesExhausted = true;
            }

            GameBoard.animDone = true;
            break;
         // These board states take only movement, and a key counts as consumed only when a
         // direction was taken.
         case 6:
         case 9:
         case 13:
            consumed = this.handleMoveKeys();
            break;
         case 10:
         case 11:
         case 12:
         case 22:
            // Any key closes these board states. A pending bar animation is ended the same way as
            // above, except that a downward one costs a life even outside hard mode. Tutorial
            // steps 12 and 30 wait for exactly this key.
            if(this.canvas.anyKeyDown) {
               if(GameBoard.animUp || GameBoard.animDown) {
                  if(GameBoard.animDown) {
                     --this.livesPerAttempt[attemptIndex];
                     if(this.livesPerAttempt[attemptIndex] <= 0) {
                        this.livesExhausted = true;
                     }
                  }

                  GameBoard.animUp = false;
                  GameBoard.animDown = false;
                  this.canvas.computeBarWidth();
               }

               if(tutorialStep == 12) {
                  ++tutorialStep;
                  advanceTutorial = true;
               }

               if(tutorialStep == 30) {
                  ++tutorialStep;
                  advanceTutorial = true;
               }

               GameBoard.animDone = true;
               break;
            }

            consumed = false;
            break;
         case 16:
         case 20:
            // Confirm ends the board animation, clears any bar animation without a life cost, and
            // in hard mode uses up the attempt's lives.
            if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
               consumed = false;
               break;
            }

            if(GameBoard.animUp || GameBoard.animDown) {
               GameBoard.animUp = false;
               GameBoard.animDown = false;
               this.canvas.computeBarWidth();
            }

            if(hardMode) {
               this.livesExhausted = true;
            }

            GameBoard.animDone = true;
            break;
         default:
            break;
         }
         break;
      // Piece moving (state 5): directions are passed on, and any key sets `confirmPressed`, which
      // ends the move early.
      case 5:
         this.handleMoveKeys();
         if(this.canvas.anyKeyDown) {
            this.confirmPressed = true;
            break;
         }

         consumed = false;
         break;
      // Scrolling text screen: up and down page through it, and slot 15 leaves.
      case 6:
         if(this.canvas.pressedKeys[10]) {
            this.upPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[11]) {
            this.downPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[15]) {
            this.softKeyPressed = true;
            break;
         }

         consumed = false;
         break;
      // More-games browser: left and right step through entries, confirm opens the link, and slot
      // 15 leaves.
      case 8:
         if(this.canvas.pressedKeys[12]) {
            this.leftPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[13]) {
            this.rightPressed = true;
            break;
         }

         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            if(this.canvas.pressedKeys[15]) {
               this.softKeyPressed = true;
               break;
            }

            consumed = false;
            break;
         }

         this.selectPressed = true;
         break;
      // Settings and the level grid take all four directions, confirm and slot 15.
      case 9:
      case 19:
         if(this.canvas.pressedKeys[10]) {
            this.upPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[11]) {
            this.downPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[12]) {
            this.leftPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[13]) {
            this.rightPressed = true;
            break;
         }

         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            if(this.canvas.pressedKeys[15]) {
               this.softKeyPressed = true;
               break;
            }

            consumed = false;
            break;
         }

         this.selectPressed = true;
         break;
      // Vertical lists take up, down, confirm and slot 15.
      case 12:
      case 13:
      case 17:
      case 23:
      case 25:
         if(this.canvas.pressedKeys[10]) {
            this.upPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[11]) {
            this.downPressed = true;
            break;
         }

         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            if(this.canvas.pressedKeys[15]) {
               this.softKeyPressed = true;
               break;
            }

            consumed = false;
            break;
         }

         this.selectPressed = true;
         break;
      // Message screens wait only for confirm.
      case 14:
      case 21:
      case 26:
      case 27:
         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            consumed = false;
            break;
         }

         this.confirmPressed = true;
         break;
      // The roster screen closes only on slot 15.
      case 15:
         if(this.canvas.pressedKeys[15]) {
            this.confirmPressed = true;
            break;
         }

         consumed = false;
         break;
      // On the character list slots 12 and 13 set `upPressed` and `downPressed`, so those keys
      // step the list.
      case 16:
         if(this.canvas.pressedKeys[12]) {
            this.upPressed = true;
            break;
         }

         if(this.canvas.pressedKeys[13]) {
            this.downPressed = true;
            break;
         }

         if(!this.canvas.pressedKeys[16] && !this.canvas.pressedKeys[14]) {
            if(this.canvas.pressedKeys[15]) {
               this.softKeyPressed = true;
               break;
            }

            consumed = false;
            break;
         }

         this.selectPressed = true;
         break;
      // Confirmation screen: slot 14 accepts and slot 15 declines; slot 16 is not used here.
      case 20:
         if(this.canvas.pressedKeys[14]) {
            this.transitionDone = true;
            break;
         }

         if(this.canvas.pressedKeys[15]) {
            this.transitionBack = true;
            break;
         }

         consumed = false;
         break;
      // When neither key is down `consumed` is left as the first key check set it.
      case 31:
         if(!this.canvas.pressedKeys[14] && !this.canvas.pressedKeys[16]) {
            break;
         }

         this.confirmPressed = true;
         break;
      default:
         break;
      }

      // Clearing every pressed slot once a key has been mapped stops a single press from being
      // seen again on the next tick; `anyKeyDown` is cleared with it.
      if(consumed) {
         KeyCanvas keys = this.canvas;
         for(int i = 0; i < KeyCanvas.KEY_COUNT; ++i) {
            try {
               keys.pressedKeys[i] = false;
            } catch (Exception ex) {
            }
         }

         keys.anyKeyDown = false;
      }

      switch(state) {
      // Spinning title wheel: once the spinner's `update` reports true the wheel rests in state 1,
      // and meanwhile the radius keeps growing to its full 56.
      case 0:
         if(this.titleScreen.update(App.now)) {
            this.setState(1);
         }

         if(this.menuRadius < 56) {
            ++this.menuRadius;
         }

         this.titleScreen.computePositions(this.menuRadius, false);
         return;
      case 1: {
         GameScreen screen;
         // Each tick ignites the bottom row, pins four heat cells at full value and then spreads
         // the heat, so the flame rises from the same places every frame.
         int[] heat = (screen = this.canvas).fireEffect.heat;
         screen.fireEffect.igniteBottom();
         // keep the flame sources lit
         heat[536] = 255;
         heat[537] = 255;
         heat[573] = 255;
         heat[574] = 255;
         screen.fireEffect.spread();
         if(this.menuRadius < 56) {
            ++this.menuRadius;
            this.titleScreen.computePositions(this.menuRadius, false);
         }

         // A spin request turns the wheel and returns to state 0, whose entry clears both requests
         // and shows the new item's heading.
         if(this.pendingNew) {
            this.titleScreen.spinLeft();
            this.setState(0);
            return;
         }

         if(this.pendingBack) {
            this.titleScreen.spinRight();
            this.setState(0);
            return;
         }

         // Assigned directly, so no entry work runs and `pendingStart` stays set until the next
         // `setState(1)`.
         if(this.pendingStart) {
            state = 2;
            return;
         }

         this.canvas.titlePopup.update(App.now);
         return;
      }
      // Slides the wheel in until the radius is no longer above zero, then acts on the chosen item
      // id. Only the settings item and unknown ids cancel the stop-sound request.
      case 2:
         if(this.menuRadius > 0) {
            this.menuRadius += this.slideOutStep;
            this.titleScreen.computePositions(this.menuRadius, true);
            return;
         }

         this.stopSound = true;
         switch(this.titleScreen.selected.id) {
         // Item 0 opens the start-game menu (state 25), and item 1 opens settings (state 9) with
         // the sound item selected.
         case 0:
            levelSet = -1;
            this.menuKind = 5;
            this.nextMenuState = 25;
            this.setState(32);
            return;
         case 1:
            this.stopSound = false;
            this.settingsTarget = 0;
            this.menuKind = 8;
            this.nextMenuState = 9;
            this.setState(32);
            return;
         case 2: {
            // /moregames.txt begins with the entry count, the link mode and a first URL; browsing
            // starts at entry 1.
            TextResource reader;
            (reader = new TextResource()).open("/moregames.txt", 0);
            this.moreGamesCount = Integer.valueOf(reader.next()).intValue();
            linkMode = Integer.valueOf(reader.next()).intValue();
            moreGamesUrl = reader.next();
            this.moreGamesIndex = 1;
            reader.close();
            this.setState(7);
            return;
         }
         case 3:
            // Item 3 opens a kind 1 confirmation: accepting sets `ready` and continues to state
            // 10, and declining rebuilds the main menu.
            this.transitionKind = 1;
            this.canvas.extraLines = this.canvas.commonTexts[4];
            this.splashIndex = 0;
            this.nextStateOnSuccess = 10;
            this.nextStateOnFail = 3;
            this.setState(20);
            return;
         // Items 4 and 5 load scrolling text of the two kinds (7 and 6) and show it in state 6.
         case 4:
            this.menuKind = 7;
            this.nextMenuState = 6;
            this.setState(32);
            return;
         case 5:
            this.menuKind = 6;
            this.nextMenuState = 6;
            this.setState(32);
            return;
         default:
            this.stopSound = false;
            this.setState(3);
            return;
         }
      // Slides the wheel back out to full radius and then rests in state 0.
      case 3:
         if(this.menuRadius < 56) {
            this.menuRadius += this.slideInStep;
            this.titleScreen.computePositions(this.menuRadius, false);
            return;
         }

         this.setState(0);
         return;
      // Play: the board, fight sequence, popups and bars advance each tick, then each static board
      // flag is handled and cleared in turn; the order of the checks matters because several of
      // them return early.
      case 4:
         this.gameBoard.update();
         this.canvas.tickSequence(time);
         this.canvas.listPopup.update(time);
         this.canvas.computeBars();
         // The popup depends on the board state. In hard mode, message 17 goes with the first
         // attempt and 16 with the second for board state 0, and the other way round for board
         // state 21.
         if(GameBoard.needsRedraw) {
            GameBoard.needsRedraw = false;
            switch(GameBoard.state) {
            case 0:
               if(this.gameBoard.allResolved()) {
                  if(hardMode) {
                     if(attemptIndex == 0) {
                        this.canvas.showPopup(this.canvas.messageTexts[17]);
                     } else {
                        this.canvas.showPopup(this.canvas.messageTexts[16]);
                     }
                  } else {
                     this.canvas.showPopup(this.canvas.messageTexts[14]);
                  }
               } else if(hardMode) {
                  if(attemptIndex == 0) {
                     this.canvas.showPopup(this.canvas.messageTexts[17]);
                  } else {
                     this.canvas.showPopup(this.canvas.messageTexts[16]);
                  }
               } else {
                  this.canvas.showPopup(this.canvas.messageTexts[13]);
               }
               break;
            case 5:
               this.canvas.showPopup(this.canvas.messageTexts[12]);
               break;
            case 10:
               this.canvas.showPopup(this.canvas.messageTexts[0]);
               break;
            case 11:
               this.canvas.showPopup(this.canvas.messageTexts[1]);
               break;
            case 12:
               this.canvas.showPopup(this.canvas.messageTexts[2]);
               break;
            case 21:
               if(hardMode) {
                  if(attemptIndex == 0) {
                     this.canvas.showPopup(this.canvas.messageTexts[16]);
                  } else {
                     this.canvas.showPopup(this.canvas.messageTexts[17]);
                  }
               } else {
                  this.canvas.showPopup(this.canvas.messageTexts[10]);
               }
               break;
            case 22:
               this.canvas.showPopup(this.canvas.messageTexts[11]);
            }
         }

         // A new fight starts its animation and track 5. Animation type 1 gets subtitle 19, and
         // any other type is chosen by the character, with character 1 getting 23 and the others
         // 22.
         if(GameBoard.animType != 0) {
            this.canvas.startFight(this.gameBoard.character, this.gameBoard.actionKind, GameBoard.hasBonus);
            if(GameBoard.animType == 1) {
               this.canvas.showSubtitle(this.canvas.fortressTexts[19], 150);
            } else if(this.gameBoard.character == 1) {
               this.canvas.showSubtitle(this.canvas.fortressTexts[23], 150);
            } else {
               this.canvas.showSubtitle(this.canvas.fortressTexts[22], 150);
            }

            GameBoard.animType = 0;
            this.canvas.startFightAnim();
            this.trackId = 5;
            this.playTrack = true;
            this.loopTrack = false;
         }

         if(GameBoard.repaintNeeded) {
            GameBoard.repaintNeeded = false;
            this.canvas.setCameraTarget(this.gameBoard.nextCell, this.gameBoard.nextLayer);
         }

         // Board state 2 is where the player chooses what to do next; a tutorial advance takes
         // priority over the context menu, which in turn takes priority over the back request.
         switch(GameBoard.state) {
         case 2:
            if(advanceTutorial) {
               advanceTutorial = false;
               this.setState(21);
            } else if(this.actionPending) {
               this.actionPending = false;
               // Builds the context menu from the current cell: bit 32 enables item 1, bit 16
               // enables item 0, and item 2 needs the cell to be one of the two objective cells
               // while either objective status is 1. Each enabled item selects itself in the order
               // 1, 0, 2, so flags 48 give items 1 and 0 with item 0 selected. With nothing
               // enabled the game stays in state 4.
               byte flags = this.gameBoard.cellFlags[this.gameBoard.layer][this.gameBoard.cellIndex];
               if((flags & 32) != 0) {
                  this.contextMenu.setMarked(1, true);
                  this.contextMenu.select(1);
                  this.setState(23);
               } else {
                  this.contextMenu.setMarked(1, false);
               }

               if((flags & 16) != 0) {
                  this.contextMenu.setMarked(0, true);
                  this.contextMenu.select(0);
                  this.setState(23);
               } else {
                  this.contextMenu.setMarked(0, false);
               }

               GameBoard board = this.gameBoard;
               if((board.cellIndex == board.objCells[0] && board.layer == board.objLayers[0] || board.cellIndex == board.objCells[1] && board.layer == board.objLayers[1]) && (board.objStatus[0] == 1 || board.objStatus[1] == 1)) {
                  this.contextMenu.setMarked(2, true);
                  this.contextMenu.select(2);
                  this.setState(23);
               } else {
                  this.contextMenu.setMarked(2, false);
               }
            } else if(this.backPressed) {
               this.backPressed = false;
               this.setState(17);
            }
            break;
         case 8:
            this.canvas.titlePopup.update(App.now);
            this.canvas.subPopup.update(App.now);
            break;
         case 14:
         case 15:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
            this.canvas.updateFight();
         }

         // Game over plays track 8 once and clears the flag.
         if(GameBoard.gameOver) {
            GameBoard.gameOver = false;
            this.trackId = 8;
            this.playTrack = true;
            this.loopTrack = false;
         }

         // An action result is shown and a track is picked by the object involved: -2 gives 1, -1
         // to 1 give 3, 2 and 6 to 8 give 2, 3 gives 9, and 4 or 5 give 4. Other values keep the
         // previous track id but still request playback.
         if(GameBoard.pendingAction) {
            GameBoard.pendingAction = false;
            this.canvas.showResult();
            switch(this.gameBoard.selectedObject) {
            case -2:
               this.trackId = 1;
               break;
            case -1:
            case 0:
            case 1:
               this.trackId = 3;
               break;
            case 2:
            case 6:
            case 7:
            case 8:
               this.trackId = 2;
               break;
            case 3:
               this.trackId = 9;
               break;
            case 4:
            case 5:
               this.trackId = 4;
            }

            this.playTrack = true;
            this.loopTrack = false;
         }

         // A move starts timer 0 with the step and cell sizes and snaps the camera. `state` is
         // assigned directly, and `confirmPressed` is cleared so that an earlier press does not
         // end the move straight away.
         if(GameBoard.moveStarted) {
            GameBoard.moveStarted = false;
            this.canvas.timers[0].configure(1, this.canvas.stepSize, this.canvas.cellSize, false);
            this.canvas.timers[0].schedule(time);
            this.canvas.snapCamera();
            state = 5;
            this.confirmPressed = false;
            return;
         }

         // Outside hard mode, board state 21 finishes the level. Tutorial step 56 moves on to 57
         // and shows it, while other levels score 180 plus rewards plus penalties, saved only if
         // it beats the stored value (rewards 30 and penalties 10 give 220). Any other exit
         // returns through the main-menu loader to state 3 in hard mode, or to the difficulty list
         // (34) otherwise.
         if(GameBoard.exitRequested) {
            if(GameBoard.state == 21 && !hardMode) {
               if(tutorialStep == 56) {
                  ++tutorialStep;
                  this.setState(21);
               } else {
                  this.confirmPressed = false;
                  int score;
                  if((score = 180 + this.gameBoard.rewards + this.gameBoard.penalties) > highScores[selectedLevel]) {
                     highScores[selectedLevel] = score;
                     saveScores(levelSet);
                  }

                  this.setState(14);
               }
            } else {
               this.menuKind = 0;
               if(hardMode) {
                  this.nextMenuState = 3;
               } else {
                  this.nextMenuState = 34;
               }

               this.setState(32);
            }

            GameBoard.exitRequested = false;
            return;
         }

         // Lost lives are handled only once the board is back in state 2. Both attempts get three
         // lives again, the attempt index flips (1 wraps to 0), and state 27 announces the switch.
         if(hardMode && this.livesExhausted && GameBoard.state == 2) {
            this.livesExhausted = false;
            this.livesPerAttempt[0] = 3;
            this.livesPerAttempt[1] = 3;
            ++attemptIndex;
            if(attemptIndex >= 2) {
               attemptIndex = 0;
            }

            this.setState(27);
            return;
         }

         // The board is ready for a character. In hard mode all characters are first marked
         // unresolved again, and tutorial steps 17 and 41 show their message instead of the list.
         if(GameBoard.ready) {
            GameBoard.ready = false;
            if(hardMode) {
               this.gameBoard.markAllUnresolved();
            }

            if(tutorialStep != 17 && tutorialStep != 41) {
               this.setState(16);
               return;
            }

            this.setState(21);
            return;
         }
         return;
      // Piece moving: a back request leaves for the in-game menu. Otherwise the move ends when
      // timer 0 reports 2 or any key was pressed, and the game returns to state 4 directly,
      // without entry work.
      case 5:
         if(this.backPressed) {
            this.backPressed = false;
            this.setState(17);
            return;
         }

         this.gameBoard.update();
         this.canvas.tickSequence(time);
         this.canvas.timers[2].tick(App.now);
         if(this.canvas.timers[0].tick(time) != 2 && !this.confirmPressed) {
            return;
         }

         GameBoard.animDone = true;
         state = 4;
         return;
      // Scrolling text: the soft key rebuilds the main menu, and up or down page by a whole
      // visible page.
      case 6:
         if(this.softKeyPressed) {
            this.softKeyPressed = false;
            this.menuKind = 0;
            this.nextMenuState = 3;
            this.setState(32);
            return;
         }

         this.canvas.titlePopup.update(time);
         if(this.upPressed) {
            this.upPressed = false;
            Scroller list = this.canvas.listPopup;
            int step = this.canvas.listPopup.visibleCount;
            list.active = true;
            // Paging back happens only when the list is longer than the view, and it stops at 0:
            // with 10 items and 4 visible, page 4 goes to 0 and page 2 goes to -2, clamped to 0.
            if(list.itemCount > list.visibleCount && list.pageIndex > 0) {
               list.pageIndex -= step;
               if(list.pageIndex < 0) {
                  list.pageIndex = 0;
               }
            }
            return;
         }

         if(this.downPressed) {
            this.downPressed = false;
            Scroller list = this.canvas.listPopup;
            int step = this.canvas.listPopup.visibleCount;
            list.active = true;
            // Paging forward needs more than one view of items below the current page and stops at
            // the last full page: with 10 items and 4 visible, page 4 would go to 8 and is clamped
            // to 6.
            if(list.itemCount > list.visibleCount && list.itemCount - list.pageIndex > list.visibleCount && list.pageIndex < list.itemCount - 1) {
               list.pageIndex += step;
               if(list.pageIndex > list.itemCount - list.visibleCount) {
                  list.pageIndex = list.itemCount - list.visibleCount;
               }
            }
            return;
         }
         return;
      case 7:
         // Retries every tick until `loadMoreGames` returns true for the current entry, then shows
         // record `moreGamesIndex + 1` of /moregames.txt as the URL line and waits in state 8.
         if(this.canvas.loadMoreGames(this.moreGamesIndex)) {
            TextResource reader;
            (reader = new TextResource()).resourcePath = "/moregames.txt";
            moreGamesUrl = reader.readRecord(this.moreGamesIndex + 1);
            this.canvas.titlePopup.configure(88, 0, 176, 12, true, 4, 100, false);
            this.canvas.setPopupText(this.canvas.titlePopup, moreGamesUrl, 2, Font.getDefaultFont());
            this.canvas.titlePopup.start(App.now, 2);
            reader.close();
            this.setState(8);
            return;
         }
         return;
      case 8:
         // Left and right wrap inside 1 to `moreGamesCount`: with 3 entries, left from 1 gives 3
         // and right from 3 gives 1. Both reload through state 7.
         if(this.leftPressed) {
            --this.moreGamesIndex;
            if(this.moreGamesIndex < 1) {
               this.moreGamesIndex = this.moreGamesCount;
            }

            this.setState(7);
            return;
         }

         if(this.rightPressed) {
            ++this.moreGamesIndex;
            if(this.moreGamesIndex > this.moreGamesCount) {
               this.moreGamesIndex = 1;
            }

            this.setState(7);
            return;
         }

         if(this.selectPressed) {
            this.selectPressed = false;
            // Only link mode 1 opens the URL through the platform, and any exception from the
            // request is ignored.
            if(linkMode == 1) {
               try {
                  App.instance.platformRequest(moreGamesUrl);
                  return;
               } catch (Exception ex) {
                  return;
               }
            }
            return;
         }

         if(this.softKeyPressed) {
            this.softKeyPressed = false;
            this.menuKind = 0;
            this.nextMenuState = 3;
            this.setState(32);
            return;
         }

         this.canvas.titlePopup.update(time);
         return;
      // Settings: items 0 and 1 form the sound pair, and ids 2 and up are languages. Up or down
      // moves the selection, left or right changes language, confirm toggles sound, and the soft
      // key returns to the main menu.
      case 9: {
         MenuItem target = null;
         if(!this.upPressed && !this.downPressed) {
            if(!this.leftPressed && !this.rightPressed) {
               if(this.softKeyPressed) {
                  this.softKeyPressed = false;
                  this.returnedFromSettings = true;
                  this.menuKind = 0;
                  this.nextMenuState = 3;
                  this.setState(32);
                  return;
               }

               if(this.selectPressed) {
                  this.selectPressed = false;
                  // Confirming item 0 turns sound off and moves the mark and selection to item 1;
                  // confirming item 1 turns sound on, loops track 0 and moves them back to item 0,
                  // so the pair works as one toggle.
                  switch(this.settingsMenu.selected.id) {
                  case 0:
                     this.settingsMenu.setMarked(1, true);
                     this.settingsMenu.select(1);
                     this.settingsMenu.setMarked(0, false);
                     this.soundEnabled = false;
                     this.stopSound = true;
                     break;
                  case 1:
                     this.settingsMenu.setMarked(0, true);
                     this.settingsMenu.select(0);
                     this.settingsMenu.setMarked(1, false);
                     this.soundEnabled = true;
                     this.trackId = 0;
                     this.playTrack = true;
                     this.loopTrack = true;
                     break;
                  default:
                     break;
                  }

                  String text;
                  // Language entries show with a prefix from `commonTexts[13]` and sound entries
                  // show their own text, in each place the heading is set.
                  if(this.settingsMenu.selected.id >= 2) {
                     text = new StringBuffer().append(this.canvas.commonTexts[13][0]).append(this.settingsMenu.selected.lines[0]).toString();
                  } else {
                     text = this.settingsMenu.selected.lines[0];
                  }

                  this.canvas.setPopupText(this.canvas.titlePopup, text, 2, null);
                  this.canvas.titlePopup.start(App.now, 2);
                  return;
               }

               this.canvas.updateScroll();
               this.canvas.titlePopup.update(time);
               this.canvas.subPopup.update(time);
               return;
            }

            // left and right step through the language entries
            if(this.settingsMenu.selected.id >= 2) {
               if(this.leftPressed) {
                  switch(this.settingsMenu.selected.id) {
                  case 2:
                     target = this.settingsMenu.tail;
                     break;
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                     target = this.settingsMenu.selected.prev;
                     break;
                  default:
                     break;
                  }
               } else if(this.settingsMenu.selected != this.settingsMenu.tail) {
                  target = this.settingsMenu.selected.next;
               } else {
                  target = this.settingsMenu.getItem(2);
               }

               if(target != null) {
                  this.canvas.setPaths(target.lines[0], target.lines[1]);
                  this.saveSettings();
                  this.settingsTarget = 1;
                  this.menuKind = 8;
                  this.nextMenuState = 9;
                  this.setState(32);
               }
            }

            // Cleared here even when the selection is a sound item, so a sideways press there is
            // simply dropped.
            this.leftPressed = false;
            this.rightPressed = false;
            return;
         }

         if(this.upPressed) {
            this.upPressed = false;
            this.settingsMenu.movePrev(3, true);
         } else if(this.downPressed) {
            this.downPressed = false;
            this.settingsMenu.moveNext(3, true);
         }

         String text;
         if(this.settingsMenu.selected.id >= 2) {
            text = new StringBuffer().append(this.canvas.commonTexts[13][0]).append(this.settingsMenu.selected.lines[0]).toString();
         } else {
            text = this.settingsMenu.selected.lines[0];
         }

         this.canvas.setPopupText(this.canvas.titlePopup, text, 2, null);
         this.canvas.titlePopup.start(App.now, 2);
         return;
      }
      // Splash sequence: while `loadSplash` finds a picture for the index, it is held for 2000 ms
      // in state 11. After the last one the UI loads and the saved paths and language flag are
      // read from the "settings" store, whose record holds two UTF strings followed by an int; any
      // read error leaves them null.
      case 10: {
         if(this.canvas.loadSplash(this.splashIndex)) {
            this.deadline = time + 2000L;
            state = 11;
            return;
         }

         this.canvas.loadUi();
         String savedRoot = null;
         String savedData = null;
         RecordStore store;
         try {
            store = RecordStore.openRecordStore("settings", false);
         } catch (Exception ex) {
            store = null;
         }

         if(store != null) {
            try {
               RecordEnumeration records;
               if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
                  byte[] data = records.nextRecord();
                  ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                  DataInputStream input;
                  savedRoot = (input = new DataInputStream(byteStream)).readUTF();
                  savedData = input.readUTF();
                  this.languageSetting = input.readInt();
                  input.close();
                  byteStream.close();
               }

               store.closeRecordStore();
            } catch (Exception ex) {
            }
         }

         this.canvas.setPaths(savedRoot, savedData);
         // With no root path after `setPaths` the player first picks a language; otherwise a kind
         // 5 transition starts the music and both outcomes reach the main menu (state 3).
         if(this.canvas.rootPath == null) {
            this.setState(24);
            return;
         }

         this.nextMenuState = 20;
         this.transitionKind = 5;
         this.nextStateOnSuccess = 3;
         this.nextStateOnFail = 3;
         this.setState(32);
         return;
      }
      case 11:
         // Once `deadline` passes the next splash index is tried, by assigning state 10 directly.
         if(time >= this.deadline) {
            ++this.splashIndex;
            state = 10;
            return;
         }

         return;
      case 12:
         // Language list: `handleMenuInput` takes up and down, and confirm applies the choice in
         // state 29.
         if(!this.handleMenuInput(this.languageMenu)) {
            if(this.selectPressed) {
               this.selectPressed = false;
               this.setState(29);
               return;
            }

            this.canvas.updateScroll();
            this.canvas.titlePopup.update(time);
            return;
         }
         return;
      case 13:
         // Difficulty list: the selected id becomes the level set, the level list restarts at
         // level 0 in row 0, and the name is kept for the subtitle. The soft key goes back to the
         // start menu.
         if(!this.handleMenuInput(this.difficultyMenu)) {
            if(this.selectPressed) {
               this.selectPressed = false;
               selectedLevel = 0;
               this.canvas.levelRow = 0;
               levelSet = this.difficultyMenu.selected.id;
               this.levelName = this.difficultyMenu.selected.lines[0];
               this.canvas.showSubtitle(this.levelName, 176);
               this.menuKind = 4;
               this.nextMenuState = 19;
               this.setState(32);
               return;
            }

            if(this.softKeyPressed) {
               this.softKeyPressed = false;
               this.menuKind = 5;
               this.nextMenuState = 25;
               this.setState(32);
               return;
            }

            this.canvas.updateScroll();
            this.canvas.titlePopup.update(time);
            return;
         }
         return;
      case 14:
         // Level summary: confirm returns to the difficulty list through the main-menu loader.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            this.menuKind = 0;
            this.nextMenuState = 34;
            this.setState(32);
            return;
         }

         GameScreen screen;
         (screen = this.canvas).listPopup.update(App.now);
         screen.subPopup.update(App.now);
         return;
      case 15:
         // Roster: confirm returns to the in-game menu.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            this.setState(17);
            return;
         }

         this.canvas.listPopup.update(time);
         return;
      // Character list: up and down step it and refresh the description, confirm tries the choice,
      // and the soft key leaves only when `canExit` allows it.
      case 16:
         if(this.upPressed) {
            this.charMenu.movePrev(3, true);
            this.canvas.showCharDesc(time);
            this.upPressed = false;
            return;
         }

         if(this.downPressed) {
            this.charMenu.moveNext(3, true);
            this.canvas.showCharDesc(time);
            this.downPressed = false;
            return;
         }

         if(this.selectPressed) {
            // A rejected choice steps the tutorial back by one and shows that message again. At
            // step 2, choosing anything but character 2 goes back to step 1's text, and confirming
            // it raises the step to 2 and reopens the list. Accepted choices move the start cell
            // on layer 2, except at step 46, which uses cell 0 on layer 0.
            boolean accepted = false;
            int choice = this.charMenu.selected.id;
            // some tutorial steps only accept one character
            switch(tutorialStep) {
            case 2:
               if(choice == 2) {
                  this.gameBoard.startCell = 24;
                  this.gameBoard.startLayer = 2;
                  this.gameBoard.resetToStart();
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 11:
               this.gameBoard.startCell = 17;
               this.gameBoard.startLayer = 2;
               this.gameBoard.resetToStart();
               accepted = true;
               break;
            case 16:
               if(choice == 2) {
                  this.gameBoard.startCell = 19;
                  this.gameBoard.startLayer = 2;
                  this.gameBoard.resetToStart();
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 19:
               if(choice == 1) {
                  this.gameBoard.startCell = 19;
                  this.gameBoard.startLayer = 2;
                  advanceTutorial = true;
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 24:
               if(choice == 2) {
                  this.gameBoard.startCell = 13;
                  this.gameBoard.startLayer = 2;
                  this.gameBoard.resetToStart();
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 28:
               if(choice == 0) {
                  this.gameBoard.startCell = 3;
                  this.gameBoard.startLayer = 2;
                  advanceTutorial = true;
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 35:
               if(choice == 3) {
                  this.gameBoard.startCell = 16;
                  this.gameBoard.startLayer = 2;
                  this.gameBoard.resetToStart();
                  advanceTutorial = true;
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 46:
               if(choice == 3) {
                  this.gameBoard.startCell = 0;
                  this.gameBoard.startLayer = 0;
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            case 51:
               if(choice == 2) {
                  advanceTutorial = true;
                  accepted = true;
                  break;
               }

               --tutorialStep;
               this.setState(21);
               break;
            default:
               accepted = true;
               break;
            }

            // Only an unresolved character is taken: it becomes the chosen one, the board is asked
            // to reset, and state 18 waits for it to start. A resolved character is ignored, and
            // the press is dropped either way.
            if(accepted && this.gameBoard.unresolved[choice]) {
               GameBoard.chosenCharacter = choice;
               GameBoard.ready = false;
               GameBoard.resetRequested = true;
               this.setState(18);
            }

            this.selectPressed = false;
            return;
         }

         if(this.softKeyPressed) {
            this.softKeyPressed = false;
            if(canExit) {
               this.setState(17);
               return;
            }
            return;
         }

         this.canvas.listPopup.update(time);
         return;
      // In-game menu: item 0 resumes `backState`, 1 reopens the character list, 2 asks to quit, 3
      // shows the roster, and 4 asks to restart.
      case 17:
         if(!this.handleMenuInput(this.ingameMenu)) {
            if(this.selectPressed) {
               this.selectPressed = false;
               switch(this.ingameMenu.selected.id) {
               case 0:
                  this.setState(this.backState);
                  return;
               case 1:
                  // Tutorial steps 26 and 49 expect this item, so it advances the tutorial instead
                  // of opening the list.
                  if(tutorialStep != 26 && tutorialStep != 49) {
                     this.setState(16);
                     return;
                  }

                  ++tutorialStep;
                  this.setState(21);
                  return;
               case 2:
                  // Ends waiting in state 20 with kind 2: accepting goes to state 32, which
                  // rebuilds the main menu and continues to 3 in hard mode or 34 otherwise, and
                  // declining returns to this menu.
                  this.transitionKind = 2;
                  this.canvas.extraLines = this.canvas.commonTexts[4];
                  this.nextStateOnSuccess = 32;
                  this.nextStateOnFail = 17;
                  this.menuKind = 0;
                  if(hardMode) {
                     this.nextMenuState = 3;
                  } else {
                     this.nextMenuState = 34;
                  }

                  this.setState(32);
                  this.setState(20);
                  return;
               case 3:
                  this.setState(15);
                  return;
               case 4:
                  // Restarting in the tutorial (kind 4) resets the board, sets the lesson's first
                  // step and shows it; outside it (kind 0) the board resets and play resumes in
                  // state 4.
                  this.canvas.extraLines = this.canvas.commonTexts[4];
                  if(tutorialStep >= 0) {
                     this.transitionKind = 4;
                     this.nextStateOnSuccess = 21;
                  } else {
                     this.transitionKind = 0;
                     this.nextStateOnSuccess = 4;
                  }

                  this.nextStateOnFail = 17;
                  this.setState(20);
                  return;
               default:
                  return;
               }
            }

            this.canvas.updateScroll();
            this.canvas.titlePopup.update(time);
            return;
         }
         return;
      case 18:
         // Waits for the board to report that it started, then loads the piece image, centres the
         // camera on the piece and starts play.
         this.gameBoard.update();
         if(GameBoard.started) {
            this.canvas.loadPieceImage(this.gameBoard.character);
            GameBoard.started = false;
            this.canvas.setCameraTarget(this.gameBoard.cellIndex, this.gameBoard.layer);
            this.canvas.clampCamera();
            this.setState(4);
            return;
         }
         return;
      case 19: {
         // the level list is a grid of five columns
         boolean moved = false;
         // Moving up steps back five items to stay in the same column. When `movePrev` returns
         // true and the item count is not a multiple of five, the loop count is adjusted by the
         // short last row: columns inside it skip `5 - remainder` steps, and others stop at once.
         if(this.upPressed) {
            this.upPressed = false;
            int remainder = this.levelSelectMenu.count % 5;
            int column = this.levelSelectMenu.selected.id % 5;

            for(int i = 0; i < 5; ++i) {
               if(this.levelSelectMenu.movePrev(3, true) && remainder != 0) {
                  if(column < remainder) {
                     i += 5 - remainder;
                  } else {
                     i = 5;
                  }
               }
            }

            moved = true;
            int rowDelta;
            // `levelRow` is the top row in view. It scrolls up when the selection moves one row
            // above it, or when the difference equals minus the last row index. With 12 levels the
            // last row is 2, so selecting row 2 from `levelRow` 0 gives -1, which wraps to 1 and
            // shows rows 1 and 2.
            if((rowDelta = this.canvas.levelRow - this.levelSelectMenu.selected.id / 5) == 1) {
               --this.canvas.levelRow;
            } else if(rowDelta == -(this.levelSelectMenu.count - 1) / 5) {
               --this.canvas.levelRow;
            }

            if(this.canvas.levelRow < 0) {
               this.canvas.levelRow = (this.levelSelectMenu.count - 1) / 5 - 1;
            }
         } else if(this.downPressed) {
            this.downPressed = false;
            // Moving down steps five items forward. When `moveNext` returns true and the last row
            // is short, the loop either undoes one step and stops (counter at or past the
            // remainder) or skips `5 - remainder` steps.
            int remainder = this.levelSelectMenu.count % 5;

            for(int i = 0; i < 5; ++i) {
               if(this.levelSelectMenu.moveNext(3, true) && remainder != 0) {
                  if(i >= remainder) {
                     this.levelSelectMenu.movePrev(3, true);
                     i = 5;
                  } else {
                     i += 5 - remainder;
                  }
               }
            }

            moved = true;
            int row;
            // Row 0 resets the view to the top, and a selection two or more rows below `levelRow`
            // scrolls down by one. With 12 levels, selecting row 2 from `levelRow` 0 moves the
            // view to 1, and anything past row 2 wraps back to 0.
            if((row = this.levelSelectMenu.selected.id / 5) == 0) {
               this.canvas.levelRow = 0;
            } else if(this.canvas.levelRow - row <= -2) {
               ++this.canvas.levelRow;
            }

            if(this.canvas.levelRow > (this.levelSelectMenu.count - 1) / 5) {
               this.canvas.levelRow = 0;
            }
         } else if(this.leftPressed) {
            this.leftPressed = false;
            // Sideways moves step one item and apply the same view rules as up and down.
            this.levelSelectMenu.movePrev(3, true);
            moved = true;
            int rowDelta;
            if((rowDelta = this.canvas.levelRow - this.levelSelectMenu.selected.id / 5) == 1) {
               --this.canvas.levelRow;
            } else if(rowDelta == -(this.levelSelectMenu.count - 1) / 5) {
               --this.canvas.levelRow;
            }

            if(this.canvas.levelRow < 0) {
               this.canvas.levelRow = (this.levelSelectMenu.count - 1) / 5 - 1;
            }
         } else if(this.rightPressed) {
            this.rightPressed = false;
            this.levelSelectMenu.moveNext(3, true);
            moved = true;
            int row;
            if((row = this.levelSelectMenu.selected.id / 5) == 0) {
               this.canvas.levelRow = 0;
            } else if(this.canvas.levelRow - row <= -2) {
               ++this.canvas.levelRow;
            }

            if(this.canvas.levelRow > (this.levelSelectMenu.count - 1) / 5) {
               this.canvas.levelRow = 0;
            }
         } else if(this.selectPressed) {
            // Lessons (set 0) first show their text through a kind 3 confirmation, whose
            // acceptance loads the level and opens the tutorial in state 21. Hard mode (set 5)
            // loads it and shows the attempt message in state 31. Other sets load it and open the
            // character list.
            selectedLevel = this.levelSelectMenu.selected.id;
            switch(levelSet) {
            case 0:
               this.transitionKind = 3;
               this.canvas.extraLines = this.levelSelectMenu.selected.lines;
               this.nextStateOnFail = 19;
               this.nextStateOnSuccess = 32;
               this.menuKind = 1;
               this.nextMenuState = 21;
               this.setState(20);
               break;
            case 5:
               this.menuKind = 2;
               this.nextMenuState = 31;
               this.setState(32);
               break;
            default:
               this.menuKind = 1;
               this.nextMenuState = 16;
               this.setState(32);
               break;
            }
         } else if(this.softKeyPressed) {
            // Lessons and hard mode go back to the start menu, and other sets go back to the
            // difficulty list.
            this.softKeyPressed = false;
            switch(levelSet) {
            case 0:
            case 5:
               this.menuKind = 5;
               this.nextMenuState = 25;
               this.setState(32);
               break;
            default:
               this.menuKind = 3;
               this.nextMenuState = 13;
               this.setState(32);
               break;
            }
         } else {
            this.canvas.updateScroll();
            this.canvas.listPopup.update(time);
            this.canvas.titlePopup.update(time);
            this.canvas.subPopup.update(App.now);
         }

         // A move refreshes the popup with the new level's lines.
         if(moved) {
            this.canvas.setListItems(this.levelSelectMenu.selected.lines, 1, null);
            this.canvas.listPopup.start(App.now, 1);
            return;
         }

         return;
      }
      case 20:
         // Accepting runs the work for `transitionKind` and moves to `nextStateOnSuccess`.
         // Declining goes to `nextStateOnFail`, except kind 1, which rebuilds the main menu.
         if(this.transitionDone) {
            this.transitionDone = false;
            switch(this.transitionKind) {
            case 0:
               this.gameBoard.reset();
               this.canvas.computeBarWidth();
               break;
            case 1:
               this.ready = true;
               break;
            case 4:
               this.gameBoard.reset();
               this.setStepFromLesson();
               this.canvas.computeBarWidth();
               advanceTutorial = true;
               break;
            case 5:
               this.soundEnabled = true;
               this.trackId = 0;
               this.playTrack = true;
               this.loopTrack = true;
               break;
            default:
               break;
            }

            this.setState(this.nextStateOnSuccess);
            return;
         }

         if(this.transitionBack) {
            this.transitionBack = false;
            switch(this.transitionKind) {
            case 1:
               this.menuKind = 0;
               this.nextMenuState = 3;
               this.setState(32);
               return;
            default:
               this.setState(this.nextStateOnFail);
               return;
            }
         }
         return;
      case 21:
         // Tutorial message confirmed. The first group of steps shows the next message, the second
         // opens the character list for a choice, and the third marks the lesson done with value
         // 1, saves it and returns to the lesson list through state 22. Any other step resumes
         // play.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            switch(tutorialStep) {
            case 0:
            case 4:
            case 9:
            case 14:
            case 17:
            case 20:
            case 22:
            case 29:
            case 31:
            case 33:
            case 35:
            case 37:
            case 39:
            case 41:
            case 42:
            case 44:
            case 46:
            case 48:
            case 52:
            case 54:
               ++tutorialStep;
               this.canvas.showTutorialText(tutorialStep);
               this.canvas.listPopup.start(App.now, 4);
               return;
            case 1:
            case 10:
            case 15:
            case 18:
            case 23:
            case 27:
            case 34:
            case 45:
            case 50:
            case 55:
               ++tutorialStep;
               this.setState(16);
               return;
            case 8:
            case 13:
            case 21:
            case 32:
            case 43:
            case 53:
            case 57:
               highScores[selectedLevel] = 1;
               saveScores(levelSet);
               this.menuKind = 0;
               this.nextMenuState = 22;
               this.setState(32);
               return;
            default:
               this.setState(4);
               return;
            }
         }

         if(this.backPressed) {
            this.backPressed = false;
            this.setState(17);
            return;
         }

         this.canvas.listPopup.update(App.now);
         return;
      case 22:
         // Rebuilds the difficulty list with item 0 selected and reopens the level list for the
         // current set.
         this.buildDifficultyMenu(0);
         this.canvas.showSubtitle(this.levelName, 176);
         this.menuKind = 4;
         this.nextMenuState = 19;
         this.setState(32);
         return;
      case 23:
         // Context menu: item 0 asks the board for the previous layer, 1 for the next layer and 2
         // for a switch, while 3 only closes the menu. Any other id keeps the menu open.
         if(!this.handleMenuInput(this.contextMenu)) {
            if(this.selectPressed) {
               this.selectPressed = false;
               switch(this.contextMenu.selected.id) {
               case 0:
                  GameBoard.prevLayerHeld = true;
                  break;
               case 1:
                  GameBoard.nextLayerHeld = true;
                  break;
               case 2:
                  GameBoard.switchHeld = true;
                  break;
               case 3:
                  break;
               default:
                  return;
               }

               this.setState(4);
               return;
            }

            this.canvas.updateScroll();
            this.canvas.snapCamera();
            this.canvas.titlePopup.update(time);
            return;
         }
         return;
      case 24:
         // Language list from /lang.txt. A single entry is applied at once with `languageSetting`
         // 0, and more entries are shown for choosing, with `languageSetting` 1.
         this.languageMenu = new MenuList();
         loadLangItems(this.languageMenu, 0);
         if(this.languageMenu.count == 1) {
            this.languageSetting = 0;
            this.languageMenu.select(0);
            this.setState(29);
            return;
         }

         this.languageSetting = 1;
         this.languageMenu.select(0);
         this.showMenuText(this.languageMenu);
         this.canvas.languageMenu = this.languageMenu;
         this.selectPressed = false;
         this.setState(12);
         return;
      case 25:
         // Start menu: item 0 opens the lessons (set 0), 1 opens the difficulty list for normal
         // play, and 2 begins hard mode at attempt 0 with its intro message. The soft key returns
         // to the main menu.
         if(!this.handleMenuInput(this.startMenu)) {
            if(this.selectPressed) {
               this.selectPressed = false;
               switch(this.startMenu.selected.id) {
               case 0:
                  hardMode = false;
                  selectedLevel = 0;
                  this.canvas.levelRow = 0;
                  this.levelName = this.startMenu.selected.lines[0];
                  this.canvas.showSubtitle(this.levelName, 176);
                  levelSet = 0;
                  this.menuKind = 4;
                  this.nextMenuState = 19;
                  this.setState(32);
                  return;
               case 1:
                  hardMode = false;
                  this.canvas.resetScroll();
                  this.menuKind = 3;
                  this.nextMenuState = 13;
                  this.setState(32);
                  return;
               case 2:
                  hardMode = true;
                  attemptIndex = 0;
                  this.canvas.resetScroll();
                  this.setState(26);
                  return;
               default:
                  return;
               }
            } else if(this.softKeyPressed) {
               this.softKeyPressed = false;
               this.menuKind = 0;
               this.nextMenuState = 3;
               this.setState(32);
               return;
            } else {
               this.canvas.updateScroll();
               this.canvas.titlePopup.update(time);
               return;
            }
         }
         return;
      case 26:
         // Hard-mode intro for one attempt: confirm lists the hard-mode set (5), starting at level
         // 0, with the difficulty menu built on item 5.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            this.buildDifficultyMenu(5);
            this.canvas.showSubtitle(this.canvas.commonTexts[11][0], 176);
            selectedLevel = 0;
            this.canvas.levelRow = 0;
            levelSet = 5;
            this.menuKind = 4;
            this.nextMenuState = 19;
            this.setState(32);
            return;
         }

         this.canvas.listPopup.update(time);
         return;
      case 27:
         // Attempt switch after lost lives: the board swaps with its saved snapshot, and the piece
         // image and camera follow the restored position before play resumes.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            this.gameBoard.swapWithSnapshot();
            this.canvas.loadPieceImage(this.gameBoard.character);
            this.canvas.setCameraTarget(this.gameBoard.cellIndex, this.gameBoard.layer);
            this.canvas.clampCamera();
            this.setState(4);
            return;
         }

         this.canvas.listPopup.update(time);
         return;
      case 28: {
         this.splashIndex = 0;
         this.ready = false;
         // /speed.txt lines are read in a fixed order: spin speed, slow-down, slide-in step,
         // slide-out step, spin period, cell size and step size. The four per-attempt arrays get
         // two slots each before the splash sequence starts.
         TextResource reader;
         (reader = new TextResource()).open("/speed.txt", 0);
         this.spinSpeed = Integer.valueOf(reader.next()).intValue();
         this.spinSlowDown = Integer.valueOf(reader.next()).intValue();
         this.slideInStep = Integer.valueOf(reader.next()).intValue();
         this.slideOutStep = Integer.valueOf(reader.next()).intValue();
         this.spinPeriod = Integer.valueOf(reader.next()).intValue();
         this.canvas.cellSize = Integer.valueOf(reader.next()).intValue();
         this.canvas.stepSize = Integer.valueOf(reader.next()).intValue();
         Integer.valueOf(reader.next()).intValue();
         Integer.valueOf(reader.next()).intValue();
         Integer.valueOf(reader.next()).intValue();
         this.setPerAttempt = new int[2];
         this.levelPerAttempt = new int[2];
         this.livesPerAttempt = new int[2];
         this.shufflesPerAttempt = new int[2];
         reader.close();
         this.setState(10);
         return;
      }
      case 29:
         // Applies the chosen language's name and folder as paths, saves them, and reaches the
         // main menu through a kind 5 transition.
         this.canvas.setPaths(this.languageMenu.selected.lines[0], this.languageMenu.selected.lines[1]);
         this.saveSettings();
         this.menuKind = 0;
         this.nextMenuState = 20;
         this.transitionKind = 5;
         this.nextStateOnSuccess = 3;
         this.nextStateOnFail = 3;
         this.setState(32);
         return;
      case 30:
         // Hard-mode setup for one attempt. The left soft key fixes the level for this attempt,
         // then either starts the next attempt's intro or, after the second, loads the game. The
         // right soft key returns to the level list, fire shuffles the objects and counts the
         // shuffle, and a held direction pans the camera 15 pixels per tick until released.
         if(this.leftSoftPressed) {
            this.leftSoftPressed = false;
            this.levelPerAttempt[attemptIndex] = selectedLevel;
            if(attemptIndex == 1) {
               attemptIndex = 0;
               this.menuKind = 1;
               this.nextMenuState = 32;
               this.setState(32);
            } else {
               ++attemptIndex;
               this.setState(26);
            }
         } else if(this.rightSoftPressed) {
            this.rightSoftPressed = false;
            this.menuKind = 4;
            this.nextMenuState = 19;
            this.setState(32);
         } else if(this.firePressed) {
            this.gameBoard.shuffleObjects(this.shufflesPerAttempt[attemptIndex]);
            ++this.shufflesPerAttempt[attemptIndex];
            this.firePressed = false;
         } else if(this.dpadReleased) {
            this.dpadReleased = false;
            this.dpadLeft = false;
            this.dpadRight = false;
            this.dpadUp = false;
            this.dpadDown = false;
         } else if(this.dpadLeft) {
            this.canvas.cameraX -= 15;
         } else if(this.dpadRight) {
            this.canvas.cameraX += 15;
         } else if(this.dpadUp) {
            this.canvas.cameraY -= 15;
         } else if(this.dpadDown) {
            this.canvas.cameraY += 15;
         }

         // The camera is kept within x 4 to 97 and y 0 to 153, so x 90 panned right gives 105,
         // clamped to 97.
         if(this.canvas.cameraX > 97) {
            this.canvas.cameraX = 97;
         }

         if(this.canvas.cameraX < 4) {
            this.canvas.cameraX = 4;
         }

         if(this.canvas.cameraY > 153) {
            this.canvas.cameraY = 153;
         }

         if(this.canvas.cameraY < 0) {
            this.canvas.cameraY = 0;
            return;
         }
         return;
      case 31:
         // Attempt message: confirm opens the setup screen for that attempt.
         if(this.confirmPressed) {
            this.confirmPressed = false;
            this.setState(30);
            return;
         }

         this.canvas.listPopup.update(time);
         return;
      case 32:
         // Loader step, after which state 33 completes the work. Kind 0 restarts the fire effect
         // and title wheel, kinds 1 and 2 build the board and load the level, and kinds 6 and 7
         // load the two kinds of scrolling text.
         switch(this.menuKind) {
         case 0: {
            this.canvas.releaseImages();
            (screen = this.canvas).fireEffect = new FireEffect();
            screen.fireEffect.init(37, 16, 37, 16);
            screen.fireEffect.clearBottom();
            this.buildMainMenu();
            break;
         }
         case 1:
         case 2: {
            // The board and play menus are rebuilt except for a kind 1 load in hard mode on
            // attempt 1, which keeps the board from the first attempt. Every static board flag is
            // reset so that nothing from an earlier game fires.
            if(!hardMode || attemptIndex == 0 || this.menuKind == 2) {
               this.ingameMenu = new MenuList();
               this.loadMenuItems(this.ingameMenu, "/ingamemenu.txt", -1, 12);
               this.contextMenu = new MenuList();
               this.loadMenuItems(this.contextMenu, "/contextmenu.txt", -1, 12);
               this.charMenu = new MenuList();
               this.loadMenuItems(this.charMenu, "/charmenu.txt", 176, 12);
               this.gameBoard = new GameBoard();
               GameBoard board;
               (board = this.gameBoard).unresolved = new boolean[4];
               GameBoard.upHeld = false;
               GameBoard.downHeld = false;
               GameBoard.leftHeld = false;
               GameBoard.rightHeld = false;
               GameBoard.moveDirection = 0;
               GameBoard.animDone = false;
               GameBoard.resetRequested = false;
               GameBoard.ready = false;
               GameBoard.started = false;
               GameBoard.animType = 0;
               GameBoard.hasBonus = false;
               GameBoard.exitRequested = false;
               GameBoard.moveStarted = false;
               GameBoard.repaintNeeded = false;
               GameBoard.needsRedraw = false;
               board.reset();
               this.canvas.board = this.gameBoard;
               this.canvas.contextMenu = this.contextMenu;
               this.canvas.ingameMenu = this.ingameMenu;
               this.canvas.charMenu = this.charMenu;
            }

            this.canvas.resetScroll();
            // Hard mode plays without a time limit.
            if(hardMode) {
               GameBoard.unlimitedTime = true;
            } else {
               GameBoard.unlimitedTime = false;
            }

            int levelNumber;
            int folder;
            // Hard-mode loads of kind 1 use the level and set stored for the current attempt.
            // Lessons always load level 0 of set 0, and otherwise set 2 with level 7 gives
            // "/2/level_7.lvl".
            if(hardMode && this.menuKind != 2) {
               levelNumber = this.levelPerAttempt[attemptIndex];
               folder = this.setPerAttempt[attemptIndex];
            } else {
               folder = levelSet;
               if(levelSet == 0) {
                  levelNumber = 0;
               } else {
                  levelNumber = selectedLevel;
               }
            }

            this.gameBoard.loadLevel(new StringBuffer().append("/").append(folder).append("/level_").append(levelNumber).append(".lvl").toString());
            this.canvas.computeRowOffsets();
            break;
         }
         case 6:
            this.canvas.loadAboutText(false, Font.getDefaultFont());
            break;
         case 7:
            this.canvas.loadAboutText(true, Font.getDefaultFont());
            break;
         default:
            break;
         }

         this.setState(33);
         return;
      case 33:
         // Repeated each tick until `runPendingAction` changes state, which the level kinds do
         // only once `loadNextChunk` returns true.
         this.runPendingAction();
         this.canvas.updateScroll();
         return;
      case 34:
         // Rebuilds the difficulty list on the current set's item and reopens the level list.
         this.buildDifficultyMenu(levelSet);
         this.canvas.showSubtitle(this.levelName, 176);
         this.menuKind = 4;
         this.nextMenuState = 19;
         this.setState(32);
         return;
      default:
         return;
      }
   }

   /**
    * Exit work runs first and `state` is stored last, so entry code can still read the state being
    * left (entry to 16 and 17 does).
    */
   private void setState(int next) {
      switch(state) {
      case 8:
         this.selectPressed = false;
         this.softKeyPressed = false;
         this.leftPressed = false;
         this.rightPressed = false;
         break;
      case 25:
         this.startMenu = null;
      }

      switch(next) {
      // Entering the resting wheel clears both spin requests and shows the selected item's
      // heading.
      case 0:
         this.pendingNew = false;
         this.pendingBack = false;
         this.canvas.setPopupText(this.canvas.titlePopup, this.titleScreen.selected.lines[0], 2, null);
         this.canvas.titlePopup.start(App.now, 2);
         break;
      case 1:
         this.pendingStart = false;
         break;
      case 6:
         this.upPressed = false;
         this.downPressed = false;
         this.softKeyPressed = false;
         break;
      case 9:
         this.softKeyPressed = false;
         this.selectPressed = false;
         break;
      // Level summary: builds the status text and its subtitle.
      case 14:
         this.confirmPressed = false;
         this.canvas.buildStatusText();
         this.canvas.showSubtitle(this.canvas.fortressTexts[12], 150);
         break;
      case 15:
         this.confirmPressed = false;
         GameScreen screen;
         (screen = this.canvas).listPopup.configure(0, 11, 117, 72, false, 1, 1, false);
         screen.listPopup.itemCount = rosterRows.length;
         if(screen.listPopup.itemCount > screen.listPopup.visibleCount) {
            ++screen.listPopup.itemCount;
         }

         screen.listPopup.start(App.now, 1);
         break;
      case 16:
         // The character list may be left with the soft key, except when it was reached from play,
         // a tutorial message or a fresh load; from the in-game menu it may only when a character
         // is already in play.
         switch(state) {
         case 4:
         case 21:
         case 33:
            canExit = false;
            break;
         case 17:
            canExit = this.gameBoard.character >= 0;
            break;
         default:
            canExit = true;
         }

         this.canvas.loadCharDescs();
         this.canvas.showCharDesc(App.now);
         break;
      case 17:
         this.ingameMenu.select(0);
         this.showMenuText(this.ingameMenu);
         this.canvas.resetScroll();
         // `backState` remembers where to resume. Coming back from the roster (15) or a declined
         // confirmation (20) keeps the earlier value, and the character list outside the tutorial
         // resumes play once a character is chosen.
         switch(state) {
         case 15:
         case 20:
            break;
         case 16:
            if(tutorialStep == -1 && this.gameBoard.character != -1) {
               this.backState = 4;
            } else {
               this.backState = state;
            }
            break;
         default:
            this.backState = state;
         }

         // Item 1 (character list) is enabled outside the tutorial only while the board waits for
         // a move with a character chosen, and in the tutorial only at steps 26 and 49. The roster
         // is enabled only outside the tutorial, items 0 and 2 always, and restart only outside
         // hard mode.
         switch(tutorialStep) {
         case -1:
            this.ingameMenu.setMarked(1, GameBoard.state == 2 && this.gameBoard.character != -1);
            this.ingameMenu.setMarked(3, true);
            break;
         case 26:
         case 49:
            this.ingameMenu.setMarked(1, true);
            this.ingameMenu.setMarked(3, false);
            break;
         default:
            this.ingameMenu.setMarked(1, false);
            this.ingameMenu.setMarked(3, false);
         }

         this.ingameMenu.setMarked(0, true);
         this.ingameMenu.setMarked(2, true);
         this.ingameMenu.setMarked(4, !hardMode);
         break;
      case 19:
         // Level grid entry: drops stale presses and shows the selected level's lines.
         this.upPressed = false;
         this.downPressed = false;
         this.selectPressed = false;
         this.softKeyPressed = false;
         this.canvas.listPopup.configure(88, 30, 36, 12, true, 1, 100, false);
         this.canvas.setListItems(this.levelSelectMenu.selected.lines, 1, null);
         this.canvas.listPopup.start(App.now, 1);
         break;
      case 20:
         // Kind 5 confirmations show `commonTexts[12]` as their extra text.
         this.transitionDone = false;
         this.transitionBack = false;
         if(this.transitionKind == 5) {
            this.canvas.extraLines = this.canvas.commonTexts[12];
         }
         break;
      case 21:
         // Tutorial message: shows the text for the current step in the lower list area.
         this.confirmPressed = false;
         this.canvas.listPopup.configure(88, 85, 62, 12, true, 1, 100, false);
         this.canvas.showTutorialText(tutorialStep);
         this.canvas.listPopup.start(App.now, 4);
         break;
      case 23:
         this.showMenuText(this.contextMenu);
         this.canvas.resetScroll();
         break;
      case 26:
         // The intro and switch messages differ for the first and second attempt.
         if(attemptIndex == 0) {
            this.canvas.showPopup(this.canvas.commonTexts[7]);
         } else {
            this.canvas.showPopup(this.canvas.commonTexts[8]);
         }

         this.confirmPressed = false;
         break;
      case 27:
         if(attemptIndex == 0) {
            this.canvas.showPopup(this.canvas.commonTexts[9]);
         } else {
            this.canvas.showPopup(this.canvas.commonTexts[10]);
         }

         this.confirmPressed = false;
         break;
      case 30:
         this.leftSoftPressed = false;
         this.rightSoftPressed = false;
         this.firePressed = false;
         this.dpadLeft = false;
         this.dpadRight = false;
         this.dpadUp = false;
         this.dpadDown = false;
         this.dpadReleased = false;
         // Setup starts with no shuffles counted for this attempt.
         this.shufflesPerAttempt[attemptIndex] = 0;
         break;
      case 31:
         this.canvas.showPopup(this.canvas.commonTexts[5]);
         this.confirmPressed = false;
         break;
      case 32:
         this.selectPressed = false;
         break;
      default:
         break;
      }

      state = next;
   }

   /**
    * Reads a menu from a file under the language's data path: a count, then an id line and a text
    * line for each item. A width of -1 keeps each text as one line, and any other width wraps it
    * with `TextWrapper`.
    */
   private void loadMenuItems(MenuList menu, String path, int wrapWidth, int lineHeight) {
      TextResource reader;
      (reader = new TextResource()).open(new StringBuffer().append(this.canvas.dataPath).append(path).toString(), 0);
      int count = Integer.valueOf(reader.next()).intValue();

      for(int i = 0; i < count; ++i) {
         int id = Integer.valueOf(reader.next()).intValue();
         String[] lines;
         if(wrapWidth == -1) {
            (lines = new String[1])[0] = reader.next();
         } else {
            lines = TextWrapper.wrapText(reader.next(), wrapWidth, 12);
         }

         menu.addItem(id, lines, 3);
      }

      reader.close();
   }

   /**
    * Reads name and folder line pairs from /lang.txt until an empty name line, giving them
    * consecutive ids from `firstId`; the folder is stored with a leading slash. Three languages
    * read with `firstId` 2 get ids 2, 3 and 4.
    */
   private static void loadLangItems(MenuList menu, int firstId) {
      TextResource reader;
      (reader = new TextResource()).open("/lang.txt", 0);
      String name = reader.next();
      int id = firstId;

      for(; name.compareTo("") != 0; name = reader.next()) {
         String[] lines;
         (lines = new String[2])[0] = name;
         lines[1] = new StringBuffer().append("/").append(reader.next()).toString();
         menu.addItem(id, lines, 3);
         ++id;
      }

      reader.close();
   }

   /**
    * Clears the navigation flags so that a press from the previous screen does not act on this
    * menu, then shows the selected item in the heading.
    */
   private void showMenuText(MenuList menu) {
      this.upPressed = false;
      this.downPressed = false;
      this.selectPressed = false;
      this.softKeyPressed = false;
      this.canvas.titlePopup.configure(88, 0, 148, 12, true, 4, 100, false);
      this.canvas.setPopupText(this.canvas.titlePopup, menu.selected.lines[0], 2, null);
      this.canvas.titlePopup.start(App.now, 2);
   }

   /**
    * Moves the selection on up or down and refreshes the heading. It returns true when it did, so
    * callers handle confirm or back only on ticks without a move.
    */
   private boolean handleMenuInput(MenuList menu) {
      boolean moved;
      if(!this.upPressed && !this.downPressed) {
         moved = false;
      } else {
         moved = true;
         if(this.upPressed) {
            this.upPressed = false;
            menu.movePrev(3, true);
         } else if(this.downPressed) {
            this.downPressed = false;
            menu.moveNext(3, true);
         }

         this.canvas.setPopupText(this.canvas.titlePopup, menu.selected.lines[0], 2, null);
         this.canvas.titlePopup.start(App.now, 2);
      }

      return moved;
   }

   /**
    * The array size comes from the level list, so the list must be built first, as
    * `runPendingAction` does. A record is used only if it starts with version 1, followed by one
    * int per level; otherwise, or on a read error, the remaining entries keep the zeros from
    * allocation.
    */
   private void loadScores(int set) {
      highScores = new int[this.levelSelectMenu.count];

      RecordStore store;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("score_").append(set).toString(), false);
      } catch (Exception ex) {
         store = null;
      }

      if(store != null) {
         try {
            RecordEnumeration records;
            if((records = store.enumerateRecords(null, null, false)).hasNextElement()) {
               byte[] data = records.nextRecord();
               ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
               DataInputStream input;
               if((input = new DataInputStream(byteStream)).readInt() == 1) {
                  for(int i = 0; i < highScores.length; ++i) {
                     highScores[i] = input.readInt();
                  }
               }

               input.close();
               byteStream.close();
            }

            store.closeRecordStore();
            return;
         } catch (Exception ex) {
            return;
         }
      }

      for(int i = 0; i < highScores.length; ++i) {
         highScores[i] = 0;
      }
   }

   /**
    * The store is deleted and recreated so that it holds a single record: version 1 followed by
    * every entry of `highScores`. A failure at any point leaves the scores unsaved.
    */
   private static void saveScores(int set) {
      try {
         RecordStore.deleteRecordStore(new StringBuffer().append("score_").append(set).toString());
      } catch (Exception ex) {
      }

      RecordStore store;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("score_").append(set).toString(), true);
      } catch (Exception ex) {
         store = null;
      }

      if(store != null) {
         try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(byteStream)).writeInt(1);

            for(int i = 0; i < highScores.length; ++i) {
               output.writeInt(highScores[i]);
            }

            store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            output.close();
            byteStream.close();
            store.closeRecordStore();
            return;
         } catch (Exception ex) {
            return;
         }
      }
   }

   /**
    * Maps a lesson number to the step just before its first message and then adds one, so lesson 2
    * gives 14 and then 15. Lesson 6 also sets objects 2, 6, 7 and 8 to status 2, and any lesson
    * above 6 only adds one to the current step.
    */
   private void setStepFromLesson() {
      switch(selectedLevel) {
      case 0:
         tutorialStep = 0;
         break;
      case 1:
         tutorialStep = 9;
         break;
      case 2:
         tutorialStep = 14;
         break;
      case 3:
         tutorialStep = 22;
         break;
      case 4:
         tutorialStep = 33;
         break;
      case 5:
         tutorialStep = 44;
         break;
      case 6:
         tutorialStep = 54;
         this.gameBoard.objStatus[2] = 2;
         this.gameBoard.objStatus[6] = 2;
         this.gameBoard.objStatus[7] = 2;
         this.gameBoard.objStatus[8] = 2;
      }

      ++tutorialStep;
   }

   private void runPendingAction() {
      switch(this.menuKind) {
      // Main menu: its images load, and the title music starts on the way to state 3, unless the
      // settings screen was just left.
      case 0:
         this.canvas.loadMenuImages();
         if(this.nextMenuState == 3) {
            if(this.returnedFromSettings) {
               this.returnedFromSettings = false;
            } else {
               this.trackId = 0;
               this.playTrack = true;
               this.loopTrack = true;
            }
         }

         this.setState(this.nextMenuState);
         return;
      case 1:
         // Polls `loadNextChunk` each tick from state 33; once it returns true the board resets
         // and the camera, level data and chosen character are set up.
         if(this.gameBoard.loadNextChunk()) {
            this.gameBoard.reset();
            this.canvas.computeBarWidth();
            this.canvas.setCameraTarget(this.gameBoard.nextCell, this.gameBoard.nextLayer);
            this.canvas.clampCamera();
            this.canvas.loadLevelData();
            this.charMenu.select(GameBoard.chosenCharacter);
            switch(levelSet) {
            case 0:
               this.canvas.loadTutorial();
               this.setStepFromLesson();
               advanceTutorial = true;
               break;
            // Hard mode: both attempts get three lives, and this attempt's recorded shuffles are
            // replayed with indices 0 to count minus 1. Attempt 0 saves a snapshot that attempt 1
            // swaps in. After attempt 1 the index returns to 0 and the attempt message (state 27)
            // follows.
            case 5:
               tutorialStep = -1;
               advanceTutorial = false;
               this.livesPerAttempt[0] = 3;
               this.livesPerAttempt[1] = 3;

               for(int i = 0; i < this.shufflesPerAttempt[attemptIndex]; ++i) {
                  this.gameBoard.shuffleObjects(i);
               }

               if(attemptIndex == 0) {
                  this.gameBoard.saveState();
               } else {
                  this.gameBoard.swapWithSnapshot();
               }

               if(attemptIndex == 1) {
                  attemptIndex = 0;
                  this.livesExhausted = false;
                  this.nextMenuState = 27;
               } else {
                  ++attemptIndex;
               }
               break;
            default:
               tutorialStep = -1;
               advanceTutorial = false;
            }

            this.setState(this.nextMenuState);
            return;
         }
         break;
      case 2:
         if(this.gameBoard.loadNextChunk()) {
            this.gameBoard.reset();
            this.canvas.computeBarWidth();
            this.canvas.setCameraTarget(this.gameBoard.nextCell, this.gameBoard.nextLayer);
            this.canvas.clampCamera();
            this.canvas.loadLevelData();
            this.charMenu.select(GameBoard.chosenCharacter);
            this.setState(this.nextMenuState);
            return;
         }
         break;
      case 3:
         this.canvas.loadDifficultyImages();
         this.buildDifficultyMenu(1);
         this.showMenuText(this.difficultyMenu);
         this.setState(this.nextMenuState);
         return;
      case 4: {
         // Level list: lessons read their texts from /lvl_0.txt wrapped to 150 pixels, while other
         // sets get blank items, 10 each or 25 for set 5. The earlier selection is restored,
         // scores are loaded for the set, and hard mode records the set for the current attempt.
         int selection = selectedLevel;
         int set = levelSet;
         this.levelSelectMenu = new MenuList();
         levelSet = set;
         if(set == 0) {
            this.loadMenuItems(this.levelSelectMenu, new StringBuffer().append("/lvl_").append(levelSet).append(".txt").toString(), 150, 12);
         } else {
            int levelCount;
            switch(set) {
            case 1:
               levelCount = 10;
               break;
            case 2:
               levelCount = 10;
               break;
            case 3:
               levelCount = 10;
               break;
            case 4:
               levelCount = 10;
               break;
            case 5:
               levelCount = 25;
               break;
            default:
               levelCount = 10;
            }

            for(int i = 0; i < levelCount; ++i) {
               this.levelSelectMenu.addItemText(i, " ", 3);
            }
         }

         this.canvas.levelSelectMenu = this.levelSelectMenu;
         this.levelSelectMenu.select(selection);
         this.canvas.loadLevelGridImages();
         this.loadScores(levelSet);
         if(levelSet != 5 && levelSet != 0) {
            this.canvas.showDescTitle();
         }

         if(hardMode) {
            this.setPerAttempt[attemptIndex] = set;
         }

         this.setState(this.nextMenuState);
         return;
      }
      case 5:
         // Start menu: selects the lessons item when the last set was the lessons, and the second
         // item otherwise.
         this.canvas.loadStartMenuImages();
         this.startMenu = new MenuList();
         this.loadMenuItems(this.startMenu, "/startgamemenu.txt", -1, 12);
         if(levelSet == 0) {
            this.startMenu.select(0);
         } else {
            this.startMenu.select(1);
         }

         this.canvas.startMenu = this.startMenu;
         this.showMenuText(this.startMenu);
         this.setState(this.nextMenuState);
         return;
      case 6:
      case 7:
         this.setState(this.nextMenuState);
         return;
      case 8:
         // Settings: the sound pair is marked and selected to match `soundEnabled`, and languages
         // are appended only when more than one exists.
         this.settingsMenu = new MenuList();
         this.canvas.settingsMenu = this.settingsMenu;
         this.loadMenuItems(this.settingsMenu, "/settings.txt", -1, 12);
         if(this.soundEnabled) {
            this.settingsMenu.setMarked(0, true);
            this.settingsMenu.setMarked(1, false);
            this.settingsMenu.select(0);
         } else {
            this.settingsMenu.setMarked(0, false);
            this.settingsMenu.setMarked(1, true);
            this.settingsMenu.select(1);
         }

         if(this.languageSetting == 1) {
            loadLangItems(this.settingsMenu, 2);

            // only the active language stays enabled
            for(MenuItem item = this.settingsMenu.getItem(1).next; item != null; item = item.next) {
               if(item.lines[1].compareTo(this.canvas.dataPath) != 0) {
                  item.flags &= 1;
               } else if(this.settingsTarget == 1) {
                  this.settingsTarget = 0;
                  this.settingsMenu.select(item.id);
               }
            }
         }

         String text;
         this.showMenuText(this.settingsMenu);
         if(this.settingsMenu.selected.id >= 2) {
            text = new StringBuffer().append(this.canvas.commonTexts[13][0]).append(this.settingsMenu.selected.lines[0]).toString();
         } else {
            text = this.settingsMenu.selected.lines[0];
         }

         this.canvas.setPopupText(this.canvas.titlePopup, text, 2, null);
         this.canvas.titlePopup.start(App.now, 2);
         this.canvas.showSubtitle(this.canvas.commonTexts[14][0], 102);
         this.setState(this.nextMenuState);
      }
   }

   /**
    * Saves the root path, data path and language flag in the order that state 10 reads them;
    * deleting the store first keeps it to one record.
    */
   private void saveSettings() {
      try {
         RecordStore.deleteRecordStore("settings");
      } catch (Exception ex) {
      }

      RecordStore store;
      try {
         store = RecordStore.openRecordStore("settings", true);
      } catch (Exception ex) {
         store = null;
      }

      if(store != null) {
         try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(byteStream)).writeUTF(this.canvas.rootPath);
            output.writeUTF(this.canvas.dataPath);
            output.writeInt(this.languageSetting);
            store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            output.close();
            byteStream.close();
            store.closeRecordStore();
            return;
         } catch (Exception ex) {
            return;
         }
      }
   }
}
