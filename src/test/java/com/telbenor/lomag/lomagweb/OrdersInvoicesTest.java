/*
 * Robolectric tests for offers, orders, invoices, pro formas and correction invoices. Each test
 * either drives the screens itself or first writes a document directly with insertOrder or
 * insertInvoice and then opens it from the documents list. The results are read back with num and
 * invoice, filtered by the document number shown in the header or used in the insert.
 * openOrderHeader and openInvoiceHeader start from the main menu. addLine scans the seeded item,
 * types a quantity and saves it. Several tests add a CHECK constraint so that the database refuses
 * a write. Each drops the constraint in a finally block, and the one test that changes a setting
 * restores it the same way, so later tests find the schema and settings unchanged.
 */
package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.fragments.CorrectionInvoiceLineListFragment;
import com.telbenor.lomag.lomagweb.fragments.CorrectionInvoiceListFragment;
import com.telbenor.lomag.lomagweb.fragments.DocumentsPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NewInvoiceArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewInvoiceFragment;
import com.telbenor.lomag.lomagweb.fragments.NewOrderArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewOrderFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;
import com.telbenor.lomag.lomagweb.fragments.WaresForDocumentPreviewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Offers and orders with their lines, net/gross choice, invoices, pro formas and corrections. */
public class OrdersInvoicesTest extends AppTestBase {

    /**
     * Barcode of the seeded item. Scanning it must show "Śruba M6".
     */
    private static final String BARCODE = "5901234123457";
    /**
     * Year of the test run, used to build the expected number of the first supplier order, for
     * example "ZD/0001/" followed by the current year.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    // ---- helpers (the class shares one stand-in database, so every check names its document) ----

    private static double num(String sql, Object... args) throws Exception {
        // Gives −1 when there is no row. A waitFor condition such as "== 2" then stays false until
        // the data exists, and "NetValue >= 0" becomes true once the value is written.
        Object v = queryOne(sql, args);
        return v == null ? -1 : ((Number) v).doubleValue();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Hands a barcode back to the scanner screen the app started, as the scanner does. */
    private void scan(String code) throws Exception {
        ShadowActivity sa = shadowOf(activity);
        // Waits for any started activity, without checking its class or request code, then answers
        // it with the barcode extra.
        waitFor("scanner started", () -> sa.peekNextStartedActivityForResult() != null);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
    }

