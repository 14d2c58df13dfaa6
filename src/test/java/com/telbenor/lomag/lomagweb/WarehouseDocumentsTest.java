/*
 * Robolectric tests that drive the warehouse document screens end to end and then check the stored
 * rows with SQL. Each test first seeds data through the inherited exec and queryOne helpers: items
 * with dated deliveries at location 1, customer orders, or serial numbers. It then opens a header
 * from a main-menu tile and confirms it to reach the line-entry fragment. Every scanner launch is
 * answered with a barcode result. The header number returned by openHeader is the key that all
 * later queries use to find the document. Stock, lines and receipt-to-issue links are read back
 * from the tables or views that those queries name.
 */
package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddSerialNrDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Warehouse documents PZ, WZ, order picking, PW, RW and lines by serial number. */
public class WarehouseDocumentsTest extends AppTestBase {

    @Test
    public void goodsReceiptSavesLinesWithLocationLotAndExpiry() throws Exception {
        String nr = newDocument(R.id.relativeLayoutReceive);
        assertTrue(nr, nr.matches("PZ/\\d{4}/" + Calendar.getInstance().get(Calendar.YEAR)));
        scanItem("5901234123457", "Śruba M6");
        // Item id 1 is the seeded item that scanning this barcode finds. Its stock is read before
        // any line is saved, so the final check can expect exactly 5 + 2 = 7 more.
        double before = stock(1);
        type(R.id.editTextCount, "5");
        type(R.id.editTextDialogPrice, "12");
        // The location is typed as a code. The expected line details show B1 stored as
        // IDWarehouseLocation 2 and A1 as 1.
        type(R.id.spinnerWarehouseLocation, "B1");
        type(R.id.editTextLotNumber, "L1");
        ((CheckBox) view(R.id.expirationDateCheckBox)).setChecked(true);
        // A date typed as dd/MM/yyyy is expected back from the database as 2030-12-31.
        type(R.id.textViewDate, "31/12/2030");
        // AddNext saves the line and keeps the line-entry screen open for the next one.
        // AddAndExit, used below, saves and goes back to the header.
        click(R.id.relativeLayoutAddNext);
        waitFor("line saved", () -> lines(nr) == 1);
        scanItem("5901234123457", "Śruba M6");
        type(R.id.editTextCount, "2");
        type(R.id.editTextDialogPrice, "11");
        type(R.id.spinnerWarehouseLocation, "A1");
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(NewDocumentFragment.class);
        // The save button is tapped only once it is both shown and enabled.
        waitFor("save shown", () -> view(R.id.relativeLayoutButtonAdd_bottom).isShown() && view(R.id.relativeLayoutButtonAdd_bottom).isEnabled());
        type(R.id.editTextRemarks, "done");
        click(R.id.relativeLayoutButtonAdd_bottom);
        waitForFragment(MainMenuFragment.class);
        settle();
        // Drains every activity started for a result until none is left. Saving must not have
        // relaunched the scanner, so none of them may be ScanningActivity.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals("no scanner after saving", ScanningActivity.class.getName(), next.intent.getComponent() == null ? null : next.intent.getComponent().getClassName());
        }
        assertEquals("done", queryOne("SELECT Uwagi FROM RuchMagazynowy WHERE NrDokumentu = ?", nr));
        // The second line shows null lot and expiry because neither was entered for it. Values
        // from the first line must not carry over into the cleared form.
        assertEquals("5.000000|12.0000|2|L1|2030-12-31,2.000000|11.0000|1|null|null", lineDetails(nr));
        assertEquals(before + 7, stock(1), 0);
    }

    @Test
    public void gs1ScanFindsTheItemByGtinAndFillsLotExpiryAndQuantity() throws Exception {
        String nr = newDocument(R.id.relativeLayoutReceive);
        scanItem("(01)05901234123457(17)271231(10)LOT7\u001D(30)5", "Śruba M6");
        assertEquals("5901234123457|LOT7|31/12/2027|5", text(R.id.editTextDialogBarcode) + "|" + text(R.id.editTextLotNumber) + "|"
                + text(R.id.textViewDate) + "|" + text(R.id.editTextCount));
        type(R.id.editTextDialogPrice, "12");
        type(R.id.spinnerWarehouseLocation, "A1");
        ((CheckBox) view(R.id.expirationDateCheckBox)).setChecked(true);
        click(R.id.relativeLayoutAddNext);
        // The line is inserted first; its location, lot and expiry follow in their own updates.
        waitFor("line saved with location, lot and expiry", () -> "5.000000|12.0000|1|LOT7|2027-12-31".equals(lineDetails(nr)));
        // Only 13 digits follow (01), so no item matches. The message repeats the raw scanned
        // text.
        scan(301, "(01)0590123412345");
        waitFor("not found", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(String.format(activity.getString(R.string.no_item_with_selected_code), "(01)0590123412345"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void receiptRefusesATakenNumberAndAnUnknownLocation() throws Exception {
        // The proposed number is kept so it can be restored after the refusal. The test relies on
        // PZ/0001/2024 already existing in the seeded database.
        String proposed = openHeader(R.id.relativeLayoutReceive);
        type(R.id.editTextNr, "PZ/0001/2024");
        click(R.id.relativeLayoutButtonAdd);
        waitFor("number refused", () -> view(R.id.textViewDocNrError).isShown());
        type(R.id.editTextNr, proposed);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        scanItem("5901234123457", "Śruba M6");
        type(R.id.spinnerWarehouseLocation, "Z9");
        click(R.id.relativeLayoutAddNext);
        // No waitFor precedes this check, so the unknown-location check must run synchronously
        // inside the click.
        assertTrue(view(R.id.textViewLocationError).isShown());
        assertEquals(activity.getString(R.string.location_code_no_loc_error), text(R.id.textViewLocationError));
        // lines(proposed) finds the document because the header was confirmed under that number. A
        // count of 0 shows the refused line was never inserted.
        assertEquals(0L, lines(proposed));
    }

    @Test
    public void cancellingOrLeavingAnEmptyDocumentDeletesIt() throws Exception {
        String nr = newDocument(R.id.relativeLayoutReceive);
        click(R.id.relativeLayoutCancel);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(MainMenuFragment.class);
        waitFor("receipt deleted", () -> documents(nr) == 0);
        // A goods issue (RW) left empty through the back button is deleted as well.
        String nr2 = newDocument(R.id.relativeLayoutInternalGoodsRW);
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("issue deleted", () -> documents(nr2) == 0);
    }

    @Test
    public void goodsIssueTakesStockFromTheOldestDeliveriesFirst() throws Exception {
        // Two deliveries, D/2001/0 of 4 units at price 10 and D/2001/1 of 6 units at price 11,
        // dated a day apart, so the stock is 10.
        int item = item("2001", 4, 6);
        String nr = newDocument(R.id.relativeLayoutIssue);
        scanItem("2001");
        ListView deliveries = (ListView) view(R.id.listViewItemsReceiptPreview);
        type(R.id.editTextIssueQuantity, "5");
        // A quantity of 5 fills the oldest delivery first (4) and takes the remaining 1 from the
        // next one.
        waitFor("deliveries split", () -> "4.00|1.00".equals(quantityEdits(deliveries)));
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(NewDocumentFragment.class);
        // 10 - 5 = 5 left.
        assertEquals(5.0, stock(item), 0);
        assertEquals("D/2001/0:4.000000,D/2001/1:1.000000", links(nr));
    }

    @Test
    public void goodsIssueTakesTheDeliveryChosenInTheList() throws Exception {
        int item = item("2002", 4, 6);
        String nr = newDocument(R.id.relativeLayoutIssue);
        scanItem("2002");
        ListView deliveries = (ListView) view(R.id.listViewItemsReceiptPreview);
        // rowQuantity needs the rows laid out as children, so the test waits for two children
        // rather than for the adapter count.
        waitFor("deliveries listed", () -> deliveries.getChildCount() == 2);
        rowQuantity(deliveries, 0).setText("0");
        rowQuantity(deliveries, 1).setText("2");
        // Setting row quantities 0 and 2 updates the header quantity to their sum, 2. Only
        // D/2002/1 is linked, and stock falls from 10 to 8.
        assertEquals("2", text(R.id.editTextIssueQuantity));
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(NewDocumentFragment.class);
        assertEquals(8.0, stock(item), 0);
        assertEquals("D/2002/1:2.000000", links(nr));
    }

    @Test
    public void goodsIssueFromAnEmptyLocationOrShortOfStockIsRefused() throws Exception {
        int item = item("2003", 10);
        String nr = newDocument(R.id.relativeLayoutIssue);
        scanItem("2003");
        type(R.id.editTextIssueQuantity, "8");
        // This item's only delivery lies at location 1 (A1), so B1 has none of it and is refused.
        type(R.id.spinnerWarehouseLocation, "B1");
        click(R.id.relativeLayoutAddNext);
        assertEquals(activity.getString(R.string.location_code_no_loc_error), text(R.id.textViewLocationError));
        type(R.id.spinnerWarehouseLocation, "A1");
        // Cuts the seeded delivery to 5 directly in the database. The 8 requested now exceeds
        // stock when the line is saved, so nothing is inserted and stock reads 5.
        exec("UPDATE ElementRuchuMagazynowego SET Ilosc = 5 WHERE IDTowaru = " + item);
        click(R.id.relativeLayoutAddNext);
        waitFor("refusal shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.stock_level_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0L, lines(nr));
        assertEquals(5.0, stock(item), 0);
    }

    @Test
    public void orderPickingIssuesTheOrderAndReportsItPicked() throws Exception {
        int item = item("3001", 10);
        // One order line of 3 units for the item, which has 10 in stock.
        int order = customerOrder("ZO/0001/2025", item, 3);
        String nr = pickingHeader("ZO/0001/2025");
        assertEquals(activity.getString(R.string.refill_items), text(R.id.textViewAddItems));
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        // The counter reads (1/1) for the one-line order once it has loaded.
        waitFor("order loaded", () -> text(R.id.textViewReceiptsPicking).equals(activity.getString(R.string.order_picking_count) + " (1/1)"));
        scanItem("3001");
        type(R.id.spinnerWarehouseLocation, "A1"); // where the scanned item's deliveries lie
        type(R.id.editTextIssueQuantity, "2");
        click(R.id.relativeLayoutAddNext);
        // A1 holds this item's deliveries, so the location error stays GONE.
        assertEquals(android.view.View.GONE, view(R.id.textViewLocationError).getVisibility());
        waitFor("progress", () -> text(R.id.textViewReceiptsPreview).equals(activity.getString(R.string.order_picking_count2) + " (1/1)"));
        scanItem("3001");
        type(R.id.editTextIssueQuantity, "1");
        // 2 + 1 = 3 units picked matches the 3 ordered, so the summary is set_picking_ok with the
        // order and document numbers, then " \n" and the save question.
        click(R.id.relativeLayoutAddAndExit);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.set_picking_ok, "ZO/0001/2025", nr) + " \n" + activity.getString(R.string.set_picking_save),
                shadowOf(summary).getMessage().toString());
        summary.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(NewDocumentFragment.class);
        assertEquals(7.0, stock(item), 0);
        // Confirming sets the order to status 3. It also records one DocumentRelations row linking
        // the document (ID1) to the order (ID2, IDType2 15). Stock is 10 - 3 = 7.
        assertEquals(3L, ((Number) queryOne("SELECT IDOrderStatus FROM Orders WHERE IDOrder = ?", order)).longValue());
        assertEquals(1L, ((Number) queryOne("SELECT COUNT(*) FROM DocumentRelations d JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = d.ID1"
                + " WHERE r.NrDokumentu = ? AND d.ID2 = ? AND d.IDType2 = 15", nr, order)).longValue());
    }

    @Test
    public void orderPickingRefusesAnUnknownOrderAndWarnsOfAShortPick() throws Exception {
        int item = item("3002", 10);
        customerOrder("ZO/0002/2025", item, 3);
        // ZO/9999/2025 does not exist. Clicking add shows order_picking_error and stays on the
        // header, so editOrderNr can be retyped.
        pickingHeader("ZO/9999/2025");
        click(R.id.relativeLayoutButtonAdd);
        assertEquals(activity.getString(R.string.order_picking_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.editOrderNr, "ZO/0002/2025");
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        scanItem("3002");
        type(R.id.editTextIssueQuantity, "2");
        click(R.id.relativeLayoutAddAndExit);
        AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
        // Only 2 of the 3 ordered units are picked, and the short line is listed as "Item 3002:
        // 2.00/3.00", picked over ordered.
        assertEquals(activity.getString(R.string.set_picking_bad, "1", "ZO/0002/2025") + ": Item 3002: 2.00/3.00 \n"
                + activity.getString(R.string.set_picking_save), shadowOf(summary).getMessage().toString());
        // Answering no leaves stock at 10, so the picked units are not taken from stock.
        summary.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(10.0, stock(item), 0);
    }

    @Test
    public void internalReceiptAddsStockAndTheNextDocumentStartsAfresh() throws Exception {
        int item = item("4001");
        String nr = newDocument(R.id.relativeLayoutInternalGoodsPW);
        assertTrue(nr, nr.startsWith("PW/"));
        scanItem("4001");
        type(R.id.editTextCount, "4");
        type(R.id.editTextDialogPrice, "7.5");
        type(R.id.spinnerWarehouseLocation, "B1");
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(NewDocumentFragment.class);
        // Price 7.5 is stored as 7.5000 and B1 as location 2. No lot or expiry was entered.
        assertEquals("4.000000|7.5000|2|null|null", lineDetails(nr));
        assertEquals(4.0, stock(item), 0);
        activity.onBackPressed();
        waitForFragment(MainMenuFragment.class);
        // A proposed RW/ number proves that the header opened fresh instead of reopening the saved
        // PW.
        assertTrue("a new document, not the PW again", openHeader(R.id.relativeLayoutInternalGoodsRW).startsWith("RW/"));
    }

    @Test
    public void internalIssueTakesStock() throws Exception {
        // Two deliveries of 3 units each. Issuing 4 takes 3 from the oldest and 1 from the next,
        // leaving 2.
        int item = item("5001", 3, 3);
        String nr = newDocument(R.id.relativeLayoutInternalGoodsRW);
        assertTrue(nr, nr.startsWith("RW/"));
        scanItem("5001");
        type(R.id.editTextIssueQuantity, "4");
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(NewDocumentFragment.class);
        assertEquals(2.0, stock(item), 0);
        assertEquals("D/5001/0:3.000000,D/5001/1:1.000000", links(nr));
    }

    @Test
    public void issueLinesAddedBySerialNumber() throws Exception {
        // Both serials belong to one delivery of 2 units.
        int item = serialItem("6001", "SN-61", "SN-62");
        String nr = openHeader(R.id.relativeLayoutIssue);
        addSerial("SN-99", null);
        // An unknown serial is refused with a toast and no line.
        waitFor("refused", () -> activity.getString(R.string.serial_nr_no_serial).equals(ShadowToast.getTextOfLatestToast()));
        addSerial("SN-62", null);
        waitFor("added", () -> activity.getString(R.string.serial_nr_added_successfully, "SN-62").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ListView) view(R.id.listViewItemsReceiptPreview)).getCount());
        // One line is listed and stock falls from 2 to 1.
        assertEquals(1.0, stock(item), 0);
        assertEquals("SN-62", queryOne("SELECT sn.Number FROM SerialNumbers sn JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego"
                + " = sn.IDElementuRuchuMagazynowego JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.NrDokumentu = ?", nr));
        // recreated by the system (a rotation), an open serial dialog closes over the header
        click(R.id.relativeLayoutButtonAddSerialNr);
        waitFor("serial dialog", () -> serialDialog() != null && serialDialog().getDialog() != null && serialDialog().getDialog().isShowing());
        // Recreating the activity replaces the activity field, so later helpers work on the new
        // instance. The serial dialog must not survive the recreation.
        activity = controller.recreate().get();
        waitFor("dialog closed", () -> serialDialog() == null);
    }

    @Test
    public void locationChangeLinesAddedBySerialNumber() throws Exception {
        int item = serialItem("6101", "SN-611");
        openHeader(R.id.relativeLayoutChangeLocation);
        // Z9 is not a known location, so the dialog stays open and shows location_must_select.
        addSerial("SN-611", "Z9");
        Dialog dialog = serialDialog().getDialog();
        assertEquals(activity.getString(R.string.location_must_select), ((TextView) dialog.findViewById(R.id.textViewLocationError2)).getText().toString());
        AutoCompleteTextView location = (AutoCompleteTextView) dialog.findViewById(R.id.spinnerWarehouseLocation2);
        // Waits until the location suggestions adapter is set before typing B1.
        waitFor("locations loaded", () -> location.getAdapter() != null);
        location.setText("B1");
        dialog.findViewById(R.id.buttonAdd).performClick();
        waitFor("added", () -> activity.getString(R.string.serial_nr_added_successfully, "SN-611").equals(ShadowToast.getTextOfLatestToast()));
        // A location change moves the unit to location 2 as a line of 1 carrying the serial. The
        // total stock stays 1.
        assertEquals(1.0, stock(item), 0);
        assertEquals("SN-611", queryOne("SELECT sn.Number FROM SerialNumbers sn JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego"
                + " = sn.IDElementuRuchuMagazynowego WHERE e.IDTowaru = ? AND e.IDWarehouseLocation = 2 AND e.Ilosc = 1", item));
    }

    /**
     * Confirms the header so the test continues on the line-entry fragment. The number is read
     * before confirming.
     */
    private String newDocument(int tile) throws Exception {
        String nr = openHeader(tile);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        return nr;
    }

    /** Opens the serial dialog from the header and adds the serial (for ZL at the given location). */
    private void addSerial(String serial, String location) throws Exception {
        click(R.id.relativeLayoutButtonAddSerialNr);
        // The dialog fragment is shown through a transaction, so the test waits until its dialog
        // is actually showing.
        waitFor("serial dialog", () -> serialDialog() != null && serialDialog().getDialog() != null && serialDialog().getDialog().isShowing());
        Dialog dialog = serialDialog().getDialog();
        ((EditText) dialog.findViewById(R.id.editTextSerialNr)).setText(serial);
        // The location is typed only for a location change (ZL). Other documents pass null.
        if (location != null) ((EditText) dialog.findViewById(R.id.spinnerWarehouseLocation2)).setText(location);
        dialog.findViewById(R.id.buttonAdd).performClick();
    }

    private DialogFragment serialDialog() {
        // The dialog is looked up by its class name as tag, so the app must show it under that
        // tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(AddSerialNrDialogFragment.class.getName());
    }

    /** A serial-numbered item with one unit in stock at A1 per serial. */
    private static int serialItem(String code, String... serials) throws Exception {
        // item(code, n) makes a single delivery of n units. The INSERT ... SELECT below therefore
        // attaches every serial to that one delivery line.
        int item = item(code, serials.length);
        exec("UPDATE Towar SET UseSerialNumbers = 1 WHERE IDTowaru = " + item);
        for (String serial : serials) {
            exec("INSERT INTO SerialNumbers (IDElementuRuchuMagazynowego, Number) SELECT IDElementuRuchuMagazynowego, '" + serial
                    + "' FROM ElementRuchuMagazynowego WHERE IDTowaru = " + item);
        }
        return item;
    }

    /** Opens a document header from its main-menu tile (starting the app if needed) and waits for the proposed number. */
    private String openHeader(int tile) throws Exception {
        // Starts the app only when no activity exists yet. Later calls reuse the open activity.
        if (activity == null) toMainMenu();
        click(tile);
        waitForFragment(NewDocumentFragment.class);
        // The add button becomes enabled once a number has been proposed, so the number read
        // afterwards is final.
        waitFor("number proposed", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
        settle();
        return text(R.id.editTextNr);
    }

    private int customerOrder(String number, int item, double quantity) throws Exception {
        // The order number is placed inside quotes in the SQL text, so it must not contain a
        // single quote. The IDs here are fixed test values.
        exec("INSERT INTO Orders (IDOrderType, IDOrderStatus, IDPaymentType, IDAccount, Number, Remarks, IDUser, IDWarehouse, Date, IDCurrency, IDCompany)"
                + " VALUES (15, 1, 1, 2, '" + number + "', '', 1, 1, NOW(), 1, 1)");
        int order = ((Number) queryOne("SELECT IDOrder FROM Orders WHERE Number = ?", number)).intValue();
        exec("INSERT INTO OrderLines (IDOrder, IDItem, Quantity, PriceNet, PriceGross, Discount, IDVat, Remarks, IDUser) VALUES ("
                + order + ", " + item + ", " + quantity + ", 15, 18.45, 0, 1, '', 1)");
        return order;
    }

    private String pickingHeader(String order) throws Exception {
        String nr = openHeader(R.id.relativeLayoutOrderPicking);
        type(R.id.editOrderNr, order);
        return nr;
    }

    /** quantity|price|location|lot|expiry of the lines of document nr, in line order. */
    private static String lineDetails(String nr) throws Exception {
        // Quantity is printed with 6 decimals and price with 4. The expiry is cast to DATE, which
        // drops the time, and an absent lot or expiry prints as 'null'. Lines are ordered by their
        // id, which is insertion order.
        return (String) queryOne("SELECT LISTAGG(e.Ilosc || '|' || e.CenaJednostkowa || '|' || e.IDWarehouseLocation || '|' || COALESCE(e.NumerSerii, 'null')"
                + " || '|' || COALESCE(CAST(CAST(e.DataWaznosci AS DATE) AS VARCHAR), 'null'), ',') WITHIN GROUP (ORDER BY e.IDElementuRuchuMagazynowego)"
                + " FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.NrDokumentu = ?", nr);
    }

    private void scanItem(String code, String name) throws Exception {
        // The scanner must be started with request code 301.
        scan(301, code);
        // The lookup is done once the name field shows the item's name.
        waitFor("item looked up", () -> name.equals(text(R.id.autoCompleteTextViewName)));
        settle();
    }

    private void scanItem(String code) throws Exception {
        // The default name matches the 'Item ' + code name given by item().
        scanItem(code, "Item " + code);
    }

    /** A new item 'Item code' (barcode code) with one receipt per quantity at location A1, dated in that order, as the desktop program records them. */
    private static int item(String code, double... deliveries) throws Exception {
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, CenaZakupu, CenaSprzedazy, DomyslnaMarza)"
                + " VALUES ('Item " + code + "', '" + code + "', 1, 1, 1, 10, 15, 50)");
        // The id is found by barcode, so each code must be unique within the database.
        int id = ((Number) queryOne("SELECT IDTowaru FROM Towar WHERE KodKreskowy = ?", code)).intValue();
        for (int i = 0; i < deliveries.length; i++) {
            // Receipt i is numbered D/code/i and dated on day i + 1 (i = 0 gives 2024-02-01). The
            // single-digit day text limits this helper to at most 9 deliveries.
            exec("INSERT INTO RuchMagazynowy (IDRodzajuRuchuMagazynowego, NrDokumentu, Data, IDMagazynu, IDUzytkownika, Operator)"
                    + " VALUES (1, 'D/" + code + "/" + i + "', '2024-02-0" + (i + 1) + " 10:00:00', 1, 1, 1)");
            exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, IDWarehouseLocation)"
                    + " SELECT MAX(IDRuchuMagazynowego), " + id + ", " + deliveries[i] + ", " + (10 + i) + ", '', 1 FROM RuchMagazynowy");
        }
        return id;
    }

    private static double stock(int item) throws Exception {
        // Reads the summed quantity from the AktualnyStan view.
        return ((Number) queryOne("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = ?", item)).doubleValue();
    }

    /** The receipts the lines of document nr took their goods from, as 'receipt:quantity', in receipt order. */
    private static String links(String nr) throws Exception {
        // Joins each issue line of document nr (IDElementuWZ) to the receipt line it drew from
        // (IDElementuPZ). The receipt's number and the linked quantity are listed in receipt id
        // order.
        return (String) queryOne("SELECT LISTAGG(p.NrDokumentu || ':' || z.Ilosc, ',') WITHIN GROUP (ORDER BY p.IDRuchuMagazynowego) FROM ZaleznosciPZWZ z"
                + " JOIN ElementRuchuMagazynowego w ON w.IDElementuRuchuMagazynowego = z.IDElementuWZ JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = w.IDRuchuMagazynowego"
                + " JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = z.IDElementuPZ JOIN RuchMagazynowy p ON p.IDRuchuMagazynowego = e.IDRuchuMagazynowego"
                + " WHERE r.NrDokumentu = ?", nr);
    }

    private static String quantityEdits(ListView list) {
        StringBuilder b = new StringBuilder();
        // Joins row quantities with "|", for example "4.00|1.00".
        for (int i = 0; i < list.getCount(); i++) b.append(i > 0 ? "|" : "").append(rowQuantity(list, i).getText());
        return b.toString();
    }

    /** The quantity field of a delivery row (the adapter gives it the delivery's id). */
    private static EditText rowQuantity(ListView list, int row) {
        // Child index equals position only while the list is not scrolled, so this reads the rows
        // as first laid out.
        return (EditText) list.getChildAt(row).findViewById(((DocumentElement) list.getItemAtPosition(row)).getId());
    }

    private static long documents(String nr) throws Exception {
        return ((Number) queryOne("SELECT COUNT(*) FROM RuchMagazynowy WHERE NrDokumentu = ?", nr)).longValue();
    }

    private long lines(String nr) throws Exception {
        return ((Number) queryOne("SELECT COUNT(*) FROM ElementRuchuMagazynowego e JOIN RuchMagazynowy r"
                + " ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego WHERE r.NrDokumentu = ?", nr)).longValue();
    }

    /** Answers the next scanner start (other started activities, e.g. permission requests, are passed over) as the scanner would. */
    private void scan(int requestCode, String code) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("scanner started", () -> {
            // Started activities that are not the scanner, for example permission requests, are
            // taken off the queue and discarded while polling.
            ShadowActivity.IntentForResult next = sa.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null && ScanningActivity.class.getName().equals(next.intent.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        });
        assertEquals(requestCode, started[0].requestCode);
        // The result carries the code in the "barcode" extra with RESULT_OK, as the scanner
        // returns it.
        sa.receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
