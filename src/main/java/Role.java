/*
 * Role model for any player, plus static state for the local player. Per-role data arrives through
 * read. Opcode 6 is the detailed reply to the request that getEquipInfo sends. Opcode 7 is a batch
 * of nearby players, 12 a level change and 14 an hp, mp and status update. findRole checks the
 * local player and then roleById. getOrCreateRole and loadRole also search MainCanvas.playerList
 * and roleCache, so a role read once can be found again by id. write sends the roleId alone for
 * every opcode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

//角色类
public class Role implements PacketHandler {

    public static int currentExp;
    public static int nextLevelExp = 1;

    /**
     * The two-argument constructor replaces it with a new registered UnitState. Its look is set
     * from sex when the local player's opcode 6 reply arrives.
     */
    public static UnitState playerState = new UnitState();
    public static int heldDirection;
    public static int mailCount;
    public static String accountPassword = "";
    public static String accountName = "";
    public static byte mode;
    /**
     * One entry per equipment slot. It is filled only from opcode 6 replies for the local player.
     */
    public static Item[] wornItems = new Item[8];
    public static int money;

    public static int flashTimer;
    public static int energy;
    public String legionName = "";
    public static String guildName = "";
    public static int exp;
    public static int attackId;
    public static int rank;
    public static int hp;
    public static byte vipLevel;
    public static int attack;
    public static int defense;
    public static String mapName = "";
    public static String title = "";
    public static String signature = "";
    public static String motto = "";
    static int combatPower;
    public static int proficiency;
    public static int winCount;
    public static int loseCount;
    public static long lastLoginTime;
    public static short loginDays;
    public static String statusText = "?";
    public static int level;
    public static boolean lowHpWarning = true;
    public static int petStrength;
    public static int petToughness;
    public static int petStamina;
    public static int petAgility;
    public static int petTechnique;
    public static int petPotential;

    // -- player data --
    public int roleId = -1;
    public String roleName;
    public String comment;
    public byte faction;
    public byte sex;
    public byte race;
    public byte job;
    public byte camp;
    int statusFlags;
    public ItemData equipInfo;
    byte roleLevel;
    int maxHp;
    int currentHp;
    int maxMp;
    int currentMp;
    static int comboCount;

    static boolean skillType2Usable;
    static boolean skillType3Usable;
    static boolean skillType4Usable;
    static boolean comboActive;
    static boolean skillType6Usable;
    static boolean targetBelowThirdHp;
    static boolean targetBelowTwoThirdsHp;
    static boolean skillType9Usable;
    static boolean skillType10Usable;
    static boolean skillType11Usable;
    boolean selected;

    //已加载的玩家缓存
    static public Dispatcher roleCache = new Dispatcher(16);
    //id->玩家信息缓存
    static public Dispatcher roleById;
    /**
     * Battle counters. All six are set to zero when the local player's opcode 6 reply arrives.
     */
    static int battleHits;
    static int battleMisses;
    static int battleRounds;
    static int battleDamage;
    static int battleHeals;
    static int battleDeaths;

    static {
        // Keys are Integer role ids, as in every put and get in this class.
        roleById = new Dispatcher();
    }

    /**
     * A value of -1 in currentHp and currentMp marks them as unset. Opcode 7 fills them from maxHp
     * and maxMp.
     */
    Role() {
        this.roleName = "?";
        this.comment = "";
        this.sex = 0;
        this.race = 0;
        this.job = 0;
        this.camp = 0;
        this.maxHp = 1;
        this.currentHp = -1;
        this.maxMp = 1;
        this.currentMp = -1;
    }

    Role(int roleId, int faction) {
        this.roleName = "?";
        this.comment = "";
        this.sex = 0;
        this.race = 0;
        this.job = 0;
        this.camp = 0;
        this.maxHp = 1;
        this.currentHp = -1;
        this.maxMp = 1;
        this.currentMp = -1;
        this.roleId = roleId;
        // Besides the defaults, it replaces the static playerState with a fresh UnitState
        // registered with this roleId through ActorManager.setActorType.
        ActorManager.setActorType(playerState = new UnitState(), 3, roleId, 2);
    }

    public static Role findRole(int roleId) {
        // The local player is checked first, so it is found even without a roleById entry. A miss
        // in both places gives null.
        if(roleId == MainCanvas.localPlayer.roleId) {
            return MainCanvas.localPlayer;
        }

        Object cached;
        if((cached = roleById.get(new Integer(roleId))) == null) {
            return null;
        }
        return (Role)cached;
    }

    /**
     * Lookup order: findRole, then playerList (a hit is cached in roleById), then roleCache, else
     * a new Role. Roles from the last two branches get this id, are registered in roleById, and
     * get a null entry under the id in MainCanvas.roleRequests.
     */
    public static Role getOrCreateRole(int roleId) {
        Role role = null;
        if((role = findRole(roleId)) == null) {
            for(int i = 0; i < MainCanvas.playerList.size(); i++) {
                Role p;
                if((p = (Role)MainCanvas.playerList.elementAt(i)).roleId == roleId) {
                    roleById.put(new Integer(roleId), p);
                    return p;
                }
            }

            // role is always null here, because findRole has just returned null.
            if(role == null) {
                if((role = (Role)roleCache.get(new Integer(roleId))) == null) {
                    role = new Role();
                }
                role.roleId = roleId;
                roleById.put(new Integer(roleId), role);
                MainCanvas.roleRequests.put(new Integer(roleId), null);
            }
            return role;
        }
        return role;
    }

    /**
     * Only a roleCache miss can send a request. The role comes from findRole or is new, takes the
     * id, and getEquipInfo sends opcode 6 if it has no equipInfo. The opcode 6 reply stores the
     * role in roleCache, so a later call returns it without sending.
     */
    public static Role loadRole(int roleId) {
        Role p;
        // 缓存里还没有？
        if((p = (Role)roleCache.get(new Integer(roleId))) == null) {
            if((p = findRole(roleId)) == null) {
                p = new Role();
            }
            p.roleId = roleId;
            p.getEquipInfo();//向服务器请求角色信息
        }
        return p;
    }

    public final ItemData getEquipInfo() {
        // A non-null equipInfo marks the request as sent, so repeated calls send opcode 6 only
        // once per role.
        if(equipInfo == null) {
            equipInfo = new ItemData();
            //向服务器请求角色信息
            MainCanvas.gameSession.send(this, 6);
        }
        return equipInfo;
    }

    // -- serialization --

    public final void write(int opCode, DataOutputStream out) {
        try {
            // Every opcode writes only the roleId. Write errors are ignored.
            out.writeInt(roleId);
        } catch(Exception e) {
        }
    }

    public final void read(int opCode, DataInputStream in) {
        try {
            if(opCode == 6) {
                // This local id hides the field. An id of 0 or below, such as -1 for the local
                // player, leaves this.roleId unchanged.
                int roleId = in.readInt();
                roleName = MainCanvas.readString(in);
                if(roleId > 0) {
                    this.roleId = roleId;
                }
                comment = MainCanvas.readString(in);
                sex = in.readByte();
                faction = in.readByte();

                // The reply may arrive for a role that never called getEquipInfo, so the holder is
                // created here if needed.
                if(equipInfo == null) {
                    equipInfo = new ItemData();
                }
                equipInfo.profession = in.readByte();
                this.roleLevel = in.readByte();
                // Eight slot ids follow. They fill wornItems only for the local player, judged by
                // the packet's id rather than this.roleId.
                for(int i = 0; i < 8; i++) {
                    equipInfo.slotItemIds[i] = in.readInt();
                    Item item = Item.findById(equipInfo.slotItemIds[i]);

                    if(roleId == -1 //主角自己
                            || MainCanvas.localPlayer.roleId == roleId) {
                        wornItems[i] = item;
                    }
                }

                maxHp = in.readInt();
                currentHp = in.readInt();
                maxMp = in.readShort();
                currentMp = in.readShort();
                // Eleven attribute shorts follow the hp and mp values.
                for(int i = 0; i < 11; i++) {
                    equipInfo.attributes[i] = in.readShort();
                }
                equipInfo.label = MainCanvas.readString(in);
                // The role is cached under this.roleId after any update, so the next loadRole for
                // that id finds it.
                roleCache.put(new Integer(this.roleId), this);
                // A reply for the local player resets the battle counters and sets the look from
                // sex.
                if(roleId == -1) {
                    battleHits = 0;
                    battleMisses = 0;
                    battleRounds = 0;
                    battleDamage = 0;
                    battleHeals = 0;
                    battleDeaths = 0;
                    playerState.look = sex;
                    return;
                }
            } else {
                if(opCode == 7) {
                    // The player count is one unsigned byte. End of stream gives -1, which skips
                    // the loop.
                    int playerCount = in.read();
                    for(int i = 0; i < playerCount; i++) {
                        // A player not seen before is created and registered by getOrCreateRole,
                        // which also puts a null entry under its id in roleRequests.
                        Role p = getOrCreateRole(in.readInt());
                        p.roleName = MainCanvas.readString(in);
                        p.legionName = MainCanvas.readString(in);
                        p.comment = MainCanvas.readString(in);
                        p.sex = in.readByte();
                        p.roleLevel = in.readByte();
                        p.maxHp = in.readInt();
                        p.maxMp = in.readShort();
                        // On first sighting, the current values start equal to the max ones.
                        if(p.currentHp == -1) {
                            p.currentHp = p.maxHp;
                        }
                        if(p.currentMp == -1) {
                            p.currentMp = p.maxMp;
                        }
                    }
                } else {
                    if(opCode == 12) {
                        int roleId = in.readInt();
                        byte newLevel = in.readByte();
                        int newMaxHp = in.readInt();
                        int newMaxMp = in.readShort();

                        Role p;
                        // Ids that findRole does not know are skipped with no effect.
                        if((p = findRole(roleId)) != null) {
                            p.roleId = roleId;

                            UnitState character;
                            // The effect plays only when the level rises by exactly 1, for example 2
                            // to 3. A rise of 2 or any drop plays nothing.
                            if(newLevel - p.roleLevel == 1
                                    && (character = ActorManager.getActorById(roleId)) != null) {
                                ProtocolTables.addEffect(character.effects, ProtocolTables.anim9_0, (byte)0, (byte)0, (byte)-1);
                            }
                            p.roleLevel = newLevel;

                            // When maxHp equals currentHp, both move to the new value: 50/50 with
                            // 80 gives 80/80. Otherwise only maxHp changes: 30 of 50 with 80 gives
                            // 30 of 80. maxMp and currentMp follow the same rule.
                            if(p.maxHp == p.currentHp) {
                                p.currentHp = newMaxHp;
                                p.maxHp = newMaxHp;
                            } else {
                                p.maxHp = newMaxHp;
                            }

                            if(p.maxMp == p.currentMp) {
                                p.currentMp = newMaxMp;
                                p.maxMp = newMaxMp;
                            } else {
                                p.maxMp = newMaxMp;
                            }

                            return;
                        }
                        return;
                    }
                    if(opCode != 14) {
                        return;
                    }

                    int roleId = in.readInt();
                    int newHp = in.readInt();
                    int newMp = in.readShort();
                    int newStatusFlags = in.readInt();
                    Role p;

                    if((p = findRole(roleId)) == null) {
                        return;
                    }

                    // Any update for the local player clears the dead flag on the shared
                    // playerState.
                    if(roleId == MainCanvas.localPlayer.roleId) {
                        playerState.dead = false;
                    }
                    p.roleId = roleId;
                    // The packet's int goes to currentHp and its short to currentMp. The actor
                    // then gets hp from currentHp and its statusFlags from the role's.
                    p.currentHp = newHp;
                    p.currentMp = newMp;
                    p.statusFlags = newStatusFlags;

                    UnitState u;
                    // With no actor for this id, only the role's fields change.
                    if((u = ActorManager.getActorById(roleId)) != null) {
                        u.hp = p.currentHp;
                        u.statusFlags = p.statusFlags;
                        ActorManager.updateEffects(u);
                    }

                    // maxHp is raised to at least currentHp: a max of 20 with 35 current becomes 35.
                    if(p.maxHp < p.currentHp) {
                        p.maxHp = p.currentHp;
                        return;
                    }
                }
            }
            return;
        } catch(Exception e) {
            // Any read error leaves the fields already set and returns quietly.
            return;
        }
    }

}
