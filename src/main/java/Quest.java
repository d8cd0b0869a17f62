/*
 * Quest data with its own text view. read for opcode 43 fills the title, description and goal, an
 * optional list of steps and an optional list of rewards, then writes them into the RichTextView.
 * setState stores a mode and an NPC serial and posts opcode 42. applyState then either takes the
 * quest out of the shared instances list (mode 1) or changes the matching quest entry on the NPC's
 * map object (mode 0). equals compares questId only, so every search of instances matches by id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Quest implements PacketHandler {

    /**
     * Shared list of quests. findById and applyState search it, and read copies text from the
     * entry with the same questId when status is 4 or 10.
     */
    static Vector instances = new Vector(16);
    /**
     * When true, setState only sends, and applyState runs once the opcode 42 reply arrives. When
     * false, setState applies the change first.
     */
    boolean synced = false;
    /**
     * 0 or 1 from setState. It goes out as the first byte of opcode 42 and is handed to
     * applyState.
     */
    private byte mode = 0;
    private short npcSerial;
    short questId;
    String title;
    private String goal;
    String description;
    // Empty until a read with a step block (status 1 or 2) fills them.
    short[] stepIds = new short[0];
    String[] stepNames = new String[0];
    int[] stepCounts;
    int[] stepTotals;
    byte status;
    private short[] rewardIds;
    private String[] rewardNames;
    private byte[] rewardTypes;
    private byte[] rewardCounts;
    RichTextView view;

    public Quest() {
        // Each Quest, including the temporary key in findById, builds its own view sized from
        // UiUtil's screen size and row pitch.
        view = new RichTextView(10, 9 + UiUtil.rowPitch + 7, UiUtil.screenWidth - 23, UiUtil.screenHeight - 18 - (UiUtil.rowPitch << 1) + 2 - 14);
    }

    final void showProgress() {
        // For status 6, 8 or 10 nothing is drawn.
        if(status == 6 || status == 8 || status == 10) {
            ;
        } else {
            view.setColoredText(new StringBuffer("\u76ee\u6807\r\n").append(goal).toString());
            // The step arrays are only filled by a read with status 1 or 2; otherwise no step
            // shows.
            for(int i = 0; i < stepNames.length; i++) {
                // Counts arrive as unsigned bytes, so a step reads like "name3/10".
                view.setText((new StringBuffer()).append(stepNames[i]).append(stepCounts[i]).append("/").append(stepTotals[i]).toString());
            }

            showRewards();
        }
    }

    // 显示任务奖励信息
    private void showRewards() {
        // rewardIds stays null until a read with a reward block arrives. Statuses 4, 5, 6, 8 and
        // 10 carry none.
        if(rewardIds == null) {
            return;
        }
        view.setText("\u5956\u8d4f");
        for(int i = 0; i < rewardIds.length; i++) {
            short rewardId = rewardIds[i];
            byte rewardType;
            // Types 3 and 4 show the id field as an unsigned amount, so a stored short of -1
            // prints as 65535. Type 1 shows the id and count, and any other type shows the reward
            // name.
            if((rewardType = rewardTypes[i]) == 3) {
                view.setText((new StringBuffer("\u91d1\u94b1: <\u6570\u91cf")).append(0xffff & rewardIds[i]).append(">").toString());
            } else if(rewardType == 1) {
                view.setText((new StringBuffer("<\u7269\u54c1")).append(rewardId).append("\u6570\u91cf").append(rewardCounts[i]).append(">").toString());
            } else if(rewardType == 4) {
                view.setText((new StringBuffer("\u7ecf\u9a8c: <\u6570\u91cf")).append(0xffff & rewardIds[i]).append(">").toString());
            } else {
                view.setText(rewardNames[i]);
            }
        }
    }

    public static Quest findById(short questId) {
        // 创建一个临时的Quest对象用于查找
        Quest tempQuest = new Quest();
        // The key needs only questId, because indexOf calls equals, which compares nothing else.
        tempQuest.questId = questId;
        int index = instances.indexOf(tempQuest);
        if(index != -1) {
            return (Quest)instances.elementAt(index);
        }
        return null;
    }

    // 判断两个Quest对象是否相等 (基于任务ID)
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }
        if(obj instanceof Quest) {
            return ((Quest)obj).questId == questId;
        }
        return false;
    }

    /**
     * Stores mode and npcSerial first, since both the opcode 42 write and applyState read them. When
     * synced, the change waits for the opcode 42 reply, which calls applyState in read. Otherwise
     * it is applied at once and then posted, so that the reply finds it applied.
     */
    public static void setState(Quest quest, int mode, short npcSerial) {
        quest.npcSerial = npcSerial;
        quest.mode = (byte)mode;
        if(quest.synced) {
            MainCanvas.gameSession.send(quest, 42);
            return;
        }
        quest.applyState(quest.mode);
        MainCanvas.gameSession.queue(quest, 42);
    }

    public static void sendUpdate(Quest quest) {
        // For opcode 35, write puts out only the questId short.
        MainCanvas.gameSession.send(quest, 35);
    }

    private void applyState(byte state) {
        // In mode 0, status 10 turns into 1 with no map change. Otherwise the NPC's type-0 action
        // for this questId has its quest status set (7 becomes 9, anything else 1), the action is
        // removed and the map object is refreshed.
        if(state == 0) {
            if(status == 10) {
                status = 1;
                return;
            } else {
                CommandEntry mapObject;
                if((mapObject = TileMap.findMapObject(npcSerial)) == null) {
                    return;
                }
                // The count is read once before the loop. This holds because each branch that
                // removes an element returns at once, so the loop never indexes the shorter
                // Vector.
                int count = mapObject.actions.size();
                for(int i = 0; i < count; i++) {
                    Object[] data;
                    // Each action is an Object[] with a Byte type at index 0. For type 0, the
                    // Quest sits at index 1.
                    byte actionType = ((Byte)(data = (Object[])mapObject.actions.elementAt(i))[0]).byteValue();
                    if(actionType == 0) {
                        Quest q;
                        if((q = (Quest)data[1]).questId == questId) {
                            if(q.status == 7) {
                                q.status = 9;
                            } else {
                                q.status = 1;
                            }
                            mapObject.actions.removeElementAt(i);
                            mapObject.updateState();
                            return;
                        }
                    }
                }
            }
        } else if(state == 1) {
            // Mode 1 drops this quest from instances and then does the same NPC action update as
            // mode 0, except that status 8 becomes 9 and anything else becomes 2.
            if(instances.indexOf(this) != -1) {
                instances.removeElement(this);
            }
            CommandEntry mapObject;
            if((mapObject = TileMap.findMapObject(npcSerial)) == null) {
                return;
            }
            int count = mapObject.actions.size();
            for(int i = 0; i < count; i++) {
                Object[] data;
                byte actionType = ((Byte)(data = (Object[])mapObject.actions.elementAt(i))[0]).byteValue();
                if(actionType == 0) {
                    Quest q;
                    if((q = (Quest)data[1]).questId == questId) {
                        if(q.status == 8) {
                            q.status = 9;
                        } else {
                            q.status = 2;
                        }
                        mapObject.actions.removeElementAt(i);
                        mapObject.updateState();
                        return;
                    }
                }
            }
        }
    }

    // -- serialization --

    public final void write(int opcode, DataOutputStream out) {
        try {
            // Opcode 42 sends the mode byte and then the questId, and mode 1 also shows the
            // description. Opcode 35 sends the questId alone, and opcode 43 sends nothing.
            if(opcode == 42) {
                out.writeByte(mode);
                if(mode == 1) {
                    view.setColoredText(description);
                }
            }
            if(opcode != 43) {
                out.writeShort(questId);
            }

        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    public final void read(int opcode, DataInputStream in) {
        try {
            // Opcode 43 reads a status byte, the questId and three strings, then the optional step
            // and reward blocks, which depend on that status.
            if(opcode == 43) {
                status = in.readByte();
                questId = in.readShort();
                title = MainCanvas.readString(in);
                description = MainCanvas.readString(in);
                goal = MainCanvas.readString(in);
                if(status == 1 || status == 2) {
                    byte stepCount;
                    // The step count is a signed byte. A negative count throws, and the catch at
                    // the end ends read with the fields read so far kept.
                    stepIds = new short[stepCount = in.readByte()];
                    stepNames = new String[stepCount];
                    stepCounts = new int[stepCount];
                    stepTotals = new int[stepCount];
                    for(int i = 0; i < stepCount; i++) {
                        stepIds[i] = in.readShort();
                        stepNames[i] = MainCanvas.readString(in);
                        stepCounts[i] = 0xff & in.readByte();
                        stepTotals[i] = 0xff & in.readByte();
                    }
                }
                // When no reward block comes, the reward arrays from an earlier read are kept.
                if(status != 4 && status != 5 && status != 8 && status != 10 && status != 6) {
                    byte rewardCount;
                    rewardIds = new short[rewardCount = in.readByte()];
                    rewardNames = new String[rewardCount];
                    rewardTypes = new byte[rewardCount];
                    rewardCounts = new byte[rewardCount];
                    for(int i = 0; i < rewardCount; i++) {
                        rewardIds[i] = in.readShort();
                        rewardNames[i] = MainCanvas.readString(in);
                        rewardTypes[i] = in.readByte();
                        rewardCounts[i] = in.readByte();
                    }
                }
                // For status 4 or 10 the text comes from the listed quest with the same id, which
                // may be this object. Status 4 also takes that quest's status, while 10 stays 10.
                if(status == 4 || status == 10) {
                    for(int i = 0; i < instances.size(); i++) {
                        Quest q;
                        if((q = (Quest)instances.elementAt(i)).questId == questId) {
                            title = q.title;
                            description = q.description;
                            goal = q.goal;
                            if(status != 10) {
                                status = q.status;
                            }
                            break;
                        }
                    }
                }
                view.setColoredText(description);
                // The goal heading is added only when the goal is not empty.
                if(!goal.equals("")) {
                    view.setText((new StringBuffer("\u76ee\u6807\r\n")).append(goal).toString());
                }
                showRewards();
                return;
            }
            // The opcode 42 reply applies the mode only when synced. Otherwise setState has
            // already applied it.
            if(opcode != 42 || !synced) {
                return;
            }
            applyState(mode);
        } catch(Exception e) {
            // Any exception, a short stream included, ends read quietly.
            return;
        }
    }

    // 不声明受检异常地重新抛出
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }
}
