/*
 * Drives the app's stock screens end to end under Robolectric against a test database. Each test
 * seeds rows with SQL, opens a screen from the main menu, acts on views, dialogs and scan results,
 * then checks both what is shown and what the columns hold. Class setup adds two custom item
 * columns with their definitions, a custom value on item 1, and a serial-numbered Laptop with a
 * receipt line; the search, add, edit and preview tests all rely on that data. Small helpers read
 * the stock list through its header-wrapping adapter, answer the latest alert and hand barcodes
 * back to a pending scan.
 */
package com.telbenor.lomag.lomagweb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telbenor.lomag.lomagweb.adapters.WarehouseItemsListAdapter;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.VatRates;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddItemFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.NewUnitDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseActualPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseItemsToRemoveFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stock list and search, add, edit, preview, remove and restore stock items. */
public class StockItemsTest extends AppTestBase {

    /** What the desktop program would hold: custom fields on items (text and decimal), and a serial-numbered item received at B1. */
    @BeforeClass
    public static void customFieldAndSerialItem() throws Exception {
        // One text column and one DECIMAL(18,2) column; the two DedykowanaKolumna rows below
        // register them with Sequence 1 and 2, matching the two custom-field views the add and
        // edit screens wait for.
        exec("ALTER TABLE Towar ADD Kolor NVARCHAR(50)");
        exec("ALTER TABLE Towar ADD Waga DECIMAL(18,2)");
        // Precision 2 for Waga mirrors the column's scale, and Typ tells the form which kind of
        // input to build for each column.
        exec("INSERT INTO DedykowanaKolumna (Nazwa, Tabela, Kolumna, Widocznosc, Typ, [Sequence], Mandatory, [Precision], IsLimited)"
                + " VALUES ('Kolor', 'Towar', 'Kolor', 'Tak', 'String', 1, 'Nie', 0, 'Nie'), ('Waga', 'Towar', 'Waga', 'Tak', 'Decimal', 2, 'Nie', 2, 'Nie')");
        // Item 1 gets the value that the custom-field search for "czerw" and the read-only preview
        // both expect to see.
        exec("UPDATE Towar SET Kolor = 'czerwony' WHERE IDTowaru = 1");
        // UseSerialNumbers = 1 on this item; the location, receipt and serial searches in
        // eachSearchModeFindsItsRows all expect this Laptop row.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, UseSerialNumbers)"
                + " VALUES ('Laptop', '7700000000001', 1, 1, 1, 1)");
        // Adds a line to movement 1 for the Laptop, whose id is looked up by name: quantity 1 at
        // price 2000 on location id 2. Through this line the Laptop turns up in the location
        // search for "B1" and the receipt search.
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uwagi, Uzytkownik,"
                + " IDWarehouseLocation) VALUES (1, (SELECT IDTowaru FROM Towar WHERE Nazwa = 'Laptop'), 1, 2000, '', 1, 2)");
        // The serial is tied to the highest line id, which is the line inserted just above as long
        // as no later line exists at this point.
        exec("INSERT INTO SerialNumbers (IDElementuRuchuMagazynowego, Number)"
                + " VALUES ((SELECT MAX(IDElementuRuchuMagazynowego) FROM ElementRuchuMagazynowego), 'SN-4711')");
    }

    /** Hands a code back to the scan started with this request code, as the scanner screen does. */
    private void scanned(int requestCode, String code) throws Exception {
        // A one-element array so the lambda below can store the match it finds.
        ShadowActivity.IntentForResult[] scan = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes each intent it returns. Intents with another
        // request code are therefore dropped, and polling goes on until the wanted scan has been
        // started.
        waitFor("scan " + requestCode + " started", () -> {
            ShadowActivity.IntentForResult i = shadowOf(activity).getNextStartedActivityForResult();
            if (i != null && i.requestCode == requestCode) scan[0] = i;
            return scan[0] != null;
        });
        // Returns the code under the "barcode" extra with RESULT_OK on the captured intent. The
        // fragment that started the scan receives it as it would from the scanner screen.
        shadowOf(activity).receiveResult(scan[0].intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
    }

    private ListView stockList() {
        return (ListView) view(R.id.listViewWarehouseItems);
    }

    /**
     * The list has header or footer views, so ListView wraps the real adapter in a
     * HeaderViewListAdapter; unwrapping gives positions without the header offset.
     */
    private WarehouseItemsListAdapter stockAdapter() {
        return (WarehouseItemsListAdapter) ((HeaderViewListAdapter) stockList().getAdapter()).getWrappedAdapter();
    }

    /**
     * Names come back in adapter order, and the search helper compares them with List.equals, so
     * both the set and the order of rows are checked.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        WarehouseItemsListAdapter a = stockAdapter();
        for (int i = 0; i < a.getCount(); i++) names.add(((StockItem) a.getItem(i)).getName());
        return names;
    }

    /**
     * The stock list waits for "Śruba M6", so the screen opened with menu argument 1 must show
     * that seeded item. The scroll test pairs argument 2 with rows whose IDMagazynu is 2.
     */
    private void openStock() throws Exception {
        toMainMenu(1);
        click(R.id.relativeLayoutActualState);
        waitForFragment(WarehouseActualPreviewFragment.class);
        waitFor("stock rows", () -> stockList().getAdapter() != null && names().contains("Śruba M6"));
    }

    /** Types into the live search field and waits for the list to hold exactly these names. */
    private void search(String text, String... expected) throws Exception {
        // An empty expected list waits for an empty result, as in the "nie ma takiego" search.
        type(R.id.editTextSearch, text);
        List<String> want = Arrays.asList(expected);
        waitFor("rows " + want, () -> names().equals(want));
    }

    /**
     * No view is passed for reuse, so each call builds a row that reflects the adapter item
     * currently at pos.
     */
    private View row(int pos) {
        return stockAdapter().getView(pos, null, stockList());
    }

    private String rowText(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void stockListShowsQuantitiesAndAScanSearchesIt() throws Exception {
        openStock();
        int pos = names().indexOf("Śruba M6");
        // The quantity is shown with two decimals followed by the unit name, for example 10 pieces
        // as "10.00 szt.".
        assertEquals("10.00 szt.", rowText(pos, R.id.textViewItemCount));
        // The scan icon on the stock screen starts its scan with request code 302; scanned waits
        // for exactly that code.
        click(R.id.imageViewScanIcon);
        scanned(302, "5901234123457");
        waitFor("scanned search", () -> names().size() == 1 && names().get(0).equals("Śruba M6"));
        CharSequence code = ((TextView) row(0).findViewById(R.id.textViewItemBarcode)).getText();
        // The barcode text must be Spanned, or the cast fails. Exactly one background span means
        // the matched code is highlighted once.
        assertEquals(1, ((Spanned) code).getSpans(0, code.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void archivedItemsTakeNoPlaceInAPageOfStock() throws Exception {
        // Inserts 200 archived items named "Archiwum 001" to "Archiwum 200" with LPAD. That is as
        // many as the first part of stock loaded in the scroll test, so counting them in a page
        // would crowd out real rows.
        exec("INSERT INTO Towar (Nazwa, IDJednostkiMiary, IDMagazynu, Archiwalny) SELECT 'Archiwum ' || LPAD(X, 3, '0'), 1, 1, 1 FROM SYSTEM_RANGE(1, 200)");
        try {
            openStock();
            assertTrue(names().stream().noneMatch(name -> name.startsWith("Archiwum")));
        } finally {
            // Removes every archived item, not only these 200, so later tests start with no
            // archived rows.
            exec("DELETE FROM Towar WHERE Archiwalny = 1");
        }
    }

    @Test
    public void eachSearchModeFindsItsRows() throws Exception {
        openStock();
        // Each menu item switches which field the same search box matches: location code, receipt,
        // serial number, custom field, then item name again.
        shadowOf(activity).clickMenuItem(R.id.action_search_location);
        search("B1", "Laptop");
        assertEquals("B1", rowText(0, R.id.textViewlocation_code));
        shadowOf(activity).clickMenuItem(R.id.action_search_receipt);
        // Both seeded items appear on receipt PZ/0001/2024, so this search returns both, Laptop
        // first; row 1 is therefore Śruba M6.
        search("Hurtownia", "Laptop", "Śruba M6");
        assertEquals("PZ/0001/2024", rowText(1, R.id.textViewDocument_nr));
        shadowOf(activity).clickMenuItem(R.id.action_search_by_serial_no);
        search("4711", "Laptop");
        assertEquals("SN-4711", rowText(0, R.id.textViewSerial_nr));
        shadowOf(activity).clickMenuItem(R.id.action_search_by_dedicated_field);
        search("czerw", "Śruba M6");
        // txt_ele_ded_1 shows the first custom column, Kolor, the one with Sequence 1.
        assertEquals("czerwony", rowText(0, R.id.txt_ele_ded_1));
        shadowOf(activity).clickMenuItem(R.id.action_search_item);
        search("Lap", "Laptop");
    }

    @Test
    public void scrollingDownLoadsTheNextPartOfStockAndOfItemsToRemove() throws Exception {
        // Adds 250 items, "Pozycja 001" to "Pozycja 250", to IDMagazynu 2, opened below with menu
        // argument 2. This is more than the first loaded part of at least 200 rows.
        exec("INSERT INTO Towar (Nazwa, IDJednostkiMiary, IDMagazynu) SELECT 'Pozycja ' || LPAD(X, 3, '0'), 1, 2 FROM SYSTEM_RANGE(1, 250)");
        toMainMenu(2);
        click(R.id.relativeLayoutActualState);
        waitForFragment(WarehouseActualPreviewFragment.class);
        waitFor("first part", () -> stockList().getAdapter() != null && names().size() >= 200);
        // Selecting row 199, the last of a 200-row first part, brings the end of the list into
        // view and triggers loading the next part.
        stockList().setSelection(199);
        waitFor("next part", () -> names().size() >= 250);
        // A set of 250 distinct names next to a list of 250 rows shows that the second part adds
        // the remaining 50 rows with none repeated or lost.
        assertEquals(250, new HashSet<>(names()).size());
        assertEquals(250, names().size());
        click(R.id.frameLayoutRemoveItems);
        waitForFragment(WarehouseItemsToRemoveFragment.class);
        ListView list = (ListView) view(R.id.listViewItemsToRemove);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor("first part to remove", () -> rows.getCount() >= 200);
        list.setSelection(199);
        waitFor("next part to remove", () -> rows.getCount() >= 250);
        Set<Integer> ids = new HashSet<>();
        // The remove list is checked by item id instead of name; 250 distinct ids in 250 rows
        // shows its paging also repeats nothing.
        for (int i = 0; i < rows.getCount(); i++) ids.add(((StockItem) rows.getItem(i)).getId());
        assertEquals(250, ids.size());
        assertEquals(250, rows.getCount());
    }

    /** Opens the add screen from the main menu and waits until units, VAT rates and the custom field are shown. */
    private AddItemFragment openAddItem() throws Exception {
        toMainMenu(1);
        click(R.id.relativeLayoutAddStockItem);
        AddItemFragment f = waitForFragment(AddItemFragment.class);
        // More than one entry in each spinner means setSelection(1) in the tests has a real item
        // to pick. Two children in the custom-field container mean both registered columns have
        // been built.
        waitFor("form loaded", () -> ((Spinner) view(R.id.spinnerItemUnit)).getCount() > 1
                && ((Spinner) view(R.id.spinnerItemVatRate)).getCount() > 1
                && ((ViewGroup) view(R.id.ll_dedicated_column_main)).getChildCount() == 2);
        return f;
    }

    @Test
    public void addingAnItemStoresItsFieldsCustomFieldAndPhoto() throws Exception {
        openAddItem();
        type(R.id.editTextItemName, "Wiertarka");
        // The scan button on the add screen uses request code 300, and the returned code fills the
        // barcode field.
        click(R.id.imageViewScanCode);
        scanned(300, "5900000000011");
        assertEquals("5900000000011", ((TextView) view(R.id.editTextItemBarcode)).getText().toString());
        Spinner unit = (Spinner) view(R.id.spinnerItemUnit), vat = (Spinner) view(R.id.spinnerItemVatRate);
        unit.setSelection(1);
        vat.setSelection(1);
        type(R.id.autoCompleteTextViewItemGroups, "Elektronarzędzia");
        type(R.id.editTextMinimalState, "2");
        type(R.id.edt_value, "zielony");
        // The photo bytes are a plain ASCII string; the test checks only that the same bytes are
        // stored, not that they form an image.
        byte[] photo = "small JPEG picture".getBytes(StandardCharsets.US_ASCII);
        takePhoto(photo);
        click(R.id.relativeLayoutButtonAdd);
        waitFor("item added", () -> activity.getString(R.string.item_added).equals(ShadowToast.getTextOfLatestToast()));
        Object id = queryOne("SELECT IDTowaru FROM Towar WHERE KodKreskowy = '5900000000011'");
        assertEquals("Wiertarka", queryOne("SELECT Nazwa FROM Towar WHERE IDTowaru = ?", id));
        // The unit is checked by name through a join, the VAT rate by id, and the group by name,
        // so the typed group text must end up as a GrupyTowarow row.
        assertEquals(((MeasureUnit) unit.getSelectedItem()).getName(), queryOne("SELECT j.Nazwa FROM Towar t JOIN JednostkaMiary j"
                + " ON j.IDJednostkiMiary = t.IDJednostkiMiary WHERE IDTowaru = ?", id));
        assertEquals(((VatRates) vat.getSelectedItem()).getId(), ((Number) queryOne("SELECT IDVatRate FROM Towar WHERE IDTowaru = ?", id)).intValue());
        assertEquals("Elektronarzędzia", queryOne("SELECT g.Nazwa FROM Towar t JOIN GrupyTowarow g ON g.IDGrupyTowarow = t.IDGrupyTowarow"
                + " WHERE IDTowaru = ?", id));
        // compareTo ignores scale, so a stored 2.00 still equals 2. A sale price that was never
        // typed is expected to be stored as zero.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) queryOne("SELECT StanMinimalny FROM Towar WHERE IDTowaru = ?", id)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) queryOne("SELECT CenaSprzedazy FROM Towar WHERE IDTowaru = ?", id)));
        // edt_value is the first custom-field input; its text lands in Kolor.
        assertEquals("zielony", queryOne("SELECT Kolor FROM Towar WHERE IDTowaru = ?", id));
        assertArrayEquals(photo, (byte[]) queryOne("SELECT Zdjecie FROM Towar WHERE IDTowaru = ?", id));
    }

    @Test
    public void aBarcodeInUseAsksFirstAndNoAddsNothing() throws Exception {
        AddItemFragment f = openAddItem();
        type(R.id.editTextItemName, "Śruba M6 bis");
        // This barcode already belongs to seeded item "Śruba M6", which triggers the duplicate
        // question.
        type(R.id.editTextItemBarcode, "5901234123457");
        click(R.id.relativeLayoutButtonAdd);
        waitFor("duplicate dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the code_already_exists format filled with the barcode.
        assertEquals(String.format(activity.getString(R.string.code_already_exists), "5901234123457"),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the main looper's queued work lets the dialog's button handler finish before the
        // screen and database are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(f, current());
        // The count stays at 1, only the seeded item, so answering no inserted nothing.
        assertEquals(1, ((Number) queryOne("SELECT COUNT(*) FROM Towar WHERE KodKreskowy = '5901234123457'")).intValue());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        AddItemFragment f = openAddItem();
        // With the name field left empty, the add button shows the error label at once, and the
        // form stays on screen.
        click(R.id.relativeLayoutButtonAdd);
        assertEquals(View.VISIBLE, view(R.id.textViewEmtyItemName).getVisibility());
        assertSame(f, current());
    }

    @Test
    public void aUnitAddedInItsDialogIsSavedWithTheItem() throws Exception {
        openAddItem();
        type(R.id.editTextItemName, "Deski");
        type(R.id.editTextItemBarcode, "5900000000066");
        click(R.id.imageViewAddUnit);
        // The unit dialog is looked up by its fragment tag, which is its class name.
        waitFor("unit dialog", () -> activity.getSupportFragmentManager().findFragmentByTag(NewUnitDialogFragment.class.getName()) != null);
        Dialog unitDialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(NewUnitDialogFragment.class.getName())).getDialog();
        // Pressing add with no unit name shows textViewNoUnitError and keeps the dialog open for
        // the second try below.
        unitDialog.findViewById(R.id.buttonAdd).performClick();
        assertEquals(View.VISIBLE, unitDialog.findViewById(R.id.textViewNoUnitError).getVisibility());
        ((TextView) unitDialog.findViewById(R.id.editTextNewUnit)).setText("paleta");
        unitDialog.findViewById(R.id.buttonAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the new unit is added, the item form's unit spinner selects it, so the item is
        // saved with that unit.
        assertEquals("paleta", ((MeasureUnit) ((Spinner) view(R.id.spinnerItemUnit)).getSelectedItem()).getName());
        click(R.id.relativeLayoutButtonAdd);
        waitFor("item added", () -> activity.getString(R.string.item_added).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("paleta", queryOne("SELECT j.Nazwa FROM Towar t JOIN JednostkaMiary j ON j.IDJednostkiMiary = t.IDJednostkiMiary"
                + " WHERE t.KodKreskowy = '5900000000066'"));
    }

    /** Puts an item into warehouse 1 as the desktop program would, opens the stock list and searches it. */
    private void stockWith(String name, String barcode) throws Exception {
        // The item gets unit 1, IDMagazynu 1 and VAT rate 1. Searching by its barcode must return
        // it as the only row, so each caller passes a barcode not used elsewhere.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate) VALUES ('" + name + "', '" + barcode + "', 1, 1, 1)");
        openStock();
        search(barcode, name);
    }

    /** Opens the row's edit screen and waits until the item's details and custom field are filled in. */
    private void editRow(String name) throws Exception {
        // Uses row 0, which is the item left alone by the search in stockWith.
        row(0).findViewById(R.id.imageViewItemEdit).performClick();
        waitForFragment(AddItemFragment.class);
        waitFor("details", () -> ((TextView) view(R.id.editTextItemName)).getText().toString().equals(name)
                && ((ViewGroup) view(R.id.ll_dedicated_column_main)).getChildCount() == 2);
    }

    private void answer(boolean yes) {
        // Takes the latest android.app.AlertDialog, which these screens use for their questions.
        // The duplicate-barcode dialog is an androidx one and is handled directly in its test.
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object column(String column, String barcode) throws Exception {
        // The column name is put into the SQL text, while the barcode is bound as a parameter.
        return queryOne("SELECT " + column + " FROM Towar WHERE KodKreskowy = ?", barcode);
    }

    @Test
    public void editingAnItemRenamesItAndTurnsSerialNumbersOn() throws Exception {
        stockWith("Młotek", "5900000000028");
        editRow("Młotek");
        type(R.id.editTextItemName, "Młotek duży");
        type(R.id.edt_value, "stalowy");
        // Checking serial numbers asks first with set_as_serial; the flag is only stored after the
        // answer is yes.
        click(R.id.checkbox_serial);
        assertEquals(activity.getString(R.string.set_as_serial), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(true);
        click(R.id.relativeLayoutButtonAdd);
        // Saving an edit returns to the stock preview, where the renamed row must appear.
        waitForFragment(WarehouseActualPreviewFragment.class);
        waitFor("renamed row", () -> names().contains("Młotek duży"));
        assertEquals("Młotek duży", column("Nazwa", "5900000000028"));
        assertEquals("stalowy", column("Kolor", "5900000000028")); // the empty decimal field after it is stored as null
        assertNull(column("Waga", "5900000000028"));
        // The serial question answered yes leaves UseSerialNumbers set to 1 in the stored row.
        assertEquals(1, ((Number) column("UseSerialNumbers", "5900000000028")).intValue());
    }

    @Test
    public void markingAnItemAsServiceAsksFirst() throws Exception {
        stockWith("Montaż", "5900000000035");
        editRow("Montaż");
        CheckBox service = (CheckBox) view(R.id.checkbox_service);
        service.performClick();
        assertEquals(activity.getString(R.string.set_as_service), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Answering no leaves the service box unchecked.
        answer(false);
        assertFalse(service.isChecked());
        service.performClick();
        answer(true);
        // Once the item is marked as a service, the product checkbox is hidden.
        assertEquals(View.GONE, view(R.id.checkbox_product).getVisibility());
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(WarehouseActualPreviewFragment.class);
        // The stored flag is polled because saving may finish after the preview screen is already
        // shown.
        waitFor("saved", () -> ((Number) column("Usluga", "5900000000035")).intValue() == 1);
    }

    @Test
    public void tappingARowPreviewsTheItemReadOnlyWithItsPhoto() throws Exception {
        byte[] photo = "stored JPEG picture".getBytes(StandardCharsets.US_ASCII);
        // The photo is written through JDBC setBytes because exec takes only SQL text.
        try (Connection c = db.connect(); PreparedStatement st = c.prepareStatement(
                "UPDATE Towar SET Zdjecie = ?, Uwagi = 'ocynkowana' WHERE IDTowaru = 1")) {
            st.setBytes(1, photo);
            st.executeUpdate();
        }
        openStock();
        search("5901234123457", "Śruba M6");
        // The list loads images after the rows, so the wait is for a non-null image on row 0
        // before the photo icon is checked.
        waitFor("photo in the list", () -> ((StockItem) stockAdapter().getItem(0)).getImage() != null);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.imageViewPhoto).getVisibility());
        // Tapping the row body, rather than its edit icon, opens the same form read-only: inputs
        // disabled and the save button gone.
        row(0).findViewById(R.id.ll_item_main).performClick();
        waitForFragment(AddItemFragment.class);
        waitFor("details", () -> ((TextView) view(R.id.editTextItemRemarks)).getText().toString().equals("ocynkowana"));
        assertEquals("Śruba M6", ((TextView) view(R.id.editTextItemName)).getText().toString());
        assertEquals("czerwony", ((TextView) view(R.id.edt_value)).getText().toString());
        assertFalse(view(R.id.editTextItemName).isEnabled());
        assertFalse(view(R.id.edt_value).isEnabled());
        assertEquals(View.GONE, view(R.id.relativeLayoutButtonAdd).getVisibility());
        // For the preview, the stored bytes are written to the file at DefaultDataMemory's current
        // photo path and must match byte for byte.
        assertArrayEquals(photo, Files.readAllBytes(new File(new DefaultDataMemory(activity).getCurrentPhotoPath()).toPath()));
        waitFor("photo shown", () -> ((ImageView) view(R.id.imageViewPhoto)).getDrawable() instanceof BitmapDrawable);
    }

    private String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void removingTheOnlyShownItemAsksFirst() throws Exception {
        stockWith("Stary klucz", "5900000000042");
        // With exactly one item shown, the remove button asks at once with that item's name
        // instead of opening the checkbox list.
        click(R.id.frameLayoutRemoveItems);
        assertEquals(String.format(activity.getString(R.string.remove_item), "Stary klucz"), latestAlert());
        answer(true);
        waitFor("removed", () -> activity.getString(R.string.items_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((Number) queryOne("SELECT COUNT(*) FROM Towar WHERE KodKreskowy = '5900000000042'")).intValue());
    }

    @Test
    public void removingSeveralItemsFromTheCheckboxList() throws Exception {
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu) VALUES ('Kasuj A', '111', 1, 1), ('Kasuj B', '112', 1, 1)");
        openStock();
        search("Kasuj", "Kasuj A", "Kasuj B");
        click(R.id.frameLayoutRemoveItems);
        waitForFragment(WarehouseItemsToRemoveFragment.class);
        ListView list = (ListView) view(R.id.listViewItemsToRemove);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        waitFor("items to remove", () -> rows.getCount() == 2);
        // Clicks the checkbox on freshly built views of both rows to mark both for removal.
        for (int i = 0; i < 2; i++) rows.getView(i, null, list).findViewById(R.id.checkBoxItemToRemove).performClick();
        click(R.id.buttonRemoveItems);
        waitFor("removed", () -> activity.getString(R.string.items_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((Number) queryOne("SELECT COUNT(*) FROM Towar WHERE Nazwa LIKE 'Kasuj%'")).intValue());
    }

    @Test
    public void nothingShownOrAnItemWithMovementsIsNotRemoved() throws Exception {
        openStock();
        search("nie ma takiego");
        // With no rows shown, the remove button only shows the no_items_to_remove toast, with no
        // dialog.
        click(R.id.frameLayoutRemoveItems);
        assertEquals(activity.getString(R.string.no_items_to_remove), ShadowToast.getTextOfLatestToast());
        search("5901234123457", "Śruba M6");
        click(R.id.frameLayoutRemoveItems);
        // Śruba M6 is on a receipt, so even after yes the removal is refused with the
        // items_not_removed alert and the row stays.
        answer(true);
        waitFor("refusal", () -> activity.getString(R.string.items_not_removed).equals(latestAlert()));
        assertEquals(1, ((Number) queryOne("SELECT COUNT(*) FROM Towar WHERE IDTowaru = 1")).intValue());
    }

    @Test
    public void scanningAnArchivedItemOnAReceiptRestoresIt() throws Exception {
        // The archived item has purchase price 20 and a barcode used nowhere else, so the scan
        // below can only match this row.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, Archiwalny, CenaZakupu) VALUES ('Stara piła', '5900000000059', 1, 1, 1, 20)");
        toMainMenu(1);
        click(R.id.relativeLayoutReceive);
        waitForFragment(NewDocumentFragment.class);
        // The add button becomes enabled once a document number has been proposed.
        waitFor("number proposed", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        // The element screen starts a scan with request code 301 by itself, without a click.
        scanned(301, "5900000000059");
        waitFor("archive question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.item_in_archive).equals(latestAlert()));
        answer(true);
        // Answering yes sets Archiwalny back to 0, and the restored item's name is put on the
        // document line.
        waitFor("restored", () -> ((Number) column("Archiwalny", "5900000000059")).intValue() == 0);
        waitFor("item on the line", () -> "Stara piła".equals(((TextView) view(R.id.autoCompleteTextViewName)).getText().toString()));
    }
}
