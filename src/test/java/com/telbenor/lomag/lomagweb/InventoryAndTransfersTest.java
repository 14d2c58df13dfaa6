/*
 * Robolectric tests that drive the app through stock-taking, the inventory sheet, location changes
 * and interbranch transfers, then read back with SQL the rows the app wrote. Before every test,
 * freshState puts a new Database behind a new TdsServer and resets three static values that the
 * app keeps between requests. The navigation helpers work from the main menu. openHeader and
 * openTransfer open a document. addItems and count open the element screen and answer its scanner
 * intent through scan. answer presses alert-dialog buttons. Results are awaited with waitFor
 * instead of being asserted straight after a click, because the app's requests complete later.
 */
package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementMultiLocationFragment;
import com.telbenor.lomag.lomagweb.fragments.AddInterbranchTransferElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddInterbranchTransferSerialNrElementFragment;
import com.telbenor.lomag.lomagweb.fragments.InterbranchTransferNewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.InventorySummaryFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseItemsNotOnInvFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import standin.Database;
import standin.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Stock-taking, inventory sheet, location changes and interbranch transfers. */
public class InventoryAndTransfersTest extends AppTestBase {

    /**
     * Barcode of the seeded item. addItems waits for "Śruba M6" to appear after scanning it, so
     * this value has to match that item's barcode in the seed.
     */
    private static final String SCREW = "5901234123457";

    /** Each test starts as a fresh process on a fresh database would: the app's shared state (a singleton) starts empty. */
    @Before
    public void freshState() throws Exception {
        // The server that the base class set up is closed before it is replaced, so only the new
        // server serves this test.
        server.close();
        // The nanoTime suffix gives each test its own database name, so rows written by an earlier
        // test are not seen.
        db = new Database("inv" + System.nanoTime());
        server = new TdsServer(0, db, "sa", "sa");
        // The port is read back from the new server and stored under test.port, because it changes
        // with every server created here.
        System.setProperty("test.port", String.valueOf(server.port()));
        // The private static field "singleton" is replaced through reflection with a new instance
        // built by the private constructor. This keeps a warehouse chosen in an earlier test from
        // carrying over.
        Field f = SelectedWarehouseData.class.getDeclaredField("singleton");
        f.setAccessible(true);
        Constructor<SelectedWarehouseData> c = SelectedWarehouseData.class.getDeclaredConstructor();
        c.setAccessible(true);
        f.set(null, c.newInstance());
        // Any count of running requests left by an earlier test is set back to 0. Otherwise a
        // deletion that waits for the count to reach 0 would keep waiting.
        running().setInt(null, 0);
        // Listeners queued in the static allIdleTimeListeners list are dropped, so none from a
        // previous test fires during this one.
        Field waiting = ProcedureExecutionAsyncTask.class.getDeclaredField("allIdleTimeListeners");
        waiting.setAccessible(true);
        ((List<?>) waiting.get(null)).clear();
    }

    /** The app's count of requests under way (deletions wait for it to reach 0). */
    private static Field running() throws Exception {
        // The Field is returned with access already granted. The field is static, so callers pass
        // null as the target, as setInt(null, 0) does in freshState.
        Field f = ProcedureExecutionAsyncTask.class.getDeclaredField("proceduresExecutingRightNowCounter");
        f.setAccessible(true);
        return f;
    }

    @Test
    public void inventoryCountsAScannedItem() throws Exception {
        // Counting 7 with "add next" must store a single line of 7 and then return to the header.
        openHeader(R.id.relativeLayoutInventarisation);
        count("7", R.id.relativeLayoutAddNext);
        waitFor("line saved", () -> "7".equals(inventoryCounts()));
        waitForFragment(NewDocumentFragment.class);
    }

    @Test
    public void recountingAnItemAsksBeforeReplacingItsLine() throws Exception {
        // The first count stores 7. The test waits until the header is usable again before it
        // scans a second time.
        openHeader(R.id.relativeLayoutInventarisation);
        count("7", R.id.relativeLayoutAddNext);
        waitFor("header again", () -> current() instanceof NewDocumentFragment && view(R.id.relativeLayoutButtonAdd).isEnabled());
        addItems();
        type(R.id.editTextCount, "4");
        click(R.id.relativeLayoutAddNext);
        // Declining the replace question keeps the stored 7. Confirming it on the next recount
        // replaces the line with 4, so the stored value is still a single number, not "4,7".
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor("header again", () -> current() instanceof NewDocumentFragment && view(R.id.relativeLayoutButtonAdd).isEnabled());
        assertEquals("7", inventoryCounts());
        count("4", R.id.relativeLayoutAddNext);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("line replaced", () -> "4".equals(inventoryCounts()));
    }

