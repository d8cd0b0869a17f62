/*
 * Runs a full-screen game client on one FullCanvas. paint draws whatever gameState selects: a
 * loading sequence that moves one step per frame, the menu screens, or the in-game map with its
 * HUD. A separate thread in run ticks about every 100 ms and advances the in-world logic. Key and
 * pointer callbacks mostly store input in static fields, which run and paint read and reset later;
 * fire inside a dialog acts at once. Server notices wait in dialogList and pickup prompts in
 * warningList, and processDialogKey turns answers into requests on gameSession. saveGame and
 * loadRecord keep settings, account data, combo chains and shortcut pages in a record store, and
 * their layouts must match record by record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Being Runnable, this one instance is both the paint target and the body of the tick thread.
 * Nearly all state is static, so helpers such as enqueueDialog, saveGame and postEvent can be
 * called without an instance.
 */
final public class MainCanvas extends FullCanvas implements Runnable {
   /**
    * Cleared during the first paint when the build code read from /vn.bin ends in the digit 1.
    */
   static boolean musicEnabled = true;
   static boolean paused = false;
   /**
    * Five strings, the same width as every serverList entry (a name and four addresses). Record 1
    * persists it, and its length also fixes how many strings each record 5 entry holds.
    */
   static String[] lastServer = new String[5];
   static String[] currentServer = new String[5];
   static String centerUrl = "http://center.gameserver.example:8001/sgcenter/ggates";
   public static boolean needsRedraw = false;
   public static Vector pendingPackets = new Vector();
   public static byte pendingType = 0;
   /**
    * Set to true each time a shortcut page record (7 to 13) is loaded.
    */
   public static boolean networkBusy = false;
   public static String userName = "";
   public static String password = "";
   static boolean isVariantA = false;
   static boolean isVariantB = false;
   static String downloadUrl = "http://www.gameserver.example";
   static int connectionType = 0;
   static String loginHint = "请登陆后再察看充值帮助";
   static PendingAction stateListener = null;
   static Vector serverList = new Vector();
   static Vector serverLines = new Vector();
   static Vector eventQueue = new Vector();
   static boolean loadingDone;
   static long cachedMapsLow = 0L;
   static long cachedMapsHigh = 0L;
   static UnitState selectedPlayer = null;
   /**
    * Nine on/off settings persisted in record 2. Index 3 turns on the minimap in drawHud.
    * featureByte packs the other eight for request 100.
    */
   static boolean[] featureFlags = new boolean[9];
   static Config sessionHandler = new Config();
   static byte legionStatus;
   static int pageTotal = 0;
   static int replyPageStart = 0;
   static int pageStart = 0;
   static short loadedMapId = 0;
   static Vector dialogQueue = new Vector();
   static Vector teamMembers = new Vector();
   /**
    * Keyed by Integer duel id and filled only through getOrRequestDuel.
    */
   private static Dispatcher duelCache = new Dispatcher();
   static int selectedIndex;
   static RichTextView mainDialog;
   static Vector dialogList = new Vector();
   static Vector warningList = new Vector();
   /**
    * Party members as Role objects. drawHud gives every member except the local player a row, and
    * puts the leader icon on element 0.
    */
   static Vector playerList = new Vector(4);
   static Vector roleList = new Vector();
   static Vector friendNames = new Vector();
   static Vector duels = new Vector();
   static Vector quizEntries = new Vector();
   static boolean pendingRefresh;
   static boolean mailPending;
   static boolean silent;
   static String noticeText = "";
   static RichTextView noticeBar;
   private static RichTextView confirmDialog;
   static boolean exited = false;
   static Session gameSession;
   static Session centerSession;
   static Vector tempList = new Vector(16);
   static Dispatcher roleRequests = new Dispatcher(63);
   static int gameState = 0;
   static int gameSubState = 1;
   private static String platformUrl = "";
   private static boolean platformRequested = false;
   /**
    * While true, run throws away every key by zeroing keyCode and Role.heldDirection. Only the
    * right soft key (-7) ends the wait. paint shows a busy animation at the top right for as long
    * as it holds.
    */
   static boolean actionPending = false;
   private Image logoImage;
   private static Image backgroundTile;
   private static Image letterImage;
   static EmotePickerCanvas emotePicker = new EmotePickerCanvas();
   static InputForm inputForm = new InputForm();
   static Wine midlet;
   static Display display;
   static Role localPlayer = new Role();
   /**
    * Last key after keyPressed has mapped it to a standard code. run zeroes it while actionPending
    * holds input back.
    */
   public static int keyCode;
   boolean running = true;
   /**
    * Counts paints, not run passes. Blinking icons use tickCounter % 6 > 3, which shows them on 2
    * of every 6 frames. The progress bar in drawMap also grows with it.
    */
   static long tickCounter = 0L;
   private static long frameCounter = 0L;
   /**
    * True while mainDialog holds a pickup prompt from warningList rather than a dialogList notice.
    */
   private static boolean pickupShown;
   static String inputText = "";
   /**
    * Key for processDialogKey. keyPressed sets it while a dialog is up, and so do the touch
    * buttons of the confirm panel. run hands it on and resets it to 0 on every pass.
    */
   static int pendingKeyAction;
   private static boolean pointerDown;
   public static GameCanvas pointerState = new GameCanvas();
   private static GameCanvas confirmScreen = new GameCanvas();
   private Dispatcher centerQueue = new Dispatcher();
   private Hashtable centerPending = new Hashtable(4);
   private static Graphics backBufferGraphics;
   static Graphics columnStripGraphics;
   static Graphics rowStripGraphics;
   public static int hoverItemId = -1;
   private static boolean hidden = false;
   public static TileMap currentMap;
   private static UnitState cursorPlayer;
   /**
    * Tells drawMap to rebuild the overlay sprites for the current view. A scroll, a step along the
    * player's path, the hidden update in run and entry into the world all set it.
    */
   private static boolean mapDirty = true;
   private static Image mapImage;
   static Image[] stripImages;
   /**
    * 0 shows no on-screen keypad, 1 a phone-style keypad with L and R columns, 2 a 5×4 pad with
    * arrow keys. A tap on the box at (0, 25) in drawMap cycles it.
    */
   private static int hudMode;
   /**
    * Height used by the keypad: 160 px, or 100 on screens under 480 px tall, and 0 when hudMode is
    * 0. The chat, the shortcut bar and the tap regions all move up by this amount.
    */
   private static int hudHeight = 0;
   /**
    * Last touched shortcut slot. It keeps the visible slot window around that slot, and it sets
    * the key queued on release.
    */
   private static int lastSelectedIndex;
   /**
    * Two-counter cooldowns advanced by ProtocolTables.advanceTimer each in-game frame. The health
    * and mana potion cooldowns are drawn for shortcuts 214 and 215; spareCooldown is read nowhere.
    */
   static int[] spareCooldown = {2000, 2000};
   static int[] healthPotionCooldown = {8000, 8000};
   static int[] manaPotionCooldown = {8000, 8000};
   /**
    * Trail of the selected player's last 13 distinct positions, newest at index 0. A value of -1
    * marks a slot not filled yet; followers read points further back along it.
    */
   static int[] recentX = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static int[] recentY = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static int lastKey;
   /**
    * Key waiting for ActionBarManager.handleKey in run. keyPressed, both keypads and taps on HUD
    * items set it; run clears it after one use, and only while actionPending is false.
    */
   static int queuedKey;
   /**
    * True while a notice or pickup prompt is on screen. Keys and pointer events then go to the
    * dialog (pendingKeyAction, pointerState) instead of the map.
    */
   static boolean dialogActive;
   /**
    * Set when a type 120 notice switches to code entry. Cleared when that code is confirmed or the
    * entry is left.
    */
   static boolean secondConfirm;
   static boolean codeEntryMode;
   private static boolean firstPaint = true;
   private static int deviceCode;
   /**
    * When true, loading step 3 allocates the offscreen map image and strips, and drawMap draws
    * through them. When false, map tiles are drawn straight to the screen.
    */
   private boolean useCachedImages = true;

   /**
    * Returns the cached duel for id at once. A missing entry, or one whose title is still empty, is
    * replaced by a new placeholder and request 156 is queued, so every call made before the title
    * arrives queues another request.
    */
   public static MailItem getOrRequestDuel(int id) {
      MailItem duel;
      if ((duel = (MailItem) duelCache.get(new Integer(id))) == null || duel.title.equals("")) {
         duel = new MailItem(id);
         duelCache.put(new Integer(id), duel);
         gameSession.queue(duel, 156);
      }
      return duel;
   }

   /**
    * Loads record 5 before appending the built-in server entry, so the stored list is replaced
    * first and the built-in entry always ends up last. On an empty store, this first loadRecord
    * call also writes every default record. serverList is still empty at that moment, so record 5
    * starts with zero entries.
    */
   MainCanvas(Wine wine) {
      setFullScreenMode(true);
      midlet = wine;
      display = Display.getDisplay(wine);
      UiUtil.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      loadRecord(5);
      serverList.addElement(new String[] { "天下无双", "http://center.gameserver.example:7001/sanguo/ggates",
                           "center.gameserver.example:8791/71.49/sanguo/ggates",
                           "center.gameserver.example:8791/71.49/sanguo/ggates",
                           "center.gameserver.example:8791/71.49/sanguo/ggates"});
   }

   /**
    * Runs on the event thread. Apart from fire inside a dialog, it only stores the key for run and
    * processDialogKey to act on later.
    */
   public final void keyPressed(int code) {
      // map alternative device key codes onto the standard ones
      switch (code) {
      // Codes ±20, ±21 and ±22 become the fire key (-5), the left soft key (-6) and the right soft
      // key (-7).
      case -22:
      case 22:
         code = -7;
         break;
      case -21:
      case 21:
         code = -6;
         break;
      case -20:
      case 20:
         code = -5;
         break;
      // These letter codes form a keypad block on a QWERTY keyboard: r t y give 1 2 3, f g h give
      // 4 5 6, v b n give 7 8 9, u gives *, m gives 0 and j gives #. For example 'r' (114) becomes
      // '1' (49).
      case 98:
         code = 56;
         break;
      case 102:
         code = 52;
         break;
      case 103:
         code = 53;
         break;
      case 104:
         code = 54;
         break;
      case 106:
         code = 35;
         break;
      case 109:
         code = 48;
         break;
      case 110:
         code = 57;
         break;
      case 114:
         code = 49;
         break;
      case 116:
         code = 50;
         break;
      case 117:
         code = 42;
         break;
      case 118:
         code = 55;
         break;
      case 121:
         code = 51;
         break;
      default:
         break;
      }

      MainCanvas.keyCode = code;
      // Inside a dialog, * (42) and # (35) act as the left and right soft keys.
      if (dialogActive) {
         if (code == 42) {
            pendingKeyAction = -6;
            return;
         }
         if (code == 35) {
            pendingKeyAction = -7;
            return;
         }
         // Fire acts on the dialog at once, picking the panel the same way paint draws it. The
         // pickup prompt and notices of kind 0 or above 100 are in mainDialog; kinds 1 to 100 are
         // in confirmDialog.
         if (code == -5) {
            if (!pickupShown) {
               ServerNotice notice = (ServerNotice) dialogList.firstElement();
               byte kind;
               if ((kind = notice.kind) != 0 && kind <= 100) {
                  ActionBarManager.activateDialog(confirmDialog);
                  return;
               }
               ActionBarManager.activateDialog(mainDialog);
               return;
            }
            ActionBarManager.activateDialog(mainDialog);
            return;
         }
         // Any other key waits in pendingKeyAction until run passes it to processDialogKey.
         pendingKeyAction = code;
         return;
      }
      // Outside dialogs the key is queued for the run loop. On screen 0 with no notice pending it
      // also drives movement until keyReleased clears Role.heldDirection.
      queuedKey = code;
      if (GameAssets.gameCanvas != null && GameAssets.gameCanvas.screenId == 0 && dialogList.isEmpty()) {
         Role.heldDirection = MainCanvas.keyCode;
      }
   }

   /**
    * A repeat counts as a new press, so a held key keeps queuing itself and keeps
    * Role.heldDirection set.
    */
   public final void keyRepeated(int code) {
      keyPressed(code);
   }

   /**
    * Any release stops held movement, whichever key is let go.
    */
   public final void keyReleased(int code) {
      Role.heldDirection = 0;
   }

   /**
    * While a dialog is active, pointer events go to pointerState, otherwise to the current screen.
    * pointerEvent 1 means pressed or dragging, 2 means released; consumers reset it to 0 once handled.
    */
   public final void pointerDragged(int x, int y) {
      if (dialogActive) {
         pointerState.pointerX = x;
         pointerState.pointerY = y;
         pointerState.pointerEvent = 1;
         return;
      }
      // Before any screen is built, pointer input outside dialogs is dropped.
      if (GameAssets.gameCanvas == null) {
         return;
      }
      GameAssets.gameCanvas.pointerX = x;
      GameAssets.gameCanvas.pointerY = y;
      GameAssets.gameCanvas.pointerEvent = 1;
   }

   /**
    * pressX and pressY record where the touch started. pointerDragged leaves them unchanged, so
    * the start point survives a drag.
    */
   public final void pointerPressed(int x, int y) {
      // Set to true here and never cleared in this class, so drawHud shows the touch indicator
      // from the first touch on.
      pointerDown = true;
      if (dialogActive) {
         pointerState.pointerX = x;
         pointerState.pointerY = y;
         pointerState.pressX = x;
         pointerState.pressY = y;
         pointerState.pointerEvent = 1;
         return;
      }
      if (GameAssets.gameCanvas == null) {
         return;
      }
      GameAssets.gameCanvas.pointerX = x;
      GameAssets.gameCanvas.pointerY = y;
      GameAssets.gameCanvas.pressX = x;
      GameAssets.gameCanvas.pressY = y;
      GameAssets.gameCanvas.pointerEvent = 1;
   }

   /**
    * A release also overwrites pressX and pressY with the release point.
    */
   public final void pointerReleased(int x, int y) {
      if (dialogActive) {
         pointerState.pointerX = x;
         pointerState.pointerY = y;
         pointerState.pressX = x;
         pointerState.pressY = y;
         pointerState.pointerEvent = 2;
         return;
      }
      if (GameAssets.gameCanvas == null) {
         return;
      }
      GameAssets.gameCanvas.pointerX = x;
      GameAssets.gameCanvas.pointerY = y;
      GameAssets.gameCanvas.pressX = x;
      GameAssets.gameCanvas.pressY = y;
      GameAssets.gameCanvas.pointerEvent = 2;
   }