    /** The same as on a phone, where the app is stopped while the scanner is open and resumes when the code comes back. */
    private void scanWhileStopped(String code) throws Exception {
        waitFor("scanner started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The activity is paused and stopped before the result arrives, then restarted and resumed
        // after it. This checks that the scanned item survives the screen's reload.
        controller.pause().stop();
        scan(code);
        controller.restart().resume();
        settle();
    }

    /** Presses a button of the latest dialog; its click arrives through the main looper. */
    private void answer(int button) {
        // Does not wait, so the dialog must already be showing. Idling the main looper delivers
        // the click before the helper returns.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openOrderHeader(int tile) throws Exception {
        toMainMenu();
        click(tile);
        waitForFragment(NewOrderFragment.class);
        waitFor("header loaded", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
    }

    /** Taps an invoice tile and answers the net/gross dialog (the seed's InvoiceAlgorithm is 'Question'). */
    private void openInvoiceHeader(int tile, int algorithm) throws Exception {
        toMainMenu();
        // The tile is clicked again on every poll until the net/gross dialog appears, because a
        // click made before the setting is read does not show it.
        waitFor("algorithm setting read", () -> { click(tile); return ShadowAlertDialog.getLatestAlertDialog() != null; });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = dialog.getListView();
        // Index 0 picks net and index 1 picks gross. The tests expect Algorithm 0 for the first
        // and "Brutto" stored for the second.
        choices.performItemClick(choices.getAdapter().getView(algorithm, null, choices), algorithm, algorithm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForFragment(NewInvoiceFragment.class);
        waitFor("header loaded", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
    }

    /** On a lines screen: scan the seed item, type the quantity and press the given save button. */
    private void addLine(String quantity, int button) throws Exception {
        // Waits until the lines form accepts input before scanning the seed item, whose name it
        // then waits to see.
        waitFor("lines form enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        scan(BARCODE);
        waitFor("item found", () -> "Śruba M6".equals(text(R.id.autoCompleteTextViewName)));
        type(R.id.editTextCount, quantity);
        click(button);
    }

    /**
     * Opens the documents list and waits until a Document with that number is in the adapter. A
     * freshly built row view is returned, so clicks on its children reach that row's listeners.
     */
    private View documentRow(String number) throws Exception {
        click(R.id.relativeLayoutDocuments);
        waitForFragment(DocumentsPreviewFragment.class);
        ListView list = (ListView) view(R.id.listViewDocumentItems);
        waitFor("document listed", () -> list.getAdapter() != null && rowOf(list, number) >= 0);
        return list.getAdapter().getView(rowOf(list, number), null, list);
    }

    /**
     * Non-Document entries, such as a loading footer, are skipped. Returns −1 if the number is not
     * listed.
     */
    private static int rowOf(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Document && number.equals(((Document) item).getDocName())) return i;
        }
        return -1;
    }

    /** An order as the order screens leave it: one line of 2 x 15.00 net, 23% VAT. */
    private static void insertOrder(int type, String number) throws Exception {
        // Type and number are written into the SQL text. The line insert attaches to MAX(IDOrder),
        // the order just inserted, with 2 × 15.00 net and 18.45 gross (15 × 1.23).
        exec("INSERT INTO Orders (IDOrderType, IDOrderStatus, IDPaymentType, IDAccount, Number, Remarks, IDUser, IDWarehouse, Date,"
                + " IDCurrency, IDCompany) VALUES (" + type + ", 1, 1, 2, '" + number + "', '', 1, 1, NOW(), 1, 1)");
        exec("INSERT INTO OrderLines (IDOrder, IDItem, Quantity, PriceNet, PriceGross, Discount, IDVat, Remarks, IDUser)"
                + " SELECT MAX(IDOrder), 1, 2, 15, 18.45, 0, 1, 'first', 1 FROM Orders");
    }

    private static final String ORDER_LINES = "SELECT COUNT(*) FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?";

    /** A net invoice as the invoice screens leave it: one line of 2 x 15.00 net / 18.45 gross (23% VAT) and its totals, due in 30 days. */
    private static void insertInvoice(String number) throws Exception {
        // The totals match the single line: 2 × 15 = 30 net, 2 × 18.45 = 36.9 gross, and 36.9 − 30
        // = 6.9 VAT. PaymentDate is set 30 days after the invoice date.
        exec("INSERT INTO Invoices (IDInvoiceType, InvoiceStatus, IDPaymentType, Algorithm, IDAccount, Number, Remarks, IDUser,"
                + " IDWarehouse, InvoiceDate, IssuedDate, PaymentDate, IDCurrency, IDVatCurrency, IDCompany, NetValue, GrossValue, VatVAlue)"
                + " VALUES (17, 'Wystawiona', 1, 0, 2, '" + number + "', '', 1, 1, NOW(), NOW(), DATEADD(DAY, 30, NOW()), 1, 1, 1, 30, 36.9, 6.9)");
        exec("INSERT INTO InvoiceLines (IDInvoice, ItemName, IDItem, Quantity, PriceNet, PriceGross, Discount, IDVat, Remarks, IDUser)"
                + " SELECT MAX(IDInvoice), 'Śruba M6', 1, 2, 15, 18.45, 0, 1, '', 1 FROM Invoices");
    }

    /**
     * The column name is placed into the SQL text and the number is bound as a parameter. A
     * missing invoice reads as −1 through num.
     */
    private static double invoice(String column, String number) throws Exception {
        return num("SELECT " + column + " FROM Invoices WHERE Number = ?", number);
    }

    private static final String INVOICE_LINES = "SELECT COUNT(*) FROM InvoiceLines l JOIN Invoices i ON i.IDInvoice = l.IDInvoice WHERE i.Number = ?";

    // ---- offers and orders ----

    @Test
    public void createCustomerOrderWithLines() throws Exception {
        openOrderHeader(R.id.relativeLayoutcustomer_order);
        // The number proposed by the header is kept, because every later query looks the order up
        // by it.
        String number = text(R.id.editTextNr);
        type(R.id.autoCompleteTextViewContactPerson, "Hurtownia Testowa");
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewOrderArticlesFragment.class);
        waitFor("lines form enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        scanWhileStopped(BARCODE); // the screen's reload on resume keeps the scanned item and its proposed price
        assertEquals("Śruba M6", text(R.id.autoCompleteTextViewName));
        type(R.id.editTextCount, "3");
        // "Add next" saves the first line and stays on the lines screen for the second one.
        click(R.id.relativeLayoutAddNext);
        addLine("1", R.id.relativeLayoutAddAndExit);
        // Two lines of 3 and 1 give a total quantity of 4. The contact typed in the header becomes
        // account 2, and the lowest gross price is 15 × 1.23 = 18.45.
        waitFor("order saved", () -> num(ORDER_LINES, number) == 2);
        assertEquals(15, num("SELECT IDOrderType FROM Orders WHERE Number = ?", number), 0);
        assertEquals(2, num("SELECT IDAccount FROM Orders WHERE Number = ?", number), 0);
        assertEquals(4, num("SELECT SUM(Quantity) FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?", number), 0.001);
        assertEquals(18.45, num("SELECT MIN(PriceGross) FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?", number), 0.001);
    }

    /** A supplier order starts from the purchase price (others from the sell price); a zero quantity is refused. */
    @Test
    public void supplierOrderProposesPurchasePriceAndRefusesZeroQuantity() throws Exception {
        openOrderHeader(R.id.relativeLayoutsupplier_order);
        String number = text(R.id.editTextNr);
        // The proposed number must be the first supplier order of the current year.
        assertEquals("ZD/0001/" + YEAR, number);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewOrderArticlesFragment.class);
        addLine("0", R.id.relativeLayoutAddAndExit);
        // The net price field shows the purchase price of 10. The comma is replaced because the
        // field may use a decimal comma.
        assertEquals(10.0, Double.parseDouble(text(R.id.edtNetPrice).replace(',', '.')), 0.001);
        assertEquals(activity.getString(R.string.price_times_quantity_lower_bound), ShadowToast.getTextOfLatestToast());
        // The refused zero-quantity line leaves no order row under the proposed number.
        assertEquals(0, num("SELECT COUNT(*) FROM Orders WHERE Number = ?", number), 0);
    }

    @Test
    public void orderHeaderRejectsUnknownContact() throws Exception {
        openOrderHeader(R.id.relativeLayoutOffer);
        type(R.id.autoCompleteTextViewContactPerson, "Nobody Ltd");
        click(R.id.relativeLayoutButtonAdd);
        assertEquals(View.VISIBLE, view(R.id.textViewContactPersonError).getVisibility());
        // The unknown contact keeps the header open, with its error shown.
        assertEquals(NewOrderFragment.class, current().getClass());
    }

    // ---- edit or add order lines from the documents list ----

    @Test
    public void editOrderLineFromDocumentsKeepsItsVatRate() throws Exception {
        insertOrder(16, "OF/0007/2026");
        // Sets the line to VAT id 2 and a gross price of 16.2 (15 × 1.08). Editing the quantity
        // must leave both values as they are.
        exec("UPDATE OrderLines SET IDVat = 2, PriceGross = 16.2 WHERE IDOrder = (SELECT IDOrder FROM Orders WHERE Number = 'OF/0007/2026')"); // 8%
        toMainMenu();
        documentRow("OF/0007/2026").findViewById(R.id.llItem).performClick();
        waitForFragment(WaresForDocumentPreviewFragment.class);
        ListView lines = (ListView) view(R.id.listViewWarehouseItems);
        // The adapter count of 2 is the one order line plus a loading footer.
        waitFor("order lines", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 2); // one line + the loading footer
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.imageViewItemEdit).performClick();
        waitForFragment(NewOrderArticlesFragment.class);
        waitFor("line shown", () -> view(R.id.relativeLayoutAddAndExit).isEnabled() && "Śruba M6".equals(text(R.id.autoCompleteTextViewName)));
        type(R.id.editTextCount, "5");
        click(R.id.relativeLayoutAddAndExit);
        // The edit updates the existing line to 5 and does not add a second one.
        waitFor("line updated", () -> num("SELECT Quantity FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?", "OF/0007/2026") == 5);
        assertEquals(1, num(ORDER_LINES, "OF/0007/2026"), 0);
        assertEquals(2, num("SELECT IDVat FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?", "OF/0007/2026"), 0);
        assertEquals(16.2, num("SELECT PriceGross FROM OrderLines l JOIN Orders o ON o.IDOrder = l.IDOrder WHERE o.Number = ?", "OF/0007/2026"), 0.001);
    }

    /** "+" on an order adds a line to it; an unknown barcode is refused first. */
    @Test
    public void addLineToOrderFromDocumentsRefusesUnknownBarcode() throws Exception {
        insertOrder(15, "ZO/0008/2026");
        toMainMenu();
        documentRow("ZO/0008/2026").findViewById(R.id.addToDocument).performClick();
        waitForFragment(NewOrderArticlesFragment.class);
        waitFor("lines form enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        // "123" matches no item, so saving shows the barcode error and does not leave the screen.
        type(R.id.editTextDialogBarcode, "123");
        click(R.id.relativeLayoutAddAndExit);
        assertEquals(View.VISIBLE, view(R.id.textViewNoBarcodeError).getVisibility());
        addLine("4", R.id.relativeLayoutAddAndExit);
        // The order now has the line inserted by insertOrder plus the scanned line of 4.
        waitFor("line added", () -> num(ORDER_LINES, "ZO/0008/2026") == 2);
    }

    // ---- net or gross ----

    @Test
    public void choosingGrossOpensTheInvoiceHeader() throws Exception {
        openInvoiceHeader(R.id.relativeLayoutInvoice, 1);
        // Choosing index 1 stores "Brutto" as the invoice algorithm, and the proposed number
        // starts with "FV/".
        assertEquals("Brutto", new DefaultDataMemory(activity).getInvoiceAlgorithmValue());
        assertEquals("FV/", text(R.id.editTextNr).substring(0, 3));
    }

    @Test
    public void storedAlgorithmSkipsTheDialogAndCancelOpensNothing() throws Exception {
        toMainMenu();
        waitFor("dialog", () -> { click(R.id.relativeLayoutProForma); return ShadowAlertDialog.getLatestAlertDialog() != null; });
        // Declining the net/gross dialog leaves the app on the main menu with no header opened.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MainMenuFragment.class, current().getClass());
        exec("UPDATE Ustawienia SET Wartosc = 'Netto' WHERE Nazwa = 'InvoiceAlgorithm'");
        try {
            // The activity is destroyed and dialog tracking reset, so the earlier dialog cannot
            // count as the latest one. The app is then reopened to read the new setting.
            controller.destroy();
            ShadowAlertDialog.reset();
            toMainMenu();
            waitFor("setting stored", () -> "Netto".equals(new DefaultDataMemory(activity).getInvoiceAlgorithmValue()));
            click(R.id.relativeLayoutProForma);
            // With "Netto" stored, tapping the tile goes straight to the header without a dialog.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            waitForFragment(NewInvoiceFragment.class);
            waitFor("number proposed", () -> text(R.id.editTextNr).startsWith("PRO/"));
        } finally {
            // The setting is put back to 'Question' even if an assertion fails, because
            // openInvoiceHeader expects the dialog to appear.
            exec("UPDATE Ustawienia SET Wartosc = 'Question' WHERE Nazwa = 'InvoiceAlgorithm'");
        }
    }

    // ---- invoices and pro formas ----

    @Test
    public void issueInvoiceWithLinesAndTotals() throws Exception {
        openInvoiceHeader(R.id.relativeLayoutInvoice, 0);
        String number = text(R.id.editTextNr);
        type(R.id.autoCompleteTextViewContactPerson, "Hurtownia Testowa");
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewInvoiceArticlesFragment.class);
        // Two lines of 1 × 15.00 net make 30 net, 36.9 gross and 6.9 VAT. Type 17, algorithm 0 and
        // account 2 are expected on the saved invoice.
        addLine("1", R.id.relativeLayoutAddNext);
        addLine("1", R.id.relativeLayoutAddAndExit); // the next line is offered the item's price again
        waitFor("invoice saved", () -> !(current() instanceof NewInvoiceArticlesFragment));
        assertEquals(17, invoice("IDInvoiceType", number), 0);
        assertEquals(0, invoice("Algorithm", number), 0);
        assertEquals(2, invoice("IDAccount", number), 0);
        assertEquals(30.0, invoice("NetValue", number), 0.001);
        assertEquals(36.9, invoice("GrossValue", number), 0.001);
        assertEquals(6.9, invoice("VatVAlue", number), 0.001);
    }

    @Test
    public void invoiceLineTakesTheItemNamedAfterAScan() throws Exception {
        // Adds a second item with a sell price of 2, whose name will replace the scanned item's
        // name.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, CenaSprzedazy) VALUES ('Podkładka 6', '5901234123471', 1, 1, 1, 2)");
        openInvoiceHeader(R.id.relativeLayoutInvoice, 0);
        String number = text(R.id.editTextNr);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewInvoiceArticlesFragment.class);
        waitFor("lines form enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        scan(BARCODE);
        waitFor("item found", () -> "Śruba M6".equals(text(R.id.autoCompleteTextViewName)));
        // Typing another name after the scan must change the item. The saved line must point to
        // the item with that name, not to the scanned one.
        type(R.id.autoCompleteTextViewName, "Podkładka 6");
        type(R.id.editTextCount, "1");
        click(R.id.relativeLayoutAddAndExit);
        waitFor("invoice saved", () -> !(current() instanceof NewInvoiceArticlesFragment));
        assertEquals(queryOne("SELECT IDTowaru FROM Towar WHERE Nazwa = 'Podkładka 6'"),
                queryOne("SELECT l.IDItem FROM InvoiceLines l JOIN Invoices i ON i.IDInvoice = l.IDInvoice WHERE i.Number = ?", number));
    }

    /** A line, then totals, that the database refuses are reported (and can be tried again), not taken as saved. */
    @Test
    public void invoiceLineAndTotalsTheDatabaseRefusesAreReported() throws Exception {
        openInvoiceHeader(R.id.relativeLayoutInvoice, 0);
        String number = text(R.id.editTextNr);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewInvoiceArticlesFragment.class);
        // The constraint makes the database refuse the 900-unit line. It is dropped again before
        // any assertion runs.
        exec("ALTER TABLE InvoiceLines ADD CONSTRAINT RefusedLine CHECK (Quantity < 900)");
        try {
            addLine("900", R.id.relativeLayoutAddAndExit);
            waitForFailureReport();
        } finally {
            exec("ALTER TABLE InvoiceLines DROP CONSTRAINT RefusedLine");
        }
        assertEquals(0, num(INVOICE_LINES, number), 0);
        // This constraint refuses a non-null NetValue only for this invoice's number. The retry
        // can therefore save the line but not the totals.
        exec("ALTER TABLE Invoices ADD CONSTRAINT RefusedTotal CHECK (NetValue IS NULL OR Number <> '" + number + "')");
        try {
            // Pressing the positive button of the failure dialog retries the save. Because the
            // line constraint is gone, the line is saved, and the totals fail with a second
            // report.
            answer(AlertDialog.BUTTON_POSITIVE);
            waitFor("line saved on retry", () -> num(INVOICE_LINES, number) == 1);
            waitForFailureReport();
        } finally {
            exec("ALTER TABLE Invoices DROP CONSTRAINT RefusedTotal");
        }
        // After the failed totals the screen stays on the lines form and does not move on.
        assertEquals(NewInvoiceArticlesFragment.class, current().getClass());
    }

