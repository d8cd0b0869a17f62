import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActorManager {
    static boolean hasMount = false;

    /**
     * Shared step target for whichever actor is being stepped. updateActor sets it only for kind
     * 3.
     */
    static int targetX;
    static int targetY;

    private static short jitterX = 2;
    private static short jitterY = 2;

    /**
     * Capped at 10 entries by the update methods.
     */
    static Vector recentAttackers = new Vector(10);
    static boolean attackPending;
    static boolean autoBattle;

    static boolean paused;
    /**
     * These three lists rotate in updateAllActors.
     */
    static Vector previousActors = new Vector();
    static Vector currentActors = new Vector();
    static Vector nextActors = new Vector();

    static Vector visibleActors = new Vector();
    static Dispatcher actorMap = new Dispatcher();
    /**
     * Starts true so the first update takes the current list.
     */
    static boolean actorsChanged = true;

    /**
     * Sets pose, stance and the optional overlay of s from an appearance code and slot index.
     */
    static void applyState(UnitState s, byte type, byte index, byte state, boolean blinking) {
        s.frameRate = state;
        if (s.blinking != blinking) {
            s.blinking = blinking;
            ActorManager.updateAnimFrame(s);
        }
        int code;
        // The type byte is read unsigned, so codes run 0..255, and 0 clears the pose.
        if ((code = (255 & type)) == 0) {
            s.pose = 0;
            return;
        }
        byte poseBase = 0;
        byte layerBase = 0;
        // Six bands of 8 codes from 145 to 192 each set stance, pose base and layer base. Other
        // nonzero codes keep stance and use base 0.
        if (code >= 145 && code <= 152) {
            s.stance = 1;
            poseBase = 60;
            layerBase = 1;
        } else if (code >= 153 && code <= 160) {
            s.stance = 0;
            poseBase = 30;
            layerBase = 28;
        } else if (code >= 161 && code <= 168) {
            s.stance = 0;
            poseBase = 50;
            layerBase = 1;
        } else if (code >= 169 && code <= 176) {
            s.stance = 1;
            poseBase = 40;
            layerBase = 10;
        } else if (code >= 177 && code <= 184) {
            s.stance = 2;
            poseBase = 70;
            layerBase = 1;
        } else if (code >= 185 && code <= 192) {
            s.stance = 2;
            poseBase = 80;
            layerBase = 19;
        }
        // Offsets 0–2 are kept, 3–6 fold to 3 and 7 becomes 4, so the pose is base to base+4. Code
        // 160 gives offset 7, variant 4, pose 34.
        int offset = (code - 145) % 8;
        int variant = offset;
        switch (variant) {
            case 3: 
            case 4: 
            case 5: 
            case 6: 
                variant = 3;
                break;
            case 7: 
                variant = 4;
        }
        s.pose = (byte) (poseBase + variant);
        // Slots below 4 carry no overlay.
        if (index < 4) {
            s.actionCodes = null;
        } else {
            // Layers step by 3 per slot because directionIndex adds 0..2. With layerBase 28 and
            // index 5 the layer is 31, and direction 3 makes extraData[1] 33.
            s.layer = (byte) (layerBase + (index - 4) * 3);
            // The existing array is reused, so repeated calls do not allocate.
            if (s.actionCodes == null) {
                s.actionCodes = new byte[4];
            }
            s.actionCodes[0] = 9;
            s.actionCodes[1] = (byte) (s.layer + ActorManager.directionIndex(s.direction));
            s.actionCodes[2] = 0;
            s.actionCodes[3] = 0;
        }
    }

    static void setActorType(UnitState s, int facing, int id, int team) {
        s.kind = (byte) facing;
        s.id = id;
        s.look = (byte) team;
    }

    static synchronized SpriteData getSpriteSet(int type, int id) {
        if (type == 1) {
            return SpriteData.load("/mo/", id, SpriteData.pictureCache);
        }
        if (type == 4) {
            return SpriteData.load("/sk/", id, SpriteData.stateCache);
        }
        return SpriteData.load("/gb/", id, SpriteData.spriteCache);
    }

    /**
     * Draws one actor and advances its per-frame queues: hit actions, floating numbers, overlays,
     * effects, hit animations and events. It mutates state, so it should run once per actor per frame.
     */
    static void drawActor(Graphics g, UnitState actor, int x, int startY, int offsetX, int offsetY, boolean visible, byte frame) {
        // Colours are 0xRRGGBB: default white, 0x00A0E9 for kind 3, 0x0BE7F1 for kind 0
        // (0x00D600 when ready), 0xFFFF00 for kind 2, 0xFF00FF when targeted, 0xFF0000 when
        // attackedPlayer.
        int nameColor = 16777215;
        // One queued action is performed per frame, and only with no path and nothing in actionAnims.
        if (actor.path.isEmpty() && !actor.queuedActions.isEmpty() && actor.actionAnims.isEmpty()) {
            ActorManager.performAction(actor, ((Byte) actor.queuedActions.elementAt(0)).byteValue());
            actor.queuedActions.removeElementAt(0);
            trimQueue(actor.queuedActions);
        }
        if (!actor.actionAnims.isEmpty()) {
            actor.actionAnims.elementAt(0);
        }
        if (actor.kind != 2) {
            g.drawImage(GameAssets.shadowIcon, x - 7, startY - 2, 0);
        }
        if (actor.targeted) {
            MapRenderer.drawAnimated(g, 4, 1, -1, -1, ProtocolTables.anim1_1, null, x, startY, 0, 0, true, (byte) 1);
        } else if (actor.kind == 3) {
            MapRenderer.drawAnimated(g, 4, 1, -1, -1, ProtocolTables.anim1_0, null, x, startY, 0, 0, true, (byte) 1);
        }
        if (actor.animations.isEmpty()) {
            if (actor.kind == 2) {
                Image image;
                // An id like 10201 (magnitude above 10000, ending in 01) uses image 84. Negative
                // ids are compared by magnitude.
                if (UiUtil.absValue(actor.id) > 10000 && UiUtil.absValue(actor.id) % 100 == 1) {
                    image = TileMap.getImage(84);
                } else {
                    image = UiUtil.loadImage(actor.look % 100, CommandEntry.unitCache, "/npc/");
                }
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // The image is centred on x with its bottom 5 pixels below the anchor.
                    g.drawImage(image, x - width / 2, startY - height + 5, 0);
                }
            } else if (actor.kind == 3 || actor.kind == 0) {
                // While bit 4 is set the mode is pinned to 4 + stance*14, so stance 1 gives 18.
                // updateAnimFrame restores it once the bit clears.
                if ((actor.statusFlags & 4) == 4) {
                    actor.blinking = false;
                    actor.animFrame = (byte) (4 + actor.stance * 14);
                } else if (actor.animFrame == (byte) (4 + actor.stance * 14)) {
                    ActorManager.updateAnimFrame(actor);
                }
                if (actor.blinking) {
                    // Blinking actors draw set 10 with horizontalDirection as the frame.
                    MapRenderer.drawLayer(g, getSpriteSet(actor.kind, 10), actor, x, startY, 0, 0, true, actor.horizontalDirection);
                } else {
                    MapRenderer.drawLayer(g, getSpriteSet(actor.kind, actor.look), actor, x, startY, 0, 0, true, frame);
                }
            } else if (actor.kind == 1) {
                if ((actor.statusFlags & 4) == 4) {
                    if (!actor.path.isEmpty()) {
                        actor.path.removeAllElements();
                        ActorManager.updateAnimFrame(actor);
                    }
                    // deathFrames counts frames here. The actor is drawn for the first 5 frames,
                    // then only on even counts. At 20 the status is cleared and the NPC record marked
                    // dirty.
                    ++actor.deathFrames;
                    if (actor.deathFrames % 2 == 0 || actor.deathFrames <= 5) {
                        MapRenderer.drawLayer(g, getSpriteSet(actor.kind, actor.look), actor, x, startY, 0, 0, true, frame);
                    }
                    GameAssets.activeTasks.removeAllElements();
                    StateRecord npc;
                    if ((npc = TileMap.findNpc(actor.id)) != null) {
                        if (Role.playerState.target != null && Role.playerState.target.id == npc.recordId) {
                            if (!ActorManager.autoBattle) {
                                ActorManager.attackPending = false;
                            }
                            Role.playerState.target.targeted = false;
                            Role.playerState.target = null;
                        }
                        if (actor.deathFrames >= 20) {
                            actor.statusFlags = 0;
                            actor.deathFrames = 0;
                            npc.dirty = true;
                        }
                    }
                } else {
                    MapRenderer.drawLayer(g, getSpriteSet(actor.kind, actor.look), actor, x, startY, 0, 0, true, frame);
                }
            }
        } else {
            ActorManager.drawQueuedSprite(g, actor, x, startY, 0, 0, actor.animations, frame, false);
        }
        if (actor.pose != 0 && actor.actionCodes != null && !actor.blinking) {
            // The overlay follows the frame argument here, not direction as in applyState.
            actor.actionCodes[1] = (byte) (actor.layer + ActorManager.directionIndex(frame));
            MapRenderer.drawAnimated(g, 4, 9, -1, -1, actor.actionCodes, null, x, startY, 0, 0, true, frame);
        }
        String prefix = "";
        if (actor.kind == 3) {
            if (actor.target != null && (actor.target.statusFlags & 2048) == 2048) {
                Role.skillType2Usable = true;
            } else {
                Role.skillType2Usable = false;
            }
            if ((actor.statusFlags & 8) == 8 || (actor.statusFlags & 16) == 16 || (actor.statusFlags & 32) == 32 || (actor.statusFlags & 64) == 64) {
                Role.skillType6Usable = true;
            } else {
                Role.skillType6Usable = false;
            }
            if (actor.target != null) {
                // A kind 0 target's values are refreshed from its Role first.
                if (actor.target.kind == 0) {
                    Role role = Role.getOrCreateRole(actor.target.id);
                    actor.target.hp = role.currentHp;
                    actor.target.maxHp = role.maxHp;
                }
                // With maxHp 300, targetBelowTwoThirdsHp means hp below 200 and targetBelowThirdHp below 100.
                Role.targetBelowTwoThirdsHp = actor.target.hp < actor.target.maxHp * 2 / 3;
                Role.targetBelowThirdHp = actor.target.hp < actor.target.maxHp / 3;
            } else {
                Role.targetBelowTwoThirdsHp = false;
                Role.targetBelowThirdHp = false;
            }
            if (actor.target != null && (actor.target.statusFlags & 262144) == 262144) {
                Role.skillType10Usable = true;
            } else {
                Role.skillType10Usable = false;
            }
            nameColor = 41193;
            if (GameAssets.nameDisplayMode == 1 && !MainCanvas.localPlayer.legionName.equals("")) {
                // The prefix is wrapped in bracket characters and drawn one font line above the
                // name.
                prefix = "\u3010" + MainCanvas.localPlayer.legionName + "\u3011";
            } else if (GameAssets.nameDisplayMode == 3 && !MainCanvas.localPlayer.comment.equals("")) {
                prefix = "\u3010" + MainCanvas.localPlayer.comment + "\u3011";
            }
            if (GameAssets.nameDisplayMode > 0 || actor.targeted) {
                actor.name = MainCanvas.localPlayer.roleName;
            }
        } else if (actor.kind == 0) {
            nameColor = 780273;
            if (GameAssets.nameDisplayMode == 1 && !Role.getOrCreateRole(actor.id).legionName.equals("")) {
                prefix = "\u3010" + Role.getOrCreateRole(actor.id).legionName + "\u3011";
            } else if (GameAssets.nameDisplayMode == 3 && !Role.getOrCreateRole(actor.id).comment.equals("")) {
                prefix = "\u3010" + Role.getOrCreateRole(actor.id).comment + "\u3011";
            }
            if (GameAssets.nameDisplayMode > 0 || actor.targeted) {
                actor.name = Role.getOrCreateRole(actor.id).roleName;
            }
            if (actor.ready) {
                nameColor = 54784;
            }
        } else if (actor.kind == 1) {
            byte labelIndex = actor.atkType;
            // An atkType beyond the labels gives an empty name.
            actor.name = StateRecord.labels != null && StateRecord.labels.length > labelIndex ? StateRecord.labels[labelIndex] : "";
        } else if (actor.kind == 2) {
            nameColor = 16776960;
        }
        // targeted, then attackedPlayer, override the type colour in that order.
        if (actor.targeted) {
            nameColor = 16711935;
        }
        if (actor.attackedPlayer) {
            nameColor = 16711680;
        }
        if (actor.targeted || GameAssets.nameDisplayMode == 2 || GameAssets.nameDisplayMode == 3 || GameAssets.nameDisplayMode == 1 && (actor.kind == 0 || actor.kind == 3)) {
            // The name sits 45 pixels plus one font line above the anchor, 20 more when blinking.
            int nameY = startY - 45 - UiUtil.fontHeight;
            if (actor.blinking) {
                nameY -= 20;
            }
            UiUtil.drawShadowedText(g, actor.name, x, nameY, 17, nameColor);
            if (GameAssets.nameDisplayMode == 3 || GameAssets.nameDisplayMode == 1) {
                UiUtil.drawShadowedText(g, prefix, x, nameY - UiUtil.fontHeight, 17, nameColor);
            }
        }
        if ((actor.targeted || GameAssets.nameDisplayMode == 2 || GameAssets.nameDisplayMode == 3) && (actor.kind == 1 || actor.kind == 2 && actor.hp > 0)) {
            // Fill is hp*40/maxHp: hp 150 of maxHp 300 fills 20 of 40 pixels.
            UiUtil.drawProgressBar(g, x - 20, startY - 45 - UiUtil.fontHeight - 5, actor.hp * 40 / actor.maxHp, 40, 0);
        }
        ActorManager.drawEffects(g, actor, x, startY, 0, 0);
        if (actor.kind == 2) {
            if (actor.subState == 2) {
                // subState 0..2 picks the small icon with the same index.
                g.drawImage(CommandEntry.smallIcons[2], x - CommandEntry.smallIcons[2].getWidth() / 2, startY - 65 - UiUtil.fontHeight, 0);
            } else if (actor.subState == 0) {
                g.drawImage(CommandEntry.smallIcons[0], x - CommandEntry.smallIcons[0].getWidth() / 2, startY - 65 - UiUtil.fontHeight, 0);
            } else if (actor.subState == 1) {
                g.drawImage(CommandEntry.smallIcons[1], x - CommandEntry.smallIcons[1].getWidth() / 2, startY - 65 - UiUtil.fontHeight, 0);
            }
        } else if ((actor.kind == 3 || actor.kind == 0) && actor.hasLeaderMark) {
            int iconX = x;
            // The icon is centred on the name line and moved right by half the name width when a
            // name is shown.
            int iconY = startY - 45 - (UiUtil.fontHeight + GameAssets.leaderIcon.getHeight()) / 2;
            if (actor.blinking) {
                iconY -= 20;
            }
            if (actor.targeted || GameAssets.nameDisplayMode == 2 || GameAssets.nameDisplayMode == 3 || GameAssets.nameDisplayMode == 1 && (actor.kind == 0 || actor.kind == 3)) {
                iconX = x + UiUtil.font.stringWidth(actor.name) / 2;
            }
            if (actor.firstLeaderMark) {
                g.drawImage(GameAssets.leaderIcon, iconX, iconY, 0);
            } else {
                g.drawImage(GameAssets.leaderAltIcon, iconX, iconY, 0);
            }
        }
        // floating damage numbers: [amount, rise, flags]
        if (!actor.damageNumbers.isEmpty()) {
            int index = 0;
            while (index < actor.damageNumbers.size()) {
                int[] entry = (int[]) actor.damageNumbers.elementAt(index);
                int numY = startY - 40;
                int numX = x;
                // The length includes the minus sign for positive amounts: 25 becomes "-25", 3
                // digits. It is used to centre the number.
                int digits = Integer.toString(-entry[0]).length();
                int digitWidth;
                int digitHeight;
                // Rise grows by 2 per frame up to 22, so a number is drawn for 11 frames. On the
                // 12th it becomes -1 and is removed.
                if (entry[1] > 20) {
                    entry[0] = -1;
                    entry[1] = 0;
                } else {
                    entry[1] += 2;
                }
                numY -= entry[1];
                // Bit 1 of the flags picks the 11/17 pixel digit set, otherwise 10/13. The smaller
                // size is used while rise is below 10. Negative amounts always use 13.
                if (entry[0] >= 0) {
                    if ((entry[2] & 1) == 1) {
                        if (entry[1] < 10) {
                            digitWidth = 11;
                            digitHeight = 11;
                        } else {
                            digitWidth = 17;
                            digitHeight = 17;
                        }
                    } else if (entry[1] < 10) {
                        digitWidth = digitHeight = 10;
                    } else {
                        digitWidth = digitHeight = 13;
                    }
                } else {
                    digitWidth = digitHeight = 13;
                }
                if (digits != 0) {
                    numX -= digits * digitWidth / 2;
                }
                numY -= digitHeight;
                // Zero amounts come from the blank entries queued for status bit 2 with no change.
                if (entry[0] == 0) {
                    UiUtil.drawShadowedText(g, "\u672a\u51fb\u4e2d", numX, numY, 17, 16777215);
                } else if (entry[0] == -1) {
                    actor.damageNumbers.removeElementAt(index);
                    ActorManager.trimQueue(actor.damageNumbers);
                    continue;
                } else if (entry[0] < 0) {
                    UiUtil.drawNumber(g, GameAssets.hxNumbers, -entry[0], numX, numY, digitWidth, digitHeight, 0);
                } else if ((entry[2] & 1) == 1) {
                    if (entry[1] < 10) {
                        UiUtil.drawNumber(g, GameAssets.defenceSmallNumbers, -entry[0], numX, numY, digitWidth, digitHeight, 0);
                    } else {
                        UiUtil.drawNumber(g, GameAssets.defenceBlueNumbers, -entry[0], numX, numY, digitWidth, digitHeight, 0);
                    }
                } else if (entry[1] < 10) {
                    UiUtil.drawNumber(g, GameAssets.attackSmallNumbers, -entry[0], numX, numY, digitWidth, digitHeight, 0);
                } else {
                    UiUtil.drawNumber(g, GameAssets.attackBlueNumbers, -entry[0], numX, numY, digitWidth, digitHeight, 0);
                }
                ++index;
            }
        }
        ActorManager.drawQueuedSprite(g, actor, x, startY, 0, 0, actor.actionAnims, frame, true);
        if (!actor.effects.isEmpty()) {
            byte[] effect = (byte[]) actor.effects.elementAt(0);
            MapRenderer.drawAnimated(g, 4, effect[0], -1, -1, effect, actor.effects, x, startY, 0, 0, true, (byte) 1);
            ActorManager.trimQueue(actor.effects);
        }
        Vector hitQueue = actor.hitAnims;
        byte[] hitAnim = null;
        if (!hitQueue.isEmpty()) {
            hitAnim = (byte[]) hitQueue.elementAt(0);
            MapRenderer.drawAnimated(g, 4, hitAnim[0], -1, -1, hitAnim, hitQueue, x, startY, 0, 0, true, (byte) 1);
            trimQueue(hitQueue);
        }
        // once the hit animation is done, turn the next pending event into a damage number
        if ((hitAnim == null || hitAnim[3] == hitAnim[2]) && actor.events != null && !actor.events.isEmpty()) {
            Object[] event;
            // data[2] is the actor's kind when queued and decides the type of event[0]: Role for
            // 0 or 3, CommandEntry for 2, StateRecord for 1.
            int[] data = (int[]) (event = (Object[]) actor.events.elementAt(0))[1];
            if (data[2] == 3 || data[2] == 0) {
                Role role;
                if (ActorManager.getActorById((role = (Role) event[0]).roleId) == null) {
                    // The event stays queued and is retried next frame.
                    return;
                }
                int amount = data[0];
                short flags = (short) data[1];
                UnitState hit;
                if ((hit = ActorManager.getActorById(role.roleId)) != null) {
                    Vector numbers = hit.damageNumbers;
                    // number[1], the rise, starts at 0.
                    int[] number = new int[3];
                    number[0] = amount;
                    number[2] = flags;
                    numbers.addElement(number);
                }
            } else if (data[2] == 2) {
                CommandEntry npc = (CommandEntry) event[0];
                int amount = data[0];
                short flags = (short) data[1];
                Vector numbers = npc.sessionState.damageNumbers;
                int[] number = new int[3];
                number[0] = amount;
                number[2] = flags;
                numbers.addElement(number);
            } else if (data[2] == 1) {
                StateRecord monster = (StateRecord) event[0];
                int amount = data[0];
                short flags = (short) data[1];
                Vector numbers = monster.target.damageNumbers;
                int[] number = new int[3];
                number[0] = amount;
                number[2] = flags;
                numbers.addElement(number);
            }
            actor.events.removeElementAt(0);
            trimQueue(actor.events);
        }
    }

    private static void drawEffects(Graphics g, UnitState s, int x, int y, int offsetX, int offsetY) {
        if (s.statusAnims == null) {
            return;
        }
        int slot = 0;
        while (slot < s.statusAnims.length) {
            if (s.statusAnims[slot] != null) {
                MapRenderer.drawAnimated(g, 4, s.statusAnims[slot][0], -1, -1, s.statusAnims[slot], null, x, y, offsetX, offsetY, true, (byte) 1);
            }
            slot++;
        }
    }

    /**
     * Once 8 or more entries pile up, the 5 oldest go: 8 leaves 3, 9 leaves 4.
     */
    private static void trimQueue(Vector queue) {
        if (queue.size() >= 8) {
            int i = 0;
            while (i < 5) {
                queue.removeElementAt(0);
                i++;
            }
        }
    }

    /**
     * Maps status bits to effect slots: 512→0, 2048→1, 8192→2, 16384→3, 4096→4, 1024→5, 262144→6,
     * 32768→7. statusAnims needs at least 8 slots.
     */
    static void updateEffects(UnitState s) {
        if ((s.statusFlags & 512) == 512) {
            ActorManager.setEffectSlot(s, 0, ProtocolTables.anim1_5);
        } else {
            s.statusAnims[0] = null;
        }
        if ((s.statusFlags & 2048) == 2048) {
            ActorManager.setEffectSlot(s, 1, ProtocolTables.anim1_8);
        } else {
            s.statusAnims[1] = null;
        }
        if ((s.statusFlags & 8192) == 8192) {
            ActorManager.setEffectSlot(s, 2, ProtocolTables.anim1_6);
        } else {
            s.statusAnims[2] = null;
        }
        if ((s.statusFlags & 16384) == 16384) {
            ActorManager.setEffectSlot(s, 3, ProtocolTables.anim1_7);
        } else {
            s.statusAnims[3] = null;
        }
        if ((s.statusFlags & 4096) == 4096) {
            ActorManager.setEffectSlot(s, 4, ProtocolTables.anim1_3);
        } else {
            s.statusAnims[4] = null;
        }
        if ((s.statusFlags & 1024) == 1024) {
            ActorManager.setEffectSlot(s, 5, ProtocolTables.anim1_4);
        } else {
            s.statusAnims[5] = null;
        }
        if ((s.statusFlags & 262144) == 262144) {
            ActorManager.setEffectSlot(s, 6, ProtocolTables.anim1_10);
        } else {
            s.statusAnims[6] = null;
        }
        if ((s.statusFlags & 32768) == 32768) {
            ActorManager.setEffectSlot(s, 7, ProtocolTables.anim31_0);
        } else {
            s.statusAnims[7] = null;
        }
    }

    /**
     * An occupied slot is kept so its running animation is not restarted. Templates must be at
     * most 4 bytes.
     */
    private static void setEffectSlot(UnitState s, int slot, byte[] template) {
        if (s.statusAnims[slot] != null) {
            return;
        }
        s.statusAnims[slot] = new byte[4];
        int i = 0;
        while (i < template.length) {
            s.statusAnims[slot][i] = template[i];
            i++;
        }
    }

    /**
     * A head entry whose first byte is negative is not drawn. Overlays use set 4 keyed by
     * sprite[0]; other queues use the actor's own set and pose.
     */
    static void drawQueuedSprite(Graphics g, UnitState s, int x, int y, int offsetX, int offsetY, Vector queue, byte frame, boolean overlay) {
        if (!queue.isEmpty()) {
            byte[] sprite;
            if ((sprite = (byte[]) queue.elementAt(0))[0] >= 0) {
                if (!overlay) {
                    MapRenderer.drawAnimated(g, s.kind, s.look, s.pose, s.frameRate, sprite, queue, x, y, offsetX, offsetY, true, frame);
                } else {
                    MapRenderer.drawAnimated(g, 4, sprite[0], -1, -1, sprite, queue, x, y, offsetX, offsetY, true, frame);
                }
            }
            // When the queue has just run out, the idle frame is restored.
            if (queue.isEmpty() && !overlay) {
                ActorManager.updateAnimFrame(s);
            }
        }
    }

    /**
     * Posts event 11 with {id, direction, type}. Flag 2 needs a target, flag 1 targets the local
     * player, and flag 4 targets kind 0/3 units and the local player otherwise. Kind 3 is sent
     * as 0. skillTargets must be at least as long as skillTable.
     */
    static void useSkill(UnitState s, int type) {
        if (type > ProtocolTables.skillTable.length - 1) {
            return;
        }
        byte direction;
        if (ProtocolTables.skillTargets[type] == 2) {
            if ((direction = s.target.kind) == 3) {
                direction = 0;
            }
            MainCanvas.postEventLater(new int[]{s.target.id, direction, type}, 11);
        } else if (ProtocolTables.skillTargets[type] == 1) {
            MainCanvas.postEventLater(new int[]{MainCanvas.localPlayer.roleId, 0, type}, 11);
        } else if (ProtocolTables.skillTargets[type] == 4) {
            if (s.target == null || s.target.kind == 1 || s.target.kind == 2) {
                MainCanvas.postEventLater(new int[]{MainCanvas.localPlayer.roleId, 0, type}, 11);
            } else {
                if ((direction = s.target.kind) == 3) {
                    direction = 0;
                }
                MainCanvas.postEventLater(new int[]{s.target.id, direction, type}, 11);
            }
        }
    }

    /**
     * currentCell is the linear cell row*mapWidth+column: mapWidth 20 with (3,5) gives 65. setLinearPos
     * reverses it.
     */
    static void setGridPos(UnitState s, byte row, byte column, byte direction, TileMap map) {
        s.cellRow = row;
        s.cellCol = column;
        s.currentCell = (short) (row * map.mapWidth + column);
        s.direction = direction;
        int[] screen = map.tileToScreen(s.currentCell);
        s.mapX = screen[0];
        s.mapY = screen[1];
    }

    static void setLinearPos(UnitState s, int index, byte direction, TileMap map) {
        s.currentCell = index;
        s.direction = direction;
        // Row and column are stored as bytes, so values above 127 wrap.
        s.cellRow = (byte) (index / map.mapWidth);
        s.cellCol = (byte) (index % map.mapWidth);
        int[] screen = map.tileToScreen(s.currentCell);
        s.mapX = screen[0];
        s.mapY = screen[1];
    }

    static void setPixelPos(UnitState s, int x, int y, byte direction, TileMap map) {
        s.mapX = x;
        s.mapY = y;
        s.direction = direction;
        s.cellRow = (byte) map.toCellRow(x, y);
        s.cellCol = (byte) map.toCellCol(x, y);
        s.currentCell = (short) (s.cellRow * map.mapWidth + s.cellCol);
    }

    /**
     * Kind 1 uses modes 0..2. Blinking actors use 0. Others use blocks of 14 per stance starting
     * at 5: stance 2 with direction 4 gives 5+2+28 = 35.
     */
    static void updateAnimFrame(UnitState s) {
        if (s.kind == 1) {
            s.animFrame = (byte) (0 + ActorManager.directionIndex(s.direction));
        } else if (s.blinking) {
            s.animFrame = 0;
        } else {
            s.animFrame = (byte) (5 + ActorManager.directionIndex(s.direction) + s.stance * 14);
        }
    }

    /**
     * Turns s toward its target by pixel position. The larger axis difference wins and ties go
     * vertical. Direction 3 is toward smaller x, 4 larger x, 1 smaller y, 2 larger y.
     * horizontalDirection is written only for horizontal turns, so it keeps the last horizontal
     * one.
     */
    static void updateFacing(UnitState s) {
        if (s.target != null) {
            int dx = s.mapX - s.target.mapX;
            int dy = s.mapY - s.target.mapY;
            if (UiUtil.absValue(dx) > UiUtil.absValue(dy)) {
                if (dx > 0) {
                    s.direction = 3;
                    s.horizontalDirection = 3;
                } else {
                    s.direction = 4;
                    s.horizontalDirection = 4;
                }
            } else if (dy > 0) {
                s.direction = 1;
            } else {
                s.direction = 2;
            }
        }
    }

    /**
     * Direction 1 maps to 1, 3 and 4 both map to 2, and 2 or any other value maps to 0.
     */
    private static byte directionIndex(byte direction) {
        switch (direction) {
            case 1: 
                return 1;
            case 3: 
            case 4: 
                return 2;
            default: 
                return 0;
        }
    }

    static void performAction(UnitState s, int action) {
        updateFacing(s);
        ProtocolTables.queueSkillEffects(s, action, ActorManager.directionIndex(s.direction));
    }

    static boolean isAtTarget(UnitState s) {
        // Only a stepSize that is a multiple of 4 makes this an exact position test. Any other stepSize
        // counts as already arrived. handleCommand resets stepSize to 8 or 6, so with 6 every
        // direction key starts a fresh move instead of finishing the last one.
        if (s.stepSize % 4 == 0) {
            if (s.mapX == targetX && s.mapY == targetY) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Snaps each axis within stepSize of the target, then moves only one axis per call, x first. With
     * stepSize 8 from (0,0) to (16,8) it goes (8,0), (16,0), (16,8).
     */
    private static void stepTowardTarget(UnitState s) {
        if (UiUtil.absValue(s.mapX - targetX) < s.stepSize) {
            s.mapX = targetX;
        }
        if (UiUtil.absValue(s.mapY - targetY) < s.stepSize) {
            s.mapY = targetY;
        }
        if (s.mapX < targetX) {
            s.mapX = s.mapX + s.stepSize;
        } else if (s.mapX > targetX) {
            s.mapX = s.mapX - s.stepSize;
        } else if (s.mapY < targetY) {
            s.mapY = s.mapY + s.stepSize;
        } else if (s.mapY > targetY) {
            s.mapY = s.mapY - s.stepSize;
        }
    }

    /**
     * Moves both axes in one call, y at half speed. With stepSize 8 from (0,0) to (16,8) it goes
     * (8,4), then (16,8).
     */
    private static void stepTowardTargetSlow(UnitState s) {
        if (UiUtil.absValue(s.mapX - targetX) < s.stepSize) {
            s.mapX = targetX;
        }
        if (UiUtil.absValue(s.mapY - targetY) < s.stepSize / 2) {
            s.mapY = targetY;
        }
        if (s.mapX < targetX) {
            s.mapX = s.mapX + s.stepSize;
        } else if (s.mapX > targetX) {
            s.mapX = s.mapX - s.stepSize;
        }
        if (s.mapY < targetY) {
            s.mapY = s.mapY + s.stepSize / 2;
        } else if (s.mapY > targetY) {
            s.mapY = s.mapY - s.stepSize / 2;
        }
    }

    /**
     * Moves s one step on the y axis by stepSize pixels: direction 2 toward larger y, direction 1 toward
     * smaller y. If isBlocked returns false for the cell ahead, the actor moves straight. If it
     * returns true, the side neighbours decide whether it slides sideways. Every move also sets
     * targetX/targetY to the position it ends on.
     */
    private static void stepVertically(TileMap map, UnitState s) {
        short nextCell = -1;
        boolean firstOpen = false;
        boolean secondOpen = false;
        short step = 0;
        if (s.direction == 2) {
            step = s.stepSize;
        } else if (s.direction == 1) {
            step = (short) (-s.stepSize);
        }
        short cell;
        int row = (cell = map.cellIndex(s.mapX, s.mapY)) / map.mapWidth;
        int col = cell % map.mapWidth;
        // In the corner cell in the direction of travel, nothing moves.
        if (row == 0 && col == 0 && s.direction == 1 || row == map.mapHeight - 1 && col == map.mapWidth - 1 && s.direction == 2) {
            return;
        }
        // On these edges the neighbour tested is cell-1 or cell+mapWidth. The actor shifts only
        // when isBlocked returns false for it: stepSize toward smaller x and half a step in y.
        if (row == 0 && s.direction == 1 || col == map.mapWidth - 1 && s.direction == 2) {
            if (s.direction == 1) {
                cell--;
            } else if (s.direction == 2) {
                cell = (short) (cell + map.mapWidth);
            }
            if (!TileMap.isBlocked(cell)) {
                if (step > 0) {
                    targetY = s.mapY + s.stepSize / 2;
                } else {
                    targetY = s.mapY - s.stepSize / 2;
                }
                s.horizontalDirection = 3;
                // Target and position change together. With stepSize 8 at (100, 50) and direction 2,
                // targetX = 92 and targetY = 54, and the actor ends at (92, 54), so isAtTarget
                // holds right away.
                targetX = s.mapX - s.stepSize;
                s.mapY = s.mapY + step / 2;
                s.mapX = s.mapX - s.stepSize;
            }
        } else if (row == map.mapHeight - 1 && s.direction == 2 || col == 0 && s.direction == 1) {
            if (s.direction == 1) {
                cell -= map.mapWidth;
            } else if (s.direction == 2) {
                cell++;
            }
            if (!TileMap.isBlocked(cell)) {
                if (step > 0) {
                    targetY = s.mapY + s.stepSize / 2;
                } else {
                    targetY = s.mapY - s.stepSize / 2;
                }
                s.horizontalDirection = 4;
                targetX = s.mapX + s.stepSize;
                s.mapY = s.mapY + step / 2;
                s.mapX = s.mapX + s.stepSize;
            }
        } else {
            if (s.direction == 2) {
                nextCell = map.cellIndex(s.mapX, s.mapY + s.stepSize);
            } else if (s.direction == 1) {
                nextCell = map.cellIndex(s.mapX, s.mapY - s.stepSize);
            }
            if (TileMap.isBlocked(nextCell)) {
                if (s.direction == 2) {
                    firstOpen = TileMap.isBlocked((short) (cell + map.mapWidth));
                    secondOpen = TileMap.isBlocked((short) (cell + 1));
                } else if (s.direction == 1) {
                    secondOpen = TileMap.isBlocked((short) (cell - map.mapWidth));
                    firstOpen = TileMap.isBlocked((short) (cell - 1));
                }
                // If isBlocked holds for exactly one of the two side neighbours, the actor
                // slides half a step in y and a full stepSize in x. Which neighbour it holds for picks
                // the x direction.
                if (!firstOpen && secondOpen) {
                    if (step > 0) {
                        targetY = s.mapY + s.stepSize / 2;
                    } else {
                        targetY = s.mapY - s.stepSize / 2;
                    }
                    s.horizontalDirection = 3;
                    targetX = s.mapX - s.stepSize;
                    s.mapY = s.mapY + step / 2;
                    s.mapX = s.mapX - s.stepSize;
                    return;
                }
                if (firstOpen && !secondOpen) {
                    if (step > 0) {
                        targetY = s.mapY + s.stepSize / 2;
                    } else {
                        targetY = s.mapY - s.stepSize / 2;
                    }
                    s.horizontalDirection = 4;
                    targetX = s.mapX + s.stepSize;
                    s.mapY = s.mapY + step / 2;
                    s.mapX = s.mapX + s.stepSize;
                    return;
                }
                // If both side neighbours are rejected, it moves only for a stepSize that is not a
                // multiple of 4. It goes further to the side of the next tile's x it is already
                // on. Exactly on that x, it stays.
                if (!firstOpen && !secondOpen && s.stepSize % 4 != 0) {
                    int[] screen = map.tileToScreen(nextCell);
                    if (s.mapX > screen[0]) {
                        if (step > 0) {
                            targetY = s.mapY + s.stepSize / 2;
                        } else {
                            targetY = s.mapY - s.stepSize / 2;
                        }
                        s.horizontalDirection = 4;
                        targetX = s.mapX + s.stepSize;
                        s.mapY = s.mapY + step / 2;
                        s.mapX = s.mapX + s.stepSize;
                        return;
                    }
                    if (s.mapX < screen[0]) {
                        if (step > 0) {
                            targetY = s.mapY + s.stepSize / 2;
                        } else {
                            targetY = s.mapY - s.stepSize / 2;
                        }
                        s.horizontalDirection = 3;
                        targetX = s.mapX - s.stepSize;
                        s.mapY = s.mapY + step / 2;
                        s.mapX = s.mapX - s.stepSize;
                    }
                }
            } else {
                // isBlocked returned false for the cell ahead, so the actor takes a full step
                // straight in y.
                if (step > 0) {
                    targetY = s.mapY + s.stepSize;
                } else {
                    targetY = s.mapY - s.stepSize;
                }
                s.mapY = s.mapY + step;
            }
        }
    }

    /**
     * This is the x-axis counterpart of stepVertically: direction 3 moves toward smaller x, direction 4
     * toward larger x. The x step at the end runs on every path except the early returns, so a
     * return means no movement at all this call.
     */
    private static void stepHorizontally(TileMap map, UnitState s) {
        boolean firstOpen = false;
        boolean secondOpen = false;
        short step = 0;
        if (s.direction == 3) {
            step = (short) (-s.stepSize);
        } else if (s.direction == 4) {
            step = s.stepSize;
        }
        short cell;
        int row = (cell = map.cellIndex(s.mapX, s.mapY)) / map.mapWidth;
        int col = cell % map.mapWidth;
        if (row == 0 && col == map.mapWidth - 1 && s.direction == 4 || row == map.mapHeight - 1 && col == 0 && s.direction == 3) {
            return;
        }
        // On these edges the one neighbour the slide enters is tested. If isBlocked returns
        // true, the move stops.
        if (row == 0 && s.direction == 4 || col == 0 && s.direction == 3) {
            if (TileMap.isBlocked((short) (s.direction == 4 ? cell + 1 : cell + map.mapWidth))) {
                return;
            }
            if (step > 0) {
                targetX = s.mapX + s.stepSize;
            } else {
                targetX = s.mapX - s.stepSize;
            }
            targetY = s.mapY + s.stepSize / 2;
            s.mapY = s.mapY + s.stepSize / 2;
        } else if (row == map.mapHeight - 1 && s.direction == 3 || col == map.mapWidth - 1 && s.direction == 4) {
            if (TileMap.isBlocked((short) (s.direction == 4 ? cell - map.mapWidth : cell - 1))) {
                return;
            }
            if (step > 0) {
                targetX = s.mapX + s.stepSize;
            } else {
                targetX = s.mapX - s.stepSize;
            }
            targetY = s.mapY - s.stepSize / 2;
            s.mapY = s.mapY - s.stepSize / 2;
        } else {
            short nextCell;
            boolean passable = TileMap.isBlocked(nextCell = map.cellIndex(s.mapX + step, s.mapY));
            if (s.direction == 4) {
                firstOpen = TileMap.isBlocked((short) (cell + 1));
                secondOpen = TileMap.isBlocked((short) (cell - map.mapWidth));
            } else if (s.direction == 3) {
                firstOpen = TileMap.isBlocked((short) (cell + map.mapWidth));
                secondOpen = TileMap.isBlocked((short) (cell - 1));
            }
            if (passable) {
                // If only the first side neighbour is accepted, y shifts by stepSize/2 toward smaller
                // y. If only the second is accepted, y shifts toward larger y.
                if (firstOpen && !secondOpen) {
                    if (step > 0) {
                        targetX = s.mapX + s.stepSize;
                    } else {
                        targetX = s.mapX - s.stepSize;
                    }
                    targetY = s.mapY - s.stepSize / 2;
                    s.mapY = s.mapY - s.stepSize / 2;
                } else if (!firstOpen && secondOpen) {
                    if (step > 0) {
                        targetX = s.mapX + s.stepSize;
                    } else {
                        targetX = s.mapX - s.stepSize;
                    }
                    targetY = s.mapY + s.stepSize / 2;
                    s.mapY = s.mapY + s.stepSize / 2;
                } else {
                    // If both neighbours are rejected, y is compared with the next tile's y plus
                    // tileHalfHeight/2. With screen[1] 40 and tileHalfHeight 16 the threshold is
                    // 48: mapY 50 moves toward larger y, 47 toward smaller y, and 48 does not
                    // move at all.
                    if (firstOpen || secondOpen || s.stepSize % 4 == 0) {
                        return;
                    }
                    int[] screen = map.tileToScreen(nextCell);
                    if (s.mapY > screen[1] + TileMap.tileHalfHeight / 2) {
                        if (step > 0) {
                            targetX = s.mapX + s.stepSize;
                        } else {
                            targetX = s.mapX - s.stepSize;
                        }
                        targetY = s.mapY + s.stepSize / 2;
                        s.mapY = s.mapY + s.stepSize / 2;
                    } else {
                        if (s.mapY >= screen[1] + TileMap.tileHalfHeight / 2) {
                            return;
                        }
                        if (step > 0) {
                            targetX = s.mapX + s.stepSize;
                        } else {
                            targetX = s.mapX - s.stepSize;
                        }
                        targetY = s.mapY - s.stepSize / 2;
                        s.mapY = s.mapY - s.stepSize / 2;
                    }
                }
            } else if (step > 0) {
                targetX = s.mapX + s.stepSize;
            } else {
                targetX = s.mapX - s.stepSize;
            }
        }
        s.mapX = s.mapX + step;
    }

    /**
     * Applies one frame of keypad input to s. Keys -1..-4 set direction 1..4 and start a new step when
     * the last one has landed. -6 triggers an action. Any other key only continues the current
     * step.
     */
    static void handleCommand(int key, UnitState s, TileMap map) {
        if ((s.statusFlags & 1024) != 1024 && (s.statusFlags & 512) != 512 && (s.statusFlags & 4) != 4) {
            switch (key) {
                // This leaves blinking first (event 85), drops the queued path and marks an attack
                // pending. skillId values of 100 and up go to queueSkillChain, lower ones to
                // tryPerformAction.
                case -6: {
                    if (s.blinking) {
                        s.blinking = false;
                        MainCanvas.postEvent(null, 85);
                    }
                    s.path.removeAllElements();
                    ActorManager.attackPending = true;
                    if (s.skillId >= 100) {
                        ActionBarManager.queueSkillChain(s.skillId);
                        break;
                    }
                    ActionBarManager.tryPerformAction(s.skillId);
                    break;
                }
                // This runs for every other key value. With a queued path, updateActor owns the
                // movement, so nothing steps here.
                default: {
                    if (!s.path.isEmpty()) {
                        break;
                    }
                    // When already aligned on one axis the one-axis step is used. Otherwise the
                    // diagonal half-speed-y step is used.
                    if (s.mapX == ActorManager.targetX || s.mapY == ActorManager.targetY) {
                        ActorManager.stepTowardTarget(s);
                    } else {
                        ActorManager.stepTowardTargetSlow(s);
                    }
                    if (!ActorManager.isAtTarget(s)) {
                        break;
                    }
                    ActorManager.updateAnimFrame(s);
                    break;
                }
                case -4: {
                    if (ActorManager.isAtTarget(s)) {
                        if (s.blinking) {
                            s.animFrame = 1;
                        } else {
                            s.animFrame = 2;
                        }
                        s.horizontalDirection = 4;
                        s.direction = 4;
                        ActorManager.stepHorizontally(map, s);
                        break;
                    }
                    if (s.mapX == ActorManager.targetX || s.mapY == ActorManager.targetY) {
                        ActorManager.stepTowardTarget(s);
                    } else {
                        ActorManager.stepTowardTargetSlow(s);
                    }
                    break;
                }
                case -3: {
                    if (ActorManager.isAtTarget(s)) {
                        if (s.blinking) {
                            s.animFrame = 1;
                        } else {
                            s.animFrame = 2;
                        }
                        s.horizontalDirection = 3;
                        s.direction = 3;
                        ActorManager.stepHorizontally(map, s);
                        break;
                    }
                    if (s.mapX == ActorManager.targetX || s.mapY == ActorManager.targetY) {
                        ActorManager.stepTowardTarget(s);
                    } else {
                        ActorManager.stepTowardTargetSlow(s);
                    }
                    break;
                }
                case -2: {
                    if (ActorManager.isAtTarget(s)) {
                        if (s.blinking) {
                            s.animFrame = 1;
                        } else {
                            s.animFrame = 0;
                        }
                        s.direction = 2;
                        ActorManager.stepVertically(map, s);
                        break;
                    }
                    if (s.mapX == ActorManager.targetX || s.mapY == ActorManager.targetY) {
                        ActorManager.stepTowardTarget(s);
                    } else {
                        ActorManager.stepTowardTargetSlow(s);
                    }
                    break;
                }
                case -1: {
                    if (ActorManager.isAtTarget(s)) {
                        s.animFrame = 1;
                        s.direction = 1;
                        ActorManager.stepVertically(map, s);
                        break;
                    }
                    if (s.mapX == ActorManager.targetX || s.mapY == ActorManager.targetY) {
                        ActorManager.stepTowardTarget(s);
                    } else {
                        ActorManager.stepTowardTargetSlow(s);
                    }
                }
            }
            // stepSize is only reset once isAtTarget holds, so a step keeps the speed it started with:
            // 8 while the player is blinking, 6 otherwise.
            if (ActorManager.isAtTarget(s)) {
                if (Role.playerState.blinking) {
                    s.stepSize = 8;
                } else {
                    s.stepSize = 6;
                }
            }
            // Cell fields are rederived from pixels after every move, so cellRow, cellCol and currentCell
            // match mapX/mapY.
            ActorManager.setPixelPos(s, s.mapX, s.mapY, s.direction, map);
            return;
        }
        ActorManager.updateAnimFrame(s);
        ActorManager.setPixelPos(s, s.mapX, s.mapY, s.direction, MainCanvas.currentMap);
    }

    /**
     * Moves and refreshes all actors and returns the indices of the visible actors in drawing order.
     */
    static int[] updateAllActors(UnitState player, TileMap map, Vector entries, Vector records) {
        int index;

        // swap in the new actor list; the old one tells which actors are new
        if (ActorManager.actorsChanged) {
            // After the swap, nextActors and currentActors are the same Vector, and previousActors
            // holds the list from before. contains() below compares against that older list.
            ActorManager.previousActors = ActorManager.nextActors;
            ActorManager.nextActors = ActorManager.currentActors;
        }

        ActorManager.visibleActors.removeAllElements();

        index = 0;
        while (index < ActorManager.nextActors.size()) {
            UnitState actor = (UnitState) ActorManager.nextActors.elementAt(index);
            // if the actor vector has changed, re-initialize the states of new units
            if (ActorManager.actorsChanged) {
                if (!ActorManager.previousActors.contains(actor)) {
                    Role role = Role.getOrCreateRole(actor.id);
                    // currentHp holds the current value and maxHp the highest seen, as
                    // applyActorUpdate keeps it. A new actor therefore starts at its highest value
                    // with all status bits cleared.
                    role.currentHp = role.maxHp;
                    role.currentMp = role.maxMp;
                    actor.hp = role.currentHp;
                    actor.statusFlags = 0;
                    actor.attackedPlayer = false;
                    role.statusFlags = actor.statusFlags;
                    ActorManager.updateEffects(actor);
                    ActorManager.updateAnimFrame(actor);
                    ActorManager.setGridPos(actor, actor.reportedRow, actor.reportedCol, actor.direction, MainCanvas.currentMap);
                }
            }
            updateVisibility(actor);
            // only actors without a pending path are re-positioned here
            if (actor.path.isEmpty()) {
                int[] home = MainCanvas.currentMap.gridToScreen(actor.reportedRow, actor.reportedCol);
                // off screen: snap to the home cell, on screen: walk there
                if (!UiUtil.rectsIntersect(actor.mapX, actor.mapY, 32, 48, UiUtil.scrollX, UiUtil.scrollY, UiUtil.screenWidth, UiUtil.screenHeight)
                        && !UiUtil.rectsIntersect(home[0], home[1], 32, 48, UiUtil.scrollX, UiUtil.scrollY, UiUtil.screenWidth, UiUtil.screenHeight)) {
                    // An actor with ready set goes home only when teamLeader is set or following is
                    // not.
                    if (!actor.ready || actor.ready && (actor.teamLeader || !actor.following)) {
                        updateAnimFrame(actor);
                        setGridPos(actor, actor.reportedRow, actor.reportedCol, actor.direction, MainCanvas.currentMap);
                    }
                } else if (!actor.ready || actor.ready && (actor.teamLeader || !actor.following)) {
                    Collision.planPath(actor.cellRow, actor.cellCol, actor.reportedRow, actor.reportedCol, actor.path);
                    // If no path was found for a kind 0 actor away from its home cell, it is
                    // placed there directly.
                    if (actor.kind == 0 && (actor.cellRow != actor.reportedRow || actor.cellCol != actor.reportedCol) && actor.path.isEmpty()) {
                        setGridPos(actor, actor.reportedRow, actor.reportedCol, actor.direction, MainCanvas.currentMap);
                    }
                }
            }
            updateActor(actor, map);
            index++;
        }
        if (ActorManager.actorsChanged) {
            ActorManager.previousActors.removeAllElements();
            ActorManager.actorsChanged = false;
        }

        UnitState selected;
        // A selected kind 0 actor that left the screen is deselected. attackPending is only
        // cleared while auto battle is off.
        if ((selected = Role.playerState.target) != null && selected.kind == 0 && ActorManager.visibleActors.indexOf(selected) == -1) {
            selected.targeted = false;
            Role.playerState.target = null;
            if (!ActorManager.autoBattle) {
                ActorManager.attackPending = false;
            }
        }

        index = 0;
        while (index < records.size()) {
            StateRecord record;
            if (!(record = (StateRecord) records.elementAt(index)).dirty) {
                // A record whose target is a kind 0 actor no longer in the list loses that
                // target.
                if (record.target.target != null && record.target.target.kind == 0 && ActorManager.nextActors.indexOf(record.target.target) == -1) {
                    record.target.target = null;
                }
                ActorManager.updateActor(record.target, map);
                // An off-screen record with statusFlags bit 4 becomes dirty and is skipped from then
                // on.
                if (!updateVisibility(record.target) && (record.target.statusFlags & 4) == 4) {
                    record.dirty = true;
                }
            }
            index++;
        }

        if (entries != null) {
            index = 0;
            while (index < entries.size()) {
                updateVisibility(((CommandEntry) entries.elementAt(index)).sessionState);
                index++;
            }
        }

        updateVisibility(player);

        // The player keeps a target only while that target is marked targeted.
        if (player.target != null && !player.target.targeted) {
            player.target = null;
        }

        Vector visible = ActorManager.visibleActors;
        int count = visible.size();
        int[][] order = new int[count][3];
        index = 0;
        while (index < count) {
            UnitState actor = (UnitState) visible.elementAt(index);
            order[index][0] = index;
            order[index][1] = actor.currentCell;
            order[index][2] = actor.mapY;
            index++;
        }

        // This is an exchange sort on cell index (currentCell), then on y (mapY), both ascending. For
        // (65,100) and (60,120), the cell-60 actor comes first; for (65,100) and (65,90), y 90
        // comes first. Exact ties are swapped as well, so their order is not kept.
        int length = order.length;
        index = 0;
        while (index < length - 1) {
            int other = index + 1;
            while (other < length) {
                if (order[index][1] >= order[other][1] && (order[index][1] != order[other][1]
                        || order[index][2] >= order[other][2] && (order[index][2] != order[other][2] || order[index][1] >= order[other][1]))) {
                    int[] swap = order[index];
                    order[index] = order[other];
                    order[other] = swap;
                }
                other++;
            }
            index++;
        }

        // The result holds indices into visibleActors, not actors.
        int[] result = new int[length];
        index = 0;
        while (index < length) {
            result[index] = order[index][0];
            index++;
        }

        return result;
    }

    /**
     * Returns true and adds s to visibleActors when its 32×48 box at (mapX, mapY) meets the
     * screen minus its bottom 32 pixels. Off screen, all queues are emptied so nothing replays
     * when the actor returns. The last pending event's status is applied to statusFlags before the
     * events are dropped.
     */
    static boolean updateVisibility(UnitState s) {
        if (UiUtil.rectsIntersect(s.mapX, s.mapY, 32, 48, UiUtil.scrollX, UiUtil.scrollY, UiUtil.screenWidth, UiUtil.screenHeight - 32)) {
            if (s.kind == 2) {
                CommandEntry entry;
                if ((entry = TileMap.findMapObject(s.id)) != null) {
                    entry.buildActions();
                }
            } else if (s.kind == 1) {
                updateAiState(MainCanvas.currentMap, s);
            }
            ActorManager.visibleActors.addElement(s);
            // Only the player's current target stays targeted while visible.
            if (s != Role.playerState.target) {
                s.targeted = false;
            }
            return true;
        }
        if (s.kind == 1 && s.target != null) {
            // A kind 1 actor keeps running its AI off screen while its target stays within 7
            // cells of homeCol/homeRow on both axes.
            if (UiUtil.absValue(s.target.cellCol - s.homeCol) <= 7 && UiUtil.absValue(s.target.cellRow - s.homeRow) <= 7) {
                updateAiState(MainCanvas.currentMap, s);
            } else {
                s.target = null;
            }
        }
        if (s.events != null && !s.events.isEmpty()) {
            Object[] last = (Object[]) s.events.lastElement();
            // Event data is [amount, status, kind, recordIndex], so index 1 is the status.
            s.statusFlags = (short) ((int[]) last[1])[1];
        }
        s.queuedActions.removeAllElements();
        s.actionAnims.removeAllElements();
        s.effects.removeAllElements();
        s.hitAnims.removeAllElements();
        s.animations.removeAllElements();
        s.damageNumbers.removeAllElements();
        s.events.removeAllElements();
        s.targeted = false;

        return false;
    }

    /**
     * Advances s one frame along its queued path. path holds linear cell indices as Integer.
     */
    static void updateActor(UnitState s, TileMap map) {
        try {
            // With statusFlags bit 4, 512 or 1024 set, the path is dropped and only the frame and
            // cell are refreshed.
            if ((s.statusFlags & 1024) == 1024 || (s.statusFlags & 512) == 512 || (s.statusFlags & 4) == 4) {
                if (!s.path.isEmpty()) {
                    s.path.removeAllElements();
                }
                ActorManager.updateAnimFrame(s);
                ActorManager.setPixelPos(s, s.mapX, s.mapY, s.direction, MainCanvas.currentMap);
                return;
            }
            if (s.path != null && !s.path.isEmpty()) {
                int nextCell = ((Integer) s.path.elementAt(0)).intValue();
                s.currentCell = (short) nextCell;
                int[] tile;
                (tile = map.tileToScreen(nextCell))[1] = tile[1] + TileMap.tileHalfHeight / 2;
                // The player's current waypoint is also published as targetX/targetY.
                if (s.kind == 3) {
                    ActorManager.targetX = tile[0];
                    ActorManager.targetY = tile[1];
                }
                // While x is still stepSize or more away, y moves at half speed. With stepSize 6 and x 20
                // away, yStep is 3.
                int yStep = s.stepSize;
                if (UiUtil.absValue(s.mapX - tile[0]) >= s.stepSize) {
                    yStep = s.stepSize / 2;
                }
                if (tile[0] <= s.mapX || UiUtil.absValue(s.mapX - tile[0]) < s.stepSize) {
                    if (tile[0] >= s.mapX || UiUtil.absValue(s.mapX - tile[0]) < s.stepSize) {
                        s.mapX = tile[0];
                    } else {
                        s.horizontalDirection = 3;
                        s.direction = 3;
                        if (s.kind == 1) {
                            s.animFrame = 5;
                        } else if (s.blinking) {
                            s.animFrame = 1;
                        } else {
                            s.animFrame = 2;
                        }
                        s.mapX = s.mapX - s.stepSize;
                    }
                } else {
                    s.horizontalDirection = 4;
                    s.direction = 4;
                    if (s.kind == 1) {
                        s.animFrame = 5;
                    } else if (s.blinking) {
                        s.animFrame = 1;
                    } else {
                        s.animFrame = 2;
                    }
                    s.mapX = s.mapX + s.stepSize;
                }
                if (tile[1] <= s.mapY || UiUtil.absValue(s.mapY - tile[1]) < yStep) {
                    if (tile[1] >= s.mapY || UiUtil.absValue(s.mapY - tile[1]) < yStep) {
                        s.mapY = tile[1];
                    } else {
                        // direction and mode follow the y direction only once x is close (yStep ==
                        // stepSize), so diagonal moves keep the horizontal pose.
                        if (yStep == s.stepSize) {
                            s.direction = 1;
                            if (s.kind == 1) {
                                s.animFrame = 4;
                            } else if (s.blinking) {
                                s.animFrame = 1;
                            } else {
                                s.animFrame = 1;
                            }
                        }
                        s.mapY = s.mapY - yStep;
                    }
                } else {
                    if (yStep == s.stepSize) {
                        s.direction = 2;
                        if (s.kind == 1) {
                            s.animFrame = 3;
                        } else if (s.blinking) {
                            s.animFrame = 1;
                        } else {
                            s.animFrame = 0;
                        }
                    }
                    s.mapY = s.mapY + yStep;
                }
                // A waypoint counts as reached when both axes are within their step size, and it
                // is then popped.
                if (UiUtil.absValue(s.mapX - tile[0]) < s.stepSize && UiUtil.absValue(s.mapY - tile[1]) < yStep) {
                    s.path.removeElementAt(0);
                    if (s.path.isEmpty()) {
                        s.pathStep = 0;
                        ActorManager.updateAnimFrame(s);
                        // after walking, face and select a map object standing close by
                        if (s.kind == 3 && GameAssets.loaded) {
                            int i = 0;
                            while (i < map.mapObjects.size()) {
                                CommandEntry entry = (CommandEntry) MainCanvas.currentMap.mapObjects.elementAt(i);
                                s.cellRow = (byte) map.toCellRow(s.mapX, s.mapY);
                                s.cellCol = (byte) map.toCellCol(s.mapX, s.mapY);
                                if (UiUtil.absValue(entry.col - s.cellCol) > 2 || UiUtil.absValue(entry.row - s.cellRow) > 2) {
                                    ++i;
                                    continue;
                                }
                                s.direction = 1;
                                if (s.target != null) {
                                    s.target.targeted = false;
                                }
                                entry.sessionState.targeted = true;
                                s.target = entry.sessionState;
                                ActorManager.updateAnimFrame(s);
                                break;
                            }
                            GameAssets.loaded = false;
                        }
                    }
                }
                ActorManager.setPixelPos(s, s.mapX, s.mapY, s.direction, map);
            }
            if (!s.path.isEmpty() || s.kind != 3 || Collision.pendingTile < 0) {
                return;
            }
            // Row and column come from the linear index in the same layout setGridPos uses.
            byte row = (byte) (Collision.pendingTile / map.mapWidth);
            byte col = (byte) (Collision.pendingTile % map.mapWidth);
            // A pending tile more than one row or column away gets a path. A closer one is simply
            // cleared.
            if (UiUtil.absValue(s.cellRow - row) > 1 || UiUtil.absValue(s.cellCol - col) > 1) {
                Collision.planPathTo(s.currentCell, Collision.pendingTile, s.path);
                return;
            }
            Collision.pendingTile = -1;
        } catch (Exception ignored) {
        }
    }

    /**
     * State machine on aiType. 0 idles or wanders. 1 picks a cell next to the target. 2 follows
     * the target. 3 walks back to homeCell.
     */
    private static void updateAiState(TileMap map, UnitState s) {
        switch (s.aiType) {
            case 0: {
                if (s.target != null) {
                    s.aiType = 1;
                    // stepSize is 4 while engaged and goes back to 2 once home.
                    s.stepSize = 4;
                    s.idleFrames = 0;
                    s.path.removeAllElements();
                    return;
                }
                // while idle, subState is the step: 0 plans a path home, 1 plans a wander, 2
                // waits for the path, 3 counts idle frames.
                switch (s.subState) {
                    case 0: {
                        ActorManager.updateAnimFrame(s);
                        Collision.planPathTo(s.currentCell, s.homeCell, s.path);
                        s.subState = 3;
                        return;
                    }
                    case 1: {
                        if (s.ready) {
                            // The wander goal is offset from (homeCol, homeRow) by
                            // randomInt(jitterX/jitterY).
                            int wanderX = s.homeCol + UiUtil.randomInt(ActorManager.jitterX);
                            int wanderY = s.homeRow + UiUtil.randomInt(ActorManager.jitterY);
                            Collision.planPathFrom(wanderY, wanderX, s.cellRow, s.cellCol, s.path);
                        }
                        s.subState = 2;
                        return;
                    }
                    case 2: {
                        if (s.path != null && !s.path.isEmpty()) {
                            return;
                        }
                        // >> 3 turns 0..7 into 0 and 8..15 into 1, so results in that range pick
                        // sub-state 0 or 1.
                        s.subState = (byte) (UiUtil.randomAbsMod14(14) >> 3);
                        return;
                    }
                    case 3: {
                        if (s.path.isEmpty()) {
                            // Only frames without a path count. After 20 of them a new sub-state
                            // is drawn.
                            ++s.idleFrames;
                        }
                        if (s.idleFrames == 20) {
                            s.idleFrames = 0;
                            s.subState = (byte) (UiUtil.randomAbsMod14(14) >> 3);
                            return;
                        }
                        return;
                    }
                    default: {
                        s.subState = 0;
                        return;
                    }
                }
            }
            case 1: {
                if (s.target != null) {
                    // pick a cell around the target depending on the relative position and id
                    s.approachSlot = s.id % 3;
                    if (s.mapX < s.target.mapX) {
                        if (s.mapY < s.target.mapY) {
                            if (s.approachSlot == 0) {
                                s.approachSlot = 0;
                            } else if (s.approachSlot == 1) {
                                s.approachSlot = 4;
                            } else {
                                s.approachSlot = 2;
                            }
                        } else if (s.approachSlot == 0) {
                            s.approachSlot = 1;
                        } else if (s.approachSlot == 1) {
                            s.approachSlot = 5;
                        } else {
                            s.approachSlot = 2;
                        }
                    } else if (s.mapY < s.target.mapY) {
                        if (s.approachSlot == 0) {
                            s.approachSlot = 0;
                        } else if (s.approachSlot == 1) {
                            s.approachSlot = 7;
                        } else {
                            s.approachSlot = 3;
                        }
                    } else if (s.approachSlot == 0) {
                        s.approachSlot = 1;
                    } else if (s.approachSlot == 1) {
                        s.approachSlot = 6;
                    } else {
                        s.approachSlot = 3;
                    }

                    int startCell = s.currentCell;
                    short targetCell;
                    int edgeCell;
                    int goalCell;
                    // A negative result from findEdgeCell falls back to fallbackCell.
                    if ((edgeCell = Collision.findEdgeCell(targetCell = map.cellIndex(s.target.mapX, s.target.mapY), s.approachSlot % 8)) < 0) {
                        goalCell = Collision.fallbackCell(targetCell);
                    } else {
                        goalCell = edgeCell;
                    }

                    // A path is planned only when more than half a tile away on some axis. The
                    // state moves to 2 either way.
                    if (UiUtil.absValue(s.mapX - s.target.mapX) > TileMap.tileHalfWidth
                            || UiUtil.absValue(s.mapY - s.target.mapY) > TileMap.tileHalfHeight) {
                        Collision.planPathTo(startCell, goalCell, s.path);
                    }
                }
                s.aiType = 2;
                return;
            }
            case 2:
                // The bounds match updateVisibility: the target is dropped beyond 7 cells from
                // home on either axis.
                if (s.target != null && (UiUtil.absValue(s.target.cellCol - s.homeCol) > 7 || UiUtil.absValue(s.target.cellRow - s.homeRow) > 7)) {
                    s.target = null;
                }
                if (s.target != null) {
                    if (s.path.isEmpty()) {
                        s.aiType = 1;
                    }
                    // Within half a tile on both axes, the actor stops and state 1 plans again.
                    if (!(UiUtil.absValue(s.mapX - s.target.mapX) <= TileMap.tileHalfWidth && UiUtil.absValue(s.mapY - s.target.mapY) <= TileMap.tileHalfHeight)) {
                        break;
                    }
                    s.path.removeAllElements();
                    ActorManager.updateAnimFrame(s);
                    s.aiType = 1;
                    return;
                }
                Collision.planPathTo(s.currentCell, s.homeCell, s.path);
                s.aiType = 3;
                return;
            case 3:
                // On reaching home the actor resets. The NPC record is reset too, unless statusFlags
                // bit 4 is set.
                if (s.path.isEmpty()) {
                    s.aiType = 0;
                    s.stepSize = 2;
                    if (4 != (s.statusFlags & 4)) {
                        TileMap.findNpc(s.id).resetState(map);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves s toward a reported position by tileHalfWidth/4 per axis per call. With tileHalfWidth
     * 32 that is 8 pixels, and a remainder of 8 or less snaps. A jump beyond a screen width or
     * height teleports and copies selectedPlayer's direction, when one is selected.
     */
    static void approachPosition(UnitState s, int x, int y, TileMap map) {
        int oldX = s.mapX;
        int oldY = s.mapY;
        int quarterTile = TileMap.tileHalfWidth / 2;
        if (UiUtil.absValue(x - oldX) > UiUtil.screenWidth || UiUtil.absValue(y - oldY) > UiUtil.screenHeight) {
            s.mapX = x;
            s.mapY = y;
            if (MainCanvas.selectedPlayer != null) {
                s.direction = MainCanvas.selectedPlayer.direction;
            }
            if (s == Role.playerState) {
                UiUtil.updateCamera(s.mapX, s.mapY, MainCanvas.currentMap);
                TileMap.scrollX = -1;
                TileMap.scrollY = -1;
            }
            return;
        }
        int signX = 0;
        if (x - oldX > 0) {
            signX = 1;
        } else if (x - oldX < 0) {
            signX = -1;
        }
        int signY = 0;
        if (y - oldY > 0) {
            signY = 1;
        } else if (y - oldY < 0) {
            signY = -1;
        }
        if (UiUtil.absValue(x - oldX) > 0) {
            if (UiUtil.absValue(x - oldX) > quarterTile / 2) {
                s.mapX = s.mapX + signX * quarterTile / 2;
            } else {
                s.mapX = x;
            }
        }
        if (UiUtil.absValue(y - oldY) > 0) {
            if (UiUtil.absValue(y - oldY) > quarterTile / 2) {
                s.mapY = s.mapY + signY * quarterTile / 2;
            } else {
                s.mapY = y;
            }
        }
        // Horizontal movement decides the pose over vertical.
        if (signX == 0) {
            if (signY > 0) {
                s.direction = 2;
                if (s.blinking) {
                    s.animFrame = 1;
                } else {
                    s.animFrame = 0;
                }
            } else if (signY < 0) {
                s.direction = 1;
                if (s.blinking) {
                    s.animFrame = 1;
                } else {
                    s.animFrame = 1;
                }
            }
        } else if (signX > 0) {
            s.direction = 4;
            s.horizontalDirection = 4;
            if (s.blinking) {
                s.animFrame = 1;
            } else {
                s.animFrame = 2;
            }
        } else if (signX < 0) {
            s.direction = 3;
            s.horizontalDirection = 3;
            if (s.blinking) {
                s.animFrame = 1;
            } else {
                s.animFrame = 2;
            }
        }
        // When standing still, the actor copies the selected player's direction once that player has
        // no path or animation.
        if (signX == 0 && signY == 0 && MainCanvas.selectedPlayer != null && MainCanvas.selectedPlayer.path.isEmpty() && s.actionAnims.isEmpty() && s.animations.isEmpty()) {
            s.direction = MainCanvas.selectedPlayer.direction;
            ActorManager.updateAnimFrame(s);
        }
        ActorManager.setPixelPos(s, s.mapX, s.mapY, s.direction, map);
        UiUtil.updateCamera(Role.playerState.mapX, Role.playerState.mapY, map);
    }

    /**
     * Damage is role.currentHp - hp, old minus new: 300 to 250 gives 50. This must run before
     * currentHp is overwritten below. recordIndex is the unit's place in the update: 0 is the acting
     * unit (attackerId, attackerType), the others are the units it hits.
     */
    static void applyActorUpdate(Role role, int skill, int hp, int speed, int status, int recordIndex, int attackerId, int attackerType, boolean alert) {
        UnitState actor;
        if ((actor = ActorManager.getActorById(role.roleId)) == null) {
            return;
        }
        ActorManager.queueEvent(actor, skill, recordIndex, role.currentHp - hp);
        // Numbers are queued only for hits by the local player (attackerType 0) or hits on the
        // player.
        if (attackerType == 0 && attackerId == MainCanvas.localPlayer.roleId || actor == Role.playerState) {
            if (recordIndex != 0) {
                if (role.currentHp - hp != 0) {
                    actor.events.addElement(new Object[]{role, new int[]{role.currentHp - hp, status, actor.kind, recordIndex}});
                } else if ((status & 2) == 2) {
                    actor.damageNumbers.addElement(new int[3]);
                }
            } else if (recordIndex == 0 && role.currentHp - hp != 0) {
                actor.events.addElement(new Object[]{role, new int[]{role.currentHp - hp, status, actor.kind, recordIndex}});
            }
        }
        // Attackers are tracked only for skills with skillTargets 2.
        if (skill >= 0 && ProtocolTables.skillTargets[skill] == 2) {
            if (alert && attackerType == 0 && (attackerId == MainCanvas.localPlayer.roleId || MainCanvas.selectedPlayer != null && attackerId == MainCanvas.selectedPlayer.id)) {
                if (actor != Role.playerState && actor != MainCanvas.selectedPlayer && !ActorManager.recentAttackers.contains(actor)) {
                    // The list is capped at 10, dropping the oldest.
                    if (ActorManager.recentAttackers.size() > 9) {
                        ActorManager.recentAttackers.removeElementAt(0);
                    }
                    ActorManager.recentAttackers.addElement(actor);
                }
            } else if (alert && recordIndex == 0 && !ActorManager.recentAttackers.contains(actor)) {
                if (ActorManager.recentAttackers.size() > 9) {
                    ActorManager.recentAttackers.removeElementAt(0);
                }
                ActorManager.recentAttackers.addElement(actor);
                // attackedPlayer makes the notice show once per actor. Actors with hasLeaderMark get
                // none.
                if (!actor.hasLeaderMark && !actor.attackedPlayer) {
                    actor.attackedPlayer = true;
                    MainCanvas.noticeBar.appendLine(role.roleName + " \u6b63\u5728\u653b\u51fb\u4f60\uff01", 16711680);
                    UiUtil.setChannelText(role.roleName + " \u6b63\u5728\u653b\u51fb\u4f60\uff01", 16777215, GameAssets.systemTab);
                }
            }
        }
        if (hp == 0) {
            ActorManager.recentAttackers.removeElement(actor);
        }
        role.currentMp = speed;
        role.currentHp = hp;
        role.statusFlags = status;
        actor.statusFlags = status;
        updateEffects(actor);
        // maxHp keeps the highest value seen.
        if (role.maxHp < role.currentHp) {
            role.maxHp = role.currentHp;
        }
        actor.hp = role.currentHp;
    }

    /**
     * Same as applyActorUpdate, but the old value comes from sessionState.hp and there is no
     * skillTargets check.
     */
    static void applyNpcUpdate(CommandEntry npc, int skill, int hp, int status, int recordIndex, int attackerId, int attackerType, boolean alert) {
        ActorManager.queueEvent(npc.sessionState, skill, recordIndex, npc.sessionState.hp - hp);
        if (attackerType == 0 && attackerId == MainCanvas.localPlayer.roleId && recordIndex != 0) {
            if (npc.sessionState.hp - hp != 0) {
                npc.sessionState.events.addElement(new Object[]{npc, new int[]{npc.sessionState.hp - hp, status, npc.sessionState.kind, recordIndex}});
            } else if ((status & 2) == 2) {
                npc.sessionState.damageNumbers.addElement(new int[3]);
            }
        }
        if (alert && attackerType == 0 && (attackerId == MainCanvas.localPlayer.roleId || MainCanvas.selectedPlayer != null && attackerId == MainCanvas.selectedPlayer.id)) {
            if (!ActorManager.recentAttackers.contains(npc.sessionState)) {
                if (ActorManager.recentAttackers.size() > 9) {
                    ActorManager.recentAttackers.removeElementAt(0);
                }
                ActorManager.recentAttackers.addElement(npc.sessionState);
            }
        } else if (alert && recordIndex == 0 && !ActorManager.recentAttackers.contains(npc.sessionState)) {
            if (ActorManager.recentAttackers.size() > 9) {
                ActorManager.recentAttackers.removeElementAt(0);
            }
            ActorManager.recentAttackers.addElement(npc.sessionState);
        }
        if (hp == 0) {
            ActorManager.recentAttackers.removeElement(npc.sessionState);
        }
        npc.sessionState.statusFlags = status;
        updateEffects(npc.sessionState);
        npc.sessionState.hp = hp;
    }

    static void applyMonsterUpdate(StateRecord monster, int skill, int hp, int status, int recordIndex, int attackerId, int attackerType, boolean alert) {
        // Skill -2 revives the monster. The status is forced to 0, the record is no longer dirty,
        // and an actionAnims record replaces the usual event.
        if (skill == -2) {
            monster.target.deathFrames = 0;
            status = 0;
            monster.dirty = false;
            ProtocolTables.addEffect(monster.target.actionAnims, ProtocolTables.anim30_2, (byte) 0, (byte) 0, (byte) 0);
        } else {
            ActorManager.queueEvent(monster.target, skill, recordIndex, monster.target.hp - hp);
        }
        if (attackerType == 0 && attackerId == MainCanvas.localPlayer.roleId && recordIndex != 0) {
            if (monster.target.hp - hp != 0) {
                monster.target.events.addElement(new Object[]{monster, new int[]{monster.target.hp - hp, status, monster.target.kind, recordIndex}});
            } else if ((status & 2) == 2) {
                monster.target.damageNumbers.addElement(new int[3]);
            }
        }
        if (alert && attackerType == 0 && (attackerId == MainCanvas.localPlayer.roleId || MainCanvas.selectedPlayer != null && attackerId == MainCanvas.selectedPlayer.id)) {
            if (!ActorManager.recentAttackers.contains(monster.target)) {
                if (ActorManager.recentAttackers.size() > 9) {
                    ActorManager.recentAttackers.removeElementAt(0);
                }
                ActorManager.recentAttackers.addElement(monster.target);
            }
        } else if (alert && recordIndex == 0 && !ActorManager.recentAttackers.contains(monster.target)) {
            if (ActorManager.recentAttackers.size() > 9) {
                ActorManager.recentAttackers.removeElementAt(0);
            }
            ActorManager.recentAttackers.addElement(monster.target);
        }
        if (hp == 0) {
            ActorManager.recentAttackers.removeElement(monster.target);
        }
        monster.target.statusFlags = status;
        updateEffects(monster.target);
        monster.target.hp = hp;
    }

    private static void queueEvent(UnitState s, int skill, int recordIndex, int damage) {
        // For record 0, the acting unit, the action is queued for non-player actors, and skill 81 is
        // queued for any actor without changing skillId.
        if (recordIndex == 0 && (s.kind != 3 || skill == 81)) {
            if (skill != 81) {
                s.skillId = skill;
            }
            if (skill >= 0) {
                // Stored as a byte, so only skills 0..127 come back unchanged.
                s.queuedActions.addElement(new Byte((byte) skill));
            }
        } else if (recordIndex != 0) {
            // For the other records, the units hit, flag 1 skills add their effect and positive
            // damage adds a hit animation.
            if (skill >= 0 && ProtocolTables.skillTargets[skill] == 1) {
                Object[] cell = ProtocolTables.skillTable[skill];
                byte[] effect = (byte[]) cell[0];
                s.effects.addElement(effect);
            }
            if (damage > 0) {
                ProtocolTables.addEffect(s.hitAnims, ProtocolTables.anim7_0, (byte) 0, (byte) 0, (byte) -1);
            }
        }
    }

    static UnitState getActorById(int id) {
        // The local player is never in actorMap and is answered from Role.playerState.
        if (id == MainCanvas.localPlayer.roleId) {
            return Role.playerState;
        }
        Object found;
        if ((found = ActorManager.actorMap.get(new Integer(id))) == null) {
            return null;
        }
        return (UnitState) found;
    }
}