    @Test
    public void anUnknownBarcodeIsNotCounted() throws Exception {
        openHeader(R.id.relativeLayoutInventarisation);
        addItems();
        type(R.id.editTextDialogBarcode, "123");
        type(R.id.editTextCount, "7");
        click(R.id.relativeLayoutAddNext);
        // After "123" is typed, the error is shown and no line is written. inventoryCounts gives
        // "null" because LISTAGG over zero rows yields SQL NULL.
        assertEquals(View.VISIBLE, view(R.id.textViewNoBarcodeError).getVisibility());
        assertEquals("null", inventoryCounts());
    }

    @Test
    public void closedInventorySavesAStockCorrection() throws Exception {
        openHeader(R.id.relativeLayoutInventarisation);
        // "Add and exit" ends the counting and opens the summary. It shows the seeded stock of
        // 10.00 against the counted 7.00.
        count("7", R.id.relativeLayoutAddAndExit);
        waitForFragment(InventorySummaryFragment.class);
        assertEquals("10.00", text(R.id.textViewOldQuantity));
        assertEquals("7.00", text(R.id.textViewNewQuantity));
        click(R.id.buttonSaveChanges);
        waitFor("correction saved", () -> "Stock correction saved".equals(ShadowToast.getTextOfLatestToast()));
        // Saving writes a correction element of 7 − 10 = −3, and the current stock of item 1
        // becomes 7.
        assertEquals(-3, (int) intOf("SELECT e.Ilosc FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r"
                + " ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.IDRodzajuRuchuMagazynowego = 6"));
        assertEquals(7, (int) intOf("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = 1"));
    }

    @Test
    public void cancelledInventorySummaryDeletesTheDocument() throws Exception {
        openHeader(R.id.relativeLayoutInventarisation);
        count("7", R.id.relativeLayoutAddAndExit);
        waitForFragment(InventorySummaryFragment.class);
        click(R.id.buttonCancelInventory);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The cancelled document is gone once no row of the movement type read by inventoryCounts
        // remains.
        waitFor("inventory deleted", () -> queryOne("SELECT COUNT(*) FROM RuchMagazynowy WHERE IDRodzajuRuchuMagazynowego = 5").equals(0L));
    }

    @Test
    public void uncountedItemsCanBeCountedAsZero() throws Exception {
        uncountedQuestion().findViewById(R.id.buttonInvZero).performClick();
        waitForFragment(InventorySummaryFragment.class);
        // The uncounted item is stored with 0. LISTAGG orders by quantity, so its 0 comes before
        // the screw's 7.
        assertEquals("0,7", inventoryCounts());
    }

    @Test
    public void uncountedItemsCanTakeTheirCurrentStock() throws Exception {
        uncountedQuestion().findViewById(R.id.buttonInvActual).performClick();
        waitForFragment(InventorySummaryFragment.class);
        // The uncounted item takes its current stock of 4, the quantity uncountedQuestion seeded
        // for it.
        assertEquals("4,7", inventoryCounts());
    }

    @Test
    public void uncountedItemsCanCancelTheInventory() throws Exception {
        // Cancelling from the question still asks for confirmation before the stock-taking
        // document is deleted.
        uncountedQuestion().findViewById(R.id.buttonInvCancel).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor("inventory deleted", () -> queryOne("SELECT COUNT(*) FROM RuchMagazynowy WHERE IDRodzajuRuchuMagazynowego = 5").equals(0L));
    }

