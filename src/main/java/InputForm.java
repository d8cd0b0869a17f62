/*
 * Shows one shared LCDUI form for editing a single text value of the current game screen and
 * writes the confirmed text back into game state. showEditForm picks the title, maximum length,
 * preset text and field type (numeric or free text) from the screen id and the key of the field
 * being edited, swaps the form's commands for the ones that screen offers, and makes the form
 * current. commandAction later reads currentKey, keys and keyLines, which showEditForm left in
 * static fields, so it depends on showEditForm having run for the same screen. Chat commands pass
 * the text through formatChatText, which turns bracketed item and emote references into markup,
 * and then sendChat, which posts it as event 138.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A single instance is handed to showEditForm each time; the commands and both text fields are
 * static, so that instance reuses them on every call.
 */
public final class InputForm extends Form implements CommandListener {
   /**
    * Key of the field being edited, set by showEditForm and compared against keys in
    * commandAction; a key that matches no branch leaves the game state unchanged.
    */
   private static int currentKey = 0;
   /**
    * Field keys in inputFields order, so each screen tells its fields apart by position, with
    * keys[0] being the first field.
    */
   private static int[] keys;
   /**
    * Second Integer of each inputFields entry; screens 131 and 132 use it as the index of the
    * dialog line that shows the entered number.
    */
   private static int[] keyLines;
   /**
    * Each command field keeps the instance most recently added to the form, so the next
    * showEditForm can remove it; a new Command replaces it whenever that command is offered again.
    */
   private static Command okCommand;
   private static Command backCommand;
   private static Command emoteCommand;
   private static Command bagCommand;
   private static Command guildCommand;
   private static Command regionChannelCommand;
   private static Command worldChannelCommand;
   private static Command legionChannelCommand;
   private static Command squadChannelCommand;
   private static Command powerChannelCommand;
   /**
    * Both fields are reused across calls; showEditForm resets their maximum size and text before
    * appending one of them.
    */
   private static TextField singleLineField;
   private static TextField numberField;
   /**
    * The field appended by the latest showEditForm, read by commandAction when a command fires.
    */
   TextField inputField;

