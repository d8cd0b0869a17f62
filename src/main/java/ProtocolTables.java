/*
 * Holds fixed four-byte record templates, two per-skill byte tables and a 100-slot skill table,
 * and turns a skill use into queued five-byte records. Each skillTable slot pairs a template with
 * its own {remaining, duration} timer. tickAll walks every slot and passes each timer to
 * advanceTimer, which moves a timer only while its remaining time differs from its duration.
 * queueSkillEffects checks the skill id and takes the slot's template. It first adds records to
 * actor.animations that depend on the actor's kind and on usesSharedCooldown, then a switch on the
 * skill chooses which of the actor's or target's vectors get the separator anim30_0 and the
 * template. Every record is built by addEffect, which copies bytes out of the template, so queued
 * records never share an array with a template.
 */
import java.util.Vector;

public final class ProtocolTables {
    /**
     * Each template is four bytes: addEffect copies bytes 0, 2 and 3 as they are and adds column
     * plus row * 14 to byte 1. For example, anim0_11 with column 2 and row 1 gives 11 + 2 + 14 =
     * 27.
     */
    private static byte[] anim0_6 = new byte[]{0, 6, 0, 0};
    private static byte[] anim0_11 = new byte[]{0, 11, 0, 0};
    private static byte[] anim0_14 = new byte[]{0, 14, 0, 0};
    private static byte[] anim0_8 = new byte[]{0, 8, 0, 0};
    private static byte[] anim10_0 = new byte[]{10, 0, -8, -8};
    private static byte[] anim17_0 = new byte[]{17, 0, 0, 0};
    private static byte[] anim17_3 = new byte[]{17, 3, -8, -8};
    private static byte[] anim17_4 = new byte[]{17, 4, 0, 0};
    private static byte[] anim17_13 = new byte[]{17, 13, 0, 0};
    private static byte[] anim17_8 = new byte[]{17, 8, 0, 0};
    private static byte[] anim17_5 = new byte[]{17, 5, 0, 0};
    private static byte[] anim17_11 = new byte[]{17, 11, 0, 0};
    private static byte[] anim17_12 = new byte[]{17, 12, 0, 0};
    private static byte[] anim3_2 = new byte[]{3, 2, 0, 0};
    private static byte[] anim14_0 = new byte[]{14, 0, 0, 0};
    private static byte[] anim14_3 = new byte[]{14, 3, 0, 0};
    private static byte[] anim13_3 = new byte[]{13, 3, 0, 0};
    private static byte[] anim13_2 = new byte[]{13, 2, 0, 0};
    private static byte[] anim13_1 = new byte[]{13, 1, 0, 0};
    private static byte[] anim13_0 = new byte[]{13, 0, 0, 0};
    private static byte[] anim14_7 = new byte[]{14, 7, 0, 0};
    private static byte[] anim14_6 = new byte[]{14, 6, 0, 0};
    private static byte[] anim14_8 = new byte[]{14, 8, 0, 0};
    private static byte[] anim22_0 = new byte[]{22, 0, 0, 0};
    private static byte[] anim22_3 = new byte[]{22, 3, 0, 0};
    private static byte[] anim16_0 = new byte[]{16, 0, -8, -8};
    private static byte[] anim16_4 = new byte[]{16, 4, 0, 0};
    private static byte[] anim16_3 = new byte[]{16, 3, 0, 0};
    private static byte[] anim16_7 = new byte[]{16, 7, 0, 0};
    private static byte[] anim16_8 = new byte[]{16, 8, 0, 0};
    private static byte[] anim16_9 = new byte[]{16, 9, 0, 0};
    private static byte[] anim15_0 = new byte[]{15, 0, 0, 0};
    private static byte[] anim15_3 = new byte[]{15, 3, -8, -8};
    private static byte[] anim15_4 = new byte[]{15, 4, 0, 0};
    private static byte[] anim15_5 = new byte[]{15, 5, 0, 0};
    private static byte[] anim15_8 = new byte[]{15, 8, 0, 0};
    private static byte[] anim11_0 = new byte[]{11, 0, 0, 0};
    private static byte[] anim11_1 = new byte[]{11, 1, 0, 0};
    private static byte[] anim23_0 = new byte[]{23, 0, 0, 0};
    private static byte[] anim4_0 = new byte[]{4, 0, 0, 0};
    private static byte[] anim21_0 = new byte[]{21, 0, 0, 0};
    private static byte[] anim21_3 = new byte[]{21, 3, -8, -8};
    private static byte[] anim20_1 = new byte[]{20, 1, 0, 0};
    private static byte[] anim20_0 = new byte[]{20, 0, 0, 0};
    private static byte[] anim20_4 = new byte[]{20, 4, 0, 0};
    private static byte[] anim20_5 = new byte[]{20, 5, 0, 0};
    private static byte[] anim3_0 = new byte[]{3, 0, 0, 0};
    private static byte[] anim18_1 = new byte[]{18, 1, 0, 0};
    private static byte[] anim18_0 = new byte[]{18, 0, 0, 0};
    private static byte[] anim18_2 = new byte[]{18, 2, 0, 0};
    private static byte[] anim19_4 = new byte[]{19, 4, -8, -8};
    private static byte[] anim18_3 = new byte[]{18, 3, -8, -8};
    private static byte[] anim19_0 = new byte[]{19, 0, -8, -8};
    private static byte[] anim19_1 = new byte[]{19, 1, 0, 0};
    private static byte[] anim3_1 = new byte[]{3, 1, 0, 0};
    /**
     * The static final templates from here on are package-visible and the field cannot be
     * reassigned, but the bytes inside each array can still be written by any caller that reads
     * the field.
     */
    static final byte[] anim8_0 = new byte[]{8, 0, 0, 0};
    static final byte[] anim9_0 = new byte[]{9, 0, 0, 0};
    static final byte[] anim30_1 = new byte[]{30, 1, 0, 0};
    static final byte[] anim30_2 = new byte[]{30, 2, 0, 0};
    private static byte[] anim30_3 = new byte[]{30, 3, 0, 0};
    private static byte[] anim2_4 = new byte[]{2, 4, 0, 0};
    static final byte[] anim1_0 = new byte[]{1, 0, 0, 0};
    static final byte[] anim1_1 = new byte[]{1, 1, 0, 0};
    static final byte[] anim1_6 = new byte[]{1, 6, 0, 0};
    static final byte[] anim1_4 = new byte[]{1, 4, 0, 0};
    static final byte[] anim1_5 = new byte[]{1, 5, 0, 0};
    static final byte[] anim1_3 = new byte[]{1, 3, -8, -8};
    static final byte[] anim1_7 = new byte[]{1, 7, -8, -8};
    static final byte[] anim1_8 = new byte[]{1, 8, -8, -8};
    static final byte[] anim1_10 = new byte[]{1, 10, -8, -8};
    static final byte[] anim31_0 = new byte[]{31, 0, -8, -8};
    private static byte[] anim30_0 = new byte[]{30, 0, 0, 0};
    static final byte[] anim7_0 = new byte[]{7, 0, 0, 0};
    static final byte[] anim111_0 = new byte[]{111, 0, 0, 0};
    /**
     * One byte per skill id, indexed like skillTable. Assigned values are 1 or 2, and 4 appears
     * only at index 86. The slots left at 0 (11-15, 26-30, 42-45, 57-60, 72-75 and 88-99) are the
     * same slots whose skillTable entry is an empty Object[3].
     */
    static final byte[] skillTargets;

