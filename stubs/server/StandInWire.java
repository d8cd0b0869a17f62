/*
 * STAND-IN of the game server, NOT the real server. Written from the client's own code in
 * src/main/java so that the client can be run and tested; it knows nothing the client does not.
 *
 * Wire helpers: cipher keys (protocol.md section 4, with the client's cipher classes), T-strings,
 * the body layout of every request the client can write, the batch parser and the reply frames.
 * Java SE, default package.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInWire {

    private StandInWire() {
    }

    // ------------------------------------------------------------------ ciphers and keys

    /** The client's defaults Config.account / Config.accountKey (this stand-in never pushes 148/149). */
    static final String GAME_ACCOUNT = "123123";
    static final String GAME_ACCOUNT_KEY = "1021";

    /**
     * The engine by cipher type, from the client's ListData.createByType.
     */
    static BlockCipher engine(int type) {
        return ListData.createByType(type);
    }

    /** Loader (center) key, NetworkThread's 5-argument constructor: "renwuwupin" through types 2, 0, 1. */
    static ByteCipher centerCipher() throws Exception {
        byte[] data = "renwuwupin".getBytes();
        data = new ByteCipher(engine(2), data).encrypt(data);
        data = new ByteCipher(engine(0), data).encrypt(data);
        return new ByteCipher(engine(1), data);
    }

    /** Game key, NetworkThread/ServerConnection.initKey(account, accountKey). */
    static ByteCipher gameCipher(String account, String accountKey) throws Exception {
        byte[] data = ("guaiwu" + account + "jiaoyou").getBytes();
        for (int i = 0; i < accountKey.length(); ++i) {
            data = new ByteCipher(engine(accountKey.charAt(i) - '0'), data).encrypt(data);
        }
        return new ByteCipher(engine(accountKey.charAt(accountKey.length() - 1) - '0'), data);
    }

    // ------------------------------------------------------------------ T-strings

    /** MainCanvas.writeString: u8 char count, then UTF-16BE chars. */
    static void writeT(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            s = "";
        }
        if (s.length() > 255) {
            s = s.substring(0, 255);
        }
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /** MainCanvas.readString. */
    static String readT(DataInputStream in) throws IOException {
        int n = in.read();
        if (n < 0) {
            throw new EOFException();
        }
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; ++i) {
            sb.append(in.readChar());
        }
        return sb.toString();
    }

    /** A body under construction. */
    static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Body b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body z(boolean v) {
            return b(v ? 1 : 0);
        }

        Body s(int v) {
            try {
                out.writeShort(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body i(int v) {
            try {
                out.writeInt(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body l(long v) {
            try {
                out.writeLong(v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body t(String v) {
            try {
                writeT(out, v);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Body raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }

    // ------------------------------------------------------------------ request layouts

    /*
     * Body layout of each request cmd, from the write methods of the client's PacketHandlers
     * (Config.write unless named). Letters: B byte, S short, I int, L long, Z boolean, T string;
     * n(...) = a B count then that many groups; X = S length + that many bytes.
     * "" = the request carries no body. A cmd missing from the table is unknown.
     */
    private static final Map<Integer, String> LAYOUTS = new HashMap<Integer, String>();

    private static void layout(String layout, int... cmds) {
        for (int cmd : cmds) {
            LAYOUTS.put(cmd, layout);
        }
    }

    static {
        layout("BBB", 0);                 // heartbeat: col (scene), row (dir), direction - 1
        layout("TTTBIT", 1);              // loginMessage, password, loginCode, Role.mode, roleId, version
        layout("TT", 2);                  // accountPassword, version
        layout("IB", 3);                  // role id, data (0 delete, >= 1 line)
        layout("I", 4, 17, 21, 22, 30, 53, 78, 93, 95, 112, 152); // 78 also Item.write
        layout("TBBB", 5);                // name, faction, sex, third
        layout("I", 6, 109);              // Config -1 / Role.write roleId
        layout("n(I)", 7);                // unknown role ids
        layout("", 8);                    // logout (postEvent(null, 8))
        layout("TTB", 9);                 // account, password, flag
        layout("TTT", 10);                // account, password, referrer
        layout("BBIBB", 11);              // col, row, target id, target kind, skill
        layout("B", 16, 141);
        layout("IB", 19, 25, 28, 31, 36, 40, 54); // prompt replies
        layout("Z", 23);
        layout("IBT", 24);                // DataStore.write: id, mode, name
        layout("", 26);                   // Config (no case 26): nothing
        layout("B", 27);
        layout("T", 29);
        layout("II", 32);                 // pageStart, 20
        layout("B", 33);
        layout("S", 34, 83, 104, 121);    // CommandEntry.write: serial (Config.write 121 would be B)
        layout("S", 35);                  // Quest.write: questId
        layout("TII", 38);                // footer, pageStart, 20
        layout("I", 39);
        layout("S", 41, 71, 140, 142, 143, 144);
        layout("BS", 42);                 // Quest.write: mode, questId
        layout("I", 45);                  // Item.write: id
        layout("n(IBB)", 47);
        layout("B", 48);                  // PendingAction: box
        layout("IIBITB", 49);             // PendingAction: to, itemId, count, money, text, status
        layout("", 50, 154);              // CommandEntry.write: no serial
        layout("IB", 51);                 // PendingAction: id, result
        layout("S", 52);                  // Config -1 / CommandEntry serial
        layout("B", 57, 58, 99, 100, 105, 106, 116, 122, 124, 133); // 133: Config B (ServerNotice.write would be I)
        layout("BBTII", 64);
        layout("IBIIB", 66);
        layout("Sn(I)", 77);              // ListData.write: id, picked item ids
        layout("TB", 80);
        layout("SBLL", 82);               // mapId, spawnIndex, cache bits 1-64, 65-128
        layout("SSTLL", 84);
        layout("Z", 85);
        layout("n(S)", 86);               // map ids (at most 2)
        layout("ILL", 87);
        layout("LL", 88);
        layout("", 89, 111, 118, 145);    // Config has no case: nothing
        layout("", 102, 155);             // Config has no case: nothing (block list, duels)
        layout("I", 37);                  // ServerNotice.write: id (the legion screen whose text is asked)
        layout("T", 90, 92);
        layout("n(II)", 94);
        layout("IIIB", 96);
        layout("B", 108, 130);            // Hero.write skill id; Recipe.write tier
        layout("BII", 110, 119);
        layout("ITTTI", 114);
        layout("TT", 115);
        layout("BI", 117, 162);
        layout("IIB", 120);
        layout("n(BB)", 123);
        layout("IBI", 125);
        layout("BIIIII", 129);
        layout("BTT", 132);
        layout("SIB", 135);
        layout("II", 137, 161);
        layout("IT", 138);                // chat: target, text
        layout("BLL", 139);
        layout("BIB", 147);
        layout("T", 150);                 // "accountTime@keyTime"
        layout("IB", 153);
        layout("I", 156);                 // MailItem: id
        layout("TBBZIBT", 157);           // MailItem
        layout("IBT", 158);               // MailItem
        layout("IBT", 159);
        layout("IZ", 160);
        for (int cmd = 226; cmd <= 255; ++cmd) {
            layout("X", cmd);             // echoed notice (Hero.write, cmd < 0): S len, bytes
        }
    }

    static String layoutOf(int cmd) {
        return LAYOUTS.get(cmd);
    }

    /** One parsed request. Fields in layout order; lists are List<Object[]>. */
    static final class Request {
        final int seq;
        final int cmd;
        final Object[] fields;

        Request(int seq, int cmd, Object[] fields) {
            this.seq = seq;
            this.cmd = cmd;
            this.fields = fields;
        }

        int i(int k) {
            return ((Number) fields[k]).intValue();
        }

        long l(int k) {
            return ((Number) fields[k]).longValue();
        }

        String t(int k) {
            return (String) fields[k];
        }

        boolean z(int k) {
            return ((Boolean) fields[k]).booleanValue();
        }

        @SuppressWarnings("unchecked")
        List<Object[]> list(int k) {
            return (List<Object[]>) fields[k];
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("cmd ").append(cmd).append(" seq ").append(seq);
            if (fields.length > 0) {
                sb.append(" ").append(describe(fields));
            }
            return sb.toString();
        }

        private static String describe(Object[] values) {
            StringBuilder sb = new StringBuilder("[");
            for (int k = 0; k < values.length; ++k) {
                if (k > 0) {
                    sb.append(", ");
                }
                Object v = values[k];
                if (v instanceof String) {
                    sb.append('"').append(v).append('"');
                } else if (v instanceof byte[]) {
                    sb.append(((byte[]) v).length).append(" bytes");
                } else if (v instanceof List) {
                    sb.append("{");
                    List<?> rows = (List<?>) v;
                    for (int r = 0; r < rows.size(); ++r) {
                        if (r > 0) {
                            sb.append(" ");
                        }
                        sb.append(describe((Object[]) rows.get(r)));
                    }
                    sb.append("}");
                } else {
                    sb.append(v);
                }
            }
            return sb.append("]").toString();
        }
    }

    /** Thrown when a batch holds a cmd with no known layout: the rest of the batch cannot be split. */
    static final class UnknownCommand extends Exception {
        final int seq;
        final int cmd;

        UnknownCommand(int seq, int cmd) {
            super("unknown cmd " + cmd + " (seq " + seq + ")");
            this.seq = seq;
            this.cmd = cmd;
        }
    }

    /**
     * Splits a decrypted batch: B seq, B cmd (u8), body... until the end. Requests parsed before
     * an unknown cmd are returned through {@code out}; the unknown one is thrown.
     */
    static void parseBatch(byte[] plain, List<Request> out) throws IOException, UnknownCommand {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(plain));
        for (;;) {
            int seq = in.read();
            if (seq < 0) {
                return;
            }
            int cmd = in.read();
            if (cmd < 0) {
                throw new EOFException("batch ends after seq " + seq);
            }
            String layout = layoutOf(cmd);
            if (layout == null) {
                throw new UnknownCommand((byte) seq, cmd);
            }
            int[] pos = {0};
            List<Object> fields = new ArrayList<Object>();
            readLayout(in, layout, pos, layout.length(), fields);
            out.add(new Request((byte) seq, cmd, fields.toArray()));
        }
    }

    private static void readLayout(DataInputStream in, String layout, int[] pos, int end, List<Object> fields)
            throws IOException {
        while (pos[0] < end) {
            char c = layout.charAt(pos[0]++);
            switch (c) {
            case 'B':
                fields.add(Integer.valueOf(in.readByte()));
                break;
            case 'S':
                fields.add(Integer.valueOf(in.readShort()));
                break;
            case 'I':
                fields.add(Integer.valueOf(in.readInt()));
                break;
            case 'L':
                fields.add(Long.valueOf(in.readLong()));
                break;
            case 'Z':
                fields.add(Boolean.valueOf(in.readBoolean()));
                break;
            case 'T':
                fields.add(readT(in));
                break;
            case 'X': {
                int n = in.readShort();
                byte[] data = new byte[Math.max(0, n)];
                in.readFully(data);
                fields.add(data);
                break;
            }
            case 'n': {
                // n(...): u8 count, then the group that many times
                int open = pos[0];
                int close = layout.indexOf(')', open);
                int count = in.readUnsignedByte();
                List<Object[]> rows = new ArrayList<Object[]>();
                for (int r = 0; r < count; ++r) {
                    int[] sub = {open + 1};
                    List<Object> row = new ArrayList<Object>();
                    readLayout(in, layout, sub, close, row);
                    rows.add(row.toArray());
                }
                fields.add(rows);
                pos[0] = close + 1;
                break;
            }
            default:
                throw new IllegalStateException("bad layout " + layout);
            }
        }
    }

    // ------------------------------------------------------------------ reply frames

    /**
     * The frames of one reply (HTTP response or socket write): B flag (0 = plain), S len, then
     * B seq, B hasBody, [B cmd, body]. seq -1 = push.
     */
    static final class Frames {
        final List<byte[]> frames = new ArrayList<byte[]>();
        /** Seqs answered in this reply, so a request gets one frame at most. */
        final List<Integer> answered = new ArrayList<Integer>();

        void ack(int seq) {
            answered.add(seq);
            frames.add(new byte[] {(byte) seq, 0});
        }

        void reply(int seq, int cmd, byte[] body) {
            answered.add(seq);
            frames.add(frame(seq, cmd, body));
        }

        void push(int cmd, byte[] body) {
            frames.add(frame(-1, cmd, body));
        }

        /** A text notice (cmd 256 + code, e.g. -1 = 255, -12 = 244) on a request's seq. */
        void notice(int seq, int code, String text) {
            reply(seq, 256 + code, new Body().t(text).toBytes());
        }

        void pushNotice(int code, String text) {
            push(256 + code, new Body().t(text).toBytes());
        }

        boolean isAnswered(int seq) {
            return answered.contains(seq);
        }

        private static byte[] frame(int seq, int cmd, byte[] body) {
            byte[] f = new byte[3 + body.length];
            f[0] = (byte) seq;
            f[1] = 1;
            f[2] = (byte) cmd;
            System.arraycopy(body, 0, f, 3, body.length);
            return f;
        }

        /** The frames as sent: each B 0 (plain), S len, data. */
        byte[] encode() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (byte[] f : frames) {
                    if (f.length > Short.MAX_VALUE) {
                        throw new IllegalStateException("frame too long: " + f.length);
                    }
                    out.writeByte(0);
                    out.writeShort(f.length);
                    out.write(f);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return bytes.toByteArray();
        }
    }
}
