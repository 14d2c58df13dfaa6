/*
 * Drives the documents screen end to end against the test database. Each test first inserts rows
 * with the SQL helpers, then logs in through toMainMenu and opens the list. It clicks views inside
 * rows built from the list adapter and finally waits on the screen or queries the database. doc
 * and line return their new ids by reading MAX afterwards. The @After hook waits until background
 * work settles.
 */
package com.telbenor.lomag.lomagweb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddInterbranchTransferElementFragment;
import com.telbenor.lomag.lomagweb.fragments.DocumentsPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NewInvoiceArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewOrderArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewRentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewReturn_RentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;
import com.telbenor.lomag.lomagweb.fragments.WaresForDocumentPreviewFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse, search and filter documents, view and delete lines, add lines, delete a document. */
public class DocumentsListTest extends AppTestBase {

    @Test
    public void documentsAreListedAndSearched() throws Exception {
        // The test expects the lowercase term typed below to match this uppercase document number.
        doc(2, "WZ/SZUKAJ/1", "2024-02-01 10:00:00");
        openDocuments();
        // PZ/0001/2024 is a row that already exists in the database; openDocuments waits for it
        // before any test goes on.
        assertTrue(names().containsAll(Arrays.asList("PZ/0001/2024", "WZ/SZUKAJ/1")));
        type(R.id.editTextSearchDoc, "szukaj");
        waitFor("search hit", () -> names().equals(Collections.singletonList("WZ/SZUKAJ/1")));
        type(R.id.editTextSearchDoc, "no such document");
        // The test waits for an empty list instead of asserting at once, because the search result
        // arrives asynchronously.
        waitFor("no hits", () -> names().isEmpty());
    }

    @Test
    public void filterByTypeAndDate() throws Exception {
        // A null date is stored as CURRENT_TIMESTAMP, which is what lets this document match the
        // Today filter below.
        doc(10, "RW/DZIS/1", null);
        openDocuments();
        // An empty string leaves that filter field blank, so this call narrows by type only.
        filter("Rozchód wewnętrzny", "");
        waitFor("only RW", () -> !names().isEmpty() && names().stream().allMatch(n -> n.startsWith("RW/")));
        filter("", "Today");
        waitFor("today's only", () -> names().contains("RW/DZIS/1") && !names().contains("PZ/0001/2024"));
    }

