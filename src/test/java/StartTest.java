import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void wineLoadsAndShowsTheLoginMenu() throws Exception {
        Client.start();
        assertEquals(186, Client.screen());
        String[] names = (String[]) ((Object[]) ((Object[]) GameAssets.gameCanvas.data)[0])[0];
        assertEquals(5, names.length);
        assertFalse(UiUtil.resourceError);
    }
}