    static {
        // The array is filled in a local and stored into the final field once, at the end of the
        // block.
        byte[] flags = new byte[100];
        flags[0] = 2;
        flags[1] = 2;
        flags[2] = 2;
        flags[3] = 1;
        flags[4] = 2;
        flags[5] = 2;
        flags[6] = 1;
        flags[7] = 2;
        flags[8] = 2;
        flags[9] = 2;
        flags[10] = 2;
        flags[16] = 2;
        flags[17] = 2;
        flags[18] = 2;
        flags[19] = 1;
        flags[20] = 2;
        flags[21] = 1;
        flags[22] = 2;
        flags[23] = 1;
        flags[24] = 1;
        flags[25] = 1;
        flags[31] = 2;
        flags[32] = 2;
        flags[33] = 1;
        flags[34] = 2;
        flags[35] = 2;
        flags[36] = 1;
        flags[37] = 1;
        flags[38] = 2;
        flags[39] = 2;
        flags[40] = 2;
        flags[41] = 2;
        flags[46] = 2;
        flags[47] = 2;
        flags[48] = 2;
        flags[49] = 2;
        flags[50] = 2;
        flags[51] = 1;
        flags[52] = 1;
        flags[53] = 2;
        flags[54] = 2;
        flags[55] = 2;
        flags[56] = 2;
        flags[61] = 2;
        flags[62] = 2;
        flags[63] = 1;
        flags[64] = 2;
        flags[65] = 1;
        flags[66] = 1;
        flags[67] = 1;
        flags[68] = 2;
        flags[69] = 2;
        flags[70] = 2;
        flags[71] = 2;
        flags[76] = 2;
        flags[77] = 2;
        flags[78] = 2;
        flags[79] = 2;
        flags[80] = 1;
        flags[81] = 2;
        flags[82] = 1;
        flags[83] = 1;
        flags[84] = 2;
        flags[85] = 2;
        flags[86] = 4;
        flags[87] = 2;
        skillTargets = flags;
    }