   /**
    * Each pass handles input, advances in-world logic and asks for a repaint, then sleeps so the
    * pass lasts at least 100 ms. The elapsed time drives the cooldown timers. An exception only
    * throws away the pending input of that pass, so the loop keeps going until running turns
    * false.
    */
   public final void run() {
      while (running) {
         try {
            long start = System.currentTimeMillis();
            frameCounter += 1L;
            // While a server round trip is pending, keys are dropped. Only the right soft key (-7)
            // ends the wait, and that key is thrown away too.
            if (actionPending) {
               if (keyCode == -7) {
                  actionPending = false;
               }
               keyCode = 0;
               Role.heldDirection = 0;
            }

            // pointerState.key lets dialog code see the pending key during this pass. It goes back
            // to 0 after processDialogKey.
            if (!actionPending) {
               pointerState.key = pendingKeyAction;
               if (GameAssets.gameCanvas != null && queuedKey != 0) {
                  ActionBarManager.handleKey(queuedKey);
                  queuedKey = 0;
               }
            }

            // processDialogKey runs on every pass, even with key 0, because it also opens the next
            // queued notice or pickup prompt.
            processDialogKey(pendingKeyAction);
            pendingKeyAction = 0;
            pointerState.key = 0;
            // repaint only schedules paint; the drawing itself happens later on the event thread.
            repaint(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
            // In-world logic runs only in state 4, substate 2, which starts after the entry step
            // in paint has built gameCanvas.
            if (gameState == 4 && gameSubState == 2 && GameAssets.gameCanvas != null) {
               // hideNotify sets hidden and drawMap clears it. While the map is not being painted,
               // this thread keeps the player walking its path and keeps the NPCs updating.
               if (hidden) {
                  if (!Role.playerState.path.isEmpty()) {
                     ActorManager.updateActor(Role.playerState, currentMap);
                     mapDirty = true;
                  }

                  ActorManager.visibleActors.removeAllElements();
                  for (int i = 0; i < currentMap.npcs.size(); i++) {
                     StateRecord record;
                     // An NPC whose target has status bit 4 is marked dirty once. Dirty records
                     // are then skipped by updateActor here.
                     if (!(record = (StateRecord) currentMap.npcs.elementAt(i)).dirty
                           && (record.target.statusFlags & 4) == 4) {
                        record.dirty = true;
                     }
                     ActorManager.updateVisibility(record.target);
                     if (!record.dirty) {
                        ActorManager.updateActor(record.target, currentMap);
                     }
                  }
                  TileMap.scrollX = -1;
                  TileMap.scrollY = -1;
               }

               // pick the next living unit from the target queue
               if (Role.playerState.target == null) {
                  if (!ActorManager.recentAttackers.isEmpty()) {
                     UnitState next;
                     // Dead entries (hp 0 or below) are removed and skipped. If the queue runs
                     // out, the loop ends with next null and no target is chosen.
                     do {
                        if (ActorManager.recentAttackers.isEmpty()) {
                           next = null;
                           break;
                        }
                        next = (UnitState) ActorManager.recentAttackers.firstElement();
                        ActorManager.recentAttackers.removeElement(next);
                     } while (next.hp <= 0);
                     if (next != null) {
                        Role.playerState.target = next;
                        Role.playerState.target.targeted = true;
                     }
                  } else if (!ActorManager.autoBattle) {
                     ActorManager.attackPending = false;
                     GameAssets.activeTasks.removeAllElements();
                  }
               }

               // A pending attack fires the current skill on every pass. A skill in skillTable
               // whose cooldown is longer than 2000 ms and still running is replaced by
               // GameAssets.defaultSkill when the target is not ready. Ids past the table that are
               // 100 or more go to ActionBarManager.queueSkillChain.
               if (ActorManager.attackPending) {
                  if (Role.playerState.skillId < ProtocolTables.skillTable.length) {
                     Object[] skill = ProtocolTables.skillTable[Role.playerState.skillId];
                     int[] cooldown = (int[]) skill[1];
                     if (cooldown[1] > 2000 && cooldown[0] != cooldown[1]
                           && Role.playerState.target != null && !Role.playerState.target.ready) {
                        Role.playerState.skillId = GameAssets.defaultSkill;
                     }
                     ActionBarManager.tryPerformAction(Role.playerState.skillId);
                  } else if (Role.playerState.skillId >= 100) {
                     ActionBarManager.queueSkillChain(Role.playerState.skillId);
                  }
               }
            }

            long elapsed;
            // Sleep tops each pass up to 100 ms, and elapsed then counts as exactly 100. A slow
            // pass of, say, 130 ms passes 130 to the timers.
            if ((elapsed = System.currentTimeMillis() - start) < 100L) {
               Thread.sleep(100L - elapsed);
               elapsed = 100L;
            }

            // Cooldowns only run down while in the world, by the real length of the pass.
            if (gameState == 4 && gameSubState == 2) {
               ProtocolTables.advanceTimer((int) elapsed, spareCooldown);
               ProtocolTables.advanceTimer((int) elapsed, healthPotionCooldown);
               ProtocolTables.advanceTimer((int) elapsed, manaPotionCooldown);
               ProtocolTables.advanceTimer((int) elapsed, ProtocolTables.sharedCooldown);
               ProtocolTables.tickAll((int) elapsed);
            }
         } catch (Exception e) {
            keyCode = 0;
            pendingKeyAction = 0;
            pointerState.key = 0;
            queuedKey = 0;
            e.printStackTrace();
         }
      }

      // Reached once running turns false: through state 14, or through notice types -100, -17 and
      // -13. Record 4 saves the auto-battle flag, exited is raised and the MIDlet is destroyed.
      saveGame(4);
      exited = true;
      midlet.notifyDestroyed();

      try {
         // platformRequested is set by notice types -17 and -13. The link is opened only after
         // notifyDestroyed, and any failure is ignored.
         if (platformRequested) {
            midlet.platformRequest(platformUrl);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Folds eight of the nine featureFlags into one byte, in the order they are passed to
    * UiUtil.setFlag. Flags 0, 1, 4, 5, 6, 8, 7 and 2 go with positions 0 to 7. Flag 3, the minimap
    * switch, is not included. The result is sent as request 100 on entering the world.
    */
   static byte featureByte() {
      byte flags = UiUtil.setFlag(featureFlags[0], 0, (byte) 0);
      flags = UiUtil.setFlag(featureFlags[1], 1, flags);
      flags = UiUtil.setFlag(featureFlags[4], 2, flags);
      flags = UiUtil.setFlag(featureFlags[5], 3, flags);
      flags = UiUtil.setFlag(featureFlags[6], 4, flags);
      flags = UiUtil.setFlag(featureFlags[8], 5, flags);
      flags = UiUtil.setFlag(featureFlags[7], 6, flags);
      flags = UiUtil.setFlag(featureFlags[2], 7, flags);
      return flags;
   }

   /**
    * Wraps the payload in a fresh Config. Nothing is sent while gameSession is null.
    */
   public static void postEvent(Object payload, int type) {
      Config config = new Config();
      config.payload = payload;
      if (gameSession != null) {
         gameSession.send(config, type);
      }
   }

   /**
    * Wraps the payload like postEvent but hands it to gameSession.queue instead of send. It is
    * also dropped while gameSession is null.
    */
   public static void postEventLater(Object payload, int type) {
      Config config = new Config();
      config.payload = payload;
      if (gameSession != null) {
         gameSession.queue(config, type);
      }
   }

   /**
    * Called on the event thread for each repaint from run. Besides drawing, it steps the loading
    * sequence and the entry into the world, so both advance by one step per frame.
    */
   public final void paint(Graphics graphics) {
      // One-time setup on the first paint, before any state is drawn. Every size taken from
      // UiUtil.screenWidth/Height below depends on UiUtil.initLayout running first.
      if (firstPaint) {
         firstPaint = false;
         try {
            // /vn.bin holds the build code as decimal text. The hundreds select the variant (111
            // for A, 222 for B), the code without its last digit becomes the version, and a last
            // digit of 1 turns music off. For example 22201 gives variant B, version 2220 and no
            // music.
            DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/vn.bin"));
            byte[] buffer = new byte[128];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer, 0, 128)) != -1) {
               output.write(buffer, 0, read);
            }
            input.close();
            int versionCode = Integer.parseInt(new String(output.toByteArray()), 10);
            int variant = versionCode / 100;
            isVariantA = variant == 111;
            isVariantB = variant == 222;
            Wine.version = String.valueOf(versionCode / 10);
            if (versionCode % 10 == 1) {
               musicEnabled = false;
            }
            output.close();
         } catch (IOException e) {
         }

         UiUtil.initLayout();
         TileMap.viewWidth = UiUtil.screenWidth;
         TileMap.viewHeight = UiUtil.screenHeight;

         try {
            backgroundTile = Image.createImage("/wt.png");
         } catch (IOException e) {
         }

         // Small screens get the small logo. The logo appears only on the loading screens and is
         // released at loading step 3.
         if (UiUtil.isSmallScreen()) {
            logoImage = UiUtil.decodeImage("/logos.h");
         } else {
            logoImage = UiUtil.decodeImage("/logob.h");
         }

         new RandomSeeder(UiUtil.screenWidth, UiUtil.screenHeight);
         currentMap = new TileMap();
         TileMap.loadCollisionData();
         localPlayer = new Role(-1, 2);
         cursorPlayer = new UnitState();
         ActorManager.setActorType(cursorPlayer, -1, -2, 111);
         Role.playerState.stepSize = 6;
         ActionBarManager.prepare();
         // A 162×134 panel centred as on a 176×176 area and shifted 5 px right; the dialog overlay
         // repeats these bounds every frame.
         mainDialog = new RichTextView((UiUtil.screenWidth - 176) / 2 + 5, (UiUtil.screenHeight - 176) / 2, 162, 134);
         // noticeBar is one 20 px line at y 35 across the full width. paint draws its first line
         // on every frame.
         noticeBar = new RichTextView(0, 35, UiUtil.screenWidth, 20);
         // confirmDialog fills the space between the title row at the top and the button row at
         // the bottom (each UiUtil.rowPitch tall, with margins) and holds up to 128 items.
         confirmDialog = new RichTextView(10, 9 + UiUtil.rowPitch + 7, UiUtil.screenWidth - 23,
               UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) + 2 - 14);
         confirmDialog.maxItems = 128;
         // deviceCode is 5 on 176-pixel-wide screens, 14 on 240, otherwise 0. It becomes the
         // middle part of the version: 240 wide with code 11153 gives "1.14.1115".
         if (UiUtil.screenWidth == 176) {
            deviceCode = 5;
         } else if (UiUtil.screenWidth == 240) {
            deviceCode = 14;
         }

         // run opens platformUrl after the MIDlet is destroyed, when a notice of type -17 or -13
         // was dismissed.
         platformUrl = "http://www.gameserver.example/down/zhujiu.jar";
         Wine.version = "1." + deviceCode + "." + Wine.version;
         Wine.versionLabel = String.valueOf(Wine.appName) + Wine.version;
         if (deviceCode == 4 || deviceCode == 15) {
            useCachedImages = false;
         }
      }

      try {
         // tickCounter advances once per paint, not once per run pass.
         ++tickCounter;
         graphics.setFont(UiUtil.font);
         // gameState 0 loads, 1 shows menu screens through ScreenPainter, 4 is in the world and 14
         // stops the run loop. Any other value reports an error notice; dismissing it returns to
         // screen 186.
         states: switch (gameState) {
         case 0:
            updateLoadingScreen(graphics);
            break;
         case 1:
            ScreenPainter.paintAll(graphics);
            break;
         case 4:
            try {
               switch (gameSubState) {
               // Entry into the world, run once. It saves the account (record 1) and the role id
               // (record 6), loads the combo chains (record 3), builds screen 0, queues the login
               // requests, and moves to substate 2 within the same paint.
               case 1:
                  saveGame(1);
                  saveGame(6);
                  loadRecord(3);
                  Role.playerState.skillId = 0;
                  GameAssets.gameCanvas = ActionBarManager.newScreen(null, null, 0);
                  UiUtil.menuArea.resetState();
                  mapDirty = true;
                  GameAssets.lastDialog = null;
                  Role.playerState.look = (byte) (localPlayer.sex % 4);
                  byte flags = featureByte();
                  // Requests 26, 41 (with -1), 109, 118, 100 (with the packed feature flags) and 7
                  // are queued in this order through gameSession.queue.
                  postEventLater(null, 26);
                  postEventLater(new Short((short) -1), 41);
                  postEventLater(null, 109);
                  postEventLater(null, 118);
                  postEventLater(new Byte(flags), 100);
                  roleRequests.put(new Integer(localPlayer.roleId), null);
                  postEventLater(null, 7);
                  HeartbeatThread.tickCommand = 0;
                  Role.playerState.following = false;
                  actionPending = false;
                  // The 124×112 dialog area sits centred, 14 px above the middle. The message area
                  // sits 22 px above the bottom and is chatLineCount lines tall.
                  UiUtil.dialogArea.setBounds((UiUtil.screenWidth - 124) / 2, (UiUtil.screenHeight - 14 - 112) / 2, 124, 112);
                  UiUtil.messageArea.setBounds(UiUtil.messageArea.left,
                        UiUtil.screenHeight - 22 - GameAssets.chatLineCount * RichTextView.textH, UiUtil.screenWidth,
                        GameAssets.chatLineCount * RichTextView.textH);
                  gameSubState = 2;
                  break;
               case 2:
                  break;
               default:
                  // An unknown substate leaves the outer switch through the label, skipping both
                  // the loading text and the screen painter.
                  break states;
               }
               // Until TileMap reports the map loaded, a black screen with one loading line is
               // shown instead of the world.
               if (!TileMap.mapLoaded) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
                  graphics.setColor(16777215);
                  graphics.drawString("载入地图数据……", UiUtil.screenWidth / 2, UiUtil.screenHeight / 2, 17);
                  break;
               }
               ScreenPainter.paintAll(graphics);
               break;
            } catch (Exception e) {
               e.printStackTrace();
               break;
            }
         // State 14 draws nothing; the run loop stops after its current pass.
         case 14:
            running = false;
            break;
         default:
            graphics.setColor(16777215);
            graphics.drawString("gamestates:" + gameState, 20, 20, 0);
            // The error notice is type -11 with a return button. Dismissing it rebuilds screen 186
            // in state 1.
            enqueueDialog(-11, 1, "m_GameStates default:" + gameState, -1);
            break;
         }

         // Dialog overlay drawn over any state. It shows the first dialogList notice, or the
         // pickup prompt when pickupShown is set; kind then stays 0, so the prompt uses
         // mainDialog.
         if ((!dialogList.isEmpty() || !warningList.isEmpty()) && dialogActive) {
            byte kind = 0;
            if (!pickupShown) {
               kind = ((ServerNotice) dialogList.firstElement()).kind;
            }

            // Kinds 1 to 100 take the whole screen: a frame, the confirmDialog body, a title
            // chosen by kind, and two soft-key labels in the bottom row.
            if (kind != 0 && kind <= 100) {
               ScreenPainter.drawScreenFrame(graphics, confirmScreen, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight, true);
               confirmDialog.paint(graphics, false);
               String title = "官方公告";
               if (kind == 1) {
                  title = "版本提示";
               } else if (kind == 3) {
                  title = "充值帮助";
               } else if (kind == 4) {
                  title = "温馨提醒";
               } else if (kind == 5) {
                  title = "注册协议";
               }

               UiUtil.drawShadowedText(graphics, title, UiUtil.screenWidth / 2, 9 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 17, 16776960);
               int labelY = UiUtil.screenHeight - 9 - UiUtil.rowPitch + (UiUtil.rowPitch - UiUtil.fontHeight) / 2;
               // Kind 5 has fixed accept and reject labels. Other kinds use labels 1 and 2 of
               // pointerState.
               if (kind == 5) {
                  UiUtil.drawShadowedText(graphics, "接受", 15, labelY, 0, 16776960);
               } else {
                  UiUtil.drawShadowedText(graphics, pointerState.labels[1], 15, labelY, 0, 16776960);
               }

               int rightX = UiUtil.screenWidth - 15;
               if (kind == 5) {
                  UiUtil.drawShadowedText(graphics, "拒绝", rightX, labelY, 24, 16776960);
               } else {
                  UiUtil.drawShadowedText(graphics, pointerState.labels[2], rightX, labelY, 24, 16776960);
               }

               // Touch buttons: a release in the left third of the bottom row acts as the left
               // soft key (-6), and one in the right third as the right soft key (-7). The middle
               // third does nothing.
               int buttonY = UiUtil.screenHeight - 9 - UiUtil.rowPitch;
               if (UiUtil.rectsIntersect(pointerState.pointerX, pointerState.pointerY, 1, 1, 0, buttonY, UiUtil.screenWidth / 3, UiUtil.rowPitch)) {
                  if (pointerState.pointerEvent == 2) {
                     pointerState.pointerEvent = 0;
                     pendingKeyAction = -6;
                  }
               } else if (UiUtil.rectsIntersect(pointerState.pointerX, pointerState.pointerY, 1, 1, (UiUtil.screenWidth << 1) / 3, buttonY,
                     UiUtil.screenWidth / 3, UiUtil.rowPitch) && pointerState.pointerEvent == 2) {
                  pointerState.pointerEvent = 0;
                  pendingKeyAction = -7;
               }
            } else {
               // Bounds are reset every frame. A short text then shrinks the panel to its line
               // count and centres it 20 px above the middle, never above y 0. With textH 14 and
               // three lines, the height becomes 42 and the top becomes (screenHeight − 42) / 2 −
               // 20.
               mainDialog.setBounds((UiUtil.screenWidth - 176) / 2 + 5, (UiUtil.screenHeight - 176) / 2, 162, 134);
               int left = mainDialog.left;
               int top = mainDialog.top;
               int width = mainDialog.width;
               int height = mainDialog.h;
               int rows = height / RichTextView.textH;
               int size;
               if ((size = mainDialog.lines.size()) < rows) {
                  height = size * RichTextView.textH;
                  int newTop = (UiUtil.screenHeight - height) / 2 - 20;
                  mainDialog.top = newTop;
                  top = newTop;
                  if (newTop < 0) {
                     mainDialog.top = 0;
                     top = 0;
                  }
               }

               // The frame gets a row count rounded up: a height of 42 with textH 14 gives 3 rows,
               // while 43 would give 4.
               ScreenPainter.drawMenuFrame(graphics, GameAssets.frameImages[GameAssets.skinIndex << 1], left - 4, top - 7, width + 12,
                     height / RichTextView.textH + (height % RichTextView.textH == 0 ? 0 : 1), RichTextView.textH, 0);
               // mainDialog reads taps from pointerState, where pointer events are stored while a
               // dialog is active.
               mainDialog.pointer = pointerState;
               mainDialog.paint(graphics, false);
            }
         }

         // The notice bar is drawn after the screen and any dialog, so it stays on top of them.
         noticeBar.paintFirstLine(graphics);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The busy animation shows while actionPending holds keys back.
      if (actionPending) {
         int x = UiUtil.screenWidth - 25;
         MapRenderer.drawAnimated(graphics, 4, 8, -1, -1, ProtocolTables.anim8_0, null, x, 20, 0, 0, true, (byte) 1);
      }

      if (deviceCode == 3 || deviceCode == 12) {
         Runtime.getRuntime().gc();
      }
   }

