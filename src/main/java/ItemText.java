/*
 * Builds the colored text for an item's detail and comparison dialogs, and decides whether an item
 * may be used. Quality words in the item name pick a hex color, and the category code picks a type
 * label. Both feed showItemDetail and compareItems, which write one line per setText call to
 * UiUtil.dialogArea using inline "<颜色rrggbb>" tags. For equipment, the char array values holds the
 * level at 0, combat stats at 1–4, profession or armor stats at 5–10 and gem bonuses at 11–21. It
 * also holds the socket count in the high byte of 22, then a packed enhance/bind word, current
 * durability and max durability as its last three slots. useItem gates potions, food and equipment
 * on the local player's level and profession before acting by category.
 */
import javax.microedition.lcdui.Graphics;

public class ItemText {
	/**
	 * Indexed by gem slot 0–10, so entry i labels values[i + 11].
	 */
	private static String ALL_STAT_NAMES[] = 	{ "生命", "暴击", "命中", "闪避", "攻击", "防御", "力量", "坚韧", "敏捷", "耐力", "技巧" };
	/**
	 * Labels food stats in values[1..5] when the category is 4.
	 */
	private static String SKILL_STAT_NAMES[] = 	{ "力量", "坚韧", "敏捷", "耐力", "技巧" };
	/**
	 * Labels values[5..10] for equipment categories up to 60.
	 */
	private static String ARMOR_STAT_NAMES[] = 	{ "生命", "暴击", "命中", "闪避", "攻击", "防御" };
	/**
	 * Labels values[5..10] for equipment categories above 60.
	 */
	private static String WEAPON_STAT_NAMES[] = { "生命", "力量", "坚韧", "敏捷", "耐力", "技巧" };
	/**
	 * Labels values[1..4] for every equipment category.
	 */
	private static String COMBAT_STAT_NAMES[] = { "攻击", "防御", "暴击", "闪避" };
	/**
	 * Indexed by the low byte of the third-to-last value, so that byte must stay within 0–3.
	 */
	static final String BIND_STATE_NAMES[] = { "不绑定", "拾取绑定", "装备绑定", "已绑定" };
	/**
	 * Chosen per gem slot in showItemDetail, using the same slot grouping as the socket tags.
	 */
	static String COLOR_NAMES[] = {"绿", "红", "蓝", "黄", "?"};

	/**
	 * This groups digits in threes with spaces, and leadWidth is the width of the leading group.
	 * For example, 1234567 gives digitCount=7 and leadWidth=1, producing "1 234 567". A negative
	 * value gets its sign first, so -1234 gives "-1 234".
	 */
	static String formatGrouped(int value) 
	{
		StringBuffer result = new StringBuffer();
		if (value < 0) 
		{
			result.append("-");
			value = -value;
		}
		int digitCount = Integer.toString(value).length();
		String digits = new StringBuffer(digitCount).append(value).toString();
		// A zero leadWidth means the digit count is a multiple of three, e.g. 123456 gives a space
		// only at pos 3, "123 456".
		int leadWidth = digitCount % 3;
		for (int pos = 0; pos < digitCount; pos++) 
		{
			// The pos > 0 test keeps a space from appearing before the first digit when leadWidth
			// is 0.
			if (pos > 0 && (pos - leadWidth) % 3 == 0)
				result.append(" ");
			result.append(digits.substring(pos, pos+1));
		}
		return result.toString();
	}

	public static void drawItem(Graphics g, int x, int y, Item item)
	{
		// Only the low byte of subtype is passed as the icon index.
		EmotePickerCanvas.drawIcon(g, item.subtype & 0xff, x, y, null);
	}

	static boolean isBound(Item item)
	{
		// Only equipment categories 41–108 carry the packed enhance/bind word.
		if (item.category >= 41 && item.category <= 108) 
		{
			if(item.values != null)
			{
				int len = item.values.length;
				// The third-to-last slot packs the enhance level in its high byte and the bind
				// state in its low byte; the result is true only when the low byte is 2.
				if(len > 0)
					return item.values[len - 3] != 0 && (item.values[len - 3] & 0xff) == 2;
				else
					return false;
			}
			else
				return false;
		}
		return false;
	}

