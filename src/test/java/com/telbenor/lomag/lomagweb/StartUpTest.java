package com.telbenor.lomag.lomagweb;

import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 1-10: start-up, connecting, login, licence seat, warehouse, main menu, quit, crash report. */
public class StartUpTest extends AppTestBase {

    @Test
    public void autoConnectWithSavedConnectionLogsTheOnlyUserIn() throws Exception {
        saveConnection();
        launch();
        waitForFragment(WarehouseSelectionFragment.class);
        assertEquals(1, ((Number) queryOne("SELECT COUNT(*) FROM AktywnaLicencja")).intValue());
    }

    @Test
    public void choosingAWarehouseOpensTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(android.view.View.VISIBLE, view(R.id.relativeLayoutReceive).getVisibility());
    }
}