    @Test
    public void uncountedItemsAreListedAndPlusReturnsToTheHeader() throws Exception {
        uncountedQuestion().findViewById(R.id.buttonInvShow).performClick();
        waitForFragment(WarehouseItemsNotOnInvFragment.class);
        ListView list = (ListView) view(R.id.listViewItemsNotOnInv);
        // Only the seeded second item is listed, because the screw was counted.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nakrętka M6", ((TextView) row.findViewById(R.id.textViewItemName)).getText().toString());
        row.findViewById(R.id.imageViewItemAdd).performClick();
        waitFor("header again", () -> current() instanceof NewDocumentFragment && view(R.id.relativeLayoutButtonAdd).isEnabled());
        // No scanner intent may follow "+", so the header must not open a scan on its own.
        assertNull("no auto-scan", shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void inventorySheetSavesCountedLines() throws Exception {
        openHeader(R.id.relativeLayoutInventorySheet);
        count("9", R.id.relativeLayoutAddAndExit);
        // The sheet stores the counted 9 on its own document, but the stock stays at 10. The sheet
        // records the count without correcting the stock.
        waitFor("sheet line saved", () -> Integer.valueOf(9).equals(intOf("SELECT e.Ilosc FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r"
                + " ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.IDRodzajuRuchuMagazynowego = 7")));
        assertEquals(10, (int) intOf("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = 1"));
    }

    @Test
    public void changeLocationMovesAnItem() throws Exception {
        openHeader(R.id.relativeLayoutChangeLocation);
        addItems();
        // The element screen lists the item's single delivery before a quantity can be taken from
        // it.
        waitFor("deliveries listed", () -> ((ListView) view(R.id.listViewItemsReceiptPreview)).getCount() == 1);
        type(R.id.editTextCount, "3");
        type(R.id.spinnerWarehouseLocation, "B1");
        click(R.id.relativeLayoutAddAndExit);
        // Moving 3 units to B1 adds up to 3 on location id 2, the id this query expects B1 to
        // have. The source side of the PrzesunieciaMM pair holds the matching −3.
        waitFor("moved", () -> Integer.valueOf(3).equals(intOf("SELECT SUM(e.Ilosc) FROM ElementRuchuMagazynowego e WHERE e.IDWarehouseLocation = 2")));
        assertEquals(-3, (int) intOf("SELECT e.Ilosc FROM ElementRuchuMagazynowego e JOIN PrzesunieciaMM p ON p.IDRuchuMagazynowegoZ = e.IDRuchuMagazynowego"));
        waitFor("header lists the move", () -> current() instanceof NewDocumentFragment
                && ((ListView) view(R.id.listViewItemsReceiptPreview)).getCount() == 1);
    }

    @Test
    public void changeLocationRefusesMoreThanTheStock() throws Exception {
        openHeader(R.id.relativeLayoutChangeLocation);
        addItems();
        waitFor("deliveries listed", () -> ((ListView) view(R.id.listViewItemsReceiptPreview)).getCount() == 1);
        type(R.id.editTextCount, "11");
        // 11 exceeds the seeded stock of 10, so the quantity field shows the maximum-exceeded
        // error.
        assertEquals(activity.getString(R.string.maximum_condition_exceeded), String.valueOf(((TextView) view(R.id.editTextCount)).getError()));
    }

    @Test
    public void cancellingANewLocationChangeCannotDeleteItsLinkedPair() throws Exception {
        openHeader(R.id.relativeLayoutChangeLocation);
        addItems();
        click(R.id.relativeLayoutCancel);
        // This confirmation is an androidx AlertDialog, which ShadowAlertDialog does not track. It
        // is therefore found through ShadowDialog and cast to that type.
        waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("refused", () -> activity.getString(R.string.document_deletion_fail).equals(ShadowToast.getTextOfLatestToast()));
        // The refusal leaves both linked documents of movement type 27 in place.
        assertEquals(2, (int) intOf("SELECT COUNT(*) FROM RuchMagazynowy WHERE IDRodzajuRuchuMagazynowego = 27"));
    }

    @Test
    public void changeLocationMovesEverythingAtALocation() throws Exception {
        openHeader(R.id.relativeLayoutChangeLocation);
        click(R.id.relativeLayoutAddLocalization);
        waitForFragment(AddDocumentElementMultiLocationFragment.class);
        // The source field can only be typed into once its adapter of locations has loaded.
        waitFor("locations", () -> ((AutoCompleteTextView) view(R.id.spinnerWarehouseLocation)).getAdapter() != null);
        type(R.id.spinnerWarehouseLocation, "A1");
        waitFor("items at A1", () -> ((ListView) view(R.id.listViewItemsReceiptPreview)).getCount() == 1);
        type(R.id.spinnerWarehouseLocation2, "Z9");
        // Z9 is not a known location, so the target error shows and nothing is moved.
        assertEquals(View.VISIBLE, view(R.id.textViewLocationError2).getVisibility());
        type(R.id.spinnerWarehouseLocation2, "B1");
        click(R.id.relativeLayoutAddAndExit);
        // All 10 units that were at A1 end up on location id 2.
        waitFor("all moved", () -> Integer.valueOf(10).equals(intOf("SELECT SUM(e.Ilosc) FROM ElementRuchuMagazynowego e WHERE e.IDWarehouseLocation = 2")));
    }

    @Test
    public void transferMovesAnItemToAnotherWarehouse() throws Exception {
        openTransfer();
        click(R.id.addItemsLinearLayout);
        waitForFragment(AddInterbranchTransferElementFragment.class);
        // A request code of −1 accepts the scanner whichever request code the fragment used.
        scan(-1, SCREW);
        waitFor("deliveries listed", () -> ((ViewGroup) view(R.id.deliveriesContainer)).getChildCount() > 0);
        // 11 is refused because it exceeds the stock of 10. Only then is the valid quantity 4
        // entered.
        type(R.id.itemQuantity, "11");
        assertEquals(activity.getString(R.string.maximum_condition_exceeded), String.valueOf(((TextView) view(R.id.itemQuantity)).getError()));
        type(R.id.itemQuantity, "4");
        type(R.id.itemTargetLocation, "A1");
        click(R.id.addAndExitButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Warehouse 2 gains 4 and item 1 keeps 10 − 4 = 6. The source element holds −4, and the
        // destination element is placed on the location id that A1 is expected to have in the
        // target warehouse.
        waitFor("moved", () -> Integer.valueOf(4).equals(intOf("SELECT SumaIlosci FROM AktualnyStan WHERE IDMagazynu = 2")));
        assertEquals(6, (int) intOf("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = 1"));
        assertEquals(-4, (int) intOf("SELECT e.Ilosc FROM ElementRuchuMagazynowego e JOIN PrzesunieciaMM p ON p.IDRuchuMagazynowegoZ = e.IDRuchuMagazynowego"));
        assertEquals(3, (int) intOf("SELECT e.IDWarehouseLocation FROM ElementRuchuMagazynowego e JOIN PrzesunieciaMM p ON p.IDRuchuMagazynowegoDo = e.IDRuchuMagazynowego"));
    }

    @Test
    public void transferBySerialNumberMovesThatUnit() throws Exception {
        // Adds a serial-numbered item with two units on location 1. The following inserts use ids
        // 2 for both the new item and its element, which assumes each is the second row of its
        // table.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, UseSerialNumbers) VALUES ('Wiertarka', '5900000000017', 1, 1, 1, 1)");
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uzytkownik, IDWarehouseLocation) VALUES (1, 2, 2, 100, 1, 1)");
        exec("INSERT INTO SerialNumbers (IDElementuRuchuMagazynowego, Number) VALUES (2, 'SN-1'), (2, 'SN-2')");
        openTransfer();
        click(R.id.relativeLayoutButtonAddSerialNr);
        waitForFragment(AddInterbranchTransferSerialNrElementFragment.class);
        waitFor("target locations", () -> ((AutoCompleteTextView) view(R.id.spinnerWarehouseLocation2)).getAdapter() != null);
        type(R.id.spinnerWarehouseLocation2, "A1");
        type(R.id.editTextSerialNr, "SN-9");
        click(R.id.addAndExitButton);
        // SN-9 has no stock entry, so the save is refused with the no-serial toast.
        waitFor("unknown serial", () -> activity.getString(R.string.serial_nr_no_serial).equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.editTextSerialNr, "SN-2");
        click(R.id.addAndExitButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Only unit SN-2 moves to warehouse 2. SN-1 stays in warehouse 1, and the item's stock
        // drops from 2 to 1.
        waitFor("unit moved", () -> Integer.valueOf(2).equals(intOf("SELECT t.IDMagazynu FROM SerialNumberStock s JOIN Towar t ON t.IDTowaru = s.IDTowaru WHERE s.Number = 'SN-2'")));
        assertEquals(1, (int) intOf("SELECT t.IDMagazynu FROM SerialNumberStock s JOIN Towar t ON t.IDTowaru = s.IDTowaru WHERE s.Number = 'SN-1'"));
        assertEquals(1, (int) intOf("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = 2"));
    }

    /** Main menu → Interbranch transfer, its form loaded and warehouse 2 chosen as the target. */
    private void openTransfer() throws Exception {
        toMainMenu();
        click(R.id.relativeLayoutInterbranchTransfer);
        waitForFragment(InterbranchTransferNewDocumentFragment.class);
        // The form counts as ready once its buttons become visible.
        waitFor("transfer form ready", () -> view(R.id.buttonsScrollView).getVisibility() == View.VISIBLE);
        Spinner target = (Spinner) view(R.id.toWarehouseSpinner);
        // Selects the entry whose warehouse id is 2. If there is none, the spinner keeps its
        // default target.
        for (int i = 0; i < target.getCount(); i++) if (((Warehouse) target.getItemAtPosition(i)).getId() == 2) target.setSelection(i);
    }

    private static Integer intOf(String sql) throws Exception {
        Object o = queryOne(sql);
        // Gives null when the query found nothing. Otherwise intValue truncates, so a decimal
        // −3.00 becomes −3.
        return o == null ? null : ((Number) o).intValue();
    }

    /** A second item with stock (made by the desktop program), then the screw alone is counted and the inventory left. */
    private Dialog uncountedQuestion() throws Exception {
        // Seeds a second item with 4 units in stock. When only the screw is counted, exactly one
        // item is left uncounted, and that 1 is formatted into the expected title.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, CenaZakupu) VALUES ('Nakrętka M6', '5901234123464', 1, 1, 1, 2)");
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uzytkownik) VALUES (1, 2, 4, 2, 1)");
        openHeader(R.id.relativeLayoutInventarisation);
        count("7", R.id.relativeLayoutAddAndExit);
        waitFor("question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(String.format(activity.getString(R.string.remanent_question), 1), ((TextView) d.findViewById(R.id.textViewTitle)).getText().toString());
        return d;
    }

    /** Counted quantities on stock-taking documents, comma-separated. */
    private static String inventoryCounts() throws Exception {
        // The double cast turns 7.00 into "7". With ORDER BY e.Ilosc inside WITHIN GROUP, two
        // lines of 7 and 0 come out as "0,7". With no lines the result is the string "null".
        return String.valueOf(queryOne("SELECT LISTAGG(CAST(CAST(e.Ilosc AS INT) AS VARCHAR), ',') WITHIN GROUP (ORDER BY e.Ilosc) FROM ElementRuchuMagazynowego e"
                + " JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.IDRodzajuRuchuMagazynowego = 5"));
    }

    /** "Add items", scan the screw, type the count and press the given button. */
    private void count(String quantity, int button) throws Exception {
        addItems();
        type(R.id.editTextCount, quantity);
        click(button);
    }

    /** Presses a button of the latest alert dialog once it shows. */
    private void answer(int button) throws Exception {
        // Waits until the dialog is actually shown. Idling the main looper then runs the click
        // handler before the helper returns.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a document header from its main-menu tile and waits for its form to be ready. */
    private void openHeader(int tile) throws Exception {
        toMainMenu();
        click(tile);
        waitForFragment(NewDocumentFragment.class);
        // An enabled "add" button signals that the header has finished loading.
        waitFor("header ready", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
    }

    /** "Add items": the document is created, the element screen opens and its scan gets the item's barcode. */
    private void addItems() throws Exception {
        // Intents started earlier are drained first, so the scan below answers the scanner opened
        // by this click and not a stale one.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        // 301 is the request code that the element screen's scanner is expected to use.
        scan(301, SCREW);
        waitFor("item found", () -> "Śruba M6".equals(text(R.id.autoCompleteTextViewName)));
    }

    /** Answers the scanner the app started with the given request code (-1: one a fragment started), as a scanner would. */
    private void scan(int requestCode, String code) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        // Polls the queue of started activities. Each head entry that is not the scanner with the
        // wanted request code is consumed, so the queue advances until the right one appears.
        waitFor("scanner " + requestCode, () -> {
            ShadowActivity.IntentForResult next = sa.peekNextStartedActivityForResult();
            boolean match = next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().equals(ScanningActivity.class.getName())
                    && (requestCode < 0 || next.requestCode == requestCode);
            if (next != null && !match) sa.getNextStartedActivityForResult();
            return match;
        });
        // The matching intent is taken off the queue and answered with RESULT_OK and the code in
        // the "barcode" extra.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