    /**
     * Per-skill type read by usesSharedCooldown. For example, skill 8 (type 12) and skill 39 (type
     * 14) count as sharing the cooldown, while skill 4 (type 5) does not.
     */
    static final byte[] skillTypes;
    // Each skill: effect animation, {remaining, duration} cooldown, flag byte.
    static Object[][] skillTable;
    /**
     * Starts as {2000, 2000}. Because remaining equals duration, advanceTimer treats it as idle
     * until its first element is changed.
     */
    static int[] sharedCooldown;

    static {
        // Indices left unassigned stay 0, and usesSharedCooldown counts those as sharing the cooldown.
        byte[] types = new byte[100];
        types[3] = 1;
        types[4] = 5;
        types[5] = 3;
        types[8] = 12;
        types[9] = 12;
        types[18] = 6;
        types[19] = 1;
        types[20] = 11;
        types[23] = 1;
        types[24] = 1;
        types[25] = 1;
        types[33] = 1;
        types[34] = 1;
        types[35] = 7;
        types[36] = 1;
        types[37] = 1;
        types[38] = 8;
        types[39] = 14;
        types[40] = 14;
        types[41] = 8;
        types[48] = 1;
        types[49] = 1;
        types[50] = 4;
        types[51] = 1;
        types[52] = 1;
        types[53] = 5;
        types[54] = 5;
        types[55] = 5;
        types[56] = 5;
        types[63] = 1;
        types[65] = 1;
        types[66] = 1;
        types[67] = 1;
        types[68] = 2;
        types[69] = 2;
        types[70] = 2;
        types[71] = 2;
        types[78] = 1;
        types[79] = 1;
        types[80] = 1;
        types[81] = 1;
        types[82] = 1;
        types[83] = 1;
        types[84] = 10;
        types[85] = 10;
        // Values assigned here are 1 to 8, 10, 11, 12 and 14.
        skillTypes = types;
        // Every slot from 0 to 99 holds an array, so entry[1] can be read without a null check on
        // the entry. Unused slots are Object[3] with all three fields null. Templates are shared
        // between entries, but each entry gets its own timer array, so ticking one skill never
        // moves another.
        Object[][] table = new Object[100][];
        // Skill 0 has no template. It only reaches the default branch of queueSkillEffects, so
        // addEffect is never handed this null template.
        table[0] = new Object[]{null, new int[]{2000, 2000}, (byte)4};
        // Every timer starts with remaining equal to duration, so tickAll leaves all of them
        // unchanged until some remaining value is changed. Durations range from 2000 to 60000.
        table[1] = new Object[]{anim17_0, new int[]{2000, 2000}, (byte)4};
        table[2] = new Object[]{anim17_3, new int[]{2000, 2000}, (byte)4};
        // The third field is 0 or 4 in every filled slot. queueSkillEffects does not read it.
        table[3] = new Object[]{anim3_2, new int[]{2000, 2000}, (byte)0};
        table[4] = new Object[]{anim17_4, new int[]{15000, 15000}, (byte)4};
        table[5] = new Object[]{anim17_13, new int[]{10000, 10000}, (byte)4};
        // Skills 6 and 21 share the same anim2_4 array. Records built from it are copies, so none
        // of them alias the template.
        table[6] = new Object[]{anim2_4, new int[]{30000, 30000}, (byte)0};
        table[7] = new Object[]{anim17_11, new int[]{30000, 30000}, (byte)4};
        table[8] = new Object[]{anim17_8, new int[]{30000, 30000}, (byte)4};
        table[9] = new Object[]{anim17_5, new int[]{30000, 30000}, (byte)4};
        table[10] = new Object[]{anim17_12, new int[]{60000, 60000}, (byte)4};
        table[11] = new Object[3];
        table[12] = new Object[3];
        table[13] = new Object[3];
        table[14] = new Object[3];
        table[15] = new Object[3];
        table[16] = new Object[]{anim14_0, new int[]{2000, 2000}, (byte)4};
        table[17] = new Object[]{anim14_3, new int[]{2000, 2000}, (byte)4};
        table[18] = new Object[]{anim14_7, new int[]{60000, 60000}, (byte)4};
        table[19] = new Object[]{anim13_2, new int[]{2000, 2000}, (byte)0};
        table[20] = new Object[]{anim14_8, new int[]{10000, 10000}, (byte)4};
        table[21] = new Object[]{anim2_4, new int[]{30000, 30000}, (byte)0};
        table[22] = new Object[]{anim14_6, new int[]{30000, 30000}, (byte)4};
        table[23] = new Object[]{anim13_3, new int[]{30000, 30000}, (byte)0};
        table[24] = new Object[]{anim13_0, new int[]{30000, 30000}, (byte)0};
        table[25] = new Object[]{anim13_1, new int[]{60000, 60000}, (byte)0};
        table[26] = new Object[3];
        table[27] = new Object[3];
        table[28] = new Object[3];
        table[29] = new Object[3];
        table[30] = new Object[3];
        table[31] = new Object[]{anim22_0, new int[]{2000, 2000}, (byte)4};
        table[32] = new Object[]{anim22_3, new int[]{2000, 2000}, (byte)4};
        // anim30_3 and anim30_1 serve several skills each (33, 36, 37, 51, 52, 65-67, 69, 82, 83,
        // 85). Each of those skills still has its own timer array.
        table[33] = new Object[]{anim30_3, new int[]{30000, 30000}, (byte)0};
        table[34] = new Object[]{anim16_8, new int[]{20000, 20000}, (byte)4};
        table[35] = new Object[]{anim16_9, new int[]{10000, 10000}, (byte)4};
        table[36] = new Object[]{anim30_1, new int[]{2000, 2000}, (byte)0};
        table[37] = new Object[]{anim30_3, new int[]{2000, 2000}, (byte)0};
        table[38] = new Object[]{anim16_0, new int[]{60000, 60000}, (byte)4};
        table[39] = new Object[]{anim16_4, new int[]{20000, 20000}, (byte)4};
        table[40] = new Object[]{anim16_3, new int[]{20000, 20000}, (byte)4};
        table[41] = new Object[]{anim16_7, new int[]{60000, 60000}, (byte)4};
        table[42] = new Object[3];
        table[43] = new Object[3];
        table[44] = new Object[3];
        table[45] = new Object[3];
        table[46] = new Object[]{anim15_0, new int[]{2000, 2000}, (byte)4};
        table[47] = new Object[]{anim15_3, new int[]{2000, 2000}, (byte)4};
        table[48] = new Object[]{anim11_0, new int[]{20000, 20000}, (byte)4};
        table[49] = new Object[]{anim15_5, new int[]{30000, 30000}, (byte)4};
        table[50] = new Object[]{anim15_4, new int[]{10000, 10000}, (byte)4};
        table[51] = new Object[]{anim30_1, new int[]{2000, 2000}, (byte)0};
        table[52] = new Object[]{anim30_3, new int[]{2000, 2000}, (byte)0};
        table[53] = new Object[]{anim15_8, new int[]{30000, 30000}, (byte)4};
        table[54] = new Object[]{anim11_1, new int[]{30000, 30000}, (byte)4};
        table[55] = new Object[]{anim23_0, new int[]{60000, 60000}, (byte)4};
        table[56] = new Object[]{anim4_0, new int[]{60000, 60000}, (byte)4};
        table[57] = new Object[3];
        table[58] = new Object[3];
        table[59] = new Object[3];
        table[60] = new Object[3];
        table[61] = new Object[]{anim21_0, new int[]{2000, 2000}, (byte)4};
        table[62] = new Object[]{anim21_3, new int[]{2000, 2000}, (byte)4};
        table[63] = new Object[]{anim3_0, new int[]{10000, 10000}, (byte)0};
        table[64] = new Object[]{anim20_1, new int[]{5000, 5000}, (byte)4};
        table[65] = new Object[]{anim30_1, new int[]{2000, 2000}, (byte)0};
        table[66] = new Object[]{anim30_1, new int[]{2000, 2000}, (byte)0};
        table[67] = new Object[]{anim30_3, new int[]{2000, 2000}, (byte)0};
        table[68] = new Object[]{anim20_0, new int[]{30000, 30000}, (byte)4};
        table[69] = new Object[]{anim30_1, new int[]{30000, 30000}, (byte)4};
        table[70] = new Object[]{anim20_4, new int[]{30000, 30000}, (byte)4};
        table[71] = new Object[]{anim20_5, new int[]{30000, 30000}, (byte)4};
        table[72] = new Object[3];
        table[73] = new Object[3];
        table[74] = new Object[3];
        table[75] = new Object[3];
        table[76] = new Object[]{anim19_1, new int[]{2000, 2000}, (byte)4};
        table[77] = new Object[]{anim19_0, new int[]{2000, 2000}, (byte)4};
        table[78] = new Object[]{anim18_1, new int[]{60000, 60000}, (byte)4};
        table[79] = new Object[]{anim18_0, new int[]{20000, 20000}, (byte)4};
        table[80] = new Object[]{anim3_1, new int[]{2000, 2000}, (byte)0};
        // Skill 81's timer is {0, 0}, so it is idle like the others. If a positive remaining value
        // is written into it, the timer counts down and then resets to 0.
        table[81] = new Object[]{anim10_0, new int[2], (byte)0};
        table[82] = new Object[]{anim30_1, new int[]{2000, 2000}, (byte)0};
        table[83] = new Object[]{anim30_3, new int[]{2000, 2000}, (byte)0};
        table[84] = new Object[]{anim18_2, new int[]{20000, 20000}, (byte)4};
        table[85] = new Object[]{anim30_1, new int[]{20000, 20000}, (byte)4};
        table[86] = new Object[]{anim19_4, new int[]{60000, 60000}, (byte)4};
        table[87] = new Object[]{anim18_3, new int[]{60000, 60000}, (byte)4};
        table[88] = new Object[3];
        table[89] = new Object[3];
        table[90] = new Object[3];
        table[91] = new Object[3];
        table[92] = new Object[3];
        table[93] = new Object[3];
        table[94] = new Object[3];
        table[95] = new Object[3];
        table[96] = new Object[3];
        table[97] = new Object[3];
        table[98] = new Object[3];
        table[99] = new Object[3];
        // Stored only after every slot has been filled, so a lookup never finds a null entry.
        skillTable = table;
        sharedCooldown = new int[]{2000, 2000};
    }