    /** The try-again dialog of a failed request is the latest dialog shown. */
    private void waitForFailureReport() throws Exception {
        // A failure is recognised by the latest dialog being shown with the
        // connection_to_database_failed title.
        waitFor("failure reported", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && activity.getString(R.string.connection_to_database_failed)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void grossProFormaStoresItsAlgorithm() throws Exception {
        openInvoiceHeader(R.id.relativeLayoutProForma, 1);
        String number = text(R.id.editTextNr);
        assertEquals("PRO/", number.substring(0, 4));
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewInvoiceArticlesFragment.class);
        addLine("1", R.id.relativeLayoutAddAndExit);
        // One line of 1 × 18.45 gives a gross total of 18.45. The pro forma is saved with type 20
        // and algorithm 1.
        waitFor("totals stored", () -> invoice("GrossValue", number) > 0);
        assertEquals(20, invoice("IDInvoiceType", number), 0);
        assertEquals(1, invoice("Algorithm", number), 0);
        assertEquals(18.45, invoice("GrossValue", number), 0.001);
    }

    @Test
    public void invoiceHeaderRejectsUnknownContact() throws Exception {
        openInvoiceHeader(R.id.relativeLayoutInvoice, 0);
        type(R.id.autoCompleteTextViewContactPerson, "Nobody Ltd");
        click(R.id.relativeLayoutButtonAdd);
        assertEquals(View.VISIBLE, view(R.id.textViewContactPersonError).getVisibility());
        assertEquals(NewInvoiceFragment.class, current().getClass());
    }

    // ---- lines added to an existing invoice ----

    @Test
    public void addLineToExistingInvoiceUpdatesTotals() throws Exception {
        insertInvoice("FV/0009/2026");
        toMainMenu();
        documentRow("FV/0009/2026").findViewById(R.id.addToDocument).performClick();
        waitForFragment(NewInvoiceArticlesFragment.class);
        addLine("0", R.id.relativeLayoutAddAndExit);
        // A zero quantity is refused with the price-times-quantity toast. The scanned item stays
        // on the form, so only the count is typed again.
        assertEquals(activity.getString(R.string.price_times_quantity_lower_bound), ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCount, "1");
        click(R.id.relativeLayoutAddAndExit);
        // The new line of 1 × 15 raises the seeded totals to 30 + 15 = 45 net and 36.9 + 18.45 =
        // 55.35 gross, over 2 lines.
        waitFor("totals updated", () -> invoice("NetValue", "FV/0009/2026") == 45);
        assertEquals(55.35, invoice("GrossValue", "FV/0009/2026"), 0.001);
        assertEquals(2, num(INVOICE_LINES, "FV/0009/2026"), 0);
    }

    // ---- correction invoice ----

    /** Picks the invoice on the correction list and goes through its correction header to the line list. */
    private String openCorrectionLines(String source) throws Exception {
        insertInvoice(source);
        toMainMenu();
        click(R.id.relativeLayoutCorrection_Invoice);
        waitForFragment(CorrectionInvoiceListFragment.class);
        ListView invoices = (ListView) view(R.id.listViewInvoiceList);
        // invoiceRow builds each row view and compares its number. The invoice is looked up by
        // number because other invoices may also be listed.
        waitFor("invoice listed", () -> invoices.getAdapter() != null && invoiceRow(invoices, source) != null);
        invoiceRow(invoices, source).findViewById(R.id.ll_invoice_item).performClick();
        waitForFragment(NewInvoiceFragment.class);
        waitFor("header loaded", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
        // The header must show the picked invoice as its source.
        assertEquals(source, text(R.id.txt_source_invoice));
        String number = text(R.id.editTextNr);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(CorrectionInvoiceLineListFragment.class);
        ListView lines = (ListView) view(R.id.listViewInvoiceList);
        // The line list starts with the single line of the source invoice.
        waitFor("lines listed", () -> lines.getAdapter() != null && lines.getAdapter().getCount() == 1);
        return number;
    }

    @Test
    public void correctInvoiceLinksCorrectionAndRecomputesTotals() throws Exception {
        String number = openCorrectionLines("FV/0010/2026");
        ListView lines = (ListView) view(R.id.listViewInvoiceList);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.editInvoice).performClick();
        waitForFragment(NewInvoiceArticlesFragment.class);
        waitFor("line shown", () -> view(R.id.relativeLayoutAddAndExit).isEnabled() && "Śruba M6".equals(text(R.id.autoCompleteTextViewName)));
        type(R.id.editTextCount, "1");
        // The edited line of 1 × 15 is returned to the correction's line list, not saved straight
        // away.
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(CorrectionInvoiceLineListFragment.class);
        waitFor("save enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        click(R.id.relativeLayoutAddAndExit);
        // NetValue reads −1 until the correction's totals are written.
        waitFor("correction totals", () -> invoice("NetValue", number) >= 0);
        assertEquals(18, invoice("IDInvoiceType", number), 0);
        assertEquals(15, invoice("NetValue", number), 0.001);
        assertEquals(18.45, invoice("GrossValue", number), 0.001);
        double correction = invoice("IDInvoice", number);
        // The source invoice's IDCorrection and a DocumentRelations row with IDType1 = 18 must
        // both point to the correction's IDInvoice.
        assertEquals(correction, invoice("IDCorrection", "FV/0010/2026"), 0);
        assertEquals(correction, num("SELECT ID1 FROM DocumentRelations WHERE IDType1 = 18 AND ID2 = ?", invoice("IDInvoice", "FV/0010/2026")), 0);
        String deadline = "SELECT CAST(PaymentDate AS DATE) FROM Invoices WHERE Number = ?";
        assertEquals(queryOne(deadline, "FV/0010/2026"), queryOne(deadline, number)); // the source's own deadline, not issue + 0 days
    }

    @Test
    public void correctionTheDatabaseRefusesToLinkIsReported() throws Exception {
        String number = openCorrectionLines("FV/0012/2026");
        waitFor("save enabled", () -> view(R.id.relativeLayoutAddAndExit).isEnabled());
        // The constraint refuses only the setting of IDCorrection on FV/0012/2026, so linking the
        // source to the correction fails.
        exec("ALTER TABLE Invoices ADD CONSTRAINT RefusedLink CHECK (IDCorrection IS NULL OR Number <> 'FV/0012/2026')");
        try {
            click(R.id.relativeLayoutAddAndExit);
            waitForFailureReport();
        } finally {
            exec("ALTER TABLE Invoices DROP CONSTRAINT RefusedLink");
        }
        // The refused link must also leave no lines stored under the correction's number.
        assertEquals(0, num(INVOICE_LINES, number), 0);
    }

    /** Back asks first; a deleted line stays out and a "+" line goes in; the correction holds what the list shows. */
    @Test
    public void correctionLineListDeletesAndAddsLines() throws Exception {
        String number = openCorrectionLines("FV/0011/2026");
        activity.onBackPressed();
        // Declining the back-press question keeps the line list open.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(CorrectionInvoiceLineListFragment.class, current().getClass());
        ListView lines = (ListView) view(R.id.listViewInvoiceList);
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.removeInvoice).performClick();
        // The deleted line is removed from the adapter at once, and saving must not bring it back.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, lines.getAdapter().getCount());
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewInvoiceArticlesFragment.class);
        addLine("3", R.id.relativeLayoutAddAndExit);
        waitForFragment(CorrectionInvoiceLineListFragment.class);
        waitFor("line listed", () -> ((ListView) view(R.id.listViewInvoiceList)).getAdapter().getCount() == 1);
        click(R.id.relativeLayoutAddAndExit);
        waitFor("correction totals", () -> invoice("NetValue", number) >= 0);
        // Only the "+" line of 3 × 15 = 45 net is stored. The removed source line does not appear
        // among the correction's lines.
        assertEquals(45, invoice("NetValue", number), 0.001);
        assertEquals(1, num(INVOICE_LINES, number), 0);
    }

    /**
     * Builds every row view and compares its document number. Returns null when no row matches,
     * which keeps the waitFor in openCorrectionLines polling.
     */
    private static View invoiceRow(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (number.equals(((TextView) row.findViewById(R.id.txt_documentNumber)).getText().toString())) return row;
        }
        return null;
    }
}
