/*
 * Encodes the bodies of numbered client requests and decodes the matching server replies, keeping
 * the game's shared static state in step with the server. A caller puts a request's arguments into
 * payload, and write turns them, or global state, into bytes for the given opcode. read later
 * parses the reply for that command and updates MainCanvas, Role, ActorManager, GameAssets,
 * TileMap, Item and Quest. A few replies (9, 10, 29, 86) read the same payload again, so the one
 * object carries a request into its reply handler before read's finally block clears it. onChanged
 * gates waits on the session token and the busy flag, and openSession builds the connection and
 * posts the login request. Checked stream exceptions leave every method unchecked through
 * sneakyThrow.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * One instance serves one request and its reply; the static fields hold account and login values
 * that outlive any single exchange.
 */
public class Config implements BooleanListener {

	/**
	 * Time value read with the account string in reply 148 and sent back as the part before "@" in
	 * request 150.
	 */
	static long accountTime = 0L;
	/**
	 * Time value read with the account key in reply 149 and sent as the part after "@" in request
	 * 150.
	 */
	static long keyTime = 0L;
	/**
	 * Default account string used until reply 148 replaces it; together with accountKey it is
	 * passed to the session's initKey.
	 */
	static String account = "123123";
	/**
	 * Key string replaced by reply 149 and passed to initKey together with account.
	 */
	static String accountKey = "1021";
	/**
	 * Filled by replies 9 and 10 and sent by openSession as the first of the three login strings.
	 */
	static String loginMessage = "";
	/**
	 * Filled by replies 9 and 10 and sent by openSession as the third login string.
	 */
	static String loginCode = "";
	/**
	 * Set once notice -9 arrives, just before event 8 is posted.
	 */
	static boolean disconnected = false;

	/**
	 * Target row read by replies 5 and 136; it is passed to Collision.isPassable before the
	 * column, although the wire sends the column first.
	 */
	private static byte playerRow;

	/**
	 * Target column read by replies 5 and 136, always just before playerRow.
	 */
	private static byte playerColumn;

	/**
	 * Request arguments whose type depends on the opcode (Integer, Short, Byte, String, String[],
	 * int[], short[] or Object[]); write casts it per case, so a wrong type fails with a
	 * ClassCastException.
	 */
	Object payload;

	/**
	 * Three-character tags matched against the start of a chat line in reply 138; the index of the
	 * matching tag picks both the colour in chatColors and the chat tab.
	 */
	private String[] chatPrefixes = {"[\u79c1]", "[\u6211]", "[\u7559]", "[\u79bb]", "[\u5c4f]", "[\u533a]", "[\u4e16]",
			"[\u56e2]", "[\u961f]", "[\u52bf]", "[\u4ea4]", "[\u5b98]"};

	/**
	 * Colours passed to UiUtil.setChannelText, indexed in parallel with chatPrefixes, so both
	 * arrays must keep the same length and order.
	 */
	private int[] chatColors = {14632671, 14632671, 7809143, 7809143, 7565681, 12748211, 16032864, 5358929, 9861095,
			6467805, 15491654, 9772323};