   /**
    * Loading screen for steps 1000 to 1010: the logo, two warning lines, and a 124×7 bar whose
    * fill is made of up to 20 segments of 6 px.
    */
   private void drawWarningProgress(Graphics graphics, int percent) {
      // top is a third of the height left after the logo, two text lines and 6 px. The logo sits
      // top px from the top and the bar top px above the bottom edge.
      int top = (UiUtil.screenHeight - logoImage.getHeight() - (UiUtil.fontHeight << 1) - 6) / 3;
      short barX = (short) ((UiUtil.screenWidth - 122) / 2);
      short barY = (short) (UiUtil.screenHeight - top);
      graphics.setColor(0);
      graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
      if (logoImage != null) {
         graphics.drawImage(logoImage, UiUtil.screenWidth / 2, top, 17);
      }

      graphics.setColor(14296348);
      graphics.drawString("如果“接受数据发送”频繁出现", UiUtil.screenWidth / 2, barY - 5 - UiUtil.fontHeight, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.drawString("系统设置连接管理>>只询问一次", UiUtil.screenWidth / 2, barY - 5, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setColor(9111296);
      graphics.fillRect(barX, barY, 124, 1);
      graphics.fillRect(barX, barY + 6, 124, 1);
      graphics.fillRect(barX, barY, 1, 7);
      graphics.fillRect(barX + 124 - 1, barY, 1, 7);
      // 100 percent maps to 20 segments. 40 percent gives 8 segments (48 px), and 100 percent
      // gives 20 (120 px), which fits inside the 124 px frame with a 2 px inset.
      byte segments = (byte) (percent * 20 / 100);
      graphics.setColor(16727860);

      for (byte segment = 0; segment < segments; segment++) {
         graphics.fillRect(barX + 2 + segment * 6, barY + 2, 6, 3);
         graphics.setColor(16727860);
      }
   }

   /**
    * Loading runs as a state machine stepped once per paint: 1, then 100, then 1000 to 1010, then
    * 3, which hands over to the menu. Splitting the work this way lets each frame redraw the
    * progress bar between steps. Any throwable, checked or not, is passed on unchanged through
    * rethrow.
    */
   private void updateLoadingScreen(Graphics graphics) {
      try {
         switch (gameSubState) {
         case 1:
            // Step 1 only moves on, so the first frame after setup does no loading.
            gameSubState = 100;
            break;
         case 3:
            // Step 3 ends loading. The logo is released, the offscreen map buffers are created
            // once, and screen 186 opens in state 1.
            logoImage = null;
            if (useCachedImages && mapImage == null) {
               // mapImage covers the full view. The two strips are a 16 px wide column and an 8 px
               // tall row of the view, each kept with its own Graphics in a static field.
               mapImage = Image.createImage(TileMap.viewWidth, TileMap.viewHeight);
               backBufferGraphics = mapImage.getGraphics();
               stripImages = new Image[2];
               stripImages[0] = Image.createImage(16, TileMap.viewHeight);
               stripImages[1] = Image.createImage(TileMap.viewWidth, 8);
               columnStripGraphics = stripImages[0].getGraphics();
               rowStripGraphics = stripImages[1].getGraphics();
            }

            gameState = 1;
            GameAssets.gameCanvas = ActionBarManager.newScreen(null, null, 186);
            ActionBarManager.buildScreen(186);
            break;
         case 100:
            // Ten frame skins are decoded from /sk0.h to /sk9.h. Elsewhere in this class,
            // skinIndex << 1 and (skinIndex << 1) + 1 pick a pair of them.
            GameAssets.frameImages = new Image[10];
            for (int i = 0; i < GameAssets.frameImages.length; i++) {
               GameAssets.frameImages[i] = UiUtil.decodeImage("/sk" + i + ".h");
            }

            // The account record is read once here; step 1000 reads it again along with the other
            // settings.
            loadRecord(1);
            graphics.setColor(0);
            graphics.fillRect(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
            graphics.drawImage(logoImage, UiUtil.screenWidth / 2, UiUtil.screenHeight / 2 - 50, 17);
            gameSubState = 1000;
            break;
         case 1000:
            // Records 1, 2, 6, 14 and 4 restore the account, settings, role id, Config account
            // fields and the auto-battle flag. If the store is empty, the first of these calls
            // writes all defaults.
            loadRecord(1);
            loadRecord(2);
            loadRecord(6);
            loadRecord(14);
            loadRecord(4);
            SpriteData.load("/gb/", 0, SpriteData.spriteCache);
            UiUtil.loadImage(0, MapRenderer.tileImages, "/gb/");
            EmotePickerCanvas.emoteSheet = UiUtil.decodeImage("/face.h");
            gameSubState = 1001;
            break;
         case 1001:
            // First network thread to centerUrl, with request 150 queued at once. Step 1004 starts
            // a second one only if centerQueue.count is above 0 by then.
            centerSession = new NetworkThread(sessionHandler, 1, centerQueue, centerPending, centerUrl);
            centerSession.queue(sessionHandler, 150);
            Thread.yield();
            Thread.sleep(200L);
            gameSubState = 1002;
            break;
         case 1002:
            SpriteData.load("/gb/", 2, SpriteData.spriteCache);
            UiUtil.loadImage(2, MapRenderer.tileImages, "/gb/");
            gameSubState = 1003;
            break;
         case 1003:
            SpriteData.load("/gb/", 3, SpriteData.spriteCache);
            UiUtil.loadImage(3, MapRenderer.tileImages, "/gb/");
            gameSubState = 1004;
            break;
         case 1004:
            Thread.yield();
            Thread.sleep(200L);
            if (centerQueue.count > 0) {
               new NetworkThread(sessionHandler, 2, centerQueue, centerPending, centerUrl);
            }

            UiUtil.loadImage(20, MapRenderer.tileImages, "/gb/");
            UiUtil.loadImage(21, MapRenderer.tileImages, "/gb/");
            // deviceCode 3 or 12 preloads every sprite set up front; other devices preload only a
            // few.
            if (deviceCode == 3 || deviceCode == 12) {
               for (int i = 0; i < 26; i++) {
                  UiUtil.loadImage(i + 1, MapRenderer.effectImages, "/sk/");
               }
               for (int i = 5; i < 14; i++) {
                  UiUtil.loadImage(i, MapRenderer.tileImages, "/gb/");
               }
               for (int i = 0; i < 4; i++) {
                  for (int j = 0; j < 5; j++) {
                     UiUtil.loadImage(30 + i * 10 + j, MapRenderer.tileImages, "/gb/");
                  }
               }
            } else {
               ActorManager.getSpriteSet(4, 1);
               ActorManager.getSpriteSet(4, 8);
               UiUtil.loadImage(1, MapRenderer.effectImages, "/sk/");
               UiUtil.loadImage(23, MapRenderer.effectImages, "/sk/");
            }

            gameSubState = 1005;
            break;
         case 1005:
            SpriteData.load("/gb/", 1, SpriteData.spriteCache);
            UiUtil.loadImage(1, MapRenderer.tileImages, "/gb/");
            gameSubState = 1006;
            break;
         case 1006:
            CommandEntry.smallIcons = new Image[3];
            for (int i = 0; i < CommandEntry.smallIcons.length; i++) {
               CommandEntry.smallIcons[i] = UiUtil.decodeImage("/taskc" + i + ".h");
            }

            CommandEntry.largeIcons = new Image[3];
            for (int i = 0; i < CommandEntry.largeIcons.length; i++) {
               CommandEntry.largeIcons[i] = UiUtil.decodeImage("/npcTB" + i + ".h");
            }

            letterImage = UiUtil.decodeImage("/letter.h");
            GameAssets.worldMapImages = new Image[9];
            for (int i = 0; i < GameAssets.worldMapImages.length; i++) {
               GameAssets.worldMapImages[i] = UiUtil.decodeImage("/sm/" + i + ".h");
            }

            gameSubState = 1007;
            break;
         case 1007:
            GameAssets.loadImages();
            for (int i = 75; i < 99; i++) {
               TileMap.getImage(i);
            }

            gameSubState = 1008;
            break;
         case 1008:
            for (int i = 4; i < 25; i++) {
               TileMap.getImage(i);
            }

            gameSubState = 1009;
            break;
         case 1009:
            for (int i = 25; i < 45; i++) {
               TileMap.getImage(i);
            }
            for (int i = 125; i < 137; i++) {
               TileMap.getImage(i);
            }

            gameSubState = 1010;
            break;
         case 1010:
            for (int i = 100; i < 125; i++) {
               TileMap.getImage(i);
            }

            // The heartbeat thread starts only after all the images above are in memory.
            new HeartbeatThread(-1).start();
            gameSubState = 3;
            break;
         default:
            break;
         }

         // The bar uses the substate that was just advanced. After step 1000 runs it shows 10
         // percent, and after 1009 it shows 100. Step 1010 moves to 3, so no bar is drawn.
         if (gameSubState >= 1000) {
            drawWarningProgress(graphics, (gameSubState - 1000) * 10);
         }
      } catch (Throwable e) {
         // rethrow passes the throwable on unchanged. The throw keyword only tells the compiler
         // that this branch ends here.
         throw rethrow(e);
      }
   }

   /**
    * Serialises one record with DataOutputStream in the layout loadRecord reads, and overwrites
    * that record id. Ids 7 to 13 hold shortcut pages. If writing fails, the whole store is deleted
    * and records 1 and 2 are reloaded, which recreates every record with defaults, so the account
    * and settings fall back to them.
    */
   public static void saveGame(int record) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("ZJOL2011", true);

         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Record 7 stands for the current profession's page, profession + 6. So profession 1
            // writes record 7 and profession 3 writes record 9.
            if (record == 7) {
               record = localPlayer.getEquipInfo().profession + 6;
            }

            if (record == 1) {
               writeString(output, Role.accountName);
               writeString(output, Role.accountPassword);
               output.writeByte(Role.mode);
               output.writeByte(connectionType);
               for (int i = 0; i < lastServer.length; i++) {
                  writeString(output, lastServer[i]);
               }
            } else if (record == 2) {
               output.writeByte(featureFlags.length);
               for (int i = 0; i < featureFlags.length; i++) {
                  output.writeBoolean(featureFlags[i]);
               }
               output.writeByte(GameAssets.chatLineCount);
               output.writeByte(GameAssets.skinIndex);
               output.writeByte(GameAssets.soundSetting);
               output.writeByte(GameAssets.vibrateSetting);
            } else if (record == 3) {
               for (int i = 0; i < GameAssets.slotValues.length; i++) {
                  writeString(output, GameAssets.chainNames[i]);
                  for (int j = 0; j < GameAssets.slotValues[i].length; j++) {
                     output.writeInt(GameAssets.slotValues[i][j]);
                     writeString(output, GameAssets.slotNames[i][j]);
                  }
               }
            } else if (record == 4) {
               output.writeBoolean(ActorManager.autoBattle);
            } else if (record == 5) {
               // The entry count is one byte. Each entry must hold at least lastServer.length (5)
               // strings.
               int size = serverList.size();
               output.writeByte(size);
               for (int i = 0; i < size; i++) {
                  String[] server = (String[]) serverList.elementAt(i);
                  for (int j = 0; j < lastServer.length; j++) {
                     writeString(output, server[j]);
                  }
               }
            } else if (record == 6) {
               output.writeInt(localPlayer.roleId);
            } else if (record == 7 || record == 8 || record == 9 || record == 10
                  || record == 11 || record == 12 || record == 13) {
               output.writeByte(GameAssets.shortcutPage);
               for (int i = 0; i < GameAssets.shortcutActions.length; i++) {
                  for (int j = 0; j < GameAssets.shortcutActions[i].length; j++) {
                     output.writeInt(GameAssets.shortcutActions[i][j]);
                     output.writeInt(GameAssets.shortcutIcons[i][j]);
                     writeString(output, GameAssets.shortcutLabels[i][j]);
                  }
               }
            } else if (record == 14) {
               output.writeLong(Config.accountTime);
               output.writeLong(Config.keyTime);
               writeString(output, Config.account);
               writeString(output, Config.accountKey);
            }

            byte[] data = bytes.toByteArray();
            // setRecord replaces an existing record and throws if the id was never added. The
            // first-run block in loadRecord creates ids 1 to 14.
            store.setRecord(record, data, 0, data.length);
            output.close();
            bytes.close();
         } catch (Exception e) {
            e.printStackTrace();
            // The store must be closed before it can be deleted. store is set to null so finally
            // does not close it a second time.
            store.closeRecordStore();
            RecordStore.deleteRecordStore("ZJOL2011");
            store = null;
            // Reloading opens a fresh empty store. loadRecord then writes all defaults before
            // reading records 1 and 2.
            loadRecord(1);
            loadRecord(2);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Opens or creates the store and fills it with defaults when it holds no records. It then reads
    * the requested record into the static fields. Any failure, such as an unknown id or a short
    * record, deletes the whole store, so the next call starts over with defaults.
    */
   public static void loadRecord(int record) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("ZJOL2011", true);
         if (store.getNumRecords() == 0) {
            // first run: write the default content of every record
            // addRecord hands out ids 1, 2, 3 … in call order, so these blocks must keep this
            // exact order for the ids to match the layouts read further down.
            try {
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream output = new DataOutputStream(bytes);
               writeString(output, "");
               writeString(output, "");
               output.writeByte(0);
               output.writeByte(connectionType);
               // Defaults for record 1: empty account name and password, mode 0, the current
               // connectionType and five empty server strings.
               for (int i = 0; i < lastServer.length; i++) {
                  writeString(output, "");
               }
               byte[] data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               // Every feature flag defaults to on, including the minimap switch at index 3.
               output.writeByte(featureFlags.length);
               for (int i = 0; i < featureFlags.length; i++) {
                  output.writeBoolean(true);
               }
               output.writeByte(GameAssets.chatLineCount);
               output.writeByte(GameAssets.skinIndex);
               output.writeByte(GameAssets.soundSetting);
               output.writeByte(GameAssets.vibrateSetting);
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               for (int i = 0; i < GameAssets.slotValues.length; i++) {
                  // Each combo chain is named with its index, and every slot holds action 0 with a
                  // placeholder label.
                  writeString(output, "连续技" + i);
                  for (int j = 0; j < GameAssets.slotValues[i].length; j++) {
                     output.writeInt(0);
                     writeString(output, "空");
                  }
               }
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               output.writeBoolean(ActorManager.autoBattle);
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               // serverList holds whatever is in memory on the first run. During the constructor's
               // call it is still empty, so record 5 starts with count 0.
               int size = serverList.size();
               output.writeByte(size);
               for (int i = 0; i < size; i++) {
                  String[] server = (String[]) serverList.elementAt(i);
                  for (int j = 0; j < lastServer.length; j++) {
                     writeString(output, server[j]);
                  }
               }
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               output.writeInt(localPlayer.roleId);
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();

               // Seven identical pages built from the default shortcut tables fill ids 7 to 13,
               // the range that saveGame and this method treat as shortcut pages.
               for (int page = 0; page < 7; page++) {
                  bytes = new ByteArrayOutputStream();
                  output = new DataOutputStream(bytes);
                  output.writeByte(GameAssets.shortcutPage);
                  for (int i = 0; i < GameAssets.defaultShortcutActions.length; i++) {
                     for (int j = 0; j < GameAssets.defaultShortcutActions[i].length; j++) {
                        output.writeInt(GameAssets.defaultShortcutActions[i][j]);
                        output.writeInt(GameAssets.defaultShortcutIcons[i][j]);
                        writeString(output, GameAssets.defaultShortcutLabels[i][j]);
                     }
                  }
                  data = bytes.toByteArray();
                  store.addRecord(data, 0, data.length);
                  output.close();
                  bytes.close();
               }

               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               output.writeLong(Config.accountTime);
               output.writeLong(Config.keyTime);
               writeString(output, Config.account);
               writeString(output, Config.accountKey);
               data = bytes.toByteArray();
               store.addRecord(data, 0, data.length);
               output.close();
               bytes.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         byte[] data = store.getRecord(record);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(bytes);
         if (record == 1) {
            Role.accountName = readString(input);
            Role.accountPassword = readString(input);
            byte flag = input.readByte();
            // The stored mode is kept only in variant A or B builds; all others use 0. Before the
            // first paint, both variant flags are still false.
            Role.mode = !isVariantA && !isVariantB ? (byte) 0 : flag;
            GameAssets.accountName = Role.accountName;
            GameAssets.password = Role.accountPassword;
            GameAssets.accountFlag = Role.mode;
            connectionType = input.readByte();
            for (int i = 0; i < lastServer.length; i++) {
               lastServer[i] = readString(input);
            }
         } else if (record == 2) {
            // count comes from the record. A count larger than featureFlags throws, and the catch
            // below then deletes the store.
            byte count = input.readByte();
            for (int i = 0; i < count; i++) {
               featureFlags[i] = input.readBoolean();
            }
            GameAssets.chatLineCount = input.readByte();
            GameAssets.skinIndex = input.readByte();
            GameAssets.soundSetting = input.readByte();
            GameAssets.vibrateSetting = input.readByte();
         } else if (record == 3) {
            for (int i = 0; i < GameAssets.slotValues.length; i++) {
               GameAssets.chainNames[i] = readString(input);
               for (int j = 0; j < GameAssets.slotValues[i].length; j++) {
                  GameAssets.slotValues[i][j] = input.readInt();
                  GameAssets.slotNames[i][j] = readString(input);
               }
            }
         } else if (record == 4) {
            ActorManager.autoBattle = input.readBoolean();
         } else if (record == 5) {
            // Loading replaces the list instead of merging into it.
            serverList.removeAllElements();
            byte count = input.readByte();
            for (int i = 0; i < count; i++) {
               String[] server = new String[lastServer.length];
               for (int j = 0; j < lastServer.length; j++) {
                  server[j] = readString(input);
               }
               serverList.addElement(server);
            }
         } else if (record == 6) {
            localPlayer.roleId = input.readInt();
         } else if (record == 7 || record == 8 || record == 9 || record == 10
               || record == 11 || record == 12 || record == 13) {
            networkBusy = true;
            GameAssets.shortcutPage = input.readByte();
            for (int i = 0; i < GameAssets.shortcutActions.length; i++) {
               for (int j = 0; j < GameAssets.shortcutActions[i].length; j++) {
                  GameAssets.shortcutActions[i][j] = input.readInt();
                  GameAssets.shortcutIcons[i][j] = input.readInt();
                  GameAssets.shortcutLabels[i][j] = readString(input);
               }
            }
         } else if (record == 14) {
            Config.accountTime = input.readLong();
            Config.keyTime = input.readLong();
            Config.account = readString(input);
            Config.accountKey = readString(input);
         }

         input.close();
         bytes.close();
      } catch (Exception e) {
         // Close before delete, as in saveGame. store is set to null so finally skips the close.
         try {
            e.printStackTrace();
            store.closeRecordStore();
            RecordStore.deleteRecordStore("ZJOL2011");
            store = null;
         } catch (RecordStoreException e1) {
            e1.printStackTrace();
         }
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Reads the one-byte length that writeString writes, then that many UTF-16 chars. At end of
    * stream read returns -1, the loop does not run, and the result is empty.
    */
   public static String readString(DataInputStream input) {
      try {
         int length = input.read();
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < length; i++) {
            buffer.append(input.readChar());
         }
         return buffer.toString();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Strings must stay at 255 chars or fewer, because only the low 8 bits of the length are
    * written. writeChars then stores two bytes per char.
    */
   public static void writeString(DataOutputStream output, String text) {
      try {
         output.writeByte(text.length());
         output.writeChars(text);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Appends button markup to the text: options -1 adds a single return button, options 1 adds
    * yes/no buttons, both placed relative to the panel width. A notice already queued (by indexOf,
    * so by equals) is not added again. The new object is still returned, so fields the callers
    * below set on it do not reach the queued copy.
    */
   synchronized static ServerNotice enqueueDialog(int type, int id, String text, int options) {
      if (options == -1) {
         // With mainDialog 162 px wide and cjkCharWidth 12, the return button is placed at 162 −
         // 10 − 24 = 128, and the no button of a yes/no pair at 140.
         text = text + "\r\n<定位" + (mainDialog.width - 10 - (UiUtil.cjkCharWidth << 1)) + "><确定返回>";
      } else if (options == 1) {
         text = text + "\r\n<确定是><定位" + (mainDialog.width - 10 - UiUtil.cjkCharWidth) + "><确定否>";
      }

      ServerNotice notice = new ServerNotice(type, id, text, options);
      if (dialogList.indexOf(notice) == -1) {
         dialogList.addElement(notice);
      }
      return notice;
   }

   /**
    * processDialogKey reads data back, for example as the second int of the type 3 and type 82
    * requests.
    */
   static void enqueueDialogWithData(int type, int id, String text, int options, int data) {
      enqueueDialog(type, id, text, options).data = data;
   }

   /**
    * Always queues type 24 with yes/no buttons, whatever type and options are passed. data and
    * extraText are read back by the type 24 confirm handler in processDialogKey.
    */
   static synchronized void enqueueDialogWithText(int type, int id, String text, int options, int data, String extraText) {
      ServerNotice notice = enqueueDialog(24, id, text, 1);
      notice.data = data;
      notice.label = extraText;
   }

   /**
    * The text is queued without button markup and options is forced to 1, so a confirm answers it
    * as yes/no. kind chooses how it is shown: 0 the plain panel, 1 to 100 the full-screen confirm
    * panel with a title, above 100 code entry.
    */
   static synchronized void enqueueDialogWithType(int type, int id, String text, int options, byte kind) {
      ServerNotice notice = new ServerNotice(type, id, text, 1);
      notice.kind = kind;
      if (dialogList.indexOf(notice) == -1) {
         dialogList.addElement(notice);
      }
   }

   /**
    * Acts only in the world. hidden lets run keep actors moving until drawMap runs again and
    * clears it.
    */
   public final void hideNotify() {
      if (gameState == 4 && gameSubState == 2) {
         hidden = true;
      }
   }

   /**
    * Draws a frame with fixed rows 5 to 21: HP fills rows 7 to 11 and MP rows 15 to 19. The bar is
    * a fifth of the screen wide, so on a 240 px screen it is 48 px, and 30 of 120 HP fills 12 px.
    * maxHp and maxMp must be nonzero.
    */
   private static void drawHpMpBars(Graphics graphics, Role role, int x, int y) {
      int barWidth = UiUtil.screenWidth / 5;
      int barLeft = x + 34 - 1;
      int barRight = barLeft + barWidth;
      UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, x, 4, 0, 0, 34, 19, 0);
      UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, barRight, 4, 34, 0, 5, 19, 0);
      graphics.setColor(5978954);
      graphics.drawLine(barLeft, 5, barRight, 5);
      graphics.setColor(3610167);
      graphics.drawLine(barLeft, 13, barRight, 13);
      graphics.drawLine(barLeft, 21, barRight, 21);
      graphics.setColor(14606302);
      graphics.drawLine(barLeft, 6, barRight, 6);
      graphics.drawLine(barLeft, 14, barRight, 14);
      graphics.setColor(8158332);
      graphics.drawLine(barLeft, 12, barRight, 12);
      graphics.drawLine(barLeft, 20, barRight, 20);
      graphics.setColor(3610167);
      graphics.drawLine(barLeft, 7, barRight, 7);
      graphics.drawLine(barLeft, 8, barRight, 8);
      graphics.drawLine(barLeft, 9, barRight, 9);
      graphics.drawLine(barLeft, 10, barRight, 10);
      graphics.drawLine(barLeft, 11, barRight, 11);
      graphics.drawLine(barLeft, 15, barRight, 15);
      graphics.drawLine(barLeft, 16, barRight, 16);
      graphics.drawLine(barLeft, 17, barRight, 17);
      graphics.drawLine(barLeft, 18, barRight, 18);
      graphics.drawLine(barLeft, 19, barRight, 19);
      // Small end caps appear on the left while the value is above 0, and on the right only when
      // it is full.
      if (role.currentHp > 0) {
         UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, barLeft - 2, 7, 39, 3, 2, 5, 0);
      }
      if (role.currentHp == role.maxHp) {
         UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, barRight + 1, 7, 39, 3, 2, 5, 4);
      }
      if (role.currentMp > 0) {
         UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, barLeft - 2, 15, 39, 11, 2, 5, 0);
      }
      if (role.currentMp == role.maxMp) {
         UiUtil.drawRotatedImage(graphics, GameAssets.txkIcon, barRight + 1, 15, 39, 11, 2, 5, 4);
      }

      // Integer math rounds down, so the fill only reaches barRight at the full value.
      int hpWidth = barWidth * role.currentHp / role.maxHp;
      graphics.setColor(16733452);
      graphics.drawLine(barLeft, 7, barLeft + hpWidth, 7);
      graphics.setColor(15610920);
      graphics.drawLine(barLeft, 8, barLeft + hpWidth, 8);
      graphics.drawLine(barLeft, 9, barLeft + hpWidth, 9);
      graphics.setColor(13245189);
      graphics.drawLine(barLeft, 10, barLeft + hpWidth, 10);
      graphics.setColor(10028295);
      graphics.drawLine(barLeft, 11, barLeft + hpWidth, 11);
      int mpWidth = barWidth * role.currentMp / role.maxMp;
      graphics.setColor(2986239);
      graphics.drawLine(barLeft, 15, barLeft + mpWidth, 15);
      graphics.setColor(2322887);
      graphics.drawLine(barLeft, 16, barLeft + mpWidth, 16);
      graphics.drawLine(barLeft, 17, barLeft + mpWidth, 17);
      graphics.setColor(1790606);
      graphics.drawLine(barLeft, 18, barLeft + mpWidth, 18);
      graphics.setColor(1193304);
      graphics.drawLine(barLeft, 19, barLeft + mpWidth, 19);
      UiUtil.drawSignedNumber(graphics, role.currentHp, barLeft, 8, 16777215);
      UiUtil.drawSignedNumber(graphics, role.currentMp, barLeft, 16, 16777215);
   }

   /**
    * The low three status bits are shifted out, so death (bit value 4) never shows an icon. Each
    * remaining set bit n picks 8 px column n of the buff strip: flags 0x28 shift to 0b101, giving
    * icons from columns 0 and 2. Icons wrap after screenWidth / 40 per row (6 on 240 px) and stop
    * after 21.
    */
   private static void drawBuffIcons(Graphics graphics, int x, int y, int buffs) {
      int drawn = 0;
      int bit = 0;
      int perRow = UiUtil.screenWidth / 5 / 8;
      int bits = buffs >> 3;
      while (bits != 0) {
         if (bits % 2 != 0) {
            UiUtil.drawImageAt(graphics, GameAssets.buffIcon, x + (drawn % perRow << 3), 18 + (drawn / perRow << 3) + 4, bit << 3, 0, 8, 8);
            drawn++;
         }
         bits >>= 1;
         bit++;
         if (drawn > 20) {
            break;
         }
      }
   }

   /**
    * Top-left panel for the local player (kind 3) and, to its right, a panel for the current
    * target. Taps on either panel open the related screen, but only on screen 0.
    */
   private void drawPlayerPanel(Graphics graphics, GameCanvas input) {
      if (Role.playerState.kind == 3) {
         graphics.drawImage(GameAssets.portraitIcons[localPlayer.sex % 4], 2, 5, 0);
         drawHpMpBars(graphics, localPlayer, 0, 4);
         int mailX = 46 + UiUtil.screenWidth / 5;
         UiUtil.drawRotatedImage(graphics, letterImage, mailX - 8, 4, 0, 0, 12, 12, 0);
         // With mail waiting, the second half of the icon blinks on 2 of every 6 frames. With no
         // mail it is always drawn.
         if (Role.mailCount > 0 && tickCounter % 6L > 3L || Role.mailCount == 0) {
            UiUtil.drawRotatedImage(graphics, letterImage, mailX - 8, 4, 12, 0, 12, 12, 0);
         }

         UiUtil.drawSignedNumber(graphics, Role.mailCount, mailX + 5, 8, 16690440);
         int levelY = 4 + GameAssets.txkIcon.getHeight();
         graphics.drawImage(GameAssets.levelIcon, 5, levelY - 8, 0);
         UiUtil.drawNumber(graphics, GameAssets.levelNumberIcon, localPlayer.roleLevel, 5 + GameAssets.levelIcon.getWidth(), levelY - 6, 5, 7, 1);
         drawBuffIcons(graphics, 33, 18, localPlayer.statusFlags);
         if (input.screenId == 0) {
            // A tap on the mail icon opens screen 9. Otherwise, a tap on the portrait area opens
            // screen 1.
            if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, mailX - 8, 4, 11, 7)) {
               if (input.pointerEvent == 2) {
                  input.pointerEvent = 0;
                  ActionBarManager.openScreen(9, null);
               }
            } else if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, 4, 46, 19) && input.pointerEvent == 2) {
               input.pointerEvent = 0;
               ActionBarManager.openScreen(1, null);
            }
         }
      }

