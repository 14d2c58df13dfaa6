/*
 * Runs the app's start-up path against the test database: the stored connection, the version
 * check, login, taking and releasing a licence seat in AktywnaLicencja, warehouse choice, the main
 * menu, quitting and the crash report. Before each test, freshProcess clears every seat and resets
 * the AndroidUserData and SelectedWarehouseData singletons, as a new process would. A seat is the
 * connection ID held in AndroidUserData's licence: seat() reads it, and seatRow() checks whether
 * AktywnaLicencja still has a row for it. Tests that change shared tables (version, permissions,
 * users, table names) restore them in finally blocks, so later tests see the seeded state.
 */
package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;
import com.telbenor.lomag.lomagweb.fragments.HostListFragment;
import com.telbenor.lomag.lomagweb.fragments.LoginFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NetworkSettingsFragment;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;
import com.telbenor.lomag.lomagweb.utils.MD5Cypher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start-up, connecting, login, licence seat, warehouse, main menu, quit, crash report. */
public class StartUpTest extends AppTestBase {
    /**
     * Every main menu tile, all of which must be visible for the seeded role with full rights.
     */
    private static final int[] TILES = {R.id.relativeLayoutAddStockItem, R.id.relativeLayoutActualState,
            R.id.relativeLayoutReceive, R.id.relativeLayoutInventorySheet,
            R.id.relativeLayoutChangeLocation, R.id.relativeLayoutIssue, R.id.relativeLayoutOrderPicking,
            R.id.relativeLayoutInventarisation, R.id.relativeLayoutInternalGoodsPW, R.id.relativeLayoutInternalGoodsRW,
            R.id.relativeLayoutInterbranchTransfer, R.id.relativeLayoutDocuments, R.id.relativeLayoutSettings,
            R.id.relativeLayoutOffer, R.id.relativeLayoutcustomer_order, R.id.relativeLayoutsupplier_order,
            R.id.relativeLayoutCorrection_Invoice, R.id.relativeLayoutInvoice, R.id.relativeLayoutProForma,
            R.id.relativeLayout_Rental, R.id.relativeLayout_Retrun_Rental};

    /** A new process: the app's singletons start empty, and no seat is left from an earlier one. */
    @Before
    public void freshProcess() throws Exception {
        // Seats left by an earlier test would otherwise still be counted by seatRow.
        exec("DELETE FROM AktywnaLicencja");
        AndroidUserData.getInstance().setLicence(null);
        AndroidUserData.getInstance().setIsConnected(false);
        SelectedWarehouseData.getInstance().setSelectedWarehouse(null);
    }

    /**
     * With a saved connection and a newer database version, the app logs admin in without showing
     * the login screen and stops at warehouse choice. The seat row must belong to admin.
     */
    @Test
    public void autoConnectLogsTheOnlyUserInAndTakesASeat() throws Exception {
        saveConnection();
        exec("UPDATE WersjaBazy SET Numer = '10.0.0.0'"); // newer than 6.3.8.0, part by part
        try {
            launch();
            waitForFragment(WarehouseSelectionFragment.class);
            String seat = seat();
            waitFor("seat row", () -> seatRow(seat));
            assertEquals(queryOne("SELECT IDUzytkownika FROM Uzytkownik WHERE NazwaUzytkownika = 'admin'"),
                    queryOne("SELECT IDUzytkownika FROM AktywnaLicencja WHERE IDPolaczenia = ?", seat));
        } finally {
            // Restores the seeded version even when the test fails.
            exec("UPDATE WersjaBazy SET Numer = '6.3.8.0'");
        }
    }

    @Test
    public void startUpShowsItsErrorDialogs() throws Exception {
        saveConnection();
        try {
            exec("UPDATE WersjaBazy SET Numer = '6.3.7.9'");
            assertEquals(str(R.string.wrong_db_ver, "6.3.8.0"), startUpDialog());
            exec("DELETE FROM WersjaBazy");
            assertEquals(str(R.string.no_tables), startUpDialog());
        } finally {
            exec("DELETE FROM WersjaBazy");
            exec("INSERT INTO WersjaBazy (Numer) VALUES ('6.3.8.0')");
        }
        // A null active network lasts for the rest of this test.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertEquals(str(R.string.check_internet_connection), startUpDialog());
        waitForFragment(NetworkSettingsFragment.class);
        click(R.id.imageViewSearchServer);
        assertEquals(str(R.string.check_internet_connection), dialogMessage());
        assertTrue(current() instanceof NetworkSettingsFragment);
    }