	static String qualityColor(String str)
	{
		// Names with no quality word keep white; the result has no leading "#" because callers
		// append it directly after "<颜色".
		String color = "ffffff";
		// Tiers are tested lowest first and the first hit wins, so a name containing both "一等" and
		// "传奇的" gets 00ffff, not ffb911.
		if(str.indexOf("陈旧的") != -1 ||
				str.indexOf("一等") != -1 ||
				str.indexOf("一级") != -1 ||
				str.indexOf("损坏的") != -1 ||
				str.indexOf("粗糙的") != -1)
			color = "00ffff";
		else if(str.indexOf("耐用的") != -1 ||
				str.indexOf("普通") != -1 ||
				str.indexOf("二等") != -1 ||
				str.indexOf("二级") != -1) 
			color = "00ff00";
		else if(str.indexOf("精良的") != -1 ||
				str.indexOf("中等") != -1 ||
				str.indexOf("三等") != -1 ||
				str.indexOf("三级") != -1 ||
				str.indexOf("良好的") != -1 ||
				str.indexOf("精致") != -1) 
			color = "1192ff";
		else if(str.indexOf("优质的") != -1 ||
				str.indexOf("优秀") != -1 ||
				str.indexOf("四等") != -1 ||
				str.indexOf("四级") != -1 ||
				str.indexOf("完美的") != -1 ||
				str.indexOf("套装部件") != -1) 
			color = "c21eff";
		else if(str.indexOf("传奇的") != -1 ||
				str.indexOf("珍稀") != -1 ||
				str.indexOf("五等") != -1 ||
				str.indexOf("五级") != -1 ||
				str.indexOf("传说的") != -1) 
			color = "ffb911";
		else if(str.indexOf("神话的") != -1 ||
				str.indexOf("六等") != -1 ||
				str.indexOf("六级") != -1 ||
				str.indexOf("七级") != -1 ||
				str.indexOf("八级") != -1 ||
				str.indexOf("九级") != -1 ||
				str.indexOf("十级") != -1) 
			color = "ffff00";
		return color;
	}
	
	static byte qualityRank(String str)
	{
		// Names with none of the listed words rank 0; rank 1 is never produced here.
		byte quality = 0;
		// This branch is tested first, so a name containing both "优质的" and "神话的" ranks 2, not 4;
		// "传说的" also ranks 2 while "传奇的" ranks 3.
		if (str.indexOf("优质的") != -1 ||
				str.indexOf("良好的") != -1 ||
				str.indexOf("精致的") != -1 ||
				str.indexOf("完美的") != -1 ||
				str.indexOf("传说的") != -1)
			quality = 2;
		else if(str.indexOf("传奇的") != -1)
			quality = 3;
		else if(str.indexOf("神话的") != -1)
			quality = 4;
		return quality;
	}

	private static String typeName(Item item)
	{
		// Unlisted categories such as 5–14 or 25–40 return an empty label, which still produces a
		// blank white line in the dialogs.
		String name = "";
		byte type = item.category;
		// Order matters: the paired profession categories and 55/56 are matched before the 41–56
		// range, so that range only labels 41, 42 and 47–50. Categories 61–108 form six sets of
		// eight.
		if (type == 1)
			name = "材料";
		else if (type == 2)
			name = "加血药";
		else if (type == 3)
			name = "加蓝药";
		else if (type == 4)
			name = "食物";
		else if (type == 15)
			name = "任务书";
		else if (type == 16)
			name = "配方";
		else if (type == 17)
			name = "特殊物品";
		else if (type == 18)
			name = "任务物品";
		else if (type == 19)
			name = "任务物品";
		else if (type == 20)
			name = "已绑定";
		else if (type == 21)
			name = "商城道具";
		else if (type == 22)
			name = "请帖";
		else if (type == 24)
			name = "马魂";
		else if (type == 51 || type == 43)
			name = "勇将专用";
		else if (type == 52 || type == 44)
			name = "义士专用";
		else if (type == 53 || type == 45)
			name = "虎卫专用";
		else if (type == 54 || type == 46)
			name = "亲卫专用";
		else if (type == 57 || type == 59)
			name = "谋士专用";
		else if (type == 58 || type == 60)
			name = "军师专用";
		else if ((type == 55 || type == 56))
			name = "新手专用";
		else if (type >= 41 && type <= 56)
			name = "通用装备";
		else if (type >= 61 && type <= 68)
			name = "勇将套装";
		else if (type >= 69 && type <= 76)
			name = "义士套装";
		else if (type >= 77 && type <= 84)
			name = "虎卫套装";
		else if (type >= 85 && type <= 92)
			name = "亲卫套装";
		else if (type >= 93 && type <= 100)
			name = "谋士套装";
		else if (type >= 101 && type <= 108)
			name = "军师套装";
		return name;
	}