      if (Role.playerState.target != null && Role.playerState.target.targeted) {
         String targetName = Role.playerState.target.name;
         int panelX = 46 + UiUtil.screenWidth / 5 + 15;
         int levelY = 4 + GameAssets.txkIcon.getHeight();
         // Targets of kind 0 or 3 get a full role panel. Other kinds get only a name box at the
         // right edge: red for kind 1, with any text from '(' on cut off, and green otherwise.
         if (Role.playerState.target.kind != 3 && Role.playerState.target.kind != 0) {
            int color = 65280;
            if (Role.playerState.target.kind == 1) {
               int bracket;
               if ((bracket = targetName.indexOf("(")) >= 0) {
                  targetName = targetName.substring(0, bracket);
               }
               color = 16711680;
            }

            int textWidth = UiUtil.font.stringWidth(targetName);
            int boxX = UiUtil.screenWidth - (textWidth + 20);
            ScreenPainter.drawFrame(graphics, GameAssets.frameImages[GameAssets.skinIndex << 1], boxX, 4, textWidth + 20, UiUtil.rowPitch, 0, 1);
            UiUtil.drawShadowedText(graphics, targetName, boxX + 10, 4 + (UiUtil.rowPitch - UiUtil.fontHeight) / 2, 0, color);
            // Only kind 2 targets react to a tap on the name box, opening screen 24. The hit box
            // is 46×19 from the box's left edge, whatever the text width.
            if (input.screenId == 0 && Role.playerState.target.kind == 2
                  && UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, boxX, 4, 46, 19) && input.pointerEvent == 2) {
               input.pointerEvent = 0;
               ActionBarManager.openScreen(24, null);
            }
         } else {
            // Kind 3 is the local player. Kind 0 roles come from Role.getOrCreateRole by target
            // id.
            Role targetRole;
            if (Role.playerState.target.kind == 3) {
               targetRole = localPlayer;
            } else {
               targetRole = Role.getOrCreateRole(Role.playerState.target.id);
            }

            graphics.drawImage(GameAssets.portraitIcons[targetRole.sex % 4], panelX + 2, 5, 0);
            drawHpMpBars(graphics, targetRole, panelX, 4);
            graphics.drawImage(GameAssets.levelIcon, panelX + 5, levelY - 8, 0);
            UiUtil.drawNumber(graphics, GameAssets.levelNumberIcon, targetRole.roleLevel, panelX + 5 + GameAssets.levelIcon.getWidth(), levelY - 6, 5, 7, 1);
            UiUtil.drawShadowedText(graphics, targetRole.roleName, panelX, levelY, 0, 16776960);
            drawBuffIcons(graphics, panelX + 33, 18, targetRole.statusFlags);
            // A tap on the target panel opens screen 38 with a DataStore carrying the target's id
            // and name.
            if (input.screenId == 0 && UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, panelX, 4, 46, 19) && input.pointerEvent == 2) {
               input.pointerEvent = 0;
               DataStore store = new DataStore(Role.playerState.target.id);
               store.name = targetRole.roleName;
               ActionBarManager.openScreen(38, store);
               return;
            }
         }
      }
   }

   /**
    * Draws everything over the map: the experience strip, party list, chat, on-screen keypad, map
    * name or minimap, channel alerts, the shortcut bar with cooldowns, the move marker and the
    * player panels. Pointer releases on these items become queued keys or screen changes. Each
    * handled event is reset to 0 so the map does not react to it as well.
    */
   private void drawHud(Graphics graphics, GameCanvas input) {
      // The experience strip spans the top 3 px and has ten tick marks.
      graphics.setColor(0);
      graphics.drawRect(0, 0, UiUtil.screenWidth, 3);
      graphics.setColor(8618883);
      graphics.fillRect(1, 1, UiUtil.screenWidth - 2, 2);
      // the experience (Role.currentExp) of the next level's (Role.nextLevelExp): reply 5, 98 fields 16, 17
      if (Role.nextLevelExp > 0) {
         int expWidth;
         // Below 200000 exp the product fits in an int. Above it, both values are divided by 2000
         // first: with 239 px, 10,000,000 × 239 would pass 2^31, but 5000 × 239 / (version / 2000)
         // does not. version must then be at least 2000.
         if (Role.currentExp < 200000) {
            // Below the threshold, for example, 239 × 150000 / 300000 gives 119 px on a 240 px
            // screen.
            expWidth = (UiUtil.screenWidth - 1) * Role.currentExp / Role.nextLevelExp;
         } else {
            expWidth = Role.currentExp / 2000 * (UiUtil.screenWidth - 1) / (Role.nextLevelExp / 2000);
         }
         graphics.setColor(15465984);
         graphics.drawLine(1, 1, expWidth, 1);
         graphics.setColor(4298496);
         graphics.drawLine(1, 2, expWidth, 2);
      }

      graphics.setColor(0);
      // Ticks mark each tenth: on 240 px they fall at x 24, 48, and so on up to 216.
      for (int i = 1; i < 10; i++) {
         int tickX = i * UiUtil.screenWidth / 10;
         graphics.drawLine(tickX, 1, tickX, 3);
      }

      int memberCount = 0;
      for (int i = 0; i < playerList.size(); i++) {
         Role member;
         int row;
         // The local player gets no row; other members are numbered from 1 in list order.
         if ((member = (Role) playerList.elementAt(i)).roleId == localPlayer.roleId) {
            row = 0;
         } else {
            memberCount++;
            row = memberCount;
            // Rows start at listTop + 26 and are 20 + fontHeight apart. With listTop 16 and
            // fontHeight 12, rows sit at y 42, 74 and 106.
            int listTop = 32;
            if (UiUtil.screenHeight < 480) {
               listTop = 16;
            }
            int rowY = listTop + 24 + 2 + (row - 1) * (20 + UiUtil.fontHeight);
            // A release on a member row targets that member's unit if it is in
            // ActorManager.nextActors. The lookup uses a probe with only id and kind set, so it
            // relies on UnitState equality.
            if (!dialogActive && input.screenId == 0
                  && UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, rowY, 59, 20 + UiUtil.fontHeight) && input.pointerEvent == 2) {
               input.pointerEvent = 0;
               UnitState probe = new UnitState();
               probe.id = member.roleId;
               probe.kind = 0;
               int index;
               if ((index = ActorManager.nextActors.indexOf(probe)) >= 0) {
                  if ((UiUtil.lastTarget = Role.playerState.target) != null) {
                     UiUtil.lastTarget.targeted = false;
                  }
                  Role.playerState.target = (UnitState) ActorManager.nextActors.elementAt(index);
                  Role.playerState.target.targeted = true;
               }
            }

            graphics.drawImage(GameAssets.portraitIcons[member.sex % 4], 0, rowY, 0);
            UiUtil.drawNumber(graphics, GameAssets.levelNumberIcon, member.roleLevel, 3 + GameAssets.levelIcon.getWidth(), rowY + 12, 5, 7, 1);
            // The HP and MP mini bars are 32 px wide (value << 5 / max) and drawn only when the
            // maximum is above 0. For example, 60 of 120 HP gives 16 px.
            if (member.maxHp > 0) {
               graphics.setColor(5978954);
               graphics.drawLine(27, rowY, 61, rowY);
               graphics.drawLine(27, rowY, 27, rowY + 2);
               graphics.drawLine(61, rowY, 61, rowY + 2);
               graphics.setColor(14606302);
               graphics.drawLine(28, rowY + 1, 60, rowY + 1);
               graphics.setColor(9868950);
               graphics.drawLine(28, rowY + 2, 28, rowY + 3);
               graphics.drawLine(60, rowY + 2, 60, rowY + 3);
               graphics.setColor(6620421);
               graphics.drawLine(29, rowY + 2, 59, rowY + 2);
               graphics.drawLine(29, rowY + 3, 59, rowY + 3);
               int hpWidth = (member.currentHp << 5) / member.maxHp;
               graphics.setColor(16733452);
               graphics.drawLine(29, rowY + 2, hpWidth + 27, rowY + 2);
               graphics.setColor(15610920);
               graphics.drawLine(29, rowY + 3, hpWidth + 27, rowY + 3);
               graphics.setColor(7105645);
               graphics.drawLine(28, rowY + 4, 60, rowY + 4);
               graphics.setColor(3610167);
               graphics.drawLine(27, rowY + 5, 61, rowY + 5);
               graphics.drawLine(27, rowY + 3, 27, rowY + 5);
               graphics.drawLine(61, rowY + 3, 61, rowY + 5);
            }

            if (member.maxMp > 0) {
               graphics.setColor(5978954);
               graphics.drawLine(27, rowY + 6, 27, rowY + 8);
               graphics.drawLine(61, rowY + 6, 61, rowY + 8);
               graphics.setColor(14606302);
               graphics.drawLine(28, rowY + 6, 60, rowY + 6);
               graphics.setColor(9868950);
               graphics.drawLine(28, rowY + 7, 28, rowY + 8);
               graphics.drawLine(60, rowY + 7, 60, rowY + 8);
               graphics.setColor(9811);
               graphics.drawLine(29, rowY + 7, 59, rowY + 7);
               graphics.drawLine(29, rowY + 8, 59, rowY + 8);
               int mpWidth = (member.currentMp << 5) / member.maxMp;
               graphics.setColor(1551863);
               graphics.drawLine(29, rowY + 7, mpWidth + 27, rowY + 7);
               graphics.setColor(2322887);
               graphics.drawLine(29, rowY + 8, mpWidth + 27, rowY + 8);
               graphics.setColor(7105645);
               graphics.drawLine(28, rowY + 9, 60, rowY + 9);
               graphics.setColor(3610167);
               graphics.drawLine(27, rowY + 10, 61, rowY + 10);
               graphics.drawLine(27, rowY + 8, 27, rowY + 10);
               graphics.drawLine(61, rowY + 8, 61, rowY + 10);
            }

            UiUtil.drawShadowedText(graphics, member.roleName, 0, rowY + 16, 0, 54784);
         }

         // Element 0 of playerList gets the leader icon. Its y is 42 or 58 (listTop + 26) plus
         // (row − 1) row heights, matching the member rows.
         if (i == 0) {
            graphics.drawImage(GameAssets.leaderIcon, 1, (UiUtil.screenHeight < 480 ? 42 : 58) + (row - 1) * (20 + UiUtil.fontHeight), 0);
         }
      }

      // hudHeight is recomputed from hudMode on every frame.
      if (hudMode > 0) {
         hudHeight = 160;
         if (UiUtil.screenHeight < 480) {
            hudHeight = 100;
         }
      } else {
         hudHeight = 0;
      }

      // slotsLeft centres visibleColumns slots of 15 px plus the 9 px end icon. On 240 px with 9
      // columns: (240 − 9 − 135) / 2 = 48.
      int slotsLeft = (UiUtil.screenWidth - 9 - UiUtil.visibleColumns * 15) / 2;
      int barY = UiUtil.screenHeight - 15 - hudHeight;
      RichTextView chat = UiUtil.messageArea;
      if (GameAssets.chatLineCount > 0 && !chat.lines.isEmpty() && UiUtil.messageShown) {
         int chatHeight = chat.h;
         if (chat.lines.size() < GameAssets.chatLineCount) {
            chatHeight = chat.lines.size() * RichTextView.textH;
         }
         // Once the chat holds no more than GameAssets.chatLineCount lines, it stays 50 frames, then
         // it is cleared and hidden.
         if (chat.lines.size() <= GameAssets.chatLineCount && chat.marqueeOffset < 50) {
            chat.marqueeOffset++;
         }
         // The chat sits 22 px above the bottom edge, and above the keypad when one is shown.
         chat.top = UiUtil.screenHeight - 22 - chatHeight - hudHeight;
         // The clip set here stays on while the chat paints and is reset right after.
         drawTiledBackground(graphics, chat.left, chat.top, chat.width, chatHeight, false);
         chat.paint(graphics, false);
         graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
         if (chat.marqueeOffset >= 50) {
            chat.scrollOffset = 0;
            chat.resetState();
            UiUtil.messageShown = false;
            chat.marqueeOffset = 0;
            chat.scrollPixel = 0;
         }
      }

      if (pointerDown) {
         graphics.drawImage(GameAssets.keyIcon, 0, 25, 0);
      }

      // on-screen keypad
      if (hudMode != 0) {
         int padTop = UiUtil.screenHeight - hudHeight;
         int cellWidth = UiUtil.screenWidth / 5;
         int rowHeight = hudHeight / 4;
         String label = "";
         drawTiledBackground(graphics, 0, padTop, UiUtil.screenWidth, hudHeight, true);
         graphics.setColor(16777215);
         // Mode 1 has an L column (left soft key), a 3×4 phone keypad and an R column (right soft
         // key). On 240 px, cells are 48 px, keys are (240 − 100) / 3 = 46 px wide, and the keys
         // start at x 51.
         if (hudMode == 1) {
            // Holding fills the cell red and releasing queues the key. Both checks read the same
            // pointer event, so the frame with the release is drawn without the highlight.
            if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, padTop, cellWidth, hudHeight)) {
               if (input.pointerEvent == 2) {
                  input.pointerEvent = 0;
                  queuedKey = -6;
               } else if (input.pointerEvent == 1) {
                  graphics.setColor(16711680);
                  graphics.fillRoundRect(1, padTop, cellWidth, hudHeight - 2, 6, 6);
               }
            }

            graphics.setColor(16777215);
            graphics.drawRoundRect(1, padTop, cellWidth, hudHeight - 2, 6, 6);
            graphics.drawString("L", cellWidth / 2, padTop + hudHeight / 2 - UiUtil.fontHeight / 2, 17);
            int keyWidth = (UiUtil.screenWidth - (cellWidth + 2 << 1)) / 3;
            int keysLeft = cellWidth + 2 + (UiUtil.screenWidth - (cellWidth + 2 << 1) - keyWidth * 3) / 2;
            for (int row = 0; row < 4; row++) {
               for (int column = 0; column < 3; column++) {
                  if (row < 3) {
                     label = String.valueOf(row * 3 + column + 1);
                  } else if (row == 3) {
                     if (column == 0) {
                        label = "*";
                     } else if (column == 1) {
                        label = "0";
                     } else if (column == 2) {
                        label = "#";
                     }
                  }

                  if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, keysLeft + column * keyWidth, padTop + row * rowHeight, keyWidth, rowHeight)) {
                     if (row < 3) {
                        // Shortcuts 179 to 182 are movement. Holding one sets Role.heldDirection to -1 to
                        // -4, and release stops it without sending a key. Any other shortcut sends
                        // key '1' plus its index on release.
                        int shortcut = GameAssets.shortcutActions[GameAssets.shortcutPage][row * 3 + column];
                        if (input.pointerEvent == 1) {
                           switch (shortcut) {
                           case 179:
                              Role.heldDirection = -1;
                              break;
                           case 180:
                              Role.heldDirection = -2;
                              break;
                           case 181:
                              Role.heldDirection = -3;
                              break;
                           case 182:
                              Role.heldDirection = -4;
                              break;
                           default:
                              break;
                           }
                           graphics.setColor(16711680);
                           graphics.fillRoundRect(keysLeft + 1 + column * keyWidth, padTop + row * rowHeight, keyWidth - 2, rowHeight - 2, 6, 6);
                        } else if (input.pointerEvent == 2) {
                           Role.heldDirection = 0;
                           input.pointerEvent = 0;
                           if (shortcut != 179 && shortcut != 180 && shortcut != 181 && shortcut != 182) {
                              queuedKey = 49 + row * 3 + column;
                           }
                        }
                     } else if (row == 3) {
                        if (input.pointerEvent == 2) {
                           input.pointerEvent = 0;
                           if (column == 0) {
                              queuedKey = 42;
                           } else if (column == 1) {
                              queuedKey = 48;
                           } else if (column == 2) {
                              queuedKey = 35;
                           }
                        } else if (input.pointerEvent == 1) {
                           graphics.setColor(16711680);
                           graphics.fillRoundRect(keysLeft + 1 + column * keyWidth, padTop + row * rowHeight, keyWidth - 2, rowHeight - 2, 6, 6);
                        }
                     }
                  }

                  graphics.setColor(16777215);
                  graphics.drawRoundRect(keysLeft + 1 + column * keyWidth, padTop + row * rowHeight, keyWidth - 2, rowHeight - 2, 6, 6);
                  graphics.drawString(label, keysLeft + column * keyWidth + keyWidth / 2, padTop + row * rowHeight + rowHeight / 2 - UiUtil.fontHeight / 2, 17);
               }
            }

            int rightLeft = keysLeft + 1 + 3 * keyWidth;
            if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, rightLeft, padTop, UiUtil.screenWidth - rightLeft, hudHeight)) {
               if (input.pointerEvent == 2) {
                  input.pointerEvent = 0;
                  queuedKey = -7;
               } else if (input.pointerEvent == 1) {
                  graphics.setColor(16711680);
                  graphics.fillRoundRect(rightLeft, padTop, UiUtil.screenWidth - rightLeft - 2, hudHeight - 2, 6, 6);
               }
            }

            graphics.setColor(16777215);
            graphics.drawRoundRect(rightLeft, padTop, UiUtil.screenWidth - rightLeft - 2, hudHeight - 2, 6, 6);
            graphics.drawString("R", rightLeft + (UiUtil.screenWidth - rightLeft) / 2, padTop + hudHeight / 2 - UiUtil.fontHeight / 2, 17);
         } else if (hudMode == 2) {
            // The arrow half sizes are a fifth of the cell width and a quarter of the row height,
            // clamped so an arrow fits inside its cell. Cells of 48×40 give 9 and 10.
            int arrowHalfWidth = cellWidth / 5;
            int arrowHalfHeight = rowHeight / 4;
            if (arrowHalfWidth << 1 >= rowHeight - 2) {
               arrowHalfWidth = (rowHeight - 2) / 2;
            }
            if (arrowHalfHeight << 1 >= cellWidth - 2) {
               arrowHalfHeight = (cellWidth - 2) / 2;
            }

            for (int row = 0; row < 4; row++) {
               for (int column = 0; column < 5; column++) {
                  int centerX = column * cellWidth + cellWidth / 2;
                  int centerY = padTop + row * rowHeight + rowHeight / 2;
                  if (row == 0) {
                     if (column == 0) {
                        label = "L";
                     } else if (column == 1) {
                        label = "*";
                     } else if (column == 3) {
                        label = "#";
                     } else if (column == 4) {
                        label = "R";
                     } else {
                        label = "";
                     }
                  } else if (row == 1) {
                     if (column == 0) {
                        label = "1";
                     } else if (column == 1) {
                        label = "2";
                     } else if (column == 3) {
                        label = "3";
                     } else if (column == 4) {
                        label = "4";
                     } else {
                        label = "";
                     }
                  } else if (row == 2) {
                     if (column == 0) {
                        label = "5";
                     } else if (column == 2) {
                        label = "OK";
                     } else if (column == 4) {
                        label = "6";
                     } else {
                        label = "";
                     }
                  } else if (row == 3) {
                     if (column == 0) {
                        label = "7";
                     } else if (column == 1) {
                        label = "8";
                     } else if (column == 3) {
                        label = "9";
                     } else if (column == 4) {
                        label = "0";
                     } else {
                        label = "";
                     }
                  }

                  if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, column * cellWidth, padTop + row * rowHeight, cellWidth, rowHeight)) {
                     // Digit labels use the shortcut at that index, as in mode 1. '0' only queues
                     // key 48.
                     if (label != "" && UiUtil.isNumeric(label)) {
                        int number;
                        if ((number = Integer.parseInt(label)) > 0) {
                           int shortcut = GameAssets.shortcutActions[GameAssets.shortcutPage][number - 1];
                           if (input.pointerEvent == 1) {
                              switch (shortcut) {
                              case 179:
                                 Role.heldDirection = -1;
                                 break;
                              case 180:
                                 Role.heldDirection = -2;
                                 break;
                              case 181:
                                 Role.heldDirection = -3;
                                 break;
                              case 182:
                                 Role.heldDirection = -4;
                                 break;
                              default:
                                 break;
                              }
                              graphics.setColor(16711680);
                              graphics.fillRoundRect(1 + column * cellWidth, padTop + row * rowHeight, cellWidth - 2, rowHeight - 2, 6, 6);
                           } else if (input.pointerEvent == 2) {
                              Role.heldDirection = 0;
                              input.pointerEvent = 0;
                              if (shortcut != 179 && shortcut != 180 && shortcut != 181 && shortcut != 182) {
                                 queuedKey = 49 + (number - 1);
                              }
                           }
                        } else if (number == 0) {
                           if (input.pointerEvent == 2) {
                              input.pointerEvent = 0;
                              queuedKey = 48;
                           } else if (input.pointerEvent == 1) {
                              graphics.setColor(16711680);
                              graphics.fillRoundRect(1 + column * cellWidth, padTop + row * rowHeight, cellWidth - 2, rowHeight - 2, 6, 6);
                           }
                        }
                     } else {
                        // Arrow cells map to key codes -1 (up, cell 7), -3 (left, 11), -4 (right,
                        // 13) and -2 (down, 17).
                        int cell = row * 5 + column;
                        if (input.pointerEvent == 1) {
                           if (cell == 7) {
                              queuedKey = -1;
                           } else if (cell == 11) {
                              queuedKey = -3;
                           } else if (cell == 13) {
                              queuedKey = -4;
                           } else if (cell == 17) {
                              queuedKey = -2;
                           }
                           // Arrows call keyPressed on touch so they move like a held key. Release
                           // calls keyReleased, which clears Role.heldDirection.
                           if (queuedKey != 0) {
                              keyPressed(queuedKey);
                           }
                           graphics.setColor(16711680);
                           graphics.fillRoundRect(1 + column * cellWidth, padTop + row * rowHeight, cellWidth - 2, rowHeight - 2, 6, 6);
                        } else if (input.pointerEvent == 2) {
                           input.pointerEvent = 0;
                           // Releasing L, R, OK, * or # queues -6, -7, -5, 42 or 35. Releasing an
                           // arrow only stops movement.
                           if (label.equals("OK")) {
                              queuedKey = -5;
                           } else if (label.equals("L")) {
                              queuedKey = -6;
                           } else if (label.equals("R")) {
                              queuedKey = -7;
                           } else if (label.equals("*")) {
                              queuedKey = 42;
                           } else if (label.equals("#")) {
                              queuedKey = 35;
                           }
                           if (cell == 7 || cell == 11 || cell == 13 || cell == 17) {
                              keyReleased(queuedKey);
                           }
                        }
                     }
                  }

                  graphics.setColor(16777215);
                  graphics.drawRoundRect(1 + column * cellWidth, padTop + row * rowHeight, cellWidth - 2, rowHeight - 2, 6, 6);
                  if (row == 1) {
                     if (column == 2) {
                        graphics.fillTriangle(centerX - arrowHalfWidth, centerY + arrowHalfHeight, centerX, centerY - arrowHalfHeight,
                              centerX + arrowHalfWidth, centerY + arrowHalfHeight);
                     }
                  } else if (row == 2) {
                     if (column == 1) {
                        graphics.fillTriangle(centerX - arrowHalfHeight, centerY, centerX + arrowHalfHeight, centerY - arrowHalfWidth,
                              centerX + arrowHalfHeight, centerY + arrowHalfWidth);
                     } else if (column == 3) {
                        graphics.fillTriangle(centerX - arrowHalfHeight, centerY - arrowHalfWidth, centerX + arrowHalfHeight, centerY,
                              centerX - arrowHalfHeight, centerY + arrowHalfWidth);
                     }
                  } else if (row == 3 && column == 2) {
                     graphics.fillTriangle(centerX - arrowHalfWidth, centerY - arrowHalfHeight, centerX, centerY + arrowHalfHeight,
                           centerX + arrowHalfWidth, centerY - arrowHalfHeight);
                  }

                  if (!label.equals("")) {
                     graphics.drawString(label, centerX, centerY - UiUtil.fontHeight / 2, 17);
                  }
               }
            }
         }
      }

      // The map name with the player's cell shows at the top right only while nothing is targeted,
      // below the minimap when featureFlags[3] is set.
      if (currentMap != null && Role.playerState.target == null) {
         int textY = 0;
         if (featureFlags[3]) {
            textY = currentMap.drawMinimap(graphics);
         }
         UiUtil.drawShadowedText(graphics, currentMap.mapName + "(" + Role.playerState.cellRow + "," + Role.playerState.cellCol + ")",
               UiUtil.screenWidth, textY + 4, 24, 16777215);
      }

      // One alert icon blinks for the first channel with unread messages, checked in the order
      // private, team, legion. With none unread, the plain chat icon is drawn.
      if (UiUtil.channelUnread[GameAssets.privateTab]) {
         if (tickCounter % 6L > 3L) {
            EmotePickerCanvas.drawIcon(graphics, 69, 1, barY, null);
         }
      } else if (UiUtil.channelUnread[GameAssets.teamTab]) {
         if (tickCounter % 6L > 3L) {
            EmotePickerCanvas.drawIcon(graphics, 211, 1, barY, null);
         }
      } else if (UiUtil.channelUnread[GameAssets.legionTab]) {
         if (tickCounter % 6L > 3L) {
            EmotePickerCanvas.drawIcon(graphics, 61, 1, barY, null);
         }
      } else {
         graphics.drawImage(GameAssets.skillIcons[0], 0, barY, 0);
      }

      graphics.drawImage(GameAssets.skillIcons[2], slotsLeft + 15 * UiUtil.visibleColumns, barY, 0);
      // While a letter is pending, the right icon and an envelope above it both show only on 2 of
      // every 6 frames.
      if (GameAssets.pendingLetter == null || tickCounter % 6L > 3L) {
         graphics.drawImage(GameAssets.skillIcons[3], UiUtil.screenWidth - GameAssets.skillIcons[3].getWidth(), barY, 0);
      }
      if (GameAssets.pendingLetter != null && tickCounter % 6L > 3L) {
         graphics.drawImage(CommandEntry.largeIcons[0], UiUtil.screenWidth - 10, barY - 20, 0);
      }

      // Bar taps on screen 0: the icon after the slots queues '0' (48) and the right icon queues
      // the right soft key. The chat icon opens chat screen 163 on the first unread channel, or
      // queues '*' (42) when none is unread.
      if (input.screenId == 0) {
         if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, slotsLeft + 15 * UiUtil.visibleColumns + 2, barY, 7, 15)) {
            if (input.pointerEvent == 2) {
               input.pointerEvent = 0;
               queuedKey = 48;
            }
         } else if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, UiUtil.screenWidth - GameAssets.skillIcons[3].getWidth(), barY,
               GameAssets.skillIcons[3].getWidth(), 15)) {
            if (input.pointerEvent == 2) {
               input.pointerEvent = 0;
               queuedKey = -7;
            }
         } else if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, barY, GameAssets.skillIcons[0].getWidth(), 15)) {
            if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 1, barY, 14, 14) && input.pointerEvent == 2) {
               if (UiUtil.channelUnread[GameAssets.privateTab]) {
                  input.pointerEvent = 0;
                  GameAssets.activeChannel = GameAssets.privateTab;
                  ActionBarManager.openScreen(163, null);
               } else if (UiUtil.channelUnread[GameAssets.teamTab]) {
                  input.pointerEvent = 0;
                  GameAssets.activeChannel = GameAssets.teamTab;
                  ActionBarManager.openScreen(163, null);
               } else if (UiUtil.channelUnread[GameAssets.legionTab]) {
                  input.pointerEvent = 0;
                  GameAssets.activeChannel = GameAssets.legionTab;
                  ActionBarManager.openScreen(163, null);
               }
            }

            if (input.pointerEvent == 2 && !UiUtil.channelUnread[GameAssets.privateTab] && !UiUtil.channelUnread[GameAssets.teamTab]
                  && !UiUtil.channelUnread[GameAssets.legionTab]) {
               input.pointerEvent = 0;
               queuedKey = 42;
            }
         }
      }

      // One combo icon per combo point, 10 px apart, starting 25 px left of the centre.
      if (Role.comboCount > 0) {
         int comboX = (UiUtil.screenWidth - 50) / 2;
         int comboY = barY - 10;
         for (int i = 0; i < Role.comboCount; i++) {
            graphics.drawImage(GameAssets.comboIcon, comboX + i * 10, comboY, 0);
         }
      }

      int[] range;
      // Slots are 15 px wide. viewportRange picks which of the 9 shortcut slots fit into
      // visibleColumns around the last touched one.
      for (int slot = (range = UiUtil.viewportRange(lastSelectedIndex, 9, UiUtil.visibleColumns))[0]; slot < range[1]; slot++) {
         int slotX = slotsLeft + (slot - range[0]) * 15;
         graphics.drawImage(GameAssets.skillIcons[1], slotX, barY, 0);
         int icon;
         // A negative icon id marks an empty slot, which only gets the empty frame.
         if ((icon = GameAssets.shortcutIcons[GameAssets.shortcutPage][slot]) >= 0) {
            EmotePickerCanvas.drawIcon(graphics, icon, slotX, barY, null);
            if (GameAssets.gameCanvas.screenId == 0 && UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, slotX + 2, barY, 13, 15)) {
               int shortcut = GameAssets.shortcutActions[GameAssets.shortcutPage][slot];
               // A press shows the label text after its first '>' as a tooltip kept on screen, and
               // starts movement for shortcuts 179 to 182. A release stops movement and, for other
               // shortcuts, queues '1' + slot: slot 0 queues 49, slot 8 queues 57.
               if (input.pointerEvent == 1) {
                  lastSelectedIndex = slot;
                  String shortcutLabel;
                  if (!"".equals(shortcutLabel = GameAssets.shortcutLabels[GameAssets.shortcutPage][slot])) {
                     String tip = shortcutLabel.substring(shortcutLabel.indexOf(">") + 1, shortcutLabel.length());
                     int tipWidth = UiUtil.font.stringWidth(tip) + 20;
                     int tipHeight = UiUtil.rowPitch;
                     int tipX = slotX;
                     if (slotX + tipWidth > UiUtil.screenWidth) {
                        tipX = UiUtil.screenWidth - tipWidth - 4;
                     }
                     int tipY = barY - tipHeight;
                     ScreenPainter.drawFrame(graphics, GameAssets.frameImages[(GameAssets.skinIndex << 1) + 1], tipX, tipY, tipWidth, tipHeight, 1, 1);
                     UiUtil.drawShadowedText(graphics, tip, tipX + 10, tipY + (tipHeight - UiUtil.fontHeight) / 2, 0, 16777215);
                     switch (shortcut) {
                     case 179:
                        Role.heldDirection = -1;
                        break;
                     case 180:
                        Role.heldDirection = -2;
                        break;
                     case 181:
                        Role.heldDirection = -3;
                        break;
                     case 182:
                        Role.heldDirection = -4;
                        break;
                     default:
                        break;
                     }
                  }
               } else if (input.pointerEvent == 2) {
                  Role.heldDirection = 0;
                  input.pointerEvent = 0;
                  if (shortcut != 179 && shortcut != 180 && shortcut != 181 && shortcut != 182) {
                     queuedKey = 49 + lastSelectedIndex;
                  }
               }
            }

            if (GameAssets.shortcutActions[GameAssets.shortcutPage][slot] == 214) {
               drawProgressArc(graphics, slotsLeft, barY, slot - range[0], 15, 677887, healthPotionCooldown, true);
            } else if (GameAssets.shortcutActions[GameAssets.shortcutPage][slot] == 215) {
               drawProgressArc(graphics, slotsLeft, barY, slot - range[0], 15, 677887, manaPotionCooldown, true);
            } else if (GameAssets.shortcutActions[GameAssets.shortcutPage][slot] >= 1000 && GameAssets.shortcutActions[GameAssets.shortcutPage][slot] < 1100) {
               int skill = GameAssets.shortcutActions[GameAssets.shortcutPage][slot] % 1000;
               if (ProtocolTables.skillTypes[skill] == 2 && !Role.skillType2Usable
                     || ProtocolTables.skillTypes[skill] == 3 && !Role.skillType3Usable
                     || ProtocolTables.skillTypes[skill] == 4 && !Role.skillType4Usable
                     || ProtocolTables.skillTypes[skill] == 5 && !Role.comboActive
                     || ProtocolTables.skillTypes[skill] == 6 && !Role.skillType6Usable
                     || ProtocolTables.skillTypes[skill] == 10 && !Role.skillType10Usable
                     || ProtocolTables.skillTypes[skill] == 7 && !Role.targetBelowThirdHp
                     || ProtocolTables.skillTypes[skill] == 8 && !Role.targetBelowTwoThirdsHp
                     || ProtocolTables.skillTypes[skill] == 9 && !Role.skillType9Usable
                     || ProtocolTables.skillTypes[skill] == 11 && !Role.skillType11Usable
                     || ProtocolTables.skillTypes[skill] == 12 && !Role.comboActive
                     || ProtocolTables.skillTypes[skill] == 13 && !Role.targetBelowTwoThirdsHp
                     || ProtocolTables.skillTypes[skill] == 14 && !Role.skillType9Usable) {
                  graphics.drawImage(GameAssets.lockIcon, slotX + 3, barY + 5, 0);
               }

               Object[] skillData;
               if ((skillData = ProtocolTables.skillTable[skill])[1] == null) {
                  // continue also skips the slot number drawn at the end of the loop.
                  continue;
               }
               int[] cooldown = (int[]) skillData[1];
               drawProgressArc(graphics, slotsLeft, barY, slot - range[0], 15, 677887, cooldown, true);
               if (ProtocolTables.usesSharedCooldown(skill)) {
                  drawProgressArc(graphics, slotsLeft, barY, slot - range[0], 15, 11272445, ProtocolTables.sharedCooldown, false);
               }
            }
         } else {
            graphics.drawImage(GameAssets.skillIcons[1], slotX, barY, 0);
         }

         // Slot numbers count from 1 and sit at the bottom right of each slot.
         UiUtil.drawSignedNumber(graphics, slot + 1, slotsLeft + (slot - range[0]) * 15 + 9, barY + 9, 16690440);
      }

      // cursorPlayer is the tap-to-move marker; its animations are the two markers added when the
      // map is tapped.
      ActorManager.drawQueuedSprite(graphics, cursorPlayer, cursorPlayer.mapX - UiUtil.scrollX, cursorPlayer.mapY - UiUtil.scrollY, 0, 0,
            cursorPlayer.animations, (byte) 2, false);
      drawPlayerPanel(graphics, input);
   }

   /**
    * Draws a pie of 360 × cooldown[0] / cooldown[1] degrees starting at 12 o'clock, clipped to the
    * 15 px slot at index. Nothing is drawn at 0 degrees, at a full circle, or when the two values
    * are equal. {2000, 8000} gives 90 degrees and, with showSeconds, the number 2.
    */
   private static void drawProgressArc(Graphics graphics, int left, int top, int index, int size, int color, int[] cooldown, boolean showSeconds) {
      int angle;
      if (cooldown[1] > cooldown[0] && cooldown[1] > 0 && (angle = 360 * cooldown[0] / cooldown[1]) > 0 && angle < 360) {
         graphics.setColor(color);
         graphics.setClip(left + index * 15, top, 15, 15);
         graphics.fillArc(left + index * 15 - 4, top - 4, 23, 23, 90, angle);
         graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
         if (showSeconds) {
            UiUtil.drawSignedNumber(graphics, cooldown[0] / 1000, left + index * 15 + 1, top + 6, 16711680);
         }
      }
   }

   /**
    * Tiles backgroundTile over the rectangle, rounding the tile count up so the edges are covered:
    * a 100 px tall area with 32 px tiles takes 4 rows. Without the tile image, skin colour 2 fills
    * the area. The clip stays set unless resetClip is true.
    */
   private static void drawTiledBackground(Graphics graphics, int x, int y, int width, int height, boolean resetClip) {
      graphics.setClip(x, y, width, height);
      if (backgroundTile != null) {
         int tileWidth = backgroundTile.getWidth();
         int tileHeight = backgroundTile.getHeight();
         int rows = height / tileHeight + (height % tileHeight == 0 ? 0 : 1);
         int columns = width / tileWidth + (width % tileWidth == 0 ? 0 : 1);
         for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
               graphics.drawImage(backgroundTile, x + column * tileWidth, y + row * tileHeight, 0);
            }
         }
      } else {
         graphics.setColor(GameAssets.skinColors[GameAssets.skinIndex][2]);
         graphics.fillRect(x, y, width, height);
      }

      if (resetClip) {
         graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
      }
   }

   /**
    * Renders one world frame: the map, portals, ground objects, units layered between overlay
    * sprites, the HUD and the notice. It then handles taps, held-direction movement and party
    * following. With visible false, drawing is skipped and only NPC state advances.
    */
   final void drawMap(Graphics graphics, GameCanvas input, TileMap map, boolean visible) {
      // Clearing hidden takes actor updates back from run to this method.
      hidden = false;
      graphics.setClip(0, 0, UiUtil.screenWidth, UiUtil.screenHeight);
      // A camera move marks the map dirty so buildSprites recomputes the visible area.
      if (UiUtil.lastScrollX != UiUtil.scrollX || UiUtil.lastScrollY != UiUtil.scrollY) {
         mapDirty = true;
         UiUtil.lastScrollX = UiUtil.scrollX;
         UiUtil.lastScrollY = UiUtil.scrollY;
      }

      String portalName = "";
      int portalX = 0;
      int portalY = 0;
      // Cached mode redraws the view into mapImage at the scroll position and then draws that
      // image. Otherwise tiles go straight to the screen.
      if (visible) {
         if (useCachedImages) {
            TileMap.drawBackground(backBufferGraphics, map, UiUtil.scrollX, UiUtil.scrollY);
            TileMap.drawTiledImage(graphics, mapImage, 0, 0, UiUtil.scrollX, UiUtil.scrollY);
         } else {
            map.drawMapTiles(graphics, UiUtil.scrollX, UiUtil.scrollY, UiUtil.screenWidth, UiUtil.screenHeight);
         }

         // Portals are spawn points whose target map is above 0. Each one near the screen gets its
         // animation, and the last one found supplies the label drawn after the units.
         for (int i = 0; i < map.spawnPositions.length; i++) {
            if (map.spawnTargetMaps[i] > 0) {
               int[] position = map.tileToScreen(map.spawnPositions[i]);
               int x = 0 + position[0] - UiUtil.scrollX;
               // Screen y adds 50 to map coordinates, as all map drawing in this method does. The
               // portal sits 8 px lower still.
               int y = 50 + position[1] + 8 - UiUtil.scrollY;
               // A 36×24 box around the portal is tested against the screen so off-screen portals
               // are skipped.
               if (UiUtil.rectsIntersect(x - 18, y - 12, 36, 24, 0, 0, UiUtil.screenWidth, UiUtil.screenHeight)) {
                  MapRenderer.drawAnimated(graphics, 4, ProtocolTables.anim30_1[0], -1, -1, ProtocolTables.anim30_1, null, x, y, 0, 0, true, (byte) 1);
                  portalName = map.spawnNames[i];
                  portalX = x;
                  portalY = y;
               }
            }
         }
      } else {
         TileMap.scrollX = -1;
         TileMap.scrollY = -1;
      }

      // Overlay sprites are rebuilt only after something marked the map dirty, such as a scroll or
      // a step along the path. mapDirty is cleared further down once this frame is built.
      if (mapDirty) {
         map.buildSprites(UiUtil.scrollX, UiUtil.scrollY, UiUtil.screenWidth, UiUtil.screenHeight);
      }

      if (visible) {
         int cameraX = UiUtil.scrollX;
         int cameraY = UiUtil.scrollY;
         // Ground objects: kind picks one of eleven images. Dirty records are not drawn but still
         // take part in the hover test.
         for (int i = 0; i < map.items.size(); i++) {
            StateRecord record = (StateRecord) map.items.elementAt(i);
            int[] position = map.gridToScreen(record.row, record.col);
            Image image = null;
            if (record.kind == 0) {
               image = TileMap.getImage(2);
            } else if (record.kind == 1) {
               image = TileMap.getImage(20);
            } else if (record.kind == 2) {
               image = TileMap.getImage(47);
            } else if (record.kind == 3) {
               image = TileMap.getImage(73);
            } else if (record.kind == 4) {
               image = TileMap.getImage(30);
            } else if (record.kind == 5) {
               image = TileMap.getImage(83);
            } else if (record.kind == 6) {
               image = TileMap.getImage(82);
            } else if (record.kind == 7) {
               image = TileMap.getImage(52);
            } else if (record.kind == 8) {
               image = TileMap.getImage(44);
            } else if (record.kind == 9) {
               image = TileMap.getImage(76);
            } else if (record.kind == 10) {
               image = TileMap.getImage(26);
            }

            if (image != null) {
               // The x works out to the position minus half the image width. Images are therefore
               // centred on the cell, with their bottom tileHalfHeight below it.
               int imageX = 0 + position[0] - cameraX - TileMap.tileHalfWidth / 2 + (TileMap.tileHalfWidth - image.getWidth()) / 2;
               int imageY = 50 + position[1] - cameraY + TileMap.tileHalfHeight - image.getHeight();
               if (!record.dirty) {
                  graphics.drawImage(image, imageX, imageY, 0);
                  int animX = 0 + position[0] - cameraX;
                  int animY = 50 + position[1] - cameraY + TileMap.tileHalfHeight;
                  MapRenderer.drawAnimated(graphics, 4, 9, -1, -1, record.payload, null, animX, animY, 0, 0, true, (byte) 0);
               }

               // hoverItemId holds the id of the shown object the player stands on, or -1. The box
               // is in world coordinates, so the 50 offset is left out.
               if (UiUtil.rectsIntersect(Role.playerState.mapX, Role.playerState.mapY, 1, 1, position[0] - image.getWidth() / 2,
                     position[1] + 16 - image.getHeight(), image.getWidth(), image.getHeight())) {
                  if (!record.dirty) {
                     hoverItemId = record.recordId;
                  } else {
                     hoverItemId = -1;
                  }
               } else if (hoverItemId == record.recordId) {
                  hoverItemId = -1;
               }
            }
         }

         // draw units between the overlay layers that cover them
         int[] order = ActorManager.updateAllActors(Role.playerState, map, map.mapObjects, map.npcs);
         // For each unit, layer is the last overlay it collides with. Overlays are scanned in
         // order, stopping at the first whose second flag is false; -1 means the unit is drawn
         // below all overlays.
         byte[] layers = new byte[order.length];
         for (int i = 0; i < order.length; i++) {
            int layer = -1;
            UnitState unit = (UnitState) ActorManager.visibleActors.elementAt(order[i]);
            for (int j = 0; j < map.visibleSprites.size(); j++) {
               boolean[] test;
               if ((test = map.checkCollision(unit, (int[]) map.visibleSprites.elementAt(j)))[0]) {
                  layer = j;
               }
               if (!test[1]) {
                  break;
               }
            }
            layers[i] = (byte) layer;
         }

         // Units with no overlay go first. Each other unit is drawn right after its overlay, so
         // later overlays cover it.
         for (int i = 0; i < order.length; i++) {
            if (layers[i] == -1) {
               drawActorAt(graphics, input, order[i]);
            }
         }

         for (int j = 0; j < map.visibleSprites.size(); j++) {
            map.drawAnimation(graphics, (int[]) map.visibleSprites.elementAt(j));
            for (int i = 0; i < order.length; i++) {
               if (layers[i] == j) {
                  drawActorAt(graphics, input, order[i]);
               }
            }
         }

         if (!portalName.equals("")) {
            UiUtil.drawShadowedText(graphics, portalName, portalX, portalY - 30, 33, 16776960);
         }

         drawHud(graphics, input);
         // A new notice replaces the shown one and is drawn from the next frame on.
         if (GameAssets.newNotice.length() > 0) {
            GameAssets.notice = GameAssets.newNotice;
            GameAssets.noticeColor = GameAssets.newNoticeColor;
            GameAssets.newNotice = "";
         } else if (GameAssets.notice.length() > 0) {
            GameCanvas noticeInput = new GameCanvas();
            noticeInput.screenId = -1;
            ScreenPainter.drawNotice(graphics, noticeInput);
         }
      } else {
         // Off-screen pass: NPCs with status bit 4 become dirty and the others keep updating, as
         // run does while hidden.
         for (int i = 0; i < map.npcs.size(); i++) {
            StateRecord record;
            if (!(record = (StateRecord) map.npcs.elementAt(i)).dirty && (record.target.statusFlags & 4) == 4) {
               record.dirty = true;
            }
            ActorManager.updateVisibility(record.target);
            if (!record.dirty) {
               ActorManager.updateActor(record.target, map);
            }
         }
      }

      // The bar grows 1.5 px per paint (30 px at tickCounter 20) until tickCounter reaches 40 and
      // the bar is hidden.
      if (UiUtil.progressBarShown) {
         UiUtil.drawProgressBar(graphics, 0 + Role.playerState.mapX - UiUtil.scrollX - 30, 50 + Role.playerState.mapY - UiUtil.scrollY,
               (int) tickCounter * 60 / 40, 60, 2);
         if (tickCounter >= 40L) {
            UiUtil.progressBarShown = false;
         }
      }

      // A release on the top-left toggle box advances hudMode, wrapped by UiUtil.wrapIndex over 3
      // values. The box is 50×32, or 40×16 on screens under 480 px.
      if (input.pointerEvent == 2) {
         int toggleWidth = 50;
         int toggleHeight = 32;
         if (UiUtil.screenHeight < 480) {
            toggleWidth = 40;
            toggleHeight = 16;
         }
         if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, 25, toggleWidth, toggleHeight)) {
            hudMode = UiUtil.wrapIndex(++hudMode, 3);
            input.pointerEvent = 0;
         }
      }

      // Cleared here, then set again below if the player still has a path.
      mapDirty = false;
      if (visible) {
         UnitState player = Role.playerState;
         // Tap-to-move works only on screen 0 with no dialog and no held direction, and outside
         // the party list column. Every other release is swallowed.
         if (!dialogActive && GameAssets.gameCanvas.screenId == 0 && Role.heldDirection == 0) {
            if (!UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, 24, 60, playerList.size() * (20 + UiUtil.fontHeight))) {
               if (input.pointerEvent == 2) {
                  // The move area leaves out the top 24 px and the bottom 58 px plus the keypad.
                  if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, 24, UiUtil.screenWidth, UiUtil.screenHeight - 58 - hudHeight)) {
                     GameAssets.loaded = false;
                     if (Role.playerState.target != null && Role.playerState.target.kind == 2 && Role.playerState.target.hp == 0) {
                        Role.playerState.target.targeted = false;
                        Role.playerState.target = null;
                     }

                     String status;
                     // A rooted, stunned or dead player gets the status line instead of moving.
                     if (!(status = getStatusText()).equals("")) {
                        noticeBar.appendLine(status, 16711680);
                     } else {
                        if (Role.playerState.following) {
                           Role.playerState.following = false;
                           postEventLater(null, 23);
                        }

                        ActorManager.attackPending = false;
                        TileMap.pendingDestination[0] = 0;
                        // Two marker entries of id 111 start the tap animation at the tapped world
                        // point.
                        cursorPlayer.mapX = input.pointerX + UiUtil.scrollX;
                        cursorPlayer.mapY = input.pointerY + UiUtil.scrollY;
                        byte[] marker = new byte[4];
                        marker[0] = 111;
                        cursorPlayer.animations.addElement(marker);
                        byte[] secondMarker = new byte[4];
                        secondMarker[0] = 111;
                        cursorPlayer.animations.addElement(secondMarker);
                        // The tap point becomes map coordinates by adding the scroll and removing
                        // the 50 px draw offset. A path is planned only to a passable cell,
                        // targeted as row × mapWidth + col: row 10, col 7 on a 64 wide map gives
                        // 647.
                        int row = map.toCellRow(UiUtil.scrollX + input.pointerX, UiUtil.scrollY + input.pointerY - 50);
                        int col = map.toCellCol(UiUtil.scrollX + input.pointerX, UiUtil.scrollY + input.pointerY - 50);
                        short from = map.cellIndex(player.mapX, player.mapY);
                        if (Collision.isPassable(row, col)) {
                           int to = row * map.mapWidth + col;
                           Collision.pendingTile = (short) to;
                           Collision.planPathTo(from, to, player.path);
                        }
                     }
                  }
                  input.pointerEvent = 0;
               }
            } else {
               input.pointerEvent = 0;
            }
         } else {
            input.pointerEvent = 0;
         }
      }

      if (!Role.playerState.path.isEmpty()) {
         ActorManager.updateActor(Role.playerState, map);
         mapDirty = true;
      }

      // Held keys steer the player only while no animation is playing and the player is leading or
      // not following.
      if (GameAssets.gameCanvas.screenId == 0 && Role.playerState.animations.isEmpty()
            && (Role.playerState.teamLeader || !Role.playerState.following)) {
         ActorManager.handleCommand(Role.heldDirection, Role.playerState, map);
      }

      UiUtil.updateCamera(Role.playerState.mapX, Role.playerState.mapY, map);
      // Any arrow direction cancels the path, tasks, following (request 23) and the pending
      // attack. It also drops a kind 2 target whose hp is 0.
      if (Role.heldDirection == -1 || Role.heldDirection == -2 || Role.heldDirection == -3 || Role.heldDirection == -4) {
         if (Role.playerState.target != null && Role.playerState.target.kind == 2 && Role.playerState.target.hp == 0) {
            Role.playerState.target.targeted = false;
            Role.playerState.target = null;
         }

         GameAssets.loaded = false;
         GameAssets.activeTasks.removeAllElements();
         Role.playerState.path.removeAllElements();
         TileMap.pendingDestination[0] = 0;
         if (Role.playerState.following) {
            Role.playerState.following = false;
            postEventLater(null, 23);
         }
         ActorManager.attackPending = false;
      }

      // party members follow the selected player's recent positions
      if (selectedPlayer != null) {
         // The trail shifts only when the selected player has moved, so standing still leaves it
         // unchanged.
         if (recentX[0] != selectedPlayer.mapX || recentY[0] != selectedPlayer.mapY) {
            for (int i = recentX.length - 1; i > 0; i--) {
               recentX[i] = recentX[i - 1];
               recentY[i] = recentY[i - 1];
            }
            recentX[0] = selectedPlayer.mapX;
            recentY[0] = selectedPlayer.mapY;
         }

         // Each follower walks toward a trail point further back. With the local player leading
         // and not blinking, the indexes are 4, 8, 12; otherwise 2, 4, 6. A point still at -1
         // sends the follower straight toward the leader.
         int trail = 2;
         if (Role.playerState.teamLeader && !Role.playerState.blinking) {
            trail = 4;
         }

         int leaderX = selectedPlayer.mapX;
         int leaderY = selectedPlayer.mapY;
         for (int i = 0; i < playerList.size(); i++) {
            Role member = (Role) playerList.elementAt(i);
            int memberId = member.roleId;
            Object found = ActorManager.actorMap.get(new Integer(memberId));
            UnitState probe = new UnitState();
            probe.id = member.roleId;
            UnitState follower;
            // Other members move only when their unit is known and in nextActors. The local
            // player's own entry (or id -1) moves Role.playerState.
            if (memberId != localPlayer.roleId && memberId != -1) {
               if (found == null || !ActorManager.nextActors.contains(probe)) {
                  continue;
               }
               follower = (UnitState) found;
            } else {
               follower = Role.playerState;
            }

            if (!follower.teamLeader && follower.following) {
               if (recentX[trail] != -1 && recentY[trail] != -1) {
                  ActorManager.approachPosition(follower, recentX[trail], recentY[trail], map);
               } else {
                  ActorManager.approachPosition(follower, leaderX, leaderY, map);
               }

               if (Role.playerState.teamLeader && !Role.playerState.blinking) {
                  trail += 4;
               } else {
                  trail += 2;
               }

               // When the local player follows, ActorManager.targetX and targetY are set to its
               // current position.
               if (memberId == localPlayer.roleId || memberId == -1) {
                  ActorManager.targetX = Role.playerState.mapX;
                  ActorManager.targetY = Role.playerState.mapY;
               }
            }
         }
      }

      map.checkSpawns();
   }

   /**
    * Draws the unit at the given index of visibleActors and turns a press on it into a target
    * change. A second press on the unit already targeted queues the fire key.
    */
   private static void drawActorAt(Graphics graphics, GameCanvas input, int index) {
      UnitState unit = (UnitState) ActorManager.visibleActors.elementAt(index);

      try {
         ActorManager.drawActor(graphics, unit, 0 + unit.mapX - UiUtil.scrollX, 50 + unit.mapY - UiUtil.scrollY, 0, 0, true, unit.direction);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // An NPC whose record is dirty is still drawn but cannot be tapped.
      if (unit.kind == 1 && TileMap.findNpc(unit.id).dirty) {
         return;
      }

      // The tap box is 20×40 above the unit's feet, limited to the play area below the top 24 px
      // and above the bottom bar and keypad.
      if (UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0, 24, UiUtil.screenWidth, UiUtil.screenHeight - 48 - hudHeight) && !dialogActive
            && input.screenId == 0
            && UiUtil.rectsIntersect(input.pointerX, input.pointerY, 1, 1, 0 + unit.mapX - 10 - UiUtil.scrollX, 50 + unit.mapY - 40 - UiUtil.scrollY, 20, 40)) {
         if (input.pointerEvent == 1) {
            input.pointerEvent = 0;
            UiUtil.lastTarget = Role.playerState.target;
            Role.playerState.target = unit;
            Role.playerState.target.targeted = true;
            if (UiUtil.lastTarget != null && UiUtil.lastTarget != Role.playerState.target) {
               UiUtil.lastTarget.targeted = false;
            }

            ActorManager.updateFacing(Role.playerState);
            // tapping the already selected unit acts like the fire key
            if (UiUtil.lastTarget != null && UiUtil.lastTarget == Role.playerState.target) {
               queuedKey = -5;
               return;
            }
         } else if (GameAssets.gameCanvas.pointerEvent == 2) {
            input.pointerEvent = 0;
         }
      }
   }

   /**
    * Checks in priority order: bit 0x400 (immobilised), then 0x200 (stunned), then 4 (dead). It
    * returns an empty string when none apply, which drawMap takes to mean the player may move.
    */
   static String getStatusText() {
      if ((Role.playerState.statusFlags & 0x400) == 1024) {
         return "你正处于定身状态！";
      }
      if ((Role.playerState.statusFlags & 0x200) == 512) {
         return "你正处于眩晕状态！";
      }
      if ((Role.playerState.statusFlags & 4) == 4) {
         return "你正处于死亡状态！";
      }
      return "";
   }

   /**
    * Called by run on every pass. For the first notice in dialogList, the first call opens the
    * dialog and later calls each handle one key. Without notices it serves the pickup prompts in
    * warningList. Answers become requests through postEvent or a local action, and each path that
    * closes a notice removes it and clears dialogActive.
    */
   synchronized private void processDialogKey(int key) {
      if (!dialogList.isEmpty() && !pickupShown) {
         ServerNotice notice = (ServerNotice) dialogList.firstElement();
         int type = notice.type;
         int id = notice.id;
         int options = notice.options;
         byte kind = notice.kind;
         // Opening a notice only loads its text; the key of that pass is not used. Kind 0 goes to
         // mainDialog, any other kind to confirmDialog.
         if (!dialogActive) {
            String text;
            if ((text = notice.text).equals("")) {
               dialogList.removeElementAt(0);
               dialogActive = false;
               return;
            }
            dialogActive = true;
            if (kind == 0) {
               mainDialog.setColoredText(text);
               return;
            }
            confirmDialog.setColoredText(text);
            return;
         }

         // A type 16 notice closes itself once the player is no longer dead. The key in this pass
         // still acts on the values copied from it.
         if (type == 16 && (Role.playerState.statusFlags & 4) != 4) {
            dialogList.removeElement(notice);
            dialogActive = false;
         }

         switch (key) {
         case -8:
         case -3:
            // In code entry (kind above 100), back deletes the last digit and rewrites the input
            // line, which is the second-to-last line of mainDialog.
            if (kind > 100) {
               if (!inputText.equals("")) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                  mainDialog.lines.setElementAt("<输入文字" + inputText + ">", mainDialog.lines.size() - 2);
               }
               return;
            }
            if (kind == 0) {
               mainDialog.scrollSegmentPrev();
            }
            return;
         case -7:
            break;
         case -6:
         case -5:
            if (kind > 100) {
               secondConfirm = false;
               // The code is the role id modulo 10000 as text, so role 1234567 needs 4567. A wrong
               // code keeps the dialog open and shows an error line.
               if (inputText.equals(String.valueOf(localPlayer.roleId % 10000))) {
                  dialogList.removeElement(notice);
                  dialogActive = false;
                  postEvent(new int[] { id, notice.data, 1 }, type);
                  inputText = "";
                  return;
               }
               noticeBar.appendLine("验证码错误！", 16711680);
               return;
            }

            // Type 92 sends the typed text itself and stays open while that text is empty.
            if (type == 92) {
               if (inputText.length() > 0) {
                  codeEntryMode = false;
                  dialogList.removeElement(notice);
                  dialogActive = false;
                  postEvent(inputText, type);
                  inputText = "";
               }
               return;
            }

            // Yes/no notices: yes removes the notice, then either runs a local action for its type
            // or sends a request. Types not listed send {id, 0}.
            if (options == 1) {
               if (options < 0) {
                  return;
               }
               dialogList.removeElement(notice);
               dialogActive = false;
               int data = notice.data;
               String extra = notice.label;
               notice = null;
               if (type == 105) {
                  SmsSender.sendSms(userName, password);
                  return;
               }
               if (type == -101) {
                  return;
               }
               if (type == 110) {
                  try {
                     midlet.platformRequest(downloadUrl);
                     return;
                  } catch (ConnectionNotFoundException e) {
                     return;
                  }
               }
               if (type == 111) {
                  ActionBarManager.openScreen(197, new Object[] { new Integer(id), downloadUrl });
                  return;
               }
               if (type == 114) {
                  postEvent(new Object[] { new Integer(id), Config.loginCode, "", "", new Integer(60) }, 114);
                  return;
               }
               if (type == 113) {
                  ActionBarManager.openScreen(196, null);
                  return;
               }
               // Type 24 is sent directly with send, carrying the data byte and the text stored by
               // enqueueDialogWithText.
               if (type == 24) {
                  DataStore store = new DataStore(id);
                  store.mode = (byte) data;
                  store.name = extra;
                  gameSession.send(store, 24);
                  return;
               }
               // Type 82 sends the choice and also starts loading map id with the data value.
               if (type == 82) {
                  postEvent(new int[] { id, data }, 82);
                  TileMap.loadMap((short) id, (byte) data);
                  return;
               }
               if (type == 51) {
                  stateListener.sendRemove();
                  stateListener = null;
                  return;
               }
               if (type == -13 || type == -14 || type == -15) {
                  return;
               }
               // Types from 1001 up act locally: they mark a quest, place a hero, set up an item
               // entry for screen id, or act on the inventory.
               if (type == 1001) {
                  Quest.setState(Quest.findById((short) id), 2, (short) 0);
                  GameAssets.gameCanvas.labels[1] = "已删除任务";
                  return;
               }
               if (type == 1002) {
                  Hero.findById((byte) id).sendPlace();
                  return;
               }
               if (type == 1114) {
                  UiUtil.dialogEntry = new ItemEntry();
                  UiUtil.dialogEntry.item = new Item();
                  UiUtil.dialogEntry.item.category = (byte) (id - 131);
                  UiUtil.dialogEntry.count = 0;
                  UiUtil.dialogEntry.quantity = 1;
                  ActionBarManager.openScreen(id, null);
                  return;
               }
               if (type == 1147) {
                  ActionBarManager.moveItemToSlot();
                  ActionBarManager.goBack();
                  return;
               }
               if (type == 1247) {
                  ActionBarManager.pickSaleItem(id);
                  return;
               }
               if (type == 1248) {
                  int[] request = new int[6];
                  request[0] = 11;
                  postEvent(request, 129);
                  return;
               }
               if (type == 129) {
                  int[] request = new int[6];
                  request[0] = 3;
                  request[1] = data;
                  request[2] = id;
                  postEvent(request, 129);
                  return;
               }
               if (type == 153) {
                  postEvent(new Object[] { new Integer(id), new Byte((byte) 2) }, 153);
                  return;
               }
               if (type == 3) {
                  postEvent(new int[] { id, data }, 3);
                  return;
               }
               postEvent(new int[] { id, 0 }, type);
            }

            // For -200 the answer is kept in connectionType; confirm stores 2.
            if (type == -200) {
               connectionType = 2;
            }
            // A plain notice (options -1) closes through the common code after the switch; the
            // others return here.
            if (options == -1) {
               break;
            }
            return;
         case -4:
            if (kind == 0) {
               mainDialog.scrollSegmentNext();
            }
            return;
         // Up and down move the selection in whichever panel shows this kind.
         case -2:
            if (kind != 0 && kind <= 100) {
               confirmDialog.selectNext();
               return;
            }
            mainDialog.selectNext();
            return;
         case -1:
            if (kind != 0 && kind <= 100) {
               confirmDialog.selectPrevious();
               return;
            }
            mainDialog.selectPrevious();
            return;
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            // Code entry accepts up to 8 digits.
            if (kind > 100) {
               if (inputText.length() < 8) {
                  inputText = inputText + (key - 48);
               }
               mainDialog.lines.setElementAt("<输入文字" + inputText + ">", mainDialog.lines.size() - 2);
               return;
            }

            // Numbered menus: a digit from 1 up to options picks that entry. 0 and larger digits
            // are ignored.
            if (id > 0 && options > 1) {
               byte choice;
               if ((choice = (byte) (key - 48)) <= options && choice != 0) {
                  if (type == 120) {
                     // the first choice asks for the verification code before sending
                     if (choice == 1) {
                        // Setting kind 120 switches this notice to code entry. The next confirm
                        // checks the code and sends choice 1.
                        notice.kind = 120;
                        inputText = "";
                        secondConfirm = true;
                        mainDialog.setColoredText("二次确定！");
                        mainDialog.setText("验证码  " + localPlayer.roleId % 10000);
                        mainDialog.setText("<输入文字" + inputText + ">");
                        mainDialog.setText("<确定确定><定位" + (mainDialog.width - 10 - (UiUtil.cjkCharWidth << 1)) + "><确定返回>");
                        return;
                     }
                     dialogList.removeElement(notice);
                     dialogActive = false;
                     postEvent(new int[] { id, notice.data, 2 }, type);
                     return;
                  }
                  // Type 147 sends data first and id second, the reverse of the other menus.
                  if (type == 147) {
                     dialogList.removeElement(notice);
                     dialogActive = false;
                     postEvent(new int[] { notice.data, id, choice }, type);
                     return;
                  }
                  // Type -102 is handled locally: choice 2 goes back one screen.
                  if (type == -102) {
                     dialogList.removeElement(notice);
                     dialogActive = false;
                     if (choice == 2) {
                        ActionBarManager.goBack();
                     }
                     return;
                  }
                  dialogList.removeElement(notice);
                  dialogActive = false;
                  // Type -200 stores choice + 1 as connectionType, so choice 1 gives 2, the same
                  // value as a plain confirm.
                  if (type == -200) {
                     connectionType = choice + 1;
                     return;
                  }
                  postEvent(new int[] { id, choice }, type);
                  return;
               }
               return;
            }
            return;
         default:
            return;
         }

         // Reached from the right soft key and from plain confirms. Leaving code entry resets
         // secondConfirm.
         if (kind > 100) {
            secondConfirm = false;
         }
         if (type == -200) {
            connectionType = 2;
            dialogList.removeElement(notice);
            dialogActive = false;
            return;
         }
         // Numbered menus of kind 100 or below stay open on the right soft key.
         if (options > 1 && kind <= 100) {
            return;
         }

         dialogList.removeElement(notice);
         dialogActive = false;
         // Types with a follow-up on closing: -10 enters the world loop; -101, -11 and -9 return
         // to screen 186, except that -101 rebuilds screen 191 in place; -100 stops the loop; -17
         // and -13 stop it and open platformUrl on exit.
         if (type == -10) {
            gameState = 4;
            gameSubState = 2;
            HeartbeatThread.tickCommand = 0;
            return;
         }
         if (type == -101) {
            if (GameAssets.gameCanvas.screenId == 191) {
               ActionBarManager.goBack();
               ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
               return;
            }
            gameState = 1;
            GameAssets.gameCanvas = ActionBarManager.newScreen(null, null, 186);
            ActionBarManager.buildScreen(186);
            return;
         }
         if (type == -11 || type == -9) {
            gameState = 1;
            GameAssets.gameCanvas = ActionBarManager.newScreen(null, null, 186);
            ActionBarManager.buildScreen(186);
            return;
         }
         if (type == -100) {
            running = false;
            return;
         }
         if (type == -17 || type == -13) {
            running = false;
            platformRequested = true;
            return;
         }
      } else {
         if (!warningList.isEmpty()) {
            ListData pickup = (ListData) warningList.firstElement();
            // Pickup prompts older than 30 seconds (timestamp is in milliseconds) are dropped
            // unanswered.
            if (System.currentTimeMillis() - pickup.timestamp > 30000L) {
               warningList.removeElement(pickup);
               dialogActive = false;
               return;
            }

            // pickupShown marks that mainDialog holds a pickup prompt, so keyPressed and paint do
            // not read dialogList while it is up.
            if (!dialogActive) {
               mainDialog.setColoredText(pickup.names[pickup.current] + " 您是否要拾取?\r\n<确定是><定位"
                     + (mainDialog.width - 10 - UiUtil.cjkCharWidth) + "><确定否>");
               dialogActive = true;
               pickupShown = true;
               return;
            }

            // Yes marks the current item as picked and falls through to no, and both move on to
            // the next item. After the last item the whole list is queued as request 77 and
            // removed.
            switch (key) {
            case -6:
            case -5:
               pickup.pickedIds[pickup.current] = pickup.itemIds[pickup.current];
            case -7:
               pickup.current++;
               if (pickup.current >= pickup.itemIds.length) {
                  // current is stepped back so it stays a valid index in the queued list.
                  pickup.current--;
                  gameSession.queue(pickup, 77);
                  warningList.removeElement(pickup);
               }
               // Clearing dialogActive makes the next pass show the prompt for the next item.
               dialogActive = false;
               break;
            default:
               break;
            }
            return;
         }
         // No pickup remains: clear pickupShown so dialogList notices are served again.
         pickupShown = false;
      }
   }

   /**
    * Throws the given throwable unchanged, checked or not, because the cast to T is erased at run
    * time and nothing is wrapped. It is declared to return RuntimeException only so callers can
    * write throw rethrow(e) and the compiler sees the branch end. It never returns.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
