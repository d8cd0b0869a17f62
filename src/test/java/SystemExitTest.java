import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The exit entry of the main menu ends the program (its own JVM: nothing runs after it).
 */
public class SystemExitTest {

    @Test
    public void exitEndsTheRunLoopAndKeepsTheAutoBattleInRecord4() throws Exception {
        Client.enterGame("bye", "Sun");
        ActorManager.autoBattle = true;
        SystemTest.menu("\u9000\u51fa"); // 退出
        Client.waitFor("the end of the run loop", () -> MainCanvas.exited);
        ActorManager.autoBattle = false;
        MainCanvas.loadRecord(4);
        assertTrue(ActorManager.autoBattle);
    }
}