	/**
	 * Writes the body for opcode to out; values come either from payload or from global state.
	 * Unknown opcodes write nothing, and every IOException is rethrown unchecked.
	 */
	public final void write(int opcode, DataOutputStream out) {
		try {
			switch (opcode) {
			case 0:
				// The position goes out column first; direction is sent minus one, so client
				// direction 3 goes out as byte 2, and reply 0 adds 1 back to the two low flag
				// bits.
				out.writeByte(Role.playerState.cellCol);
				out.writeByte(Role.playerState.cellRow);
				out.writeByte(Role.playerState.direction - 1);
				// Only this case clears payload here; the others keep it so that read can still
				// use it for the reply.
				this.payload = null;
				return;
			case 1: {
				// Login body: three strings in payload order, then the mode byte, the local role
				// id and the version string.
				String[] login = (String[]) this.payload;
				MainCanvas.writeString(out, login[0]);
				MainCanvas.writeString(out, login[1]);
				MainCanvas.writeString(out, login[2]);
				out.writeByte(Role.mode);
				out.writeInt(MainCanvas.localPlayer.roleId);
				MainCanvas.writeString(out, Wine.version);
				return;
			}
			case 2:
				// Sends the stored account password with the version string.
				MainCanvas.writeString(out, Role.accountPassword);
				MainCanvas.writeString(out, Wine.version);
				return;
			case 3: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeByte(values[1]);
				return;
			}
			case 4:
			case 17:
			case 21:
			case 22:
			case 30:
			case 53:
			case 78:
			case 93:
			case 95:
			case 112:
			case 152:
				// All of these opcodes send a single Integer payload as four bytes.
				out.writeInt(((Integer) this.payload).intValue());
				return;
			case 5: {
				Object[] args;
				// Payload is Object[]{int[3], String}; the string goes first, then the three ints,
				// each cut to a byte.
				int[] values = (int[]) (args = (Object[]) this.payload)[0];
				MainCanvas.writeString(out, (String) args[1]);
				out.writeByte(values[0]);
				out.writeByte(values[1]);
				out.writeByte(values[2]);
				return;
			}
			case 6:
			case 109:
				// These opcodes carry only the constant -1.
				out.writeInt(-1);
				return;
			case 7: {
				// Drains the role ids that reply 0 queued because their names were still unknown;
				// a null result writes a count of 0 and no ids.
				Object[][] rows = MainCanvas.roleRequests.takePending();
				byte rowCount = 0;
				if (rows != null) {
					rowCount = (byte) rows.length;
				}
				out.writeByte(rowCount);
				for (int i = 0; i < rowCount; ++i) {
					// Each pending row holds the Integer role id at index 0.
					out.writeInt(((Integer) rows[i][0]).intValue());
				}
				// Clears the queue after writing, so ids taken here are not sent twice.
				MainCanvas.roleRequests.clear();
				return;
			}
			case 9: {
				String[] args = (String[]) this.payload;
				MainCanvas.writeString(out, args[0]);
				MainCanvas.writeString(out, args[1]);
				// The third string is parsed as a byte, so text that is not a number in -128..127
				// throws NumberFormatException out of write.
				out.writeByte(Byte.parseByte(args[2]));
				return;
			}
			case 10: {
				String[] args = (String[]) this.payload;
				MainCanvas.writeString(out, args[0]);
				MainCanvas.writeString(out, args[1]);
				MainCanvas.writeString(out, args[2]);
				return;
			}
			case 11: {
				// The player's column and row come first, then the int and two bytes from the
				// payload.
				out.writeByte(Role.playerState.cellCol);
				out.writeByte(Role.playerState.cellRow);
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeByte(values[1]);
				out.writeByte(values[2]);
				return;
			}
			case 16:
			case 141:
				// Only element 1 of the int[] payload is sent, as one byte.
				out.writeByte(((int[]) this.payload)[1]);
				return;
			case 19:
			case 25:
			case 28:
			case 31:
			case 36:
			case 40:
			case 54: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeByte(values[1]);
				return;
			}
			case 23:
				// Sends whether the local player is following the team leader; reply 23 sets this
				// flag back from the server.
				out.writeBoolean(Role.playerState.following);
				return;
			case 27: {
				int[] values;
				// When the first element is 100, the second element is sent instead; for example
				// {100, 7} sends 7 and {3, 7} sends 3.
				if ((values = (int[]) this.payload)[0] == 100) {
					out.writeByte(values[1]);
					return;
				}
				out.writeByte(values[0]);
				return;
			}
			case 29: {
				Object[] args = (Object[]) this.payload;
				// Only args[1] is sent; reply 29 later reads the same args[1] as the new legion
				// name.
				MainCanvas.writeString(out, (String) args[1]);
				return;
			}
			case 38:
				// Case 38 adds the footer string and then falls into case 32's paging fields.
				MainCanvas.writeString(out, GameAssets.footer);
				// falls through
			case 32:
				// Asks for a page starting at MainCanvas.pageStart with 20 rows.
				out.writeInt(MainCanvas.pageStart);
				out.writeInt(20);
				return;
			case 33:
				out.writeByte(((int[]) this.payload)[0]);
				return;
			case 39:
				out.writeInt(((int[]) this.payload)[0]);
				return;
			case 41:
			case 71:
			case 140:
			case 142:
			case 143:
			case 144:
				// All of these opcodes send one Short payload.
				out.writeShort(((Short) this.payload).shortValue());
				return;
			case 47: {
				int size;
				// Sends at most 25 mail entries per request and removes each one from the head of
				// mailList; reply 47 posts another 47 while entries are left, so 60 entries go out
				// as 25, 25 and 10.
				if ((size = GameAssets.mailList.size()) > 25) {
					size = 25;
				}
				out.writeByte(size);
				for (int i = 0; i < size; ++i) {
					// Each mail row is Object[]{Integer id, Byte, Byte}.
					Object[] mail = (Object[]) GameAssets.mailList.firstElement();
					out.writeInt(((Integer) mail[0]).intValue());
					out.writeByte(((Byte) mail[1]).byteValue());
					out.writeByte(((Byte) mail[2]).byteValue());
					GameAssets.mailList.removeElementAt(0);
				}
				// Clears the pending-mail flag after each batch, even when entries remain for
				// later batches.
				MainCanvas.mailPending = false;
				return;
			}
			case 52:
				// These opcodes carry only the constant -1 as a short.
				out.writeShort(-1);
				return;
			case 57:
			case 100:
			case 105:
			case 106:
			case 116:
			case 121:
			case 122:
			case 133:
				// All of these opcodes send one Byte payload.
				out.writeByte(((Byte) this.payload).byteValue());
				return;
			case 58:
				// Sends the profession from the local player's equipment info; reply 58 resets it
				// to 0 when the answer byte is 1.
				out.writeByte(MainCanvas.localPlayer.getEquipInfo().profession);
				return;
			case 64: {
				Object[] args;
				// Payload is Object[]{byte[2], String}, followed by the same 20-row paging fields
				// as case 32.
				byte[] bytes = (byte[]) (args = (Object[]) this.payload)[0];
				out.writeByte(bytes[0]);
				out.writeByte(bytes[1]);
				MainCanvas.writeString(out, (String) args[1]);
				out.writeInt(MainCanvas.pageStart);
				out.writeInt(20);
				return;
			}
			case 66: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeByte(values[1]);
				out.writeInt(values[2]);
				out.writeInt(values[3]);
				out.writeByte(values[4]);
				return;
			}
			case 80: {
				Object[] args = (Object[]) this.payload;
				MainCanvas.writeString(out, (String) args[0]);
				out.writeByte(((Byte) args[1]).byteValue());
				return;
			}
			case 82: {
				int[] values = (int[]) this.payload;
				// Asks for a map by id and type and appends both cachedMaps longs as they are;
				// reply 82 then loads the map.
				out.writeShort(values[0]);
				out.writeByte(values[1]);
				out.writeLong(MainCanvas.cachedMapsLow);
				out.writeLong(MainCanvas.cachedMapsHigh);
				return;
			}
			case 84: {
				Object[] args;
				short[] shorts = (short[]) (args = (Object[]) this.payload)[0];
				out.writeShort(shorts[0]);
				out.writeShort(shorts[1]);
				MainCanvas.writeString(out, (String) args[1]);
				out.writeLong(MainCanvas.cachedMapsLow);
				out.writeLong(MainCanvas.cachedMapsHigh);
				return;
			}
			case 85:
				// Copies the blinking flag into the local role's selected flag before sending it,
				// so both match what the server is told.
				MainCanvas.localPlayer.selected = Role.playerState.blinking;
				out.writeBoolean(Role.playerState.blinking);
				return;
			case 86: {
				short[] maps;
				// Payload short[0] holds how many map ids are still to ask for, and the ids follow
				// from index 1. Up to two are sent as listed; above two, the last two of the
				// remaining ids are sent, and reply 86 lowers short[0] by 2 and asks again.
				if ((maps = (short[]) this.payload)[0] <= 2) {
					out.writeByte(maps[0]);
					for (int i = 0; i < maps[0]; ++i) {
						out.writeShort(maps[i + 1]);
					}
					return;
				}
				out.writeByte(2);
				for (int i = 0; i < 2; ++i) {
					// Trace for {5,a,b,c,d,e}: indices 4 and 5 send d and e; after reply 86 the
					// count is 3 and indices 2 and 3 send b and c; then the count is 1 and the
					// branch above sends a alone.
					out.writeShort(maps[maps[0] - 1 + i]);
				}
				return;
			}
			case 87:
				// Case 87 writes its Integer and then falls into case 88's two cached-map longs.
				out.writeInt(((Integer) this.payload).intValue());
				// falls through
			case 88:
				out.writeLong(MainCanvas.cachedMapsLow);
				out.writeLong(MainCanvas.cachedMapsHigh);
				return;
			case 90:
				// Sends a single empty string.
				MainCanvas.writeString(out, "");
				return;
			case 92:
				MainCanvas.writeString(out, (String) this.payload);
				return;
			case 94: {
				int size;
				// Same 25-per-batch draining as the mail case: each city Item sends its id and
				// price and is removed from the head of cityList, and reply 94 posts 94 again
				// while any remain.
				if ((size = GameAssets.cityList.size()) > 25) {
					size = 25;
				}
				out.writeByte(size);
				for (int i = 0; i < size; ++i) {
					Item city = (Item) GameAssets.cityList.firstElement();
					out.writeInt(city.id);
					out.writeInt(city.price);
					GameAssets.cityList.removeElementAt(0);
				}
				return;
			}
			case 96: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeInt(values[1]);
				out.writeInt(values[2]);
				out.writeByte(values[3]);
				return;
			}
			case 99:
				// The Integer payload is sent as a single byte, keeping only its low 8 bits.
				out.writeByte(((Integer) this.payload).intValue());
				return;
			case 110: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				out.writeInt(values[2]);
				return;
			}
			case 114: {
				Object[] args = (Object[]) this.payload;
				// Payload is Object[]{Integer, String, String, String, Integer}, written in that
				// order.
				out.writeInt(((Integer) args[0]).intValue());
				MainCanvas.writeString(out, (String) args[1]);
				MainCanvas.writeString(out, (String) args[2]);
				MainCanvas.writeString(out, (String) args[3]);
				out.writeInt(((Integer) args[4]).intValue());
				return;
			}
			case 115:
				// An empty string always comes before the payload string.
				MainCanvas.writeString(out, "");
				MainCanvas.writeString(out, (String) this.payload);
				return;
			case 117: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				return;
			}
			case 119: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				out.writeInt(values[2]);
				return;
			}
			case 120: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeInt(values[1]);
				out.writeByte(values[2]);
				return;
			}
			case 123: {
				int[] values;
				int length = (values = (int[]) this.payload).length;
				// Sends the count, then one (index, value) byte pair per element; {7, 9} goes out
				// as 2, 0, 7, 1, 9.
				out.writeByte(length);
				for (int i = 0; i < length; ++i) {
					out.writeByte(i);
					out.writeByte(values[i]);
				}
				return;
			}
			case 124:
				// Sends a single 0 byte.
				out.writeByte(0);
				return;
			case 125: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeByte(values[1]);
				out.writeInt(values[2]);
				return;
			}
			case 129: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				out.writeInt(values[2]);
				out.writeInt(values[3]);
				out.writeInt(values[4]);
				out.writeInt(values[5]);
				return;
			}
			case 132: {
				Object[] args = (Object[]) this.payload;
				out.writeByte(((Integer) args[0]).intValue());
				MainCanvas.writeString(out, (String) args[1]);
				MainCanvas.writeString(out, (String) args[2]);
				return;
			}
			case 135: {
				int[] values = (int[]) this.payload;
				out.writeShort(values[0]);
				out.writeInt(values[1]);
				out.writeByte(values[2]);
				return;
			}
			case 137:
				// Same paging fields as case 32, but with pages of 10 rows.
				out.writeInt(MainCanvas.pageStart);
				out.writeInt(10);
				return;
			case 138: {
				Object[] args = (Object[]) this.payload;
				out.writeInt(((Integer) args[0]).intValue());
				MainCanvas.writeString(out, (String) args[1]);
				return;
			}
			case 139:
				out.writeByte(((Integer) this.payload).intValue());
				// The Integer goes out as one byte, followed by the two cached-map longs.
				out.writeLong(MainCanvas.cachedMapsLow);
				out.writeLong(MainCanvas.cachedMapsHigh);
				return;
			case 147: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				out.writeByte(values[2]);
				return;
			}
			case 150:
				// Sends both stored times as decimal text joined by "@", for example 5@7.
				MainCanvas.writeString(out, accountTime + "@" + keyTime);
				return;
			case 153: {
				Object[] args = (Object[]) this.payload;
				out.writeInt(((Integer) args[0]).intValue());
				out.writeByte(((Byte) args[1]).byteValue());
				return;
			}
			case 159: {
				Object[] args;
				// Payload is Object[]{Integer, Byte, String}; the string goes last.
				int intValue = ((Integer) (args = (Object[]) this.payload)[0]).intValue();
				byte byteValue = ((Byte) args[1]).byteValue();
				String text = (String) args[2];
				out.writeInt(intValue);
				out.writeByte(byteValue);
				MainCanvas.writeString(out, text);
				return;
			}
			case 160: {
				Object[] args;
				// Payload is Object[]{Integer role id, Boolean}; the boolean is written as one
				// byte.
				int roleId = ((Integer) (args = (Object[]) this.payload)[0]).intValue();
				boolean invite = ((Boolean) args[1]).booleanValue();
				out.writeInt(roleId);
				out.writeBoolean(invite);
				return;
			}
			case 161: {
				int[] values = (int[]) this.payload;
				out.writeInt(values[0]);
				out.writeInt(values[1]);
				return;
			}
			case 162: {
				int[] values = (int[]) this.payload;
				out.writeByte(values[0]);
				out.writeInt(values[1]);
				break;
			}
			default:
				break;
			}
		} catch (Throwable thrown) {
			// Rethrows any IOException or ClassCastException unchanged, without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Decodes the reply or notice for cmd from is. Codes below 226 update game state through the
	 * switch, and higher codes are turned into negative notice codes. Failures show a dialog and
	 * are rethrown, and payload is always cleared on the way out.
	 */
	public final void read(int cmd, DataInputStream is) {
		try {
			// Declared outside the inner try so that the error dialog can report how many records
			// a list claimed.
			int count = 0;
			try {
				// The first switch branch handles replies; codes 226 and above fall to the notice
				// handling after it.
				if (cmd < 226) {
					switch (cmd) {
					case 0: {
						// Reply 0 rebuilds the visible actor list; the team leader found among the
						// records becomes selectedPlayer, falling back to the local player when
						// that player leads.
						MainCanvas.selectedPlayer = null;
						if (Role.playerState.teamLeader) {
							MainCanvas.selectedPlayer = Role.playerState;
						}

						// A fresh Vector is used each time, so actors missing from this reply drop
						// out of currentActors.
						ActorManager.currentActors = new Vector();
						// read() yields an unsigned count of 0..255, or -1 at end of stream, in
						// which case the loop does not run.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							byte column = is.readByte();
							byte row = is.readByte();
							byte flags = is.readByte();
							int roleId = is.readInt();
							int stateBits = is.readInt();
							// Records with a negative row or column are skipped, but their bytes
							// were already read, so the stream stays aligned for the next record.
							if (row >= 0 && column >= 0) {
								try {
									// The two low flag bits plus one give the direction 1..4; for
									// example flags 0x06 gives 2 + 1 = 3.
									byte direction = (byte) ((flags & 3) + 1);
									Role role;
									// A role whose name is "?" is still unknown to the client: its
									// id is queued, request 7 goes out after the loop, and no
									// actor is built this time.
									if ((role = Role.getOrCreateRole(roleId)).roleName.equals("?")) {
										MainCanvas.roleRequests.put(new Integer(roleId), null);
									} else {
										Object known;
										UnitState unit;
										// First sighting: a new UnitState is typed by sex, turned
										// and placed on the grid, and is then stored in actorMap
										// by id.
										if ((known = ActorManager.actorMap.get(new Integer(roleId))) == null) {
											ActorManager.setActorType(unit = new UnitState(), 0, roleId, role.sex);
											unit.direction = direction;
											ActorManager.updateAnimFrame(unit);
											ActorManager.setGridPos(unit, row, column, direction, MainCanvas.currentMap);
											// The reported cell is kept only when it lies inside
											// the current map; otherwise the local player's cell
											// is used in its place.
											if (row >= 0 && row <= MainCanvas.currentMap.mapHeight - 1 && column >= 0
													&& column <= MainCanvas.currentMap.mapWidth - 1) {
												unit.reportedRow = row;
												unit.reportedCol = column;
											} else {
												unit.reportedRow = Role.playerState.cellRow;
												unit.reportedCol = Role.playerState.cellCol;
											}
											ActorManager.actorMap.put(new Integer(unit.id), unit);
										} else {
											(unit = (UnitState) known).path.removeAllElements();
											if (!ActorManager.nextActors.contains(unit)) {
												unit.direction = direction;
												ActorManager.updateAnimFrame(unit);
												ActorManager.setGridPos(unit, row, column, direction, MainCanvas.currentMap);
											} else if (unit.animations.isEmpty()
													&& (!unit.ready || unit.ready && (unit.teamLeader || !unit.following))) {
												unit.direction = direction;
												ActorManager.updateAnimFrame(unit);
											}
											unit.reportedRow = row;
											unit.reportedCol = column;
										}

										// the state bits hold race, job, camp, selection and mount
										role.race = (byte) (stateBits >> 24);
										// Job comes from bits 21..23 and camp from bits 19..20
										// plus 10. For 0x03280001: race 3, job 1, camp 11,
										// selected true; the status mask 0x1ffffc also covers bits
										// 19..20, so statusFlags becomes 0x80000.
										role.job = (byte) ((stateBits & 0xe00000) >> 21);
										role.camp = (byte) (10 + ((stateBits & 0x180000) >> 19));
										role.selected = (stateBits & 1) == 1;
										ActorManager.applyState(unit, role.race, role.job, role.camp, role.selected);
										role.statusFlags = stateBits & 0x1ffffc;
										unit.statusFlags = role.statusFlags;
										ActorManager.updateEffects(unit);
										ActorManager.currentActors.addElement(unit);
										// Step size is a quarter of the tile height, because
										// tileHalfHeight is halved again.
										unit.stepSize = (byte) (TileMap.tileHalfHeight / 2);
										// Flag bits 2..7 carry team state; firstLeaderMark is true
										// when bit 7 is clear, the reverse of the other flags.
										unit.inTeam = (flags & 4) == 4;
										unit.ready = (flags & 8) == 8;
										unit.teamLeader = (flags & 0x10) == 16;
										unit.following = (flags & 0x20) == 32;
										unit.hasLeaderMark = (flags & 0x40) == 64;
										unit.firstLeaderMark = (flags & 0x80) != 128;
										// A ready team leader among the records becomes
										// selectedPlayer, replacing the local player chosen above.
										if (unit.ready && unit.teamLeader) {
											MainCanvas.selectedPlayer = unit;
										}
									}
								} catch (Exception ignored) {
								}
							}
						}

						// In a team with no leader visible and a recorded trail, following is
						// switched off, event 23 tells the server, and the trail is reset to -1.
						if (MainCanvas.selectedPlayer == null && Role.playerState.inTeam && MainCanvas.recentX[0] != -1) {
							if (Role.playerState.following) {
								Role.playerState.following = false;
								MainCanvas.postEventLater(null, 23);
							}
							for (int i = 0; i < MainCanvas.recentX.length; ++i) {
								MainCanvas.recentX[i] = -1;
								MainCanvas.recentY[i] = -1;
							}
						}

						// Asks for the names of the unknown roles queued above; write case 7 sends
						// them and clears the queue.
						if (MainCanvas.roleRequests.count > 0) {
							MainCanvas.gameSession.send(this, 7);
						}

						// Flags the actor list as changed.
						ActorManager.actorsChanged = true;
						return;
					}
					case 1: {
						// Both login replies begin with 8 bytes copied into the shared session
						// token array, which onChanged also uses as a monitor.
						is.readFully(Session.SESSION_TOKEN, 0, 8);
						GameAssets.lastUpdateTime = System.currentTimeMillis();
						// Reads the role list as rows of {name, {id, kind}}, replacing the
						// previous list.
						count = is.read();
						MainCanvas.roleList.removeAllElements();
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							String name = MainCanvas.readString(is);
							byte kind = is.readByte();
							MainCanvas.roleList.addElement(new Object[]{name, new int[]{id, kind}});
						}
						// Screen 193 opens when no local role id is set yet, or when at least one
						// role arrived.
						if (MainCanvas.localPlayer.roleId == 0) {
							ActionBarManager.openScreen(193, null);
							return;
						}
						if (count > 0) {
							ActionBarManager.openScreen(193, null);
						}
						return;
					}
					case 2: {
						is.readFully(Session.SESSION_TOKEN, 0, 8);
						// Stores the password sent by the server; with no last server recorded,
						// the first server in the list becomes the last server before the save.
						Role.accountPassword = MainCanvas.readString(is);
						if (MainCanvas.lastServer[0].length() == 0) {
							MainCanvas.lastServer = (String[]) MainCanvas.serverList.elementAt(0);
						}
						MainCanvas.saveGame(1);
						return;
					}
					case 4: {
						// Replaces the server line list with {text, Integer id} rows and opens
						// screen 195 only when at least one row arrived.
						MainCanvas.serverLines.removeAllElements();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							String text = MainCanvas.readString(is);
							MainCanvas.serverLines.addElement(new Object[]{text, new Integer(id)});
						}
						if (count > 0) {
							MainCanvas.actionPending = false;
							ActionBarManager.openScreen(195, null);
						}
						return;
					}
					case 5: {
						int id = is.readInt();
						// A Role is rebuilt only when the server's id differs from the local one.
						if (MainCanvas.localPlayer.roleId != id) {
							MainCanvas.localPlayer = new Role(id, 2);
						}
						// One short is skipped; the column byte comes before the row byte.
						is.readShort();
						playerColumn = is.readByte();
						// On a passable cell the player is placed by grid; otherwise the map's
						// spawn point from pickSpawn(-1) is used, and in both cases the movement
						// target is set to the new position.
						if (Collision.isPassable(playerRow = is.readByte(), playerColumn)) {
							ActorManager.setGridPos(Role.playerState, playerRow, playerColumn, Role.playerState.direction, MainCanvas.currentMap);
							ActorManager.targetX = Role.playerState.mapX;
							ActorManager.targetY = Role.playerState.mapY;
						} else {
							ActorManager.setLinearPos(Role.playerState, MainCanvas.currentMap.pickSpawn(-1), Role.playerState.direction, MainCanvas.currentMap);
							ActorManager.targetX = Role.playerState.mapX;
							ActorManager.targetY = Role.playerState.mapY;
						}

						UiUtil.updateCamera(Role.playerState.mapX, Role.playerState.mapY, MainCanvas.currentMap);
						// The stat fields follow in a fixed order, which must match the server's
						// layout exactly.
						Role.proficiency = is.readInt();
						Role.currentExp = is.readInt();
						Role.nextLevelExp = is.readInt();
						Role.mailCount = is.readByte();
						Role.money = is.readInt();
						Role.flashTimer = is.readInt();
						Role.energy = is.readInt();
						Role.level = is.readInt();
						MainCanvas.localPlayer.legionName = MainCanvas.readString(is);
						MainCanvas.legionStatus = is.readByte();
						Role.mapName = MainCanvas.readString(is);
						Role.title = MainCanvas.readString(is);
						Role.signature = MainCanvas.readString(is);
						Role.motto = MainCanvas.readString(is);
						Role.combatPower = is.readShort();
						Role.statusText = MainCanvas.readString(is);
						// Entering the game resets team flags, the 8 worn-item slots, the player
						// list, the command cache, status flags and all combo and skill flags,
						// then sets the game state to 4 with sub-state 1.
						Role.playerState.teamLeader = false;
						Role.playerState.inTeam = false;
						Role.wornItems = new Item[8];
						MainCanvas.playerList.removeAllElements();
						CommandEntry.listCache.clear();
						MainCanvas.gameSubState = 1;
						MainCanvas.gameState = 4;
						Role.playerState.statusFlags = 0;
						Role.comboCount = 0;
						Role.comboActive = false;
						Role.skillType3Usable = false;
						Role.skillType4Usable = false;
						Role.skillType9Usable = false;
						Role.skillType11Usable = false;
						Role.targetBelowThirdHp = false;
						Role.targetBelowTwoThirdsHp = false;
						Role.skillType10Usable = false;
						ActorManager.updateEffects(Role.playerState);
						// The server just entered becomes the last server used.
						MainCanvas.lastServer = MainCanvas.currentServer;
						return;
					}
					case 6:
					case 7:
					case 12:
					case 14:
						// These replies are decoded by the local Role.
						MainCanvas.localPlayer.read(cmd, is);
						return;
					case 8:
						// Reply 8 closes and drops the game session.
						MainCanvas.gameSession.close();
						MainCanvas.gameSession = null;
						// the heartbeat idles until the next game entry
						HeartbeatThread.tickCommand = -1;
						return;
					case 9:
					case 10: {
						// Replies 9 and 10 read the login message, code and mode, then take the
						// account name and password from this request's String[] payload.
						Config.loginMessage = MainCanvas.readString(is);
						Config.loginCode = MainCanvas.readString(is);
						Role.mode = is.readByte();
						String[] login = (String[]) this.payload;
						Role.accountName = login[0];
						Role.accountPassword = login[1];
						GameAssets.lastUpdateTime = System.currentTimeMillis();
						// With a known role id the client reconnects at once, to the last server
						// or else the first in the list; with no role id it opens screen 188.
						if (MainCanvas.localPlayer.roleId > 0) {
							if (MainCanvas.lastServer[0].length() > 0) {
								MainCanvas.currentServer = MainCanvas.lastServer;
							} else {
								MainCanvas.currentServer = (String[]) MainCanvas.serverList.elementAt(0);
							}

							openSession();
							return;
						}
						ActionBarManager.openScreen(188, null);
						return;
					}
					case 13: {
						boolean playerInvolved = false;
						byte action = is.readByte();
						// Reply 13 first reads every record of {id, object type, hp, speed,
						// status} into the array, so an error while applying them cannot leave the
						// stream misaligned.
						int[][] records = new int[count = is.read()][5];
						for (int i = 0; i < count; ++i) {
							records[i][0] = is.readInt();
							records[i][1] = is.readByte();
							records[i][2] = is.readInt();
							records[i][3] = is.readShort();
							records[i][4] = is.readInt();
							// playerInvolved is set when any player record (type 0) is the local
							// player, or the followed leader while following is on.
							if (records[i][1] == 0 && (records[i][0] == MainCanvas.localPlayer.roleId
									|| MainCanvas.selectedPlayer != null && Role.playerState.following
									&& records[i][0] == MainCanvas.selectedPlayer.id)) {
								playerInvolved = true;
							}
						}

						try {
							for (int i = 0; i < count; ++i) {
								int targetId = records[i][0];
								byte objectType = (byte) records[i][1];
								int hp = records[i][2];
								short speed = (short) records[i][3];
								int status = records[i][4];
								if (objectType == 0) {
									Role role;
									if (targetId == MainCanvas.localPlayer.roleId) {
										role = MainCanvas.localPlayer;
										// When the reported hp is lower than the local role's
										// current hp, the player state is marked dead and
										// lastLoginTime is stamped.
										if (hp - role.currentHp < 0) {
											Role.playerState.dead = true;
											Role.lastLoginTime = System.currentTimeMillis();
										}
									} else {
										role = Role.findRole(targetId);
									}

									if (role != null) {
										UnitState first;
										// With several records, the first is the acting player and
										// the last is its target; the target is looked up by its
										// type (0 actor, 1 NPC, 2 map object) and linked to the
										// first actor.
										if (i == 0 && count > 1 && targetId != MainCanvas.localPlayer.roleId
												&& (first = ActorManager.getActorById(records[0][0])) != null) {
											UnitState last = null;
											if (records[count - 1][1] == 0) {
												last = ActorManager.getActorById(records[count - 1][0]);
											} else if (records[count - 1][1] == 1) {
												last = TileMap.findNpc(records[count - 1][0]).target;
											} else if (records[count - 1][1] == 2) {
												last = TileMap.findMapObject(records[count - 1][0]).sessionState;
											}
											if (last != null) {
												first.target = last;
											}
										}
										// Every record is passed its index and the first record's
										// id and type, so each update knows which actor started
										// the action.
										ActorManager.applyActorUpdate(role, action, hp, speed, status, i, records[0][0],
												records[0][1], playerInvolved);
									}
								} else if (objectType == 1) {
									StateRecord npc;
									if ((npc = TileMap.findNpc(targetId)) != null) {
										// An acting NPC only gets its target linked when the last
										// record is a player.
										if (i == 0 && count > 1) {
											UnitState last = null;
											if (records[count - 1][1] == 0) {
												last = ActorManager.getActorById(records[count - 1][0]);
											}
											if (last != null) {
												npc.target.target = last;
											}
										}
										ActorManager.applyMonsterUpdate(npc, action, hp, status, i, records[0][0],
												records[0][1], playerInvolved);
									}
								} else {
									CommandEntry entry;
									// Type 2 records update map objects; any other type is
									// ignored.
									if (objectType == 2 && (entry = TileMap.findMapObject(targetId)) != null) {
										ActorManager.applyNpcUpdate(entry, action, hp, status, i, records[0][0],
												records[0][1], playerInvolved);
									}
								}
							}
						} catch (Exception ignored) {
						}

						// For a shared-cooldown action started by the local player, or by the
						// followed leader, with auto battle on, the next automatic attack is
						// flagged.
						if (action >= 0 && ActorManager.autoBattle && ProtocolTables.usesSharedCooldown(action) && records[0][1] == 0
								&& (records[0][0] == MainCanvas.localPlayer.roleId || Role.playerState.following
										&& MainCanvas.selectedPlayer != null && records[0][0] == MainCanvas.selectedPlayer.id)) {
							ActorManager.attackPending = true;
						}
						return;
					}
					case 15: {
						// Reply 15 stops all movement, reads a count into loginDays, zeroes hp,
						// sets status bit 2 and queues dialog 16 with the text.
						Role.playerState.path.removeAllElements();
						TileMap.pendingDestination[0] = 0;
						Role.heldDirection = 0;
						Role.loginDays = is.readShort();
						String text = MainCanvas.readString(is);
						Role.playerState.hp = 0;
						MainCanvas.localPlayer.currentHp = 0;
						Role.playerState.statusFlags |= 4;
						MainCanvas.enqueueDialog(16, 100, text, 2);
						return;
					}
					case 16:
						// A true byte clears the local role's status flags; following is always
						// switched off.
						if (is.readBoolean()) {
							MainCanvas.localPlayer.statusFlags = 0;
						}
						Role.playerState.following = false;
						return;
					case 18: {
						// Reply 18 replaces the team: flags, the trail and selectedPlayer are
						// reset before the members are read.
						count = is.read();
						MainCanvas.playerList.removeAllElements();
						Role.playerState.teamLeader = false;
						Role.playerState.inTeam = false;
						for (int i = 0; i < MainCanvas.recentX.length; ++i) {
							MainCanvas.recentX[i] = -1;
							MainCanvas.recentY[i] = -1;
						}
						MainCanvas.selectedPlayer = null;

						for (int i = 0; i < count; ++i) {
							int memberId;
							Role member;
							if ((memberId = is.readInt()) == MainCanvas.localPlayer.roleId) {
								// The first member listed is the leader, so the local player leads
								// only when its id comes first.
								if (i == 0) {
									Role.playerState.teamLeader = true;
								} else {
									Role.playerState.teamLeader = false;
								}
								Role.playerState.inTeam = true;
								member = MainCanvas.localPlayer;
							} else {
								member = Role.getOrCreateRole(memberId);
							}

							// A role that is already in the list is not added twice.
							if (MainCanvas.playerList.indexOf(member) == -1) {
								MainCanvas.playerList.addElement(member);
							}

							// The first member's actor becomes selectedPlayer, which can be null
							// when that actor is not on screen.
							if (i == 0) {
								MainCanvas.selectedPlayer = ActorManager.getActorById(memberId);
							}
						}
						if (GameAssets.gameCanvas.screenId == 28) {
							ActionBarManager.buildScreen(28); // the team screen shows the team as it is
						}
						return;
					}
					case 19:
					case 25:
					case 28:
					case 31:
					case 40:
					case 54:
						MainCanvas.enqueueDialog(cmd, is.readInt(), MainCanvas.readString(is), 2);
						return;
					case 20:
						// Reply 20 leaves the team, clearing both flags and the member list.
						Role.playerState.teamLeader = false;
						Role.playerState.inTeam = false;
						MainCanvas.playerList.removeAllElements();
						if (GameAssets.gameCanvas.screenId == 28) {
							ActionBarManager.buildScreen(28); // the team screen shows the team as it is
						}
						return;
					case 23:
						Role.playerState.following = is.readBoolean();
						return;
					case 26:
					case 102:
					case 105:
						// These replies are decoded by a DataStore.
						new DataStore(0).read(cmd, is);
						return;
					case 27:
					case 141:
						MainCanvas.enqueueDialog(cmd, 100, MainCanvas.readString(is), 2);
						return;
					case 29: {
						Object[] args = (Object[]) this.payload;
						MainCanvas.localPlayer.legionName = (String) args[1];
						MainCanvas.legionStatus = 1;
						ActionBarManager.goBack();
						return;
					}
					case 32:
					case 38:
						// Reads the page total and start, then breaks to the shared list reader
						// after the switch.
						MainCanvas.pageTotal = is.readInt();
						MainCanvas.replyPageStart = is.readInt();
						break;
					case 37:
						// Legion fields arrive in a fixed order; a legionStatus of 0 zeroes hp,
						// rank and exp.
						MainCanvas.localPlayer.legionName = MainCanvas.readString(is);
						Role.guildName = MainCanvas.readString(is);
						Role.exp = is.readInt();
						MainCanvas.legionStatus = is.readByte();
						Role.vipLevel = is.readByte();
						Role.rank = is.readInt();
						Role.hp = is.readInt();
						Role.attack = is.readInt();
						Role.defense = is.readInt();
						if (MainCanvas.legionStatus == 0) {
							Role.hp = 0;
							Role.rank = 0;
							Role.exp = 0;
						}
						return;
					case 41: {
						count = is.read();
						// Replaces all quests; each quest begins with its own type byte, which is
						// passed to Quest.read.
						Quest.instances.removeAllElements();
						for (int i = 0; i < count; ++i) {
							Quest quest;
							(quest = new Quest()).read(is.read(), is);
							Quest.instances.addElement(quest);
							quest.showProgress();
						}
						return;
					}
					case 43: {
						Quest quest;
						(quest = new Quest()).read(cmd, is);
						// A quest in status 3 is turned into status 10, marked synced and shown on
						// screen 23 instead of being stored.
						if (quest.status == 3) {
							quest.status = 10;
							quest.synced = true;
							ActionBarManager.openScreen(23, quest);
							return;
						}
						// Other quests are added only when indexOf finds no equal entry.
						if (Quest.instances.indexOf(quest) == -1) {
							Quest.instances.addElement(quest);
							quest.showProgress();
						}
						return;
					}
					case 44: {
						boolean battleItem = false;
						// Items are appended without clearing the bags first. Category 21 goes to
						// the mall bag, where the low flag byte 4 sets the mount, 5 marks a battle
						// item and 6 sets pause; category 24 splits by type into horse souls (0)
						// or the active pet (1); every other category goes to the main bag.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							ItemEntry entry;
							if ((entry = ItemEntry.read(is)).item.category == 21) {
								Item.mallBagItems.addElement(entry);
								int kind;
								if ((kind = entry.item.flags & 0xff) == 4) {
									ActorManager.hasMount = true;
								}
								if (kind == 5) {
									battleItem = true;
								}
								if (kind == 6) {
									ActorManager.paused = true;
								}
							} else if (entry.item.category == 24) {
								if (entry.item.type == 0) {
									Item.horseSouls.addElement(entry);
								} else if (entry.item.type == 1) {
									UiUtil.activePet = entry;
								}
							} else {
								Item.bagItems.addElement(entry);
							}
						}
						// Auto battle is switched off when this batch holds no kind-5 item.
						if (!battleItem) {
							ActorManager.autoBattle = false;
						}
						return;
					}
					case 46: {
						ItemEntry entry;
						// Reply 46 updates one item; a count of 0 means the item is gone.
						byte category = (entry = ItemEntry.read(is)).item.category;
						Item item = entry.item;
						if (category == 21) {
							int index = Item.mallBagItems.indexOf(entry);
							int kind;
							// For the mount item the first shortcut slot switches between the
							// mount action (icon 55, action 203) and the plain attack (icon 13,
							// action 1000), depending on whether the mount is kept.
							if ((kind = entry.item.flags & 0xff) == 4) {
								if (entry.count == 0) {
									ActorManager.hasMount = false;
									Role.playerState.blinking = false;
									MainCanvas.localPlayer.selected = false;
								} else {
									ActorManager.hasMount = true;
								}
								GameAssets.debugMode = true;
								if (ActorManager.hasMount) {
									GameAssets.shortcutLabels[0][0] = "<\u56fe\u680755>\u6218\u9a6c";
									GameAssets.shortcutIcons[0][0] = 55;
									GameAssets.shortcutActions[0][0] = 203;
								} else {
									GameAssets.shortcutLabels[0][0] = "<\u56fe\u680713>\u666e\u901a\u653b\u51fb";
									GameAssets.shortcutIcons[0][0] = 13;
									GameAssets.shortcutActions[0][0] = 1000;
								}
							} else if (kind == 5) {
								if (entry.count == 0) {
									ActorManager.autoBattle = false;
								}
							} else if (kind == 6) {
								if (entry.count == 0) {
									ActorManager.paused = false;
								} else {
									ActorManager.paused = true;
								}
							}

							// A known mall entry is removed at count 0 or else gets the new count;
							// an unknown one is appended.
							if (index != -1) {
								if (entry.count == 0) {
									Item.mallBagItems.removeElementAt(index);
									return;
								}
								((ItemEntry) Item.mallBagItems.elementAt(index)).count = entry.count;
								return;
							}
							Item.mallBagItems.addElement(entry);
							return;
						}

						// Category 23 updates quest progress: the quest is found by the item
						// flags, and the step whose id matches the item takes the count's low 8
						// bits and is reported on the notice bar.
						if (category == 23) {
							Quest quest;
							if ((quest = Quest.findById((short) item.flags)) != null) {
								for (int i = 0; i < quest.stepIds.length; ++i) {
									if (quest.stepIds[i] == item.id) {
										quest.stepCounts[i] = 0xff & entry.count;
										MainCanvas.noticeBar.appendLine(quest.stepNames[i] + quest.stepCounts[i] + "/"
												+ quest.stepTotals[i], 16711680);
										break;
									}
								}
								quest.showProgress();
							}
							return;
						}

						int index;
						// A known bag item is removed at count 0 or else gets the new count;
						// equipment categories 41..108 also replace the cached entry and refresh
						// the item cache.
						if ((index = Item.bagItems.indexOf(entry)) != -1) {
							ItemEntry cached = (ItemEntry) Item.bagItems.elementAt(index);
							if (entry.count == 0) {
								Item.bagItems.removeElementAt(index);
							} else {
								cached.count = entry.count;
							}
							if (entry.item.category >= 41 && entry.item.category <= 108) {
								if (entry.count != 0) {
									Item.bagItems.setElementAt(entry, index);
								}
								Item.itemCache.put(new Integer(entry.item.id), entry.item);
							}
							return;
						}

						// A new item with a positive count is added through addLimited with a
						// limit of 100.
						if (entry.count > 0) {
							Item.addLimited(entry.item, entry.count, Item.bagItems, 100);
							return;
						}

						// A new equipment item with count 0 only refreshes any worn slot holding
						// the same id and the item cache.
						if (entry.item.category >= 41 && entry.item.category <= 108) {
							for (int i = 0; i < 8; ++i) {
								if (Role.wornItems[i] != null && Role.wornItems[i].id == item.id) {
									Role.wornItems[i] = item;
									break;
								}
							}
							Item.itemCache.put(new Integer(entry.item.id), entry.item);
						}
						return;
					}
					case 47:
						// Sends the next mail batch while entries are left in mailList.
						if (GameAssets.mailList.size() > 0) {
							MainCanvas.postEvent(null, 47);
						}
						return;
					case 52:
						// This reply is decoded by a CommandEntry.
						new CommandEntry().read(cmd, is);
						return;
					case 55: {
						// Reply 55 links a quest to the map object; status 5 marks the quest as
						// finished.
						short objectId = is.readShort();
						Quest quest;
						(quest = new Quest()).read(is.read(), is);
						CommandEntry entry = TileMap.findMapObject(objectId);
						int index = Quest.instances.indexOf(quest);
						// A finished quest is set to status 0 and removed from the quest list.
						if (quest.status == 5 && index != -1) {
							Quest known;
							(known = (Quest) Quest.instances.elementAt(index)).status = 0;
							Quest.instances.removeElement(known);
						}
						if (entry != null && entry.actions != null) {
							// For a finished quest the matching action is removed from the object
							// and the linked quest is set to 5; otherwise the status is copied to
							// the matching action or a new {0, quest} action is appended.
							if (quest.status == 5) {
								for (int i = 0; i < entry.actions.size(); ++i) {
									Object[] action;
									Quest linked;
									if (((Byte) (action = (Object[]) entry.actions.elementAt(i))[0]).byteValue() == 0
											&& (linked = (Quest) action[1]).questId == quest.questId) {
										entry.actions.removeElementAt(i);
										linked.status = 5;
										entry.updateState();
										return;
									}
								}
								return;
							}
							for (int i = 0; i < entry.actions.size(); ++i) {
								Object[] action;
								Quest linked;
								if (((Byte) (action = (Object[]) entry.actions.elementAt(i))[0]).byteValue() == 0
										&& (linked = (Quest) action[1]).questId == quest.questId) {
									linked.status = quest.status;
									entry.updateState();
									return;
								}
							}
							entry.actions.addElement(new Object[]{new Byte((byte) 0), quest});
							entry.updateState();
						}
						return;
					}
					case 56: {
						short objectId = is.readShort();
						short questId = is.readShort();
						String description = MainCanvas.readString(is);
						CommandEntry entry;
						if ((entry = TileMap.findMapObject(objectId)) != null) {
							// Reply 56 marks the object with 2 and sets the quest's description
							// and status 2.
							entry.markCompleted((byte) 2);
						}

						Quest probe;
						(probe = new Quest()).questId = questId;
						int index = Quest.instances.indexOf(probe);
						Quest quest = new Quest();
						quest.questId = questId;
						quest.title = quest.description = description;
						quest.status = 2;
						if (index != -1) {
							(quest = (Quest) Quest.instances.elementAt(index)).description = description;
							quest.status = 2;
						}

						CommandEntry target;
						// The object's matching action is updated in place, or the quest is
						// appended as a new {0, quest} action.
						if ((target = TileMap.findMapObject(objectId)) != null && target.actions != null) {
							for (int i = 0; i < target.actions.size(); ++i) {
								Object[] action;
								Quest linked;
								if (((Byte) (action = (Object[]) target.actions.elementAt(i))[0]).byteValue() == 0
										&& (linked = (Quest) action[1]).questId == probe.questId) {
									linked.description = description;
									linked.status = 2;
									target.updateState();
									return;
								}
							}
							target.actions.addElement(new Object[]{new Byte((byte) 0), quest});
							target.updateState();
						}
						return;
					}
					case 58:
						if (is.readByte() == 1) {
							// The profession is reset to 0 only when the byte is 1.
							MainCanvas.localPlayer.getEquipInfo().profession = 0;
						}
						return;
					case 59: {
						// Recipes are appended to the categories list; each begins with its own
						// type byte.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							Recipe trade;
							(trade = new Recipe()).read(is.read(), is);
							Recipe.categories.addElement(trade);
						}
						return;
					}
					case 60: {
						// Reply 60 rebuilds every NPC on the map from per-type groups; buffer
						// holds one (col, row) pair per type, at index type*2.
						MainCanvas.currentMap.npcs.removeAllElements();
						StateRecord.labels = new String[count = is.read()];
						StateRecord.buffer = new byte[count << 1];
						for (byte type = 0; type < count; ++type) {
							StateRecord.labels[type] = MainCanvas.readString(is);
							short code;
							boolean friendly;
							// The sign of code tells whether the type is friendly; its absolute
							// value splits into kind = code % 100 and tier = code / 100, so -1203
							// gives an unfriendly type with kind 3 and tier 12.
							if (!(friendly = (code = is.readShort()) >= 0)) {
								code = (short) -code;
							}
							byte kind = (byte) (code % 100);
							byte tier = (byte) (code / 100);
							int modelId = is.readInt();
							short total = is.readShort();
							for (int i = 0; i < total; ++i) {
								StateRecord npc;
								(npc = new StateRecord()).mode = type;
								npc.active = friendly;
								npc.kind = kind;
								npc.status = tier;
								npc.maxHp = modelId;
								npc.recordId = is.readShort();
								npc.col = is.readByte();
								npc.row = is.readByte();
								// the middle record marks where the type is shown
								if (i == total / 2) {
									StateRecord.buffer[type << 1] = npc.col;
									StateRecord.buffer[(type << 1) + 1] = npc.row;
								}
								MainCanvas.currentMap.npcs.addElement(npc);
								npc.buildState(MainCanvas.currentMap);
							}
						}
						return;
					}
					case 61: {
						// Reply 61 marks the listed NPCs dirty and resets every NPC that was dirty
						// but is no longer listed.
						short[] ids = new short[count = is.read()];
						for (int i = 0; i < count; ++i) {
							ids[i] = is.readShort();
						}
						for (int i = 0; i < MainCanvas.currentMap.npcs.size(); ++i) {
							StateRecord npc = (StateRecord) MainCanvas.currentMap.npcs.elementAt(i);
							boolean listed = false;
							for (int j = 0; j < count; ++j) {
								if (ids[j] == npc.recordId) {
									npc.dirty = true;
									listed = true;
									break;
								}
							}
							if (!listed && npc.dirty) {
								npc.dirty = false;
								npc.resetState(MainCanvas.currentMap);
							}
						}
						return;
					}
					case 62: {
						// Reply 62 sets the state and stance of each listed map object to 0.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							CommandEntry entry;
							if ((entry = TileMap.findMapObject(is.readShort())) != null) {
								entry.state = 0;
								entry.sessionState.stance = 0;
							}
						}
						return;
					}
					case 63:
						// Reply 63 resets every dirty NPC, and any failure is ignored.
						try {
							for (int i = 0; i < MainCanvas.currentMap.npcs.size(); ++i) {
								StateRecord npc;
								if ((npc = (StateRecord) MainCanvas.currentMap.npcs.elementAt(i)).dirty) {
									npc.dirty = false;
									npc.resetState(MainCanvas.currentMap);
								}
							}
							return;
						} catch (Exception ignored) {
							return;
						}
					case 64: {
						// Reply 64 replaces the trade list page and rebuilds screen 18 when it is
						// showing.
						Recipe.activeTrades.removeAllElements();
						MainCanvas.pageTotal = is.readInt();
						MainCanvas.replyPageStart = is.readInt();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							Recipe trade;
							(trade = new Recipe()).id = is.readInt();
							trade.name = MainCanvas.readString(is);
							Recipe.activeTrades.addElement(trade);
						}
						GameAssets.gameCanvas.stage = 0;
						if (GameAssets.gameCanvas.screenId == 18) {
							ActionBarManager.buildScreen(18);
						}
						return;
					}
					case 68: {
						// Replies 68 and 69 mark map items dirty, and reply 70 clears the mark on
						// all of them.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							StateRecord npc;
							if ((npc = TileMap.findItem(is.readShort())) != null) {
								npc.dirty = true;
							}
						}
						return;
					}
					case 69: {
						StateRecord npc;
						if ((npc = TileMap.findItem(is.readShort())) != null) {
							npc.dirty = true;
						}
						return;
					}
					case 70:
						for (int i = 0; i < MainCanvas.currentMap.items.size(); ++i) {
							((StateRecord) MainCanvas.currentMap.items.elementAt(i)).dirty = false;
						}
						return;
					case 76:
						// This reply is decoded by a ListData.
						new ListData().read(cmd, is);
						return;
					case 81: {
						int value = is.readInt();
						byte field;
						// Field 1 holds state bits in the same layout as reply 0, here applied to
						// the local player.
						if ((field = is.readByte()) == 1) {
							MainCanvas.localPlayer.race = (byte) (value >> 24);
							MainCanvas.localPlayer.job = (byte) ((value & 0xe00000) >> 21);
							MainCanvas.localPlayer.camp = (byte) (10 + ((value & 0x180000) >> 19));
							MainCanvas.localPlayer.selected = (value & 1) == 1;
							ActorManager.applyState(Role.playerState, MainCanvas.localPlayer.race, MainCanvas.localPlayer.job,
									MainCanvas.localPlayer.camp, MainCanvas.localPlayer.selected);
							MainCanvas.localPlayer.statusFlags = value & 0x1ffffc;
							Role.playerState.statusFlags = MainCanvas.localPlayer.statusFlags;
							ActorManager.updateEffects(Role.playerState);
							return;
						}
						// Field 2 makes one skill usable for each of the values 50, 5, 35 and 20;
						// any other value is ignored.
						if (field == 2) {
							if (value == 50) {
								Role.skillType3Usable = true;
								return;
							}
							if (value == 5) {
								Role.skillType4Usable = true;
								return;
							}
							if (value == 35) {
								Role.skillType9Usable = true;
								return;
							}
							if (value == 20) {
								Role.skillType11Usable = true;
							}
							return;
						}
						// Field 3 sets the combo count, and the combo is active while the count is
						// positive.
						if (field == 3) {
							Role.comboCount = value;
							if (value > 0) {
								Role.comboActive = true;
								return;
							}
							Role.comboActive = false;
						}
						return;
					}
					case 82: {
						short mapId = is.readShort();
						byte mapType = is.readByte();
						short length = is.readShort();
						// A positive length counts a 2-byte key plus data, so a length of 10 gives
						// the key and 8 data bytes.
						if (length > 0) {
							short key = is.readShort();
							byte[] data = new byte[length - 2];
							is.readFully(data, 0, data.length);
							// The map data group is selected by mapId / 1000 (12034 gives 12)
							// before the block is cached.
							TileMap.getMapData((short) (mapId / 1000));
							TileMap.cacheMap(key, data);
						}
						// Known roles are dropped before the new map loads.
						Role.roleById.clear();
						TileMap.loadMap(mapId, mapType);
						return;
					}
					case 85:
						// Stores the blinking flag and mirrors it into the local role's selected
						// flag, as write case 85 does.
						Role.playerState.blinking = is.readBoolean();
						MainCanvas.localPlayer.selected = Role.playerState.blinking;
						return;
					case 86: {
						count = is.read();
						// Caches each map block of the batch into the group of the loaded map.
						TileMap.getMapData((short) (MainCanvas.loadedMapId / 1000));
						for (int i = 0; i < count; ++i) {
							short length;
							if ((length = is.readShort()) > 0) {
								short key = is.readShort();
								byte[] data = new byte[length - 2];
								is.readFully(data, 0, data.length);
								TileMap.cacheMap(key, data);
							}
						}
						// request the remaining maps two at a time
						short[] maps;
						// After the batch with short[0] = 5 the count becomes 3 and request 86 is
						// posted again; at 2 or less nothing further is asked for.
						if ((maps = (short[]) this.payload)[0] > 2) {
							maps[0] -= 2;
							MainCanvas.postEventLater(maps, 86);
						}
						return;
					}
					case 88: {
						short mapId = is.readShort();
						// Reply 88 leaves the team and asks again for the map when its id differs
						// from the loaded map.
						Role.playerState.teamLeader = false;
						Role.playerState.inTeam = false;
						MainCanvas.playerList.removeAllElements();
						if (MainCanvas.loadedMapId != mapId) {
							MainCanvas.gameSession.send(this, 88);
						}
						// Quests with negative ids are dropped; the index steps back after each
						// removal so the next element is not skipped.
						for (int i = 0; i < Quest.instances.size(); ++i) {
							if (((Quest) Quest.instances.elementAt(i)).questId < 0) {
								Quest.instances.removeElementAt(i);
								--i;
							}
						}
						return;
					}
					case 89:
						// Stores the announcement and rebuilds screen 135 when it is showing.
						GameAssets.announcement = MainCanvas.readString(is);
						if (GameAssets.gameCanvas.screenId == 135) {
							ActionBarManager.buildScreen(135);
						}
						return;
					case 90:
						count = is.read();
						// Reads and discards three strings per entry.
						for (int i = 0; i < count * 3; ++i) {
							MainCanvas.readString(is);
						}
						return;
					case 91:
					case 99:
						count = is.read();
						// Names are appended without clearing the list; reply 142 replaces it.
						for (int i = 0; i < count; ++i) {
							String line = MainCanvas.readString(is);
							MainCanvas.friendNames.addElement(line);
						}
						return;
					case 92: {
						short length;
						// A positive length loads captcha bytes and writes a prompt to the notice
						// bar.
						if ((length = is.readShort()) > 0) {
							GameAssets.captchaData = new byte[length];
							is.readFully(GameAssets.captchaData, 0, GameAssets.captchaData.length);
							MainCanvas.noticeBar.appendLine(
									"\u8bf7\u6309#\u952e\u8fdb\u5165\u9632\u5916\u6302\u754c\u9762\u8f93\u5165\u9a8c\u8bc1\u7801\uff01\uff01",
									16711680);
						}
						return;
					}
					case 94:
						// Sends the next city batch while entries are left in cityList.
						if (GameAssets.cityList.size() > 0) {
							MainCanvas.postEventLater(null, 94);
						}
						return;
					case 95: {
						// Replaces the shop goods; each entry holds id, name, subtype, count and
						// price.
						Item.shopGoods.removeAllElements();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							ItemEntry entry;
							(entry = new ItemEntry()).item = new Item();
							entry.item.id = is.readInt();
							entry.item.name = MainCanvas.readString(is);
							entry.item.subtype = is.readByte();
							entry.count = is.readByte();
							entry.item.price = is.readInt();
							Item.shopGoods.addElement(entry);
						}
						return;
					}
					case 97: {
						// The field byte chooses which profile text the string replaces; field 8
						// also stores the login password and saves record 1, and negative fields
						// set a caption with the field as the pending action.
						byte field = is.readByte();
						String text = MainCanvas.readString(is);
						if (field == 1) {
							Role.mapName = text;
							return;
						}
						if (field == 2) {
							Role.title = text;
							return;
						}
						if (field == 3) {
							Role.motto = text;
							return;
						}
						if (field == 4) {
							MainCanvas.localPlayer.comment = text;
							return;
						}
						if (field == 5) {
							MainCanvas.localPlayer.legionName = text;
							return;
						}
						if (field == 6) {
							Role.signature = text;
							return;
						}
						if (field == 7) {
							Role.accountName = text;
							return;
						}
						if (field == 8) {
							Role.accountPassword = text;
							GameAssets.loginPassword = text;
							MainCanvas.saveGame(1);
							return;
						}
						if (field == 9) {
							Role.statusText = text;
							return;
						}
						if (field < 0) {
							GameAssets.caption = text;
							GameAssets.pendingAction = (byte) field;
						}
						return;
					}
					case 98: {
						// The field byte chooses which stat the int replaces; unknown fields are
						// ignored.
						byte field = is.readByte();
						int value = is.readInt();
						if (field == 1) {
							Role.money = value;
							return;
						}
						if (field == 2) {
							Role.flashTimer = value;
							return;
						}
						if (field == 4) {
							Role.level = value;
							return;
						}
						if (field == 5) {
							MainCanvas.legionStatus = (byte) value;
							return;
						}
						if (field == 7) {
							Role.winCount = value;
							return;
						}
						if (field == 8) {
							Role.loseCount = value;
							return;
						}
						if (field == 11) {
							Role.energy = value;
							return;
						}
						if (field == 12) {
							// Field 12 resets the cooldowns on every shortcut: skill actions
							// 1000..1099 index skillTable by action % 1000 (1007 gives entry 7)
							// and copy element 1 into element 0, and actions 214 and 215 do the
							// same for the potion cooldowns.
							for (int i = 0; i < GameAssets.shortcutActions.length; ++i) {
								for (int j = 0; j < GameAssets.shortcutActions[i].length; ++j) {
									if (GameAssets.shortcutActions[i][j] >= 1000 && GameAssets.shortcutActions[i][j] < 1100) {
										int tableIndex = GameAssets.shortcutActions[i][j] % 1000;
										int[] values = (int[]) ProtocolTables.skillTable[tableIndex][1];
										values[0] = values[1];
									} else if (GameAssets.shortcutActions[i][j] == 214) {
										MainCanvas.healthPotionCooldown[0] = MainCanvas.healthPotionCooldown[1];
									} else if (GameAssets.shortcutActions[i][j] == 215) {
										MainCanvas.manaPotionCooldown[0] = MainCanvas.manaPotionCooldown[1];
									}
								}
							}
							return;
						}
						if (field == 13) {
							MainCanvas.localPlayer.getEquipInfo().attributes[5] = (short) value;
							return;
						}
						if (field == 14) {
							Role.combatPower = (short) value;
							return;
						}
						if (field == 15) {
							Role.proficiency = value;
							return;
						}
						if (field == 16) {
							Role.currentExp = value;
							return;
						}
						if (field == 17) {
							Role.nextLevelExp = value;
							return;
						}
						if (field == 18) {
							// Field 18 also posts a new-mail notice.
							Role.mailCount = value;
							MainCanvas.noticeBar.appendLine("\u60a8\u6709\u65b0\u90ae\u4ef6\uff0c\u8bf7\u67e5\u6536\uff01", 16711680);
							return;
						}
						if (field == 19) {
							UiUtil.bagCapacity = value;
							return;
						}
						if (field == 20) {
							UiUtil.storageCapacity = value;
							return;
						}
						// Field 21 sets the active pet's exp, and only while a pet is active.
						if (field == 21 && UiUtil.activePet != null) {
							UiUtil.activePet.item.exp = value;
						}
						return;
					}
					case 101: {
						byte mode;
						// Mode 0 removes the leader mark; modes 1 and 2 show it as first or not
						// first, and any other mode only shows it.
						if ((mode = is.readByte()) == 0) {
							Role.playerState.hasLeaderMark = false;
							return;
						}
						Role.playerState.hasLeaderMark = true;
						if (mode == 1) {
							Role.playerState.firstLeaderMark = true;
							return;
						}
						if (mode == 2) {
							Role.playerState.firstLeaderMark = false;
						}
						return;
					}
					case 106:
						// The server counts channels from 1 and the client from 0.
						GameAssets.channelIndex = (byte) (is.readByte() - 1);
						return;
					case 107: {
						// Decodes hero data; when the role has no equipment info the profession is
						// taken as 1.
						new Hero().read(cmd, is);
						byte value;
						if (MainCanvas.localPlayer.equipInfo == null) {
							value = 1;
						} else {
							value = MainCanvas.localPlayer.getEquipInfo().profession;
						}
						// A positive profession clears the selected skill, loads record profession
						// + 6 unless silent, and refreshes the buttons and placements.
						if (value > 0) {
							Role.playerState.skillId = 0;
							if (!MainCanvas.silent) {
								MainCanvas.loadRecord(value + 6);
							}
							ActionBarManager.refreshButtons();
							Hero.refreshPlacements();
						}
						return;
					}
					case 109:
						// Stores the notice text for later drawing and shows it in the menu area
						// now.
						MainCanvas.noticeText = MainCanvas.readString(is);
						// the notice on the map (MainCanvas.drawMap shows newNotice on menuArea)
						GameAssets.newNotice = MainCanvas.noticeText;
						UiUtil.menuArea.setColoredText(MainCanvas.noticeText);
						return;
					case 111: {
						// Rows with a positive kind go to teamList and the rest to eventList;
						// screens 126 and 128 show an empty page (stage 2) when no rows arrived.
						GameAssets.teamList.removeAllElements();
						GameAssets.eventList.removeAllElements();
						count = is.read();
						if (GameAssets.gameCanvas.screenId == 126 || GameAssets.gameCanvas.screenId == 128) {
							if (count == 0) {
								GameAssets.gameCanvas.stage = 2;
								GameAssets.gameCanvas.data = new Object[]{new Object[2], new Vector()};
							} else {
								GameAssets.gameCanvas.stage = 0;
							}
						}
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							byte kind = is.readByte();
							int first = is.readInt();
							int second = is.readInt();
							if (kind > 0) {
								GameAssets.teamList.addElement(new int[]{id, kind, first, second});
							} else {
								GameAssets.eventList.addElement(new int[]{id, kind, first, second});
							}
						}
						return;
					}
					case 113: {
						GameAssets.armyList.removeAllElements();
						// The army count is a signed byte, so counts above 127 read as negative
						// and load nothing.
						byte armyCount = is.readByte();
						for (int i = 0; i < armyCount; ++i) {
							String armyId = MainCanvas.readString(is);
							byte armyRank = is.readByte();
							String armyName = MainCanvas.readString(is);
							String armyIcon = MainCanvas.readString(is);
							String armyColor = MainCanvas.readString(is);
							GameAssets.armyList.addElement(new Object[]{armyId, new Byte(armyRank), armyName, armyIcon, armyColor});
						}
						return;
					}
					case 116: {
						// Mall goods are appended, each with a count of 1 and its own type byte
						// for Item.read.
						count = is.read();
						for (int i = 0; i < count; ++i) {
							ItemEntry entry;
							(entry = new ItemEntry()).count = 1;
							entry.item = new Item();
							byte kind = is.readByte();
							entry.item.read(kind, is);
							Item.mallGoods.addElement(entry);
						}
						return;
					}
					case 118: {
						// Replaces the friend requests with {name, Byte kind} rows.
						GameAssets.friendRequests.removeAllElements();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							byte kind = is.readByte();
							String name = MainCanvas.readString(is);
							GameAssets.friendRequests.addElement(new Object[]{name, new Byte(kind)});
						}
						return;
					}
					case 120: {
						// The second int is handed to the dialog as extra data.
						int id = is.readInt();
						int extra = is.readInt();
						MainCanvas.enqueueDialogWithData(cmd, id, MainCanvas.readString(is), 2, extra);
						return;
					}
					case 124: {
						// The first byte is skipped; quiz entries are appended without clearing
						// the list.
						is.readByte();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							String title = MainCanvas.readString(is);
							ServerNotice entry;
							(entry = new ServerNotice(id, title)).text = MainCanvas.readString(is);
							entry.kind = is.readByte();
							MainCanvas.quizEntries.addElement(entry);
						}
						return;
					}
					case 126:
					case 127:
						new Recipe().read(cmd, is);
						return;
					case 133: {
						// Replaces the linked entries; screen 149 with no entries moves to stage 2
						// and keeps the previous data wrapped in the new data.
						CommandEntry.linkedEntries.removeAllElements();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							String title = MainCanvas.readString(is);
							ServerNotice entry;
							(entry = new ServerNotice(id, title)).text = MainCanvas.readString(is);
							CommandEntry.linkedEntries.addElement(entry);
						}
						if (GameAssets.gameCanvas.screenId == 149) {
							if (count == 0) {
								GameAssets.gameCanvas.stage = 2;
								GameAssets.gameCanvas.data = new Object[]{new Object[2],
										new Object[]{new Vector(), GameAssets.gameCanvas.data}};
								return;
							}
							GameAssets.gameCanvas.stage = 0;
						}
						return;
					}
					case 134: {
						// Reply 134 builds a quiz question; kind is the number of answer options
						// and data holds the question id.
						short questionId = is.readShort();
						int id = is.readInt();
						ServerNotice question;
						(question = new ServerNotice(id, "\u667a\u529b\u95ee\u7b54")).text = MainCanvas.readString(is);
						question.kind = is.readByte();
						question.data = questionId;
						int position = 0;
						String text = question.text;
						boolean missing = false;

						// turn each "N " option marker into a selectable link
						for (int option = 1; option <= question.kind; ++option) {
							String marker = new StringBuffer(String.valueOf(option)).append(" ").toString();
							if ((position = text.indexOf(marker, position)) < 0) {
								missing = true;
								break;
							}
							String head = text.substring(0, position);
							// The two characters of the marker are dropped here, and the marker is
							// written back inside the link tag.
							String tail = text.substring(position + 2, text.length());
							text = new StringBuffer(String.valueOf(head)).append("<\u786e\u5b9a").append(marker).append(">")
									.append(tail).toString();
						}

						// When any marker is missing, the original text is kept and one link per
						// option is added at its end.
						if (missing) {
							question.text = new StringBuffer(String.valueOf(question.text)).append("\r\n\u9009\u62e9\u7b54\u6848\uff1a")
									.toString();
							for (int option = 1; option <= question.kind; ++option) {
								question.text = new StringBuffer(String.valueOf(question.text)).append("<\u786e\u5b9a").append(option)
										.append(" >  ").toString();
							}
						} else {
							question.text = text;
						}

						// Screens are closed until screen 157 or the base screen 0 shows; 157 is
						// opened with the question when it is not already showing, otherwise the
						// question replaces its context object.
						ActionBarManager.dismiss();
						while (GameAssets.gameCanvas.screenId != 157 && GameAssets.gameCanvas.screenId != 0) {
							ActionBarManager.goBack();
						}

						if (GameAssets.gameCanvas.screenId != 157) {
							ActionBarManager.openScreen(157, question);
							UiUtil.listArea.setColoredText(question.text);
							return;
						}
						GameAssets.contextObject = question;
						UiUtil.listArea.setColoredText(question.text);
						return;
					}
					case 136:
						// Reply 136 moves the player: column first, then row. Movement and target
						// are cleared before placing.
						playerColumn = is.readByte();
						playerRow = is.readByte();
						try {
							Role.playerState.path.removeAllElements();
							Role.heldDirection = 0;
							if (Role.playerState.target != null) {
								Role.playerState.target.targeted = false;
								Role.playerState.target = null;
							}
							if (Collision.isPassable(playerRow, playerColumn)) {
								ActorManager.setGridPos(Role.playerState, playerRow, playerColumn, Role.playerState.direction, MainCanvas.currentMap);
								ActorManager.targetX = Role.playerState.mapX;
								ActorManager.targetY = Role.playerState.mapY;
							} else {
								// On a blocked cell the player goes to the spawn point, and
								// currentMapId takes the target map listed for that spawn
								// position.
								ActorManager.setLinearPos(Role.playerState, MainCanvas.currentMap.pickSpawn(-1), Role.playerState.direction, MainCanvas.currentMap);
								ActorManager.targetX = Role.playerState.mapX;
								ActorManager.targetY = Role.playerState.mapY;
								for (int i = 0; i < MainCanvas.currentMap.spawnPositions.length; i++) {
									if (MainCanvas.currentMap.spawnPositions[i] == MainCanvas.currentMap.pickSpawn(-1)) {
										TileMap.currentMapId = MainCanvas.currentMap.spawnTargetMaps[i];
										break;
									}
								}
							}
							UiUtil.updateCamera(Role.playerState.mapX, Role.playerState.mapY, MainCanvas.currentMap);
							// Setting the scroll to -1 makes the map view scroll again from the
							// new camera position.
							TileMap.scrollX = -1;
							TileMap.scrollY = -1;
							TileMap.pendingDestination[0] = 0;
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					case 137: {
						// The last 12 characters of each line end the sender part; time is the 11
						// characters before the final one. For a 20-character line the sender is
						// characters 0..7 and the time is 8..18.
						MainCanvas.pageTotal = is.readInt();
						MainCanvas.replyPageStart = is.readInt();
						count = is.read();
						for (int i = 0; i < count; ++i) {
							int senderId = is.readInt();
							String line = MainCanvas.readString(is);
							String time = line.substring(line.length() - 12, line.length() - 1);
							String sender = line.substring(0, line.length() - 12);
							// A second string follows each line and becomes the message text after
							// the time.
							UiUtil.setChannelText("<\u89d2\u8272" + sender + "," + senderId + ">" + time + ":"
									+ MainCanvas.readString(is), 15142352, GameAssets.historyTab);
						}
						return;
					}
					case 138:
						try {
							int senderId = is.readInt();
							String message = MainCanvas.readString(is);
							// Messages from a blocked sender, or containing a colour tag, are
							// dropped.
							if (!DataStore.blockedList.isEmpty() && DataStore.blockedList.contains(new DataStore(senderId))
									|| message.indexOf("<\u989c\u8272") >= 0) {
								return;
							}

							int prefixIndex = 0;
							int prefixLength = -1;
							// The first tag that matches the line's first three characters sets
							// prefixIndex and ends the search.
							if (message.length() >= 3) {
								String prefix = message.substring(0, 3);
								for (int i = 0; i < chatPrefixes.length; ++i) {
									if (prefix.equals(chatPrefixes[i])) {
										prefixLength = 3;
										prefixIndex = i;
									}
									if (prefixLength != -1) {
										break;
									}
								}
							}

							int colon;
							// A tagged line with a colon has its sender between the tag and the
							// colon; the body keeps the colon.
							if ((colon = message.indexOf(":")) != -1 && prefixLength != -1) {
								String sender = message.substring(3, colon);
								String prefix = message.substring(0, 3);
								String body = message.substring(colon, message.length());
								String line = prefix + "<\u89d2\u8272" + sender + "," + senderId + ">" + body;
								byte tab = 0;
								// Tags 5, 6, 9 and 11 go to tab 0, tags 0..4 to the private tab, 8
								// to team, 7 to legion and 10 to trade.
								if (prefixIndex > 4 && prefixIndex < 7 || prefixIndex > 8 && prefixIndex < 10) {
									tab = 0;
								} else if (prefixIndex >= 0 && prefixIndex < 5) {
									tab = (byte) GameAssets.privateTab;
								} else if (prefixIndex == 8) {
									tab = (byte) GameAssets.teamTab;
								} else if (prefixIndex == 7) {
									tab = (byte) GameAssets.legionTab;
								} else if (prefixIndex == 10) {
									tab = (byte) GameAssets.tradeTab;
								}
								UiUtil.setChannelText(line, chatColors[prefixIndex], tab);
								return;
							}

							byte tab = 0;
							// Untagged lines use tab 0, except sender -2 (history tab) and -6
							// (system tab); only these two also reach the notice bar, with
							// multi-line text joined first.
							if (senderId == -2) {
								tab = (byte) GameAssets.historyTab;
							} else if (senderId == -6) {
								tab = (byte) GameAssets.systemTab;
							}
							UiUtil.setChannelText(message, 16777215, tab);
							if (senderId != -2 && senderId != -6) {
								return;
							}
							if (message.indexOf("\n") == -1) {
								MainCanvas.noticeBar.appendLine(message, 16711680);
								return;
							}
							MainCanvas.noticeBar.appendLine(RichTextView.joinLines(message), 16711680);
							return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
					case 142: {
						// Replaces the friend names with one leading string plus count more.
						MainCanvas.friendNames.removeAllElements();
						String first = MainCanvas.readString(is);
						MainCanvas.friendNames.addElement(first);
						count = is.read();
						for (int i = 0; i < count; ++i) {
							String line = MainCanvas.readString(is);
							MainCanvas.friendNames.addElement(line);
						}
						return;
					}
					case 145:
						// Reply 145 uses the shared list reader after the switch.
						break;
					case 147: {
						byte kind = is.readByte();
						// The kind byte comes before the id and text and is passed as the dialog's
						// extra data.
						MainCanvas.enqueueDialogWithData(cmd, is.readInt(), MainCanvas.readString(is), 2, kind);
						return;
					}
					case 148:
						// Stores and saves the new account and its time, and rekeys a session that
						// is open.
						Config.account = MainCanvas.readString(is);
						Config.accountTime = is.readLong();
						MainCanvas.saveGame(14);
						if (MainCanvas.gameSession != null) {
							MainCanvas.gameSession.initKey(Config.account, Config.accountKey);
						}
						return;
					case 149:
						// Stores and saves the new key and its time, and rekeys a session that is
						// open.
						Config.accountKey = MainCanvas.readString(is);
						Config.keyTime = is.readLong();
						MainCanvas.saveGame(14);
						if (MainCanvas.gameSession != null) {
							MainCanvas.gameSession.initKey(Config.account, Config.accountKey);
						}
						return;
					case 150: {
						boolean found = false;
						count = is.read();
						MainCanvas.serverList.removeAllElements();
						for (int i = 0; i < count; ++i) {
							// Each server row reads 5 strings into an array as long as lastServer,
							// so lastServer must hold at least 5 entries.
							String[] server = new String[MainCanvas.lastServer.length];
							for (int j = 0; j < 5; ++j) {
								server[j] = MainCanvas.readString(is);
							}
							// The row whose first string equals the last server's replaces it;
							// when none matches, the last server's first string is emptied, so
							// replies 2 and 9 fall back to the first server.
							if (MainCanvas.lastServer[0] != null && MainCanvas.lastServer[0].equals(server[0])) {
								MainCanvas.lastServer = server;
								found = true;
							}
							MainCanvas.serverList.addElement(server);
						}
						if (!found) {
							MainCanvas.lastServer[0] = "";
						}
						MainCanvas.saveGame(5);
						if (GameAssets.gameCanvas != null
								&& (GameAssets.gameCanvas.screenId == 188 || GameAssets.gameCanvas.screenId == 187)) {
							// The server screens 188 and 187 go back to stage 0 to show the new
							// list.
							GameAssets.gameCanvas.stage = 0;
						}
						return;
					}
					case 151: {
						ItemEntry entry;
						(entry = new ItemEntry()).item = new Item();
						entry.item.id = is.readInt();
						int index;
						// The entry is found in the horse souls or as the active pet; otherwise
						// the newly built entry is filled.
						if ((index = Item.horseSouls.indexOf(entry)) >= 0) {
							entry = (ItemEntry) Item.horseSouls.elementAt(index);
						} else if (UiUtil.activePet != null && UiUtil.activePet.item.id == entry.item.id) {
							entry = UiUtil.activePet;
						}
						entry.count = 1;
						entry.item.category = 24;
						if (entry.item.values == null) {
							entry.item.values = new char[2];
						}
						entry.item.name = MainCanvas.readString(is);
						entry.item.type = is.readByte();
						entry.item.subtype = is.readByte();
						entry.item.exp = is.readInt();
						entry.item.nextExp = is.readInt();
						entry.item.strengthBonus = is.readShort();
						entry.item.toughnessBonus = is.readShort();
						entry.item.staminaBonus = is.readShort();
						entry.item.agilityBonus = is.readShort();
						entry.item.techniqueBonus = is.readShort();
						// A new entry becomes a horse soul when its type is 0 or the active pet
						// when its type is 1 and no pet is active; when it matches the active pet
						// and comes as type 0, the pet moves to the souls and the pet slot is
						// cleared.
						if (index < 0) {
							if (UiUtil.activePet == null) {
								if (entry.item.type == 0) {
									Item.horseSouls.addElement(entry);
									return;
								}
								if (entry.item.type == 1) {
									UiUtil.activePet = entry;
								}
								return;
							}
							if (UiUtil.activePet.item.id != entry.item.id) {
								if (entry.item.type == 0) {
									Item.horseSouls.addElement(entry);
								}
								return;
							}
							if (UiUtil.activePet.item.id == entry.item.id && entry.item.type == 0) {
								Item.horseSouls.addElement(entry);
								UiUtil.activePet = null;
							}
							return;
						}
						// A listed soul of type 1 becomes the active pet, and any soul of a type
						// above 0 is removed from the soul list.
						if (index >= 0) {
							if (entry.item.type == 1) {
								UiUtil.activePet = (ItemEntry) Item.horseSouls.elementAt(index);
							}
							if (entry.item.type > 0) {
								Item.horseSouls.removeElementAt(index);
							}
						}
						return;
					}
					case 152: {
						// petRate is used as a percentage: a bonus of 150 at rate 40 gives 150 *
						// 40 / 100 = 60.
						GameAssets.petTitle = MainCanvas.readString(is);
						GameAssets.petType = is.readByte();
						GameAssets.petSubtitle = MainCanvas.readString(is);
						GameAssets.petRate = is.readByte();
						// A flag short of 1 updates the active pet: frame rate 10 + grade and pet
						// stats scaled from its bonuses, or all zero when no pet is active.
						if (is.readShort() == 1) {
							GameAssets.petGrade = is.readByte();
							Role.playerState.frameRate = (byte) (10 + GameAssets.petGrade);
							if (UiUtil.activePet == null) {
								Role.petStrength = 0;
								Role.petToughness = 0;
								Role.petStamina = 0;
								Role.petAgility = 0;
								Role.petTechnique = 0;
								Role.petPotential = 0;
								return;
							}
							Role.petStrength = UiUtil.activePet.item.strengthBonus * GameAssets.petRate / 100;
							Role.petToughness = UiUtil.activePet.item.toughnessBonus * GameAssets.petRate / 100;
							Role.petStamina = UiUtil.activePet.item.staminaBonus * GameAssets.petRate / 100;
							Role.petAgility = UiUtil.activePet.item.agilityBonus * GameAssets.petRate / 100;
							Role.petTechnique = UiUtil.activePet.item.techniqueBonus * GameAssets.petRate / 100;
							return;
						}
						(UiUtil.candidatePet = new ItemEntry()).item = new Item();
						UiUtil.candidatePet.item.category = 24;
						UiUtil.candidatePet.item.values = new char[2];
						GameAssets.petGrade = is.readByte();
						is.readByte();
						UiUtil.candidatePet.item.id = is.readInt();
						UiUtil.candidatePet.item.name = MainCanvas.readString(is);
						UiUtil.candidatePet.item.type = is.readByte();
						UiUtil.candidatePet.item.subtype = is.readByte();
						UiUtil.candidatePet.item.exp = is.readInt();
						UiUtil.candidatePet.item.nextExp = is.readInt();
						UiUtil.candidatePet.item.strengthBonus = is.readShort();
						UiUtil.candidatePet.item.toughnessBonus = is.readShort();
						UiUtil.candidatePet.item.staminaBonus = is.readShort();
						UiUtil.candidatePet.item.agilityBonus = is.readShort();
						UiUtil.candidatePet.item.techniqueBonus = is.readShort();
						Role.petStrength = UiUtil.candidatePet.item.strengthBonus * GameAssets.petRate / 100;
						Role.petToughness = UiUtil.candidatePet.item.toughnessBonus * GameAssets.petRate / 100;
						Role.petStamina = UiUtil.candidatePet.item.staminaBonus * GameAssets.petRate / 100;
						Role.petAgility = UiUtil.candidatePet.item.agilityBonus * GameAssets.petRate / 100;
						Role.petTechnique = UiUtil.candidatePet.item.techniqueBonus * GameAssets.petRate / 100;
						return;
					}
					case 155: {
						// Replaces the duel list with {Integer id, {name, info}, three booleans}
						// rows and resets screen 257 to stage 0.
						count = is.read();
						MainCanvas.duels.removeAllElements();
						for (int i = 0; i < count; ++i) {
							int id = is.readInt();
							String name = MainCanvas.readString(is);
							String info = MainCanvas.readString(is);
							boolean first = is.readBoolean();
							boolean second = is.readBoolean();
							boolean third = is.readBoolean();
							Object[] contact = {new Integer(id), new String[]{name, info}, new boolean[]{first, second, third}};
							MainCanvas.duels.addElement(contact);
						}
						if (GameAssets.gameCanvas.screenId == 257) {
							GameAssets.gameCanvas.stage = 0;
						}
						return;
					}
					case 160: {
						// Replaces the team members, each as a named DataStore, and resets screen
						// 267 to stage 0.
						count = is.read();
						MainCanvas.teamMembers.removeAllElements();
						for (int i = 0; i < count; ++i) {
							String name = MainCanvas.readString(is);
							int id = is.readInt();
							DataStore store;
							(store = new DataStore(id)).name = name;
							MainCanvas.teamMembers.addElement(store);
						}
						if (GameAssets.gameCanvas.screenId == 267) {
							GameAssets.gameCanvas.stage = 0;
						}
						return;
					}
					default:
						return;
					}

					// shared list reader of commands 32, 38 and 145
					DataStore.entries.removeAllElements();
					count = is.read();
					for (int i = 0; i < count; ++i) {
						int id = is.readInt();
						DataStore store;
						(store = new DataStore(id)).name = MainCanvas.readString(is);
						if (cmd == 32) {
							store.status = is.readByte();
						}
						DataStore.entries.addElement(store);
					}
					if (cmd == 38) {
						ActionBarManager.goBack();
						ActionBarManager.openScreen(156, null);
					}
					return;
				}

				// commands from 226 up are notices, offset by 256 to negative codes
				MainCanvas.actionPending = false;
				// Codes 226..255 become -30..-1; for example 239 becomes -17.
				cmd -= 256;
				// Notice -1 shows its text in a dialog.
				if (cmd == -1) {
					String text;
					if ((text = MainCanvas.readString(is)) != null) {
						MainCanvas.enqueueDialog(-1, 1, text, -1);
					}
				} else if (cmd == -17) {
					// Notices -17, -18 and -11 close the session before showing their text; -18
					// uses dialog id -100.
					String text = MainCanvas.readString(is);
					MainCanvas.gameSession.close();
					MainCanvas.enqueueDialog(-17, 1, text, -1);
				} else if (cmd == -18) {
					String text = MainCanvas.readString(is);
					MainCanvas.gameSession.close();
					MainCanvas.enqueueDialog(-100, 1, text, -1);
				} else if (cmd == -11) {
					String text = MainCanvas.readString(is);
					MainCanvas.gameSession.close();
					MainCanvas.enqueueDialog(-11, 1, text, -1);
				} else if (cmd == -12) {
					String text;
					// Notice -12 shows non-empty text and opens screen 194 unless it is already
					// showing.
					if ((text = MainCanvas.readString(is)).length() > 0) {
						MainCanvas.enqueueDialog(-1, 1, text, -1);
					}
					MainCanvas.actionPending = false;
					if (GameAssets.gameCanvas.screenId != 194) {
						ActionBarManager.openScreen(194, null);
					}
				} else if (cmd == -13) {
					String text;
					// Notice -13 adds a continue question to its text; it and -14 use dialogs of
					// type 1 and 2.
					if ((text = MainCanvas.readString(is)) != null && text.length() > 0) {
						MainCanvas.enqueueDialogWithType(-13, 1,
								new StringBuffer(String.valueOf(text)).append(" \u662f\u5426\u7ee7\u7eed\u6e38\u620f?").toString(),
								1, (byte) 1);
					}
				} else if (cmd == -14) {
					String text;
					if ((text = MainCanvas.readString(is)) != null && text.length() > 0) {
						MainCanvas.enqueueDialogWithType(-14, 1, text, 1, (byte) 2);
					}
				} else if (cmd == -15) {
					// Notice -15 reads its text and discards it.
					MainCanvas.readString(is);
				} else if (cmd == -16) {
					// Notice -16 hands its text to platformRequest; failures are ignored.
					String url = MainCanvas.readString(is);
					try {
						MainCanvas.midlet.platformRequest(url);
					} catch (Exception ignored) {
					}
				} else if (cmd == -10) {
					// nothing to read
				} else if (cmd == -3) {
					// Notice -3 raises an exception, so the catch below shows a dialog and
					// rethrows.
					throw new Exception("\u7f51\u7edc\u5f02\u5e38\uff01");
				} else if (cmd == -9) {
					// Notice -9 marks the client as disconnected and posts event 8.
					MainCanvas.enqueueDialog(-9, 1, MainCanvas.readString(is), -1);
					disconnected = true;
					MainCanvas.postEvent(null, 8);
				} else {
					if (cmd < 0) {
						String text = MainCanvas.readString(is);
						Hero packet;
						(packet = new Hero()).payload = text.getBytes("utf-8");
						if (MainCanvas.gameSession != null) {
							MainCanvas.gameSession.send(packet, cmd);
						}
						return;
					}
					// Codes of 256 and above stay non-negative and raise an exception.
					throw new Exception("\u672c\u5730\u5f02\u5e38\uff01");
				}
				return;
			} catch (Exception e) {
				// Shows the error with the command and record count, clears the busy flag and
				// rethrows.
				e.printStackTrace();
				String text = e.toString();
				MainCanvas.enqueueDialog(-1, 1, text + "cmd:" + cmd + "reccnt:" + count, -1);
				MainCanvas.actionPending = false;
				throw e;
			} finally {
				// Runs on every exit, so payload never outlives the reply that used it.
				this.payload = null;
			}
		} catch (Throwable thrown) {
			// Rethrows checked stream exceptions unchanged.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Called around a request with waiting true before and false after. Command 0 uses the session
	 * token as a monitor; the others set or clear the busy flag.
	 */
	public final void onChanged(int cmd, boolean waiting) {
		switch (cmd) {
		case 0:
			// The waiting side blocks for up to 10 seconds, and the other side wakes one waiter;
			// an interrupt ends the wait early.
			synchronized (Session.SESSION_TOKEN) {
				if (!waiting) {
					Session.SESSION_TOKEN.notify();
				} else {
					try {
						Session.SESSION_TOKEN.wait(10000L);
					} catch (InterruptedException ignored) {
					}
				}
			}
			return;
		case 7:
		case 8:
		case 82:
		case 85:
		case 138:
			// These commands never touch the busy flag.
			return;
		default:
			if (waiting) {
				// Resets the tick counter while a request is in progress.
				MainCanvas.tickCounter = 0L;
				MainCanvas.actionPending = true;
				return;
			}
			MainCanvas.actionPending = false;
			return;
		}
	}

	// rethrows stream errors without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast does nothing at run time, so the original throwable is
		// thrown; the return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

	/**
	 * Opens the game session on the server row currentServer, as connectionType says, and asks for
	 * the roles (1).
	 */
	static void openSession() {
		// Elements 1..4 of the server row give the base URL and three hosts; element 0 is the key
		// that reply 150 matches.
		NetworkThread.baseUrl = MainCanvas.currentServer[1];
		ServerConnection.defaultHost = MainCanvas.currentServer[2];
		ServerConnection.fallbackHost = MainCanvas.currentServer[3];
		ServerConnection.lastHost = MainCanvas.currentServer[4];

		// Type 1 uses NetworkThread kind 13, other types below 10 use kind 12, types above 11
		// except 14 use their own type, and types 10, 11 and 14 use ServerConnection.
		if (MainCanvas.connectionType == 1) {
			MainCanvas.gameSession = new NetworkThread(MainCanvas.sessionHandler, 13);
		} else if (MainCanvas.connectionType < 10) {
			MainCanvas.gameSession = new NetworkThread(MainCanvas.sessionHandler, 12);
		} else if (MainCanvas.connectionType > 11 && MainCanvas.connectionType != 14) {
			MainCanvas.gameSession = new NetworkThread(MainCanvas.sessionHandler, MainCanvas.connectionType);
		} else {
			MainCanvas.gameSession = new ServerConnection(MainCanvas.sessionHandler, MainCanvas.connectionType);
		}

		// Event 1 carries the three login strings, which write case 1 then encodes in order.
		MainCanvas.postEvent(new String[]{Config.loginMessage, GameAssets.loginPassword, Config.loginCode}, 1);
	}
}