    // A timer whose remaining time equals its duration is idle; otherwise it counts down and resets when it runs out.
    static void advanceTimer(int elapsed, int[] timer) {
        // Example: {2000, 2000} with any elapsed value stays unchanged, while {1500, 2000} with
        // elapsed 100 becomes {1400, 2000}.
        if (timer[0] != timer[1]) {
            // When a step reaches or passes zero, the timer resets instead of going negative. For
            // example, {300, 2000} with elapsed 300 or 500 becomes {2000, 2000}.
            if (timer[0] <= elapsed) {
                timer[0] = timer[1];
            } else {
                timer[0] -= elapsed;
            }
        }
    }

    /**
     * Advances every skill cooldown by the same elapsed time. Idle timers are left unchanged.
     */
    static void tickAll(int elapsed) {
        // Covers all 100 slots. The table is built with no null entries, so entry[1] can be read
        // directly.
        for (int index = 0; index < skillTable.length; ++index) {
            Object[] entry = skillTable[index];
            // Empty Object[3] slots have a null timer and are skipped. Entries with a timer pass
            // it to advanceTimer, which changes it in place.
            if (entry[1] == null) continue;
            int[] timer = (int[])entry[1];
            advanceTimer(elapsed, timer);
        }
    }

    // Appends a 5-byte record: the template with its second byte offset by column and row (14 per row), plus the skill.
    static void addEffect(Vector vector, byte[] template, byte column, byte row, byte skill) {
        // The sum is computed as an int and then cast to byte, so it wraps above 127. For example,
        // 120 + 10 gives -126. A null template throws NullPointerException when template[0] is
        // read. The separator records pass skill -1, which is stored as the byte -1.
        vector.addElement(new byte[]{template[0], (byte)(template[1] + column + row * 14), template[2], template[3], skill});
    }