    @Test
    public void unreachableDatabaseOpensNetworkSettingsWithItsError() throws Exception {
        saveConnection();
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setDefaultPassword("wrong");
        assertEquals(str(R.string.no_connection_with_server, "127.0.0.1"), startUpDialog());
        assertTrue(current() instanceof NetworkSettingsFragment);
        assertFalse(new DefaultDataMemory(activity).isSuccesfull_Conection());
    }

    /**
     * With nothing saved, start-up opens network settings. A scanned code with five pipe-separated
     * fields fills the form; the fourth field is the database name and the fifth is the port, as
     * the asserts show.
     */
    @Test
    public void scannedConnectionIsSavedAndConnectsAndTheNetworkScreenReleasesTheSeat() throws Exception {
        launch();
        waitForFragment(NetworkSettingsFragment.class);
        assertTrue(text(R.id.textViewVersion).contains("1.3.47"));
        scan(R.id.ll_ScanSettings, "127.0.0.1|sa|sa|lomag|" + System.getProperty("test.port"));
        assertEquals("lomag", text(R.id.editTextDBName));
        click(R.id.relativeLayoutButtonConnect);
        waitForFragment(WarehouseSelectionFragment.class);
        DefaultDataMemory ddm = new DefaultDataMemory(activity);
        assertEquals(System.getProperty("test.port"), ddm.getDefaultPortNr());
        assertTrue(ddm.isSuccesfull_Conection());
        String seat = seat();
        // The warehouse list ends up twice on the back stack, so two back presses are needed to
        // reach network settings.
        waitFor("second warehouse list", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertTrue(seatRow(seat));
        activity.onBackPressed();
        activity.onBackPressed();
        waitForFragment(NetworkSettingsFragment.class);
        // Leaving for network settings deletes the seat row.
        waitFor("seat released", () -> !seatRow(seat));
    }

    @Test
    public void connectionFormRejectsABadCodeAndEmptyFields() throws Exception {
        launch();
        waitForFragment(NetworkSettingsFragment.class);
        // A code with only three fields is refused with the wrong_format toast and leaves the form
        // empty.
        scan(R.id.ll_ScanSettings, "127.0.0.1|sa|sa");
        assertEquals(str(R.string.wrong_format), ShadowToast.getTextOfLatestToast());
        click(R.id.relativeLayoutButtonConnect);
        // Connecting with an empty form shows the server and database name errors and marks
        // nothing as successful.
        assertEquals(View.VISIBLE, view(R.id.textViewServerNameError).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.textViewDBNameError).getVisibility());
        assertFalse(new DefaultDataMemory(activity).isSuccesfull_Conection());
    }