	static void compareItems(Item item, Item other) 
	{
		// Both headers and type lines are written before the category check, so non-equipment
		// still shows names before the error line.
		String color = qualityColor(item.name);
		UiUtil.dialogArea.setColoredText("<颜色ff00ff>当前装备");
		UiUtil.dialogArea.setText((new StringBuffer("<颜色")).append(color).append(">").append(item.name).toString());
		UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>")).append(typeName(item)).toString());
		color = qualityColor(other.name);
		UiUtil.dialogArea.setText("<颜色ff00ff>比较装备");
		UiUtil.dialogArea.setText((new StringBuffer("<颜色")).append(color).append(">").append(other.name).toString());
		UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>")).append(typeName(other)).toString());
		// If either side is not equipment, only the red message follows and no stats are read.
		if(item.category < 41 || item.category > 108 || other.category < 41 || other.category > 108)
			UiUtil.dialogArea.setColoredText("<颜色ff0000>不是装备无法比较！");
		else if(item.values != null && item.values.length != 0 && other.values != null && other.values.length != 0)
		{
			// Masking a char with 0xffff yields an int, so append writes the number rather than
			// the character. Both arrays must reach index 21 plus the three trailing slots.
			UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>等级  "))
					.append(0xffff & item.values[0]).append(" -> ").append(0xffff & other.values[0]).toString());
			// A stat row is skipped only when both items have zero in that slot.
			for(int i = 0; i < 4; i++)
					if(item.values[i + 1] != 0 || other.values[i + 1] != 0)
					UiUtil.dialogArea.setText((new StringBuffer(COMBAT_STAT_NAMES[i])).append(" ")
							.append(0xffff & item.values[i + 1]).append(" -> ").append(0xffff & other.values[i + 1]).toString());
			// one item above type 60 and the other not: their stat slots don't match
			if((item.category > 60 || other.category > 60) && (item.category <= 60 || other.category <= 60))
			{
				// Each side is shown against 0 under its own name table, because the same slot
				// means a different stat on each side of category 60.
				for(int i = 0; i < 6; i++)
				{
					if(item.values[i + 5] != 0)
					{
						if(item.category > 60)
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(WEAPON_STAT_NAMES[i]).append(" ")
									.append(0xffff & item.values[i + 5]).append(" -> 0").toString());
						else
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(ARMOR_STAT_NAMES[i]).append(" ")
									.append(0xffff & item.values[i + 5]).append(" -> 0").toString());
					}
					if(other.values[i + 5] != 0)
					{
						if(other.category > 60)
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(WEAPON_STAT_NAMES[i]).append(" 0 -> ")
									.append(0xffff & other.values[i + 5]).toString());
						else
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(ARMOR_STAT_NAMES[i]).append(" 0 -> ")
									.append(0xffff & other.values[i + 5]).toString());
					}
				}
			} 
			else
			{
				// Both items lie on the same side of category 60 here, so item's table labels both
				// values.
				for(int i = 0; i < 6; i++)
				{
					if(item.values[i + 5] != 0 || other.values[i + 5] != 0)
					{
						if(item.category > 60)
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(WEAPON_STAT_NAMES[i]).append(" ")
									.append(0xffff & item.values[i + 5]).append(" -> ").append(0xffff & other.values[i + 5]).toString());
						else
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>")).append(ARMOR_STAT_NAMES[i]).append(" ")
									.append(0xffff & item.values[i + 5]).append(" -> ").append(0xffff & other.values[i + 5]).toString());
					}
				}
			}
			// Gem rows compare slot by slot and are shown when either item has a gem there.
			for(int i = 0; i < 11; i++)
				if(item.values[i + 11] != 0 || other.values[i + 11] != 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffb911>宝石 ")).append(ALL_STAT_NAMES[i]).append(" ")
							.append(0xffff & item.values[i + 11]).append(" -> ").append(0xffff & other.values[i + 11]).toString());
			int itemLen = item.values.length;
			int otherLen = other.values.length;
			// The enhance and bind rows appear when either packed word is non-zero.
			if(item.values[itemLen - 3] != 0 || other.values[otherLen - 3] != 0)
			{
				// Shifting right by 8 keeps only the enhance level; the low byte indexes
				// BIND_STATE_NAMES on the next line.
				UiUtil.dialogArea.setText((new StringBuffer("<颜色ff0000>强化等级  ")).append(item.values[itemLen - 3] >> 8)
						.append(" -> ").append(other.values[otherLen - 3] >> 8).toString());
				UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>")).append(BIND_STATE_NAMES[item.values[itemLen - 3] & 0xff])
						.append(" -> ").append(BIND_STATE_NAMES[other.values[otherLen - 3] & 0xff]).toString());
			}
			// Durability is always shown as current/max for both items, e.g. "耐久  40/100 ->
			// 90/100".
			UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>耐久  "))
					.append(0xffff & item.values[itemLen - 2]).append("/").append(0xffff & item.values[itemLen - 1])
					.append(" -> ").append(0xffff & other.values[otherLen - 2]).append("/").append(0xffff & other.values[otherLen - 1]).toString());
		} 
	}


	static void showItemDetail(int side, Item item)
	{
		String color = qualityColor(item.name);
		UiUtil.dialogArea.setColoredText((new StringBuffer("<颜色")).append(color).append(">").append(item.name).toString());
		byte type = item.category;
		if(type != 24)// horse soul
			UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>")).append(typeName(item)).toString());
		char values[] = item.values;
		// Categories 21 and 24 show no price line.
		if(type != 21 && type != 24)
			UiUtil.dialogArea.setText((new StringBuffer("价格  ")).append(item.price).toString());
		// Categories other than potions, food and equipment end up here; horse souls use their
		// bonus fields, and anything else shows its value chars as plain text.
		if((type < 2 || type > 4) && (type < 41 || type > 108))
		{
			if(type == 24)
			{
				if(item.strengthBonus > 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>力量  <颜色00ff00>"))
							.append(item.strengthBonus).toString());
				if(item.toughnessBonus > 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>坚韧  <颜色00ff00>"))
							.append(item.toughnessBonus).toString());
				if(item.staminaBonus > 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>耐力  <颜色00ff00>"))
							.append(item.staminaBonus).toString());
				if(item.agilityBonus > 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>敏捷  <颜色00ff00>"))
							.append(item.agilityBonus).toString());
				if(item.techniqueBonus > 0)
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>技巧  <颜色00ff00>"))
							.append(item.techniqueBonus).toString());
				UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>当前经验  <颜色ffff00>"))
						.append(item.exp).toString());
				UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>升级经验  <颜色ffff00>"))
						.append(item.nextExp).toString());
			} 
			else if(values != null && values.length != 0)
				UiUtil.dialogArea.setText(new String(values));
		} else if(values != null && values.length != 0)
		{
			String levelColor = "ffffff";
			// The level turns red under the same test that makes useItem reject the item.
			if((0xffff & values[0]) > MainCanvas.localPlayer.roleLevel)
				levelColor = "ff0000";
			UiUtil.dialogArea.setText((new StringBuffer("<颜色")).append(levelColor).append(">等级  ")
					.append(0xffff & values[0]).append("<颜色ffffff>").toString());
			// Both potion kinds show their effect from values[1] only.
			if(type == 2 || type == 3)
				UiUtil.dialogArea.setText((new StringBuffer("效果  +")).append(0xffff & values[1]).toString());
			else if(type == 4)
			{
				// Food uses values[1..5] for stats and values[6] for minutes of duration, not the
				// equipment layout.
				for(int i = 0; i < 5; i++)
				{
					if(values[i + 1] != 0)
						UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>"))
								.append(SKILL_STAT_NAMES[i]).append(" ").append(0xffff & values[i + 1]).toString());
				}
				UiUtil.dialogArea.setText((new StringBuffer("<颜色00ff00>持续时间  "))
						.append(0xffff & values[6]).append("分钟").toString());
			} else
			{
				for(int i = 0; i < 4; i++)
				{
					if (values[i + 1] != 0)
						UiUtil.dialogArea.setText((new StringBuffer(COMBAT_STAT_NAMES[i]))
								.append(" ").append(0xffff & values[i + 1]).toString());
				}
				for(int i = 0; i < 6; i++)
				{
					if(values[i + 5] != 0)
					{
						if(type > 60)
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>"))
									.append(WEAPON_STAT_NAMES[i]).append(" ").append(0xffff & values[i + 5])
									.toString());
						else
							UiUtil.dialogArea.setText((new StringBuffer("<颜色1192ff>"))
									.append(ARMOR_STAT_NAMES[i]).append(" ").append(0xffff & values[i + 5])
									.toString());
					}
				}
				if(values[22] != 0)
				{
					// The high byte of values[22] is the number of gem sockets. Each filled gem
					// adds one socket tag, and the remaining sockets get <增效0>. For example, with
					// sockets 3 and gems at i=0 and i=7 the result is "<增效16><增效20><增效0>".
					int sockets = values[22] >> 8;
					// With the high byte zero, no socket line is shown even if gems exist.
					if(sockets > 0)
					{
						String embed = "<颜色00ffff>镶嵌  ";
						int gemCount = 0;
						for(int i = 0; i < 11; i++)
							if(values[i + 11] != 0)
							{
								// Slots group as 6–10 → 20, 4–5 → 14, 1 and 3 → 18, 0 and 2 → 16.
								// The gem name lines below use the same groups for COLOR_NAMES
								// indexes 0 to 3, e.g. slot 4 gives "<增效14>" and "红宝石".
								if(i >= 6 && i <= 10)
								{
									embed = (new StringBuffer(embed)).append("<增效20>").toString();
									gemCount++;
								} else if(i == 4 || i == 5)
								{
									embed = (new StringBuffer(embed)).append("<增效14>").toString();
									gemCount++;
								} else if(i == 1 || i == 3)
								{
									embed = (new StringBuffer(embed)).append("<增效18>").toString();
									gemCount++;
								} else if(i == 2 || i == 0)
								{
									embed = (new StringBuffer(embed)).append("<增效16>").toString();
									gemCount++;
								}
							}
						// When gemCount already reaches the socket count, no empty "<增效0>" tags
						// are added.
						for(int i = gemCount; i < sockets; i++)
							embed = (new StringBuffer(embed)).append("<增效0>").toString();
						if(embed != "")
							UiUtil.dialogArea.setText(embed);
					}
				}
				for(int i = 0; i < 11; i++)
				{
					if(values[i + 11] != 0)
						UiUtil.dialogArea.setText((new StringBuffer("<颜色ffb911>"))
								.append(i >= 6 && i <= 10 ? COLOR_NAMES[0] : i == 4 || i == 5 ? COLOR_NAMES[1]
										: i == 1 || i == 3 ? COLOR_NAMES[2] : i == 2 || i == 0 ? COLOR_NAMES[3]
												                                   : COLOR_NAMES[4]).
												                                   append("宝石 ").append(ALL_STAT_NAMES[i]).append(" +")
												                                   .append(0xffff & values[i + 11]).toString());
				}
				int len = values.length;
				// A zero packed word hides both the enhance and bind lines.
				if(values[len - 3] != 0)
				{
					int enhanceLevel = values[len - 3] >> 8;
					int state = values[len - 3] & 0xff;
					// Enhance level 0 omits its line while the bind state may still show.
					if(enhanceLevel > 0)
						UiUtil.dialogArea.setText((new StringBuffer("<颜色FF0000>强化等级  "))
								.append(enhanceLevel).toString());
					if(state >= 0)
						UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>"))
								.append(BIND_STATE_NAMES[state]).toString());
				}
				// Durability above 10 shows in white and returns; 10 or less shows red, e.g.
				// 10/100 red and 11/100 white.
				if((0xffff & values[len - 2]) > 10)
				{
					UiUtil.dialogArea.setText((new StringBuffer("<颜色ffffff>耐久  "))
							.append(0xffff & values[len - 2]).append("/").append(0xffff & values[len - 1]).toString());
					return;
				}
				UiUtil.dialogArea.setText((new StringBuffer("<颜色ff0000>耐久  "))
						.append(0xffff & values[len - 2]).append("/").append(0xffff & values[len - 1]).toString());
				return;
			}
		}
	}

	public static boolean useItem(Item item)
	{
		byte type = item.category;
		
		// Only potions, food and equipment are gated on level and profession; other categories
		// skip straight to the switch.
		if ((type >= 2 && type <= 4) 
				|| (type >= 41 && type <= 108))
		{
			// The level in values[0] must not exceed the player's role level, e.g. level 30 gear
			// fails for a level 29 player.
			if ((0xffff & item.values[0]) > MainCanvas.localPlayer.roleLevel)
			{
				MainCanvas.noticeBar.appendLine("等级不够！", 0xff0000);
				return false;
			}
			if (type >= 61)
			{
				// Categories 61–108 are six sets of eight, so (type - 61) / 8 gives 0–5 and needs
				// profession 2–7, e.g. category 69 gives 1 and needs profession 3.
				if (MainCanvas.localPlayer.getEquipInfo().profession - 2 != (type - 61) / 8)
				{
					MainCanvas.noticeBar.appendLine("职业不相符！", 0xff0000);
					return false;
				}
			} else if (type >= 51 && type <= 54)
			{
				// Categories 51–54 need professions 2–5, e.g. 52 needs 3, matching the pairs
				// typeName labels alike.
				if (MainCanvas.localPlayer.getEquipInfo().profession != type - 49)
				{
					MainCanvas.noticeBar.appendLine("职业不相符！", 0xff0000);
					return false;
				}
			} else if (type >= 43 && type <= 46)
			{
				// Categories 43–46 also map to professions 2–5, so 43 and 51 both need profession
				// 2.
				if (MainCanvas.localPlayer.getEquipInfo().profession != type - 41)
				{
					MainCanvas.noticeBar.appendLine("职业不相符！", 0xff0000);
					return false;
				}
			} else if (type >= 57 && type <= 58)
			{
				// Category 57 needs profession 6 and 58 needs 7.
				if (MainCanvas.localPlayer.getEquipInfo().profession != type - 51)
				{
					MainCanvas.noticeBar.appendLine("职业不相符！", 0xff0000);
					return false;
				}
			} else if (type >= 59 && type <= 60)
			{
				// Categories 59 and 60 map to professions 6 and 7, the same as 57 and 58.
				if (MainCanvas.localPlayer.getEquipInfo().profession != type - 53)
				{
					MainCanvas.noticeBar.appendLine("职业不相符！", 0xff0000);
					return false;
				}
			}
		}

		// Categories 41, 42, 47–50, 55 and 56 passed without a profession check; equipment reaches
		// the default branch and just returns true.
		switch(type)
		{

		case 2: // 加血药
			// The type test is needed because case 2 falls through into case 3 to share the send;
			// it keeps health potions off the mana cooldown.
			if(type == 2)
			{
				// A potion is allowed only while both entries are equal; decrementing the first
				// makes them differ and blocks the next one until they match again.
				if(MainCanvas.healthPotionCooldown[0] == MainCanvas.healthPotionCooldown[1])
					MainCanvas.healthPotionCooldown[0]--;
				else
				{
					MainCanvas.noticeBar.appendLine("药品冷却中！", 0xff0000);
					return false;
				}
			}
		case 3: // 加蓝药
			// A health potion that reaches this point skips the mana cooldown and goes straight to
			// the send.
			if(type == 3)
			{
				if(MainCanvas.manaPotionCooldown[0] == MainCanvas.manaPotionCooldown[1])
					MainCanvas.manaPotionCooldown[0]--;
				else
				{
					MainCanvas.noticeBar.appendLine("药品冷却中！", 0xff0000);
					return false;
				}
			}
			// The item is sent with 78 and the method reports success without waiting for a reply.
			MainCanvas.gameSession.send(item, 78);
			return true;

		case 4: // 食物
		case 15: // 任务书
		case 16: // 配方
		case 17: // 特殊物品
			MainCanvas.gameSession.send(item, 78);
			return true;

		case 21: // 商城道具
			// Shop items post event 117 with {1, item.id} instead of sending the item.
			if(type == 21)
				MainCanvas.postEvent((new int[] {
						1, item.id
				}), 117);
			return true;

		case 18: // 任务物品
		case 19: // 任务物品
		case 20: // 已绑定
		case 22: // 请帖
		case 23:
			
		case 24: // 马魂
		default:
			// These categories, and any category without a case, do nothing and still report
			// success.
			return true;
		}

	}

	static void refreshAlerts()
	{
		// The two checks are independent, so one call can post both events; empty lists post
		// nothing.
		if(GameAssets.mailList.size() > 0)
			MainCanvas.postEvent(null, 47);
		if(GameAssets.cityList.size() > 0)
			MainCanvas.postEventLater(null, 94);
	}
}