    /**
     * Type 0 also means any index never assigned in skillTypes. The index must lie in 0..99, or the
     * array access throws.
     */
    static boolean usesSharedCooldown(int index) {
        // Example: index 1 (unassigned, so 0) returns true, index 38 (type 8) returns false, and
        // index 40 (type 14) returns true.
        if (skillTypes[index] == 0 || skillTypes[index] == 12 || skillTypes[index] == 13 || skillTypes[index] == 14) {
            return true;
        }
        return false;
    }

    /**
     * Queues records onto the actor's lists for one skill. First come the kind-dependent
     * animation records, then the records chosen by the skill. Skills that match no case,
     * including 0 and the unused slots, only get the animation records.
     */
    static void queueSkillEffects(UnitState actor, int skill, int column) {
        byte[] template;
        // Indices outside 0..skillTable.length-1 are ignored. This guard also keeps usesSharedCooldown and
        // the table lookup in bounds.
        if (skill > skillTable.length - 1 || skill < 0) {
            return;
        }
        // Every slot holds an array, so entry is never null. Entries may still hold a null
        // template.
        Object[] entry = skillTable[skill];
        // The template is null for skill 0 and for the empty slots. None of those ids appears as a
        // case in the switch, so the null never reaches addEffect.
        if (entry[0] != null) {
            template = (byte[])entry[0];
        } else {
            template = null;
        }
        // Actors of kind 0 or 3 may get a batch of records, kind 1 gets exactly one anim0_6
        // record, and any other kind gets nothing on animations before the switch runs.
        if (actor.kind == 3 || actor.kind == 0) {
            // Skill 0 also uses the shared cooldown, because its type is 0. It is handled apart and
            // gets a single anim0_8 record with no batch.
            if (skill != 0) {
                // For kind 0 or 3, a skill whose type is not 0, 12, 13 or 14 adds nothing to
                // animations. For example, skill 4 (type 5) adds nothing, while skill 1 (type 0)
                // gets a batch.
                if (usesSharedCooldown(skill)) {
                    int count = 0;
                    // If SmsSender.batchSize is zero or negative, no anim0_11 records are
                    // queued, but the closing record is still added.
                    while (count < SmsSender.batchSize) {
                        // column is cast to byte before use, so values outside -128..127 wrap. For
                        // example, 300 becomes 44.
                        addEffect(actor.animations, anim0_11, (byte)column, actor.stance, (byte)skill);
                        ++count;
                    }
                    // SmsSender.threshold must be nonzero, or the modulo throws
                    // ArithmeticException. Skills whose id leaves remainder 1 end the batch with
                    // anim0_8 instead of anim0_14.
                    if (skill % SmsSender.threshold != 1) {
                        addEffect(actor.animations, anim0_14, (byte)column, actor.stance, (byte)skill);
                    } else {
                        addEffect(actor.animations, anim0_8, (byte)column, actor.stance, (byte)skill);
                    }
                }
            } else {
                addEffect(actor.animations, anim0_8, (byte)column, actor.stance, (byte)skill);
            }
        } else if (actor.kind == 1) {
            // Kind 1 gets this record whatever the skill's cooldown type is, including skill 0.
            addEffect(actor.animations, anim0_6, (byte)column, actor.stance, (byte)skill);
        }
        // The switch runs for every actor kind, after the animations records above have been
        // queued.
        switch (skill) {
            default: {
                return;
            }
            case 1: 
            case 8: 
            case 9: 
            case 16: 
            case 17: 
            case 31: 
            case 39: 
            case 46: 
            case 61: 
            case 64: 
            case 76: 
            case 87: {
                // No return here: these skills fall through into the next group, so each one queues
                // the shared separator record and then its own template record on actionAnims.
                addEffect(actor.actionAnims, anim30_0, (byte)0, (byte)0, (byte)-1);
            }
            // Entered either directly or by falling through from the group above, so both groups
            // end by adding their template record here.
            case 35: 
            case 38: 
            case 49: 
            case 56: {
                // This is the only record in the switch that is offset by column. Every other
                // record passes a column and row of 0.
                addEffect(actor.actionAnims, template, (byte)column, (byte)0, (byte)skill);
                return;
            }
            case 2: 
            case 47: 
            case 62: 
            case 77: 
            case 81: {
                // Without a target the switch adds nothing, but any animations records queued
                // above stay queued.
                if (actor.target == null) {
                    return;
                }
                // The separator goes to this actor's list and the skill template goes to the
                // target's list.
                addEffect(actor.actionAnims, anim30_0, (byte)0, (byte)0, (byte)-1);
                addEffect(actor.target.hitAnims, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
            case 3: 
            case 19: 
            case 23: 
            case 24: 
            case 25: 
            case 33: 
            case 36: 
            case 37: 
            case 51: 
            case 52: 
            case 63: 
            case 65: 
            case 66: 
            case 67: 
            case 80: 
            case 82: 
            case 83: {
                // Goes to the actor's own effects list without checking actor.target, so these
                // skills work with no target.
                addEffect(actor.effects, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
            case 4: 
            case 5: 
            case 18: 
            case 20: 
            case 34: 
            case 40: 
            case 41: 
            case 48: 
            case 50: 
            case 53: 
            case 54: 
            case 55: 
            case 68: 
            case 70: 
            case 71: 
            case 78: 
            case 79: 
            case 84: {
                // Only the target's hitAnims receives a record. No separator goes on the actor's
                // actionAnims.
                if (actor.target == null) {
                    return;
                }
                addEffect(actor.target.hitAnims, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
            case 6: 
            case 21: 
            case 86: {
                // With no target, or a target not of kind 0 or 3, both records go to this actor's
                // actionAnims instead of the target's hitAnims.
                if (actor.target != null && (actor.target.kind == 0 || actor.target.kind == 3)) {
                    addEffect(actor.actionAnims, anim30_0, (byte)0, (byte)0, (byte)-1);
                    addEffect(actor.target.hitAnims, template, (byte)0, (byte)0, (byte)skill);
                    return;
                }
                addEffect(actor.actionAnims, anim30_0, (byte)0, (byte)0, (byte)-1);
                addEffect(actor.actionAnims, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
            case 7: 
            case 10: 
            case 22: 
            case 32: {
                // A target is required, yet both records go to this actor's actionAnims and none
                // of the target's lists change.
                if (actor.target == null) return;
                addEffect(actor.actionAnims, anim30_0, (byte)0, (byte)0, (byte)-1);
                addEffect(actor.actionAnims, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
            case 69: 
            case 85: {
                // Requires a target like the group above, but queues only the template record,
                // with no anim30_0 separator before it.
                if (actor.target == null) return;
                addEffect(actor.actionAnims, template, (byte)0, (byte)0, (byte)skill);
                return;
            }
        }
    }
}