   /**
    * Configures the shared form to edit the field identified by key on the current screen, then
    * shows it. keys and keyLines are rebuilt from inputFields, whose entries are Object
    * arrays with Integer values at 0 and 1. A screen that compares against keys[n] needs at least
    * n+1 entries, or the lookup throws. The key is kept in currentKey so commandAction knows where
    * to store the result.
    */
   static void showEditForm(int key, InputForm form) {
      // Defaults for branches that set nothing: empty preset, generic title, 50 characters and
      // free text; fieldKind 2 selects numberField, and any other value selects singleLineField.
      String text = "";
      String title = "信息编辑";
      String okLabel = "确定";
      int maxSize = 50;
      int fieldKind = 0;
      // Rebuilt on each call, so the arrays match the inputFields of the screen that opened the
      // form.
      keys = new int[GameAssets.inputFields.size()];
      keyLines = new int[GameAssets.inputFields.size()];

      for(int index = 0; index < keys.length; ++index) {
         Object[] entry = (Object[])GameAssets.inputFields.elementAt(index);
         keys[index] = (Integer)entry[0];
         keyLines[index] = (Integer)entry[1];
      }

      // Code entry in an active dialog takes precedence over the screen switch, so any screen gets
      // an 8-character field titled for a verification code.
      if (MainCanvas.dialogActive && (MainCanvas.secondConfirm || MainCanvas.codeEntryMode)) {
         title = "输入验证码";
         maxSize = 8;
      } else {
         switch(GameAssets.gameCanvas.screenId) {
         case 18:
            if (key == keys[0]) {
               maxSize = 2;
               title = "输入等级";
               fieldKind = 2;
            } else if (key == keys[1]) {
               title = "输入物品名称";
            }
            break;
         case 35:
            if (key == keys[0]) {
               title = "付款收货";
               maxSize = 8;
               fieldKind = 2;
               if (GameAssets.token != "") {
                  text = GameAssets.token;
               }
            }
            break;
         case 41:
         // These screens share one numeric field of up to two digits (0 to 99), which
         // commandAction then caps at the entry's maxCount.
         case 43:
         case 93:
         case 96:
         case 97:
            title = "输入数字";
            maxSize = 2;
            fieldKind = 2;
            break;
         case 48:
            title = "军团信息";
            break;
         case 70:
         case 163:
            maxSize = 40;
            break;
         case 98:
            title = "输入价格";
            maxSize = 8;
            fieldKind = 2;
            break;
         case 103:
            // The 8-digit numeric limit applies to both keys; only the title depends on which key
            // is being edited.
            maxSize = 8;
            fieldKind = 2;
            if (key == keys[0]) {
               title = "输入起拍价(总价)";
            } else if (key == keys[1]) {
               title = "输入一口价(总价)";
            }
            break;
         case 131:
         case 132:
            // keys[0] takes a total of up to six digits, which commandAction stores in thousands,
            // and keys[1] takes a quantity of up to two digits.
            if (key == keys[0]) {
               title = "输入数字";
               maxSize = 6;
               fieldKind = 2;
            } else if (key == keys[1]) {
               title = "输入数字";
               maxSize = 2;
               fieldKind = 2;
            }
            break;
         case 139:
            // The title comes from the second element of the screen's data array, and the preset
            // text comes from footer.
            text = (String)((Object[])GameAssets.gameCanvas.data)[1];
            title = text;
            text = GameAssets.footer;
            // Under parent screen 134 the field holds a single digit, and commandAction stores it
            // with 键 appended, so only the first character is preset: a footer of "5键" presets
            // "5".
            if (GameAssets.gameCanvas.parent.screenId == 134) {
               if (text.length() > 0) {
                  text = text.substring(0, 1);
               }

               maxSize = 1;
               fieldKind = 2;
            } else if (title.equals("军团名称：")) {
               maxSize = 5;
            }
            break;
         case 152:
            if (key == keys[0]) {
               title = "标题";
               text = GameAssets.postTitle;
               maxSize = 16;
            } else if (key == keys[1]) {
               title = "发布信息";
               text = GameAssets.postText;
            }
            break;
         case 191:
         case 192:
            if (key == keys[0]) {
               maxSize = 16;
               title = "游戏账号";
               text = GameAssets.loginAccount;
            } else if (key == keys[1]) {
               maxSize = 16;
               title = "游戏密码";
               text = GameAssets.loginPassword;
            }

            // The third key exists only when inputFields holds three entries; the size check
            // keeps keys[2] in range.
            if (GameAssets.gameCanvas.screenId == 191 && GameAssets.inputFields.size() == 3 && key == keys[2]) {
               // The referrer field reuses the same 16-character limit as the account and password
               // fields.
               maxSize = 16;
               title = "推荐账号";
               text = GameAssets.referrerAccount;
            }
            break;
         case 194:
            title = "昵称";
            maxSize = 5;
            text = GameAssets.newRoleName;
            break;
         case 196:
            title = "验证码";
            text = GameAssets.prefix;
            break;
         case 197:
            if (key == keys[0]) {
               title = "序列号/卡号";
               text = GameAssets.suffix;
            } else if (key == keys[1]) {
               title = "充值卡密码";
               text = GameAssets.hint;
            }
            break;
         case 205:
            title = "设置连续技名称";
            maxSize = 4;
            // For this screen, contextObject must hold an Integer index into chainNames.
            int chainIndex = (Integer)GameAssets.contextObject;
            text = GameAssets.chainNames[chainIndex];
            break;
         case 208:
            // maxSize is set before the key checks, so all three password fields get the
            // 16-character limit.
            maxSize = 16;
            if (key == keys[0]) {
               title = "输入旧密码";
               text = GameAssets.oldPassword;
            } else if (key == keys[1]) {
               title = "输入新密码";
               text = GameAssets.newPassword;
            } else if (key == keys[2]) {
               title = "输入新密码";
               text = GameAssets.confirmPassword;
            }
            break;
         case 233:
            title = "输入竞标价(总价)";
            maxSize = 8;
            fieldKind = 2;
            break;
         case 236:
            if (key == keys[0]) {
               title = "赠送金钱";
               maxSize = 8;
               fieldKind = 2;
               if (GameAssets.locale != "") {
                  text = GameAssets.locale;
               }
            }
            break;
         case 237:
            if (key == keys[0]) {
               title = "邮件内容";
               if (GameAssets.accountName != "") {
                  text = GameAssets.accountName;
               }
            }
            break;
         case 243:
            title = "支付金钱";
            maxSize = 8;
            fieldKind = 2;
            if (!GameAssets.tabLabels[0].equals("")) {
               text = GameAssets.tabLabels[0];
            }
            break;
         case 245:
            maxSize = 16;
            if (key == keys[0]) {
               title = "输入新密码";
               text = GameAssets.newPassword;
            } else if (key == keys[1]) {
               title = "输入新密码";
               text = GameAssets.confirmPassword;
            }
            break;
         case 246:
            maxSize = 16;
            if (key == keys[0]) {
               title = "输入旧密码";
               text = GameAssets.oldPassword;
            }
            break;
         case 260:
            // All five fields share the 10-character limit; only the title and the preset text
            // depend on the key.
            maxSize = 10;
            if (key == keys[0]) {
               title = "约战标题";
               text = GameAssets.duelTitle;
            } else if (key == keys[1]) {
               title = "约战时间";
               text = GameAssets.duelTime;
            } else if (key == keys[2]) {
               title = "金额";
               text = GameAssets.duelStake;
            } else if (key == keys[3]) {
               title = "分红比例";
               text = GameAssets.duelShare;
            } else if (key == keys[4]) {
               title = "口令";
               text = GameAssets.duelPassword;
            }
            break;
         case 264:
            if (key == keys[0]) {
               title = "分红比例";
               text = GameAssets.duelShare;
            } else if (key == keys[1]) {
               title = "口令";
               text = GameAssets.duelPassword;
            }
         }
      }

      // Removing every command before adding new ones keeps commands from an earlier screen off
      // the form; deleteAll drops the previous field and any captcha image.
      form.setTitle(title);
      form.removeCommand(okCommand);
      form.removeCommand(backCommand);
      form.removeCommand(emoteCommand);
      form.removeCommand(bagCommand);
      form.removeCommand(guildCommand);
      form.removeCommand(regionChannelCommand);
      form.removeCommand(worldChannelCommand);
      form.removeCommand(legionChannelCommand);
      form.removeCommand(squadChannelCommand);
      form.removeCommand(powerChannelCommand);
      form.deleteAll();
      if (fieldKind == 2) {
         form.inputField = numberField;
      } else {
         form.inputField = singleLineField;
      }

      form.append(form.inputField);
      // setMaxSize comes before setString, so the preset must fit the new limit; in numberField it
      // must also be digits only, or TextField.setString throws IllegalArgumentException.
      form.inputField.setMaxSize(maxSize);
      form.inputField.setString(text);
      currentKey = key;
      // Inside a dialog the form offers only OK and back, and the captcha image is appended below
      // the field only in code entry mode with an image loaded.
      if (MainCanvas.dialogActive) {
         okCommand = new Command(okLabel, Command.OK, 1);
         form.addCommand(okCommand);
         if (MainCanvas.codeEntryMode && GameAssets.captchaImage != null) {
            form.append(GameAssets.captchaImage);
         }
      } else {
         // Screen 163 sends chat through one command per channel, and each command is added only
         // when its condition holds; commandAction recognises these commands by their label text.
         if (GameAssets.gameCanvas.screenId == 163) {
            emoteCommand = new Command("表情", Command.SCREEN, 1);
            bagCommand = new Command("包裹", Command.SCREEN, 1);
            form.addCommand(emoteCommand);
            form.addCommand(bagCommand);
            if (GameAssets.dataStore != null) {
               // This command's label is dataStore's name, and commandAction matches the same name
               // to send to dataStore's id.
               guildCommand = new Command(GameAssets.dataStore.name, Command.SCREEN, 1);
               form.addCommand(guildCommand);
            }

            if (MainCanvas.featureFlags[4]) {
               regionChannelCommand = new Command("区域频道", Command.SCREEN, 1);
               form.addCommand(regionChannelCommand);
            }

            if (MainCanvas.featureFlags[5]) {
               worldChannelCommand = new Command("世界频道", Command.SCREEN, 1);
               form.addCommand(worldChannelCommand);
            }

            // The legion channel is offered only when legionStatus is nonzero and its feature flag
            // is set.
            if (MainCanvas.legionStatus != 0 && MainCanvas.featureFlags[6]) {
               legionChannelCommand = new Command("军团频道", Command.SCREEN, 1);
               form.addCommand(legionChannelCommand);
            }

            if (Role.playerState.inTeam) {
               squadChannelCommand = new Command("小队频道", Command.SCREEN, 1);
               form.addCommand(squadChannelCommand);
            }

            if (MainCanvas.featureFlags[7]) {
               powerChannelCommand = new Command("势力频道", Command.SCREEN, 1);
               form.addCommand(powerChannelCommand);
            }
         } else if (GameAssets.gameCanvas.screenId == 70) {
            emoteCommand = new Command("表情", Command.SCREEN, 1);
            bagCommand = new Command("包裹", Command.SCREEN, 1);
            form.addCommand(emoteCommand);
            form.addCommand(bagCommand);
         } else if (GameAssets.gameCanvas.screenId == 152 && key == keys[1]) {
            emoteCommand = new Command("表情", Command.SCREEN, 1);
            form.addCommand(emoteCommand);
         }

         // Screen 163 sends through its channel commands instead, so it gets no OK command.
         if (GameAssets.gameCanvas.screenId != 163) {
            okCommand = new Command(okLabel, Command.OK, 1);
            form.addCommand(okCommand);
         }
      }

      // Back is added last on every path, so each form has a way back to the game canvas.
      backCommand = new Command("返回", Command.CANCEL, 1);
      form.addCommand(backCommand);
      // The form listens to its own commands, so commandAction runs on the same instance whose
      // inputField was set here.
      form.setCommandListener(form);
      MainCanvas.display.setCurrent(form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      // The back command was created with type CANCEL, not BACK, so CANCEL is its branch
      // here.
      int commandType = command.getCommandType();
      String text;
      if (commandType == Command.OK) {
         // In code entry the text goes to inputText and replaces the second-to-last dialog line
         // (index 3 when the dialog has 5 lines), then returns before the screen switch.
         if (MainCanvas.dialogActive && (MainCanvas.secondConfirm || MainCanvas.codeEntryMode)) {
            MainCanvas.inputText = this.inputField.getString();
            MainCanvas.mainDialog.lines.setElementAt("<输入文字" + MainCanvas.inputText + ">", MainCanvas.mainDialog.lines.size() - 2);
            MainCanvas.display.setCurrent(Wine.gameCanvas);
            return;
         }

         switch(GameAssets.gameCanvas.screenId) {
         case 18:
            if (currentKey == keys[0]) {
               // The level goes into suffix and the item name into prefix; buildScreen then
               // redraws the screen using the current state.
               GameAssets.suffix = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.prefix = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 35:
            if (currentKey == keys[0]) {
               GameAssets.token = this.inputField.getString();
            }

            // The selection is reset to 0 before the redraw.
            GameAssets.gameCanvas.selected = 0;
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 41:
         case 43:
         case 93:
         case 96:
         case 97:
            // Empty input returns without changing the display, so the form stays up; parseInt
            // would throw on an empty string.
            if (this.inputField.getString().length() == 0) {
               return;
            }

            ItemEntry entry = (ItemEntry)((Object[])GameAssets.gameCanvas.data)[1];
            // Two digits always fit in a byte, and the value is then capped, so 45 with a maxCount
            // of 20 becomes 20.
            UiUtil.dialogEntry.count = (byte)Integer.parseInt(this.inputField.getString());
            if (UiUtil.dialogEntry.count > entry.maxCount) {
               UiUtil.dialogEntry.count = entry.maxCount;
            }

            // The last line of dialogArea is overwritten with the number as it was accepted.
            int lineIndex = UiUtil.dialogArea.lines.size() - 1;
            text = "<输入数字" + String.valueOf(UiUtil.dialogEntry.count) + ">";
            UiUtil.dialogArea.lines.setElementAt(text, lineIndex);
            break;
         case 48:
            // Posted as event 138 with target -4 (the same target the world channel uses), with
            // the text prefixed by sgm.
            MainCanvas.postEvent(new Object[]{new Integer(-4), "sgm" + this.inputField.getString()}, 138);
            break;
         case 70:
            if (GameAssets.dataStore != null) {
               // A message too long once formatted is not posted, so the form stays (see sendChat).
               if (formatChatText(this.inputField.getString(), 40).length() > 40) {
                  return;
               }

               ActionBarManager.goBack();
               ActionBarManager.goBack();
               // Sent with the private tab as the channel and dataStore's id as the target.
               sendChat(GameAssets.privateTab, GameAssets.dataStore.id, this.inputField.getString());
            }
            break;
         case 98:
            if (this.inputField.getString().length() == 0) {
               return;
            }

            // The price is stored exactly as typed, with no clamping, up to the field's 8 digits.
            UiUtil.dialogEntry.item.price = Integer.parseInt(this.inputField.getString());
            lineIndex = UiUtil.dialogArea.lines.size() - 1;
            text = "<输入数字" + String.valueOf(UiUtil.dialogEntry.item.price) + ">";
            UiUtil.dialogArea.lines.setElementAt(text, lineIndex);
            break;
         case 103:
            if (currentKey == keys[0]) {
               GameAssets.token = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.locale = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 131:
         case 132:
            if (this.inputField.getString().length() == 0) {
               return;
            }

            if (currentKey == keys[0]) {
               // The total is stored in thousands and clamped to the range 1 to 150, then echoed
               // multiplied back: 2500 stores 2 and shows 2000, and 999 stores 0, which is raised
               // to 1 and shown as 1000.
               UiUtil.dialogEntry.item.price = Integer.parseInt(this.inputField.getString()) / 1000;
               if (UiUtil.dialogEntry.item.price <= 0) {
                  UiUtil.dialogEntry.item.price = 1;
               } else if (UiUtil.dialogEntry.item.price > 150) {
                  UiUtil.dialogEntry.item.price = 150;
               }

               text = "<输入数字" + String.valueOf(UiUtil.dialogEntry.item.price * 1000) + ">";
               // keyLines holds the dialog line index paired with each key, so the echoed number
               // replaces that specific line.
               UiUtil.dialogArea.lines.setElementAt(text, keyLines[0]);
            } else if (currentKey == keys[1]) {
               // The quantity is clamped to 1 to 99, so an entry of 0 becomes 1.
               UiUtil.dialogEntry.quantity = Integer.parseInt(this.inputField.getString());
               if (UiUtil.dialogEntry.quantity <= 0) {
                  UiUtil.dialogEntry.quantity = 1;
               } else if (UiUtil.dialogEntry.quantity > 99) {
                  UiUtil.dialogEntry.quantity = 99;
               }

               text = "<输入数字" + String.valueOf(UiUtil.dialogEntry.quantity) + ">";
               UiUtil.dialogArea.lines.setElementAt(text, keyLines[1]);
            }
            break;
         case 139:
            // Under parent screen 134 a non-empty digit is stored with 键 appended, and empty input
            // leaves footer unchanged; on other screens the text is stored as typed.
            if (GameAssets.gameCanvas.parent.screenId == 134) {
               if ((text = this.inputField.getString()).length() > 0) {
                  GameAssets.footer = text + "键";
               }
            } else {
               GameAssets.footer = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 152:
            if (currentKey == keys[0]) {
               GameAssets.postTitle = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.postText = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 191:
         case 192:
            if (currentKey == keys[0]) {
               GameAssets.loginAccount = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.loginPassword = this.inputField.getString();
            }

            if (GameAssets.gameCanvas.screenId == 191 && GameAssets.inputFields.size() == 3 && currentKey == keys[2]) {
               GameAssets.referrerAccount = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 194:
            // Only the name is stored; unlike most cases, this one does not rebuild the screen.
            GameAssets.newRoleName = this.inputField.getString();
            break;
         case 196:
            GameAssets.prefix = this.inputField.getString();
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 197:
            if (currentKey == keys[0]) {
               GameAssets.suffix = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.hint = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 205:
            int chainIndex = (Integer)GameAssets.contextObject;
            GameAssets.chainNames[chainIndex] = this.inputField.getString();
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 208:
            if (currentKey == keys[0]) {
               GameAssets.oldPassword = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.newPassword = this.inputField.getString();
            } else if (currentKey == keys[2]) {
               GameAssets.confirmPassword = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 233:
            GameAssets.footer = this.inputField.getString();
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 236:
            if (currentKey == keys[0]) {
               GameAssets.locale = this.inputField.getString();
            }

            // The selection is reset to 0 before the redraw, as on screen 35.
            GameAssets.gameCanvas.selected = 0;
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 237:
            if (currentKey == keys[0]) {
               GameAssets.accountName = this.inputField.getString();
            }

            GameAssets.gameCanvas.selected = 0;
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 243:
            GameAssets.tabLabels[0] = this.inputField.getString();
            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 245:
            if (currentKey == keys[0]) {
               GameAssets.newPassword = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.confirmPassword = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 246:
            if (currentKey == keys[0]) {
               GameAssets.oldPassword = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 260:
            if (currentKey == keys[0]) {
               GameAssets.duelTitle = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.duelTime = this.inputField.getString();
            } else if (currentKey == keys[2]) {
               GameAssets.duelStake = this.inputField.getString();
            } else if (currentKey == keys[3]) {
               GameAssets.duelShare = this.inputField.getString();
            } else if (currentKey == keys[4]) {
               GameAssets.duelPassword = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         case 264:
            if (currentKey == keys[0]) {
               GameAssets.duelShare = this.inputField.getString();
            } else if (currentKey == keys[1]) {
               GameAssets.duelPassword = this.inputField.getString();
            }

            ActionBarManager.buildScreen(GameAssets.gameCanvas.screenId);
            break;
         default:
            break;
         }

         // Each OK case that does not return ends here, switching the display back to the game
         // canvas.
         MainCanvas.display.setCurrent(Wine.gameCanvas);
      } else if (commandType == Command.CANCEL) {
         // Screen 70 also calls goBack once before the canvas is shown.
         if (GameAssets.gameCanvas.screenId == 70) {
            ActionBarManager.goBack();
         }

         MainCanvas.display.setCurrent(Wine.gameCanvas);
      } else if (commandType == Command.SCREEN) {
         String label;
         if ((label = command.getLabel()).equals("表情")) {
            MainCanvas.display.setCurrent(MainCanvas.emotePicker);
         } else if (label.equals("包裹")) {
            ActionBarManager.openScreen(198, null);
            // The form itself is kept in contextObject while the bag screen is shown.
            GameAssets.contextObject = this;
            MainCanvas.display.setCurrent(Wine.gameCanvas);
         } else if (GameAssets.dataStore != null && label.equals(GameAssets.dataStore.name)) {
            // cursorX is set to the same channel value that sendChat receives.
            GameAssets.gameCanvas.cursorX = GameAssets.privateTab;
            sendChat(GameAssets.privateTab, GameAssets.dataStore.id, this.inputField.getString());
         } else if (label.equals("区域频道")) {
            GameAssets.gameCanvas.cursorX = 0;
            sendChat(0, -3, this.inputField.getString());
         } else if (label.equals("世界频道")) {
            GameAssets.gameCanvas.cursorX = 0;
            sendChat(0, -4, this.inputField.getString());
         } else if (label.equals("军团频道")) {
            GameAssets.gameCanvas.cursorX = GameAssets.legionTab;
            sendChat(GameAssets.legionTab, -5, this.inputField.getString());
         } else if (label.equals("小队频道")) {
            GameAssets.gameCanvas.cursorX = GameAssets.teamTab;
            sendChat(GameAssets.teamTab, -1, this.inputField.getString());
         } else if (label.equals("势力频道")) {
            GameAssets.gameCanvas.cursorX = 0;
            sendChat(0, -7, this.inputField.getString());
         }
      }

   }

   /**
    * Converts chat text into markup within maxLength. Each '<' and '>' becomes '[' and ']' (up to
    * 100 of each). Then [n] with n a bag index becomes <图片id> using that item's id, and [表情n] with
    * n below 30 becomes <表情n>. For example, "a[3]b" with bag item 3 of id 1205 gives "a<图片1205>b",
    * because 1+4+4=9 fits 40. A reference that doesn't fit cuts the text at its start, and an
    * unknown or out-of-range reference returns the text converted so far.
    */
   static String formatChatText(String text, int maxLength) {
      int openIndex = text.indexOf("<");
      // Each replacement swaps one character for one, so the '>' position found here stays valid
      // after the '<' loop.
      int closeIndex = text.indexOf(">");
      int openCount = 0;

      // replace every '<' with '[' (at most 100 times)
      for(; openIndex != -1; openIndex = (text = text.substring(0, openIndex) + "[" + text.substring(openIndex + 1, text.length())).indexOf("<")) {
         // After 100 replacements an error dialog is queued and the loop stops, leaving any
         // remaining '<' as it is.
         if (++openCount > 100) {
            MainCanvas.enqueueDialog(-1, 1, "chatshow0 error while break;", -1);
            break;
         }
      }

      int closeCount = 0;

      // replace every '>' with ']' (at most 100 times)
      for(; closeIndex != -1; closeIndex = (text = text.substring(0, closeIndex) + "]" + text.substring(closeIndex + 1, text.length())).indexOf(">")) {
         if (++closeCount > 100) {
            MainCanvas.enqueueDialog(-1, 1, "chatshow1 error while break;", -1);
            break;
         }
      }

      int tagCount = 0;
      int tagStart = text.indexOf("[");
      // The closing bracket is searched for only after the opening one, so a stray ']' before '['
      // is ignored.
      int tagEnd = text.indexOf("]", tagStart + 1);

      while(tagStart != -1 && tagEnd != -1) {
         if (++tagCount > 100) {
            MainCanvas.enqueueDialog(-1, 1, "chatshow2 error while break;", -1);
            break;
         }

         String tag;
         if (UiUtil.isNumeric(tag = text.substring(tagStart + 1, tagEnd))) {
            int itemIndex;
            // A tag of more than 9 digits is rejected before parseInt, so it cannot overflow int;
            // such a tag, or an index past the end of the bag, stops the conversion.
            if (tag.length() > 9 || (itemIndex = Integer.parseInt(tag)) >= Item.bagItems.size()) {
               return text;
            }

            ItemEntry entry = (ItemEntry)Item.bagItems.elementAt(itemIndex);
            String head = text.substring(0, tagStart);
            String itemId = String.valueOf(entry.item.id);
            // 4 counts the three characters of "<图片" plus '>'; only the head and the markup are
            // checked, and on overflow the rest of the text is dropped.
            if (head.length() + 4 + itemId.length() <= maxLength) {
               text = head + "<图片" + itemId + ">" + text.substring(tagEnd + 1, text.length());
            } else {
               text = head;
            }
         } else {
            String faceNumber;
            // An emote tag must be longer than 2 characters, start with 表情 and end in at most 9
            // digits; anything else stops the conversion.
            if (tag.length() <= 2 || !tag.substring(0, 2).equals("表情") || !UiUtil.isNumeric(faceNumber = tag.substring(2, tag.length())) || faceNumber.length() > 9) {
               return text;
            }

            int faceIndex = Integer.parseInt(faceNumber);
            String head = text.substring(0, tagStart);
            // Emote numbers 30 and above stop the conversion, leaving the tag as bracket text.
            if (faceIndex >= 30) {
               return text;
            }

            if (head.length() + 4 + faceNumber.length() <= maxLength) {
               text = head + "<表情" + faceIndex + ">" + text.substring(tagEnd + 1, text.length());
            } else {
               text = head;
            }
         }

         if ((tagStart = text.indexOf("[", tagEnd + 1)) != 0) {
            tagEnd = text.indexOf("]", tagStart + 1);
         }
      }

      return text;
   }

   /**
    * Marks the channel as read, puts focus on area 0, converts the message with a 40-character
    * limit and posts it as event 138 to target. A result longer than 40 characters is not posted,
    * and the form stays shown.
    */
   private static void sendChat(int channel, int target, String message) {
      GameAssets.activeChannel = channel;
      // The channel value indexes channelUnread, so it must be within that array.
      UiUtil.channelUnread[channel] = false;
      GameAssets.gameCanvas.focusArea = 0;
      message = formatChatText(message, 40);
      // The full-width brackets are replaced one for one with spaces, so the length checked below
      // is unchanged.
      message = message.replace('【', ' ');
      message = message.replace('】', ' ');
      if (message.length() <= 40) {
         MainCanvas.postEvent(new Object[]{new Integer(target), message}, 138);
         MainCanvas.display.setCurrent(Wine.gameCanvas);
      }
   }

   /**
    * The title starts empty; showEditForm sets it each time the form is shown.
    */
   public InputForm() {
      super("");
   }

   static {
      // Both fields start with a capacity of 50, which showEditForm narrows per use.
      singleLineField = new TextField("", "", 50, TextField.ANY);
      // NUMERIC restricts input to digits (and a minus sign), so parseInt in commandAction gets a
      // number whenever the field is not empty.
      numberField = new TextField("", "", 50, TextField.NUMERIC);
      // MicroEmulator's removeCommand does not take null, so every command exists from the start.
      okCommand = backCommand = emoteCommand = bagCommand = guildCommand = regionChannelCommand = worldChannelCommand
            = legionChannelCommand = squadChannelCommand = powerChannelCommand = new Command("", Command.OK, 1);
   }
}