    @Test
    public void documentLinesAreShownAndOneIsDeleted() throws Exception {
        // Two lines with quantities 4 and 6 give two rows; after one delete exactly one row must
        // remain, both on screen and in the table.
        int id = doc(1, "PZ/LINIE/1", "2024-03-01 10:00:00");
        line(id, 4);
        line(id, 6);
        openDocuments();
        clickRowView("PZ/LINIE/1", R.id.llItem);
        waitForFragment(WaresForDocumentPreviewFragment.class);
        ListView lines = (ListView) view(R.id.listViewWarehouseItems);
        waitFor("two lines", () -> items(lines).size() == 2);
        // The delete icon only opens a confirmation; the deletion starts when its positive button
        // is clicked.
        clickRow(lines, 0, R.id.imageViewItemDelete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("one line left", () -> items(lines).size() == 1);
        // Counting in the table proves that the delete reached the database and did not only
        // change the adapter.
        assertEquals(1, count("SELECT COUNT(*) FROM ElementRuchuMagazynowego WHERE IDRuchuMagazynowego = ?", id));
    }

    @Test
    public void deletingALineWhoseGoodsWereIssuedIsRefused() throws Exception {
        int id = doc(1, "PZ/WYDANE/1", "2024-03-02 10:00:00");
        int received = line(id, 3);
        int issue = line(doc(2, "WZ/WYDANE/1", "2024-03-03 10:00:00"), 1);
        // Linking the received line to an issue line through ZaleznosciPZWZ makes its goods
        // issued, which the test expects the app to refuse to delete.
        exec("INSERT INTO ZaleznosciPZWZ (IDElementuPZ, IDElementuWZ, Ilosc) VALUES (" + received + ", " + issue + ", 1)");
        openDocuments();
        // This test reaches the lines list through the edit icon instead of the row itself.
        clickRowView("PZ/WYDANE/1", R.id.editDocument);
        ListView lines = (ListView) view(R.id.listViewWarehouseItems);
        waitFor("line", () -> items(lines).size() == 1);
        clickRow(lines, 0, R.id.imageViewItemDelete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal is expected as a new alert whose message equals the resource string, not as
        // a toast.
        waitFor("refusal", () -> getString(R.string.some_items_were_not_removed).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(1, count("SELECT COUNT(*) FROM ElementRuchuMagazynowego WHERE IDRuchuMagazynowego = ?", id));
    }

    @Test
    public void addingLinesOpensTheElementScreenOfAReceipt() throws Exception {
        // The camera permission is granted first because opening this element screen also starts
        // ScanningActivity, which is checked below.
        grantCamera();
        doc(1, "PZ/DODAJ/1", "2024-04-01 10:00:00");
        openDocuments();
        clickRowView("PZ/DODAJ/1", R.id.addToDocument);
        waitForFragment(AddDocumentElementFragment.class);
        // The clicked row must become the current document held by the SelectedWarehouseData
        // singleton.
        assertEquals("PZ/DODAJ/1", com.telbenor.lomag.lomagweb.data.SelectedWarehouseData.getInstance().getCurrentDocument().getDocName());
        assertEquals(ScanningActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void addingLinesToOrdersAndInvoicesOpensTheirOwnScreens() throws Exception {
        // Orders and invoices are stored in their own tables, not RuchMagazynowy. The test expects
        // them in the same list, each leading to its own article screen.
        exec("INSERT INTO Orders (IDOrderType, IDOrderStatus, IDPaymentType, IDAccount, Number, Remarks, IDUser, IDWarehouse, Date, IDCurrency, IDCompany)"
                + " VALUES (15, 1, 1, 2, 'ZO/TRASA/1', '', 1, 1, '2024-05-01 10:00:00', 1, 1)");
        exec("INSERT INTO Invoices (IDInvoiceType, InvoiceStatus, IDPaymentType, Algorithm, IDAccount, Number, Remarks, IDUser, IDWarehouse,"
                + " InvoiceDate, IDCurrency, IDCompany, NetValue) VALUES (17, 'Wystawiona', 1, 1, 2, 'FV/TRASA/1', '', 1, 1, '2024-05-02 10:00:00', 1, 1, 0)");
        openDocuments();
        clickRowView("ZO/TRASA/1", R.id.addToDocument);
        waitForFragment(NewOrderArticlesFragment.class);
        // Popping the back stack returns to the list, so the invoice row can be clicked in the
        // same session.
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForFragment(DocumentsPreviewFragment.class);
        clickRowView("FV/TRASA/1", R.id.addToDocument);
        waitForFragment(NewInvoiceArticlesFragment.class);
    }

    @Test
    public void addIconFollowsTheAddLinePermissionOfTheDocumentsOwnType() throws Exception {
        exec("INSERT INTO Orders (IDOrderType, IDOrderStatus, IDPaymentType, IDAccount, Number, Remarks, IDUser, IDWarehouse, Date, IDCurrency, IDCompany)"
                + " VALUES (16, 1, 1, 2, 'OF/IKONA/1', '', 1, 1, '2024-05-04 10:00:00', 1, 1)");
        exec("INSERT INTO Invoices (IDInvoiceType, InvoiceStatus, IDPaymentType, Algorithm, IDAccount, Number, Remarks, IDUser, IDWarehouse,"
                + " InvoiceDate, IDCurrency, IDCompany, NetValue) VALUES (18, 'Wystawiona', 1, 1, 2, 'FK/IKONA/1', '', 1, 1, '2024-05-04 10:00:00', 1, 1, 0)");
        // Only the menu rows named 'Edytuj OF' and 'Dodaj element FK' get Wartosc 0. The expected
        // result is that only the second one hides its document's add icon.
        exec("UPDATE UprawnienieRoli SET Wartosc = 0 WHERE IDMenu IN (SELECT IDMenu FROM Menu WHERE Nazwa IN ('Edytuj OF', 'Dodaj element FK'))");
        // The finally block resets every permission to 1 even if opening fails, because the
        // database is shared by all tests of the class. The assertions run after the reset, so
        // they expect the screen to keep the permissions it read on opening.
        try {
            openDocuments();
        } finally {
            exec("UPDATE UprawnienieRoli SET Wartosc = 1");
        }
        waitFor("offer and correction listed", () -> names().containsAll(Arrays.asList("OF/IKONA/1", "FK/IKONA/1")));
        assertEquals(View.VISIBLE, rowView("OF/IKONA/1", R.id.addToDocument).getVisibility());
        assertEquals(View.INVISIBLE, rowView("FK/IKONA/1", R.id.addToDocument).getVisibility());
    }

    @Test
    public void addingLinesToRentalsAndReturnsOpensTheRentalLineScreens() throws Exception {
        // rentalDoc also writes a RentalDocuments row. The rental screens receive that row as
        // JSON, and rentalDocId reads it back to prove the clicked document was opened.
        int rental = rentalDoc(25, "WY/TRASA/1"), back = rentalDoc(26, "ZW/TRASA/1");
        openDocuments();
        clickRowView("WY/TRASA/1", R.id.addToDocument);
        assertEquals(rental, rentalDocId(waitForFragment(NewRentalArticlesFragment.class)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitForFragment(DocumentsPreviewFragment.class);
        clickRowView("ZW/TRASA/1", R.id.addToDocument);
        assertEquals(back, rentalDocId(waitForFragment(NewReturn_RentalArticlesFragment.class)));
    }

    @Test
    public void addingLinesToATransferWithoutTargetWarehouseIsRefused() throws Exception {
        doc(9, "MM/BEZCELU/1", "1999-06-01 10:00:00"); // no transfer leads on from it, so it has no target warehouse
        openDocuments();
        clickRowView("MM/BEZCELU/1", R.id.addToDocument);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null && getString(R.string.unknown_target_warehouse)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the refusal the list must still be in front, meaning no transfer screen was
        // pushed.
        assertTrue(current() instanceof DocumentsPreviewFragment);
    }

    @Test
    public void addingLinesToATransferOpensTheTransferScreenWithItsOwnTargetLocations() throws Exception {
        doc(9, "MM/DOCEL/0", "1999-01-01 10:00:00"); // an older transfer without a target, listed after the clicked one
        int from = doc(9, "MM/DOCEL/1", "2000-01-01 10:00:00");
        int to = doc(9, "MM/DOCEL/2", "2000-01-01 10:00:00");
        // Moving the second document to warehouse 2 and linking the two through PrzesunieciaMM
        // gives the clicked transfer a target. The assertion below checks that target by its id.
        exec("UPDATE RuchMagazynowy SET IDMagazynu = 2 WHERE IDRuchuMagazynowego = " + to);
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu) VALUES ('Śruba M6', '5901234123457', 1, 2)");
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uzytkownik)"
                + " VALUES (" + to + ", (SELECT MAX(IDTowaru) FROM Towar), 1, 10, 1)");
        exec("INSERT INTO PrzesunieciaMM (IDRuchuMagazynowegoZ, IDRuchuMagazynowegoDo) VALUES (" + from + ", " + to + ")");
        openDocuments();
        clickRowView("MM/DOCEL/1", R.id.addToDocument);
        waitForFragment(AddInterbranchTransferElementFragment.class);
        assertEquals(2, com.telbenor.lomag.lomagweb.data.SelectedWarehouseData.getInstance().getTargetWarehouse().getId());
    }

    @Test
    public void deletingADocumentRemovesItAndReloadsTheList() throws Exception {
        int id = doc(1, "PZ/USUN/1", "2024-07-01 10:00:00");
        line(id, 2);
        openDocuments();
        // This confirmation is an androidx AlertDialog, so it is fetched as a plain latest dialog
        // and cast to that class.
        clickRowView("PZ/USUN/1", R.id.deleteDocument);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Requiring a non-empty list keeps the check from passing before the reload has delivered
        // rows.
        waitFor("list reloaded", () -> !names().isEmpty() && !names().contains("PZ/USUN/1"));
        // queryOne returns null when no row matches, so null here means the header row is gone.
        assertNull(queryOne("SELECT NrDokumentu FROM RuchMagazynowy WHERE IDRuchuMagazynowego = ?", id));
    }

    @Test
    public void deletingADocumentATransferDependsOnIsRefused() throws Exception {
        int from = doc(9, "MM/ZRODLO/1", "2024-08-01 10:00:00");
        int to = doc(9, "MM/CEL/1", "2024-08-01 10:00:00");
        // This link makes MM/ZRODLO/1 the source of a transfer, which is the dependency that must
        // block its deletion.
        exec("INSERT INTO PrzesunieciaMM (IDRuchuMagazynowegoZ, IDRuchuMagazynowegoDo) VALUES (" + from + ", " + to + ")");
        openDocuments();
        clickRowView("MM/ZRODLO/1", R.id.deleteDocument);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Unlike the line refusal above, this refusal is expected as a toast.
        waitFor("refusal toast", () -> getString(R.string.document_deletion_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(queryOne("SELECT NrDokumentu FROM RuchMagazynowy WHERE IDRuchuMagazynowego = ?", from));
    }

    /** A procedure chain still running would deliver its result into the next test's app. */
    @After
    public void letProceduresFinish() throws Exception {
        // activity is null when a test stopped before launch, and then there is nothing to wait
        // for.
        if (activity != null) settle();
    }

    private void openDocuments() throws Exception {
        toMainMenu();
        click(R.id.relativeLayoutDocuments);
        waitForFragment(DocumentsPreviewFragment.class);
        // Every test relies on the existing PZ/0001/2024 being listed; its arrival also marks the
        // first load as finished.
        waitFor("documents", () -> names().contains("PZ/0001/2024"));
    }

    private void filter(String typeName, String dateName) throws Exception {
        // The filter dialog opens from the options menu. Its two fields are filled as plain text
        // and confirmed with the positive button.
        shadowOf(activity).clickMenuItem(R.id.action_filter_documents);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.spinnerDocumentType)).setText(typeName);
        ((TextView) dialog.findViewById(R.id.spinnerDocumentDate)).setText(dateName);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private ListView list() {
        return (ListView) view(R.id.listViewDocumentItems);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Rows are read from the adapter, not from the visible children, so rows outside the
        // screen are included and names keep adapter order.
        for (Object o : items(list())) names.add(((Document) o).getDocName());
        return names;
    }

    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o != null) items.add(o);
        }
        return items;
    }

    private void clickRowView(String docName, int viewId) throws Exception {
        // The test waits for the row first because the list may still be loading; indexOf then
        // gives the row's position.
        waitFor(docName, () -> names().contains(docName));
        clickRow(list(), names().indexOf(docName), viewId);
    }

    private View rowView(String docName, int viewId) {
        // A fresh row view is built from the adapter on each call, so its visibility reflects how
        // the adapter binds that row.
        return list().getAdapter().getView(names().indexOf(docName), null, list()).findViewById(viewId);
    }

    private void clickRow(ListView list, int pos, int viewId) {
        // The click works on a fresh view because the test relies on the adapter attaching
        // listeners while building it. The idle call then runs whatever the click posted to the
        // main looper.
        list.getAdapter().getView(pos, null, list).findViewById(viewId).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private String getString(int id) {
        return activity.getString(id);
    }

    private void grantCamera() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }

    /** A document header as the desktop program stores it; a null date is now. */
    private static int doc(int type, String number, String date) throws Exception {
        // The Operator column is copied from the type's RodzajRuchuMagazynowego row, so each
        // header carries the value its type defines. The document value starts at 0.
        exec("INSERT INTO RuchMagazynowy (IDRodzajuRuchuMagazynowego, NrDokumentu, Data, WartoscDokumentu, Uwagi, IDMagazynu, IDKontrahenta,"
                + " IDCompany, IDUzytkownika, Utworzono, Zmodyfikowano, Operator) VALUES (" + type + ", '" + number + "', "
                + (date == null ? "CURRENT_TIMESTAMP" : "'" + date + "'") + ", 0, '', 1, 2, 1, 1, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, "
                + "(SELECT Operator FROM RodzajRuchuMagazynowego WHERE IDRodzajuRuchuMagazynowego = " + type + "))");
        // The new id is taken as the highest id in the table, which assumes no other insert
        // happened in between.
        return count("SELECT MAX(IDRuchuMagazynowego) FROM RuchMagazynowy");
    }

    /** A rental (25) or return (26) header as dbo.CreateDocument writes it. */
    private static int rentalDoc(int type, String number) throws Exception {
        int id = doc(type, number, "2024-05-03 10:00:00");
        // The status is the lowest RentalStatus id, and all three rental dates equal the header's
        // date.
        exec("INSERT INTO RentalDocuments (IDDocument, IssuedDate, DateFrom, DateTo, IDStatus, Created, Modified) VALUES (" + id
                + ", '2024-05-03 10:00:00', '2024-05-03 10:00:00', '2024-05-03 10:00:00', (SELECT MIN(IDRentalStatus) FROM RentalStatus), NOW(), NOW())");
        return id;
    }

    private static int rentalDocId(androidx.fragment.app.Fragment screen) {
        // The screen's arguments hold the RentalDocuments object as JSON under the key
        // "RentalDocuments"; Gson turns it back so the document id can be read.
        return new com.google.gson.Gson().fromJson(screen.getArguments().getString("RentalDocuments"),
                com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments.class).get_idDocument();
    }

    private static int line(int doc, int quantity) throws Exception {
        // Every line uses goods id 1, unit price 10 and location 1, so only the document and the
        // quantity differ between calls.
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, Uzytkownik, IDWarehouseLocation)"
                + " VALUES (" + doc + ", 1, " + quantity + ", 10, '', 1, 1)");
        return count("SELECT MAX(IDElementuRuchuMagazynowego) FROM ElementRuchuMagazynowego");
    }

    private static int count(String sql, Object... args) throws Exception {
        // Casting through Number accepts whatever numeric type the driver returns for COUNT or
        // MAX. A null result, such as MAX over an empty table, throws here.
        return ((Number) queryOne(sql, args)).intValue();
    }
}
