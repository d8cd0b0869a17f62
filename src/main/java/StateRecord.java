import java.io.DataInputStream;
import java.io.DataOutputStream;

final class StateRecord implements PacketHandler {
    static String[] labels;
    static byte[] buffer;
    short recordId;
    byte kind;
    byte mode;
    byte status;
    boolean active;
    int maxHp;
    byte col;
    byte row;
    boolean dirty;
    UnitState target;
    byte[] payload;
    /**
     * Creates a fresh UnitState each call, so resetState can only run after this has set target at
     * least once.
     */
    final void buildState(TileMap map) {
        target = new UnitState();
        ActorManager.setActorType(target, 1, recordId, mode);
        target.atkType = kind;
        target.maxHp = maxHp;
        // resetState overwrites hp, the home fields and the grid position, but it leaves maxHp, ready
        // and pose alone.
        resetState(map);
        target.ready = active;
        target.pose = status;
    }

    /**
     * Clears every per-turn list and the path, zeroes statusFlags and deathFrames, then puts the unit
     * back on its grid row and col. Home fields are refilled from currentCell, row and col.
     */
    public final void resetState(TileMap map) {
        target.queuedActions.removeAllElements();
        target.actionAnims.removeAllElements();
        target.effects.removeAllElements();
        target.hitAnims.removeAllElements();
        target.animations.removeAllElements();
        target.damageNumbers.removeAllElements();
        target.events.removeAllElements();
        target.targeted = false;
        target.target = null;
        target.path.removeAllElements();
        target.statusFlags = 0;
        target.deathFrames = 0;
        target.statusFlags = 0;
        ActorManager.updateEffects(target);
        ActorManager.setGridPos(target, row, col, target.direction, map);
        target.animFrame = 0;
        target.homeCell = target.currentCell;
        target.homeRow = row;
        target.homeCol = col;
        target.hp = maxHp;
    }

    /**
     * Only recordId is written, and read reads nothing back.
     */
    public final void write(int msgId, DataOutputStream dOut) {
        try {
            dOut.writeShort(recordId);
        } catch (Throwable throwable) {
            // Stream IOExceptions leave as they are, without being wrapped.
            throw rethrow(throwable);
        }
    }

    public final void read(int msgId, DataInputStream dIn) {
    }
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof StateRecord) {
            if (((StateRecord) o).recordId == recordId) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return recordId;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
