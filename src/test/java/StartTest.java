/*
 * Starts the client and checks that it reaches screen 186 showing five entries, with no resource
 * error.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void wineLoadsAndShowsTheLoginMenu() throws Exception {
        Client.start();
        assertEquals(186, Client.screen());
        assertEquals(5, NpcTest.names(GameAssets.gameCanvas).size());
        assertFalse(UiUtil.resourceError);
    }
}