    @Test
    public void hostSearchFindsTheServerOnTheLocalNetworkAndPicksIt() throws Exception {
        // The device's network is 127.0.0.0/30, so only 127.0.0.1 and 127.0.0.2 are probed.
        LinkProperties network = new LinkProperties();
        // A /30 prefix leaves two host addresses, so the probe stays short.
        network.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 30));
        shadowOf(connectivity()).setLinkProperties(connectivity().getActiveNetwork(), network);
        // The port is stored before launch, so the probes use the test server's port.
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setDefaultPortNr(System.getProperty("test.port"));
        launch();
        waitForFragment(NetworkSettingsFragment.class);
        click(R.id.imageViewSearchServer);
        waitForFragment(HostListFragment.class);
        shadowOf(activity).clickMenuItem(R.id.action_refreash);
        // MainActivity.asyncTask is the running search, and the list is read only once it has
        // finished.
        waitFor("search finished", () -> MainActivity.asyncTask.isFinished());
        ListView list = (ListView) view(R.id.listViewHosts);
        // Footer views are left out of the count, so exactly one host must have answered.
        assertEquals(1, list.getCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.textViewIp)).getText().toString());
        String name = ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
        // Tapping the host returns to network settings with its name put into the server field.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        waitForFragment(NetworkSettingsFragment.class);
        waitFor("server name", () -> name.equals(text(R.id.editTextServerName)));
    }

    @Test
    public void secondUserLogsInWithTheRightPasswordAndTheLoginScreenReleasesTheSeat() throws Exception {
        // Haslo holds MD5Cypher.MD5 of the password, so the user can log in with "tajne". The user
        // is then given rights to every warehouse.
        update("INSERT INTO Uzytkownik (NazwaUzytkownika, Haslo, ImieNazwisko, IDRoli) VALUES ('jan', ?, 'Jan Nowak', 1)",
                MD5Cypher.MD5("tajne"));
        Object jan = queryOne("SELECT IDUzytkownika FROM Uzytkownik WHERE NazwaUzytkownika = 'jan'");
        update("INSERT INTO UprawnieniaDoMagazynow (IDMagazynu, IDUzytkownika, Uprawniony) SELECT IDMagazynu, ?, 1 FROM Magazyn", jan);
        try {
            saveConnection();
            launch();
            waitForFragment(LoginFragment.class);
            type(R.id.editTextLogin, "jan");
            type(R.id.editTextPassword, "zle");
            click(R.id.relativeLayoutButtonLogin);
            waitFor("password error", () -> view(R.id.textViewPasswordError).getVisibility() == View.VISIBLE);
            // A refused password takes no seat.
            assertNull(seat());
            type(R.id.editTextPassword, "tajne");
            click(R.id.relativeLayoutButtonLogin);
            waitForFragment(WarehouseSelectionFragment.class);
            String seat = seat();
            waitFor("seat row", () -> seatRow(seat));
            assertEquals(jan, queryOne("SELECT IDUzytkownika FROM AktywnaLicencja WHERE IDPolaczenia = ?", seat));
            // Going back from warehouse choice to the login screen deletes the seat row.
            activity.onBackPressed();
            waitForFragment(LoginFragment.class);
            waitFor("seat released", () -> !seatRow(seat));
        } finally {
            update("DELETE FROM UprawnieniaDoMagazynow WHERE IDUzytkownika = ?", jan);
            update("DELETE FROM Uzytkownik WHERE IDUzytkownika = ?", jan);
        }
    }

    /**
     * Stopping the activity releases the seat, and starting it again takes one with a new
     * connection ID.
     */
    @Test
    public void leavingTheAppReleasesTheSeatAndComingBackTakesANewOne() throws Exception {
        toMainMenu();
        String first = seat();
        waitFor("seat row", () -> seatRow(first));
        controller.pause().stop();
        waitFor("seat released", () -> !seatRow(first));
        controller.start().resume();
        waitFor("new seat", () -> seat() != null && !seat().equals(first) && seatRow(seat()));
    }

    @Test
    public void refusedSeatShowsTheRetryDialogAndARetryTakesIt() throws Exception {
        // With the table renamed, taking a seat fails and the retry dialog appears. The name is
        // restored in finally, before Retry is pressed, so the retry succeeds.
        exec("ALTER TABLE AktywnaLicencja RENAME TO AktywnaLicencjaOff");
        try {
            saveConnection();
            launch();
            waitFor("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            exec("ALTER TABLE AktywnaLicencjaOff RENAME TO AktywnaLicencja");
        }
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.connection_to_database_failed), shadowOf(retry).getTitle().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String seat = seat();
        waitFor("seat row", () -> seatRow(seat));
    }

    @Test
    public void warehouseListIsSortedAndATapOpensTheMainMenuWithAllTiles() throws Exception {
        // toMainMenu(2) picks the warehouse with ID 2, which the list shows as Magazyn 2.
        toMainMenu(2);
        assertEquals("Magazyn 2", SelectedWarehouseData.getInstance().getSelectedWarehouse().getName());
        // The tile's entry name is the assert message, so a failure names the hidden tile.
        for (int tile : TILES) assertEquals(activity.getResources().getResourceEntryName(tile), View.VISIBLE, view(tile).getVisibility());
        activity.onBackPressed();
        ListView list = waitForFragment(WarehouseSelectionFragment.class).getView().findViewById(R.id.listViewWarehouseSelection);
        // Magazyn 2 comes before Magazyn główny, which matches ordering by name.
        assertEquals("Magazyn 2", ((Warehouse) list.getItemAtPosition(0)).getName());
        assertEquals("Magazyn główny", ((Warehouse) list.getItemAtPosition(1)).getName());
    }

    @Test
    public void onePermittedWarehouseIsChosenByItselfAndNoneShowsTheNoWarehouseText() throws Exception {
        saveConnection();
        try {
            // With warehouse 2 withheld, the single permitted warehouse (ID 1) is chosen without a
            // list.
            exec("UPDATE UprawnieniaDoMagazynow SET Uprawniony = 0 WHERE IDMagazynu = 2");
            launch();
            waitForFragment(MainMenuFragment.class);
            assertEquals(1, SelectedWarehouseData.getInstance().getSelectedWarehouse().getId());
            exec("UPDATE UprawnieniaDoMagazynow SET Uprawniony = 0");
            // freshProcess is called by hand so the second launch starts with empty singletons and
            // no seats.
            freshProcess();
            launch();
            waitForFragment(WarehouseSelectionFragment.class);
            assertEquals(View.VISIBLE, view(R.id.textViewNoWarehouse).getVisibility());
        } finally {
            exec("UPDATE UprawnieniaDoMagazynow SET Uprawniony = 1");
        }
    }

    @Test
    public void mainMenuHidesTheTilesTheRoleMayNotUse() throws Exception {
        // Rights are turned off for the 'Dodaj PZ' and 'Dokumenty' menus only while the menu is
        // built, and restored right after.
        exec("UPDATE UprawnienieRoli SET Wartosc = 0 WHERE IDMenu IN (SELECT IDMenu FROM Menu WHERE Nazwa IN ('Dodaj PZ', 'Dokumenty'))");
        try {
            toMainMenu();
        } finally {
            exec("UPDATE UprawnienieRoli SET Wartosc = 1");
        }
        assertEquals(View.GONE, view(R.id.relativeLayoutReceive).getVisibility());
        assertEquals(View.GONE, view(R.id.relativeLayoutDocuments).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.relativeLayoutIssue).getVisibility());
    }

    @Test
    public void quitReleasesTheSeat() throws Exception {
        toMainMenu();
        String seat = seat();
        waitFor("seat row", () -> seatRow(seat));
        shadowOf(activity).clickMenuItem(R.id.action_quit);
        // shouldColse is a private static flag of MainActivity, so it is read and reset by
        // reflection.
        Field quitting = MainActivity.class.getDeclaredField("shouldColse");
        quitting.setAccessible(true);
        try {
            // The main looper is not run from here on: the delete's result would call System.exit(0).
            for (long end = System.currentTimeMillis() + 10000; seatRow(seat) && System.currentTimeMillis() < end; ) {
                // Polls the database directly every 20 ms for up to 10 seconds.
                Thread.sleep(20);
            }
            assertFalse(seatRow(seat));
            assertNull(seat());
            assertTrue(quitting.getBoolean(null));
        } finally {
            // The flag is static, so it is reset to keep later tests from starting to quit.
            quitting.setBoolean(null, false);
        }
    }

    @Test
    public void crashReportWritesTheLogAndOpensTheMail() throws Exception {
        // SendLogActivity gets the stack trace as the "stackTrace" extra.
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), SendLogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("stackTrace", "com.example.Crash.at(Crash.java:1)\n");
        SendLogActivity report = Robolectric.buildActivity(SendLogActivity.class, crash).setup().get();
        // Send writes logs.txt in the app folder on external storage, then starts an ACTION_SEND
        // with that file as EXTRA_STREAM and finishes.
        report.findViewById(R.id.relativeLayoutButtonSend).performClick();
        File log = new File(new File(Environment.getExternalStorageDirectory(), report.getString(R.string.app_folder_name)), "logs.txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("StackTrace: com.example.Crash.at(Crash.java:1)"));
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(report.isFinishing());
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Null before login and after the licence is cleared.
     */
    private String seat() {
        ActiveLicence licence = AndroidUserData.getInstance().getLicence();
        return licence == null ? null : licence.getConnectionID();
    }

    /**
     * Any row in AktywnaLicencja with this connection ID counts as a held seat.
     */
    private boolean seatRow(String connectionId) throws Exception {
        return ((Number) queryOne("SELECT COUNT(*) FROM AktywnaLicencja WHERE IDPolaczenia = ?", connectionId)).intValue() > 0;
    }

    private static String str(int id, Object... args) {
        // Formats the string with args, as the app does for messages such as wrong_db_ver.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Starts the app and returns the message of the dialog it shows, closing it with OK. */
    private String startUpDialog() throws Exception {
        launch();
        // Waits for a showing alert, since start-up reports each error that way.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return dialogMessage();
    }

    /**
     * Reads the message and presses OK, then idles the main looper so the button's effects run
     * before the caller's next step.
     */
    private String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Presses a scan button and hands the scanner's result back as ScanningActivity would. */
    private void scan(int button, String code) {
        // Granting CAMERA lets the scan button start the scanner instead of asking for the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(button);
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is never run; its result is handed back with the "barcode" extra.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void update(String sql, Object... args) throws Exception {
        // Each call opens its own connection through db.connect and binds args in order, from
        // parameter 1; try-with-resources closes the statement and the connection.
        try (Connection c = db.connect(); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            st.executeUpdate();
        }
    }
}
