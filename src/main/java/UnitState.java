/*
 * Mutable state of one unit on the map: grid cell, pixel position, direction, team flags, hp,
 * animation counters, and Vectors of queued actions, animations, effects and events. The instance
 * initializer gives every constructor the same defaults. equals compares id only.
 */
import java.util.Vector;

public final class UnitState {

    public int id;
    public byte monsterType;
    public byte cellRow;
    public byte cellCol;
    public byte reportedRow;
    public byte reportedCol;
    public byte horizontalDirection;
    public int approachSlot;
    public int pathStep;
    public byte aiType;
    public int currentCell;

    boolean inTeam;
    boolean teamLeader;
    boolean hasShield;
    boolean following;
    /**
     * An opcode 14 update in Role sets this to false on the local player's state.
     */
    boolean dead;
    boolean firstLeaderMark;
    boolean hasLeaderMark;
    boolean attackedPlayer;
    /**
     * Role's opcode 14 handler copies the role's currentHp here.
     */
    int hp;
    int maxHp;
    /**
     * Role's opcode 14 handler copies the role's status flags here and then calls
     * ActorManager.updateEffects.
     */
    int statusFlags;
    byte kind;
    String name;
    byte atkType;
    int homeCell;
    int homeRow;
    int homeCol;
    byte stepSize; //该值默认为2
    byte stance;
    byte pose;
    byte frameRate; //该值默认为10
    byte layer;
    Vector path;

    public byte direction;
    public int mapX;
    public int mapY;
    byte animFrame;
    byte animStep;
    public byte idleFrames;
    UnitState target;
    Vector queuedActions;
    Vector actionAnims;
    Vector hitAnims;
    /**
     * Role adds the level-up animation here through ProtocolTables.addEffect when a level rises by
     * exactly one.
     */
    Vector effects;
    Vector animations;
    Vector damageNumbers;
    Vector events;

    boolean targeted;
    boolean blinking;
    byte skillIndex;
    boolean ready;
    /**
     * Set from the role's sex byte when the local player's opcode 6 reply arrives.
     */
    byte look;
    byte[] actionCodes;
    byte deathFrames;

    byte[][] statusAnims;
    int skillId;
    byte subState; // a monster's idle step, an NPC's quest mark
    int lastHp;
    int lastMp;

    {
        // Runs before every constructor body. It sets the defaults stepSize 2, frameRate 10, direction 2
        // and subState -1. The eight statusAnims rows stay null until filled.
        name = "";
        atkType = 0;
        stepSize = 2;
        frameRate = 10;
        path = new Vector();

        direction = 2;
        queuedActions = new Vector();
        actionAnims = new Vector();
        hitAnims = new Vector();
        effects = new Vector();
        animations = new Vector();
        damageNumbers = new Vector();
        events = new Vector();

        statusAnims = new byte[8][];
        skillId = 0;
        subState = -1;
    }

    public final boolean equals(Object compared) {
        if(this == compared) {
            return true;
        }

        if(compared instanceof UnitState) {
            // A new UnitState with only its id set to 5 equals the stored unit with id 5, so
            // indexOf and removeElement find it.
            return ((UnitState)compared).id == id;
        }

        return false;

    }
}
