/*
 * Acceptance tests for renting items out, taking rented items back, the settings screen and the
 * F-key shortcuts, run on Robolectric against the app's activity and database from AppTestBase.
 * Each test drives the screens through small helpers (open a header from the main menu, pick
 * dates, answer the barcode scanner, press keys), then checks the result in the database with SQL,
 * in toasts or in view state. After most UI actions the main looper is idled so work the app
 * posted runs before the next step. Return tests depend on a rental made first by rent() for the
 * same contractor, and settings tests change preferences before opening the screens that read
 * them.
 */
package com.telbenor.lomag.lomagweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddItemFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NetworkSettingsFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.NewRentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewRentalFragment;
import com.telbenor.lomag.lomagweb.fragments.NewReturn_RentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewReturn_RentalFragment;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;
import com.telbenor.lomag.lomagweb.utils.KeyboardShortcutsPreference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rent items out, take rented items back, app settings, F1-F12 shortcuts. */
public class RentalsSettingsTest extends AppTestBase {
    /**
     * Barcode fed to every scan; the stock assertions expect it to resolve to the item whose
     * AktualnyStan row has IDTowaru = 1.
     */
    private static final String CODE = "5901234123457";
    /**
     * Contractor names typed into the header's autocomplete; the take-back test rents and returns
     * with COMPANY so the return screen finds that contractor's rental.
     */
    private static final String CONTRACTOR = "Hurtownia Testowa", COMPANY = "Firma Przykładowa Sp. z o.o.";

    /** Main menu tile → rental or return header, ready once its load chain has finished. */
    private void openHeader(int tile, Class<? extends androidx.fragment.app.Fragment> header) throws Exception {
        // Going to the main menu first lets the helper start from any screen.
        toMainMenu();
        click(tile);
        waitForFragment(header);
        // Callers tap the add button right after this, so waiting for it to be enabled keeps that
        // tap from landing on a disabled button while the header is still loading.
        waitFor("header ready", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
    }

    /** Taps a date row and confirms the picker on the given day at 10:00. */
    private void pickDate(int row, int year, int month, int day) throws Exception {
        click(row);
        // The picker is looked up only after the row is tapped, since the tap is what adds it
        // under this tag; the dialog may appear after posted work, hence the wait.
        SwitchDateTimeDialogFragment picker = (SwitchDateTimeDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("TAG_DATETIME_FRAGMENT");
        waitFor("date picker", () -> picker.getDialog() != null && picker.getDialog().isShowing());
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        // Walks the dialog's custom view down two first children to the row holding the DatePicker
        // at index 0 and the TimePicker at index 1; a different picker layout makes these casts
        // fail.
        ViewGroup pickers = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((DatePicker) pickers.getChildAt(0)).updateDate(year, month, day);
        ((TimePicker) pickers.getChildAt(1)).setHour(10);
        ((TimePicker) pickers.getChildAt(1)).setMinute(0);
        // Confirming and then idling lets the date listener update the header before the next date
        // row is tapped.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a barcode back to the scanner the app has just opened. */
    private void scan(String code) throws Exception {
        // peek leaves the pending launch in place while polling; getNext consumes it, so each call
        // answers exactly one scanner launch with RESULT_OK and the code in the "barcode" extra.
        ShadowActivity sa = shadowOf(activity);
        waitFor("scanner opened", () -> sa.peekNextStartedActivityForResult() != null);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("barcode", code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the Done action as the soft keyboard would, so the field's editor-action listener
     * runs, then drains the looper.
     */
    private void done(int id) {
        ((EditText) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * queryOne returns a plain Object, so the value is cast to Number to accept whatever numeric
     * type the driver returns; a NULL result would throw here.
     */
    private int count(String sql) throws Exception {
        return ((Number) queryOne(sql)).intValue();
    }

    /** Header of a rental to the contractor (issued 2025-03-10, out 2025-03-10 until 2027-01-20) → items screen with the item scanned. */
    private void startRental(String contractor) throws Exception {
        // DatePicker months are zero-based: (2025, 2, 10) is 10 March 2025 and (2027, 0, 20) is 20
        // January 2027; pickDate fixes the time at 10:00, which the expected timestamps repeat.
        openHeader(R.id.relativeLayout_Rental, NewRentalFragment.class);
        type(R.id.autoCompleteTextViewContactPerson, contractor);
        pickDate(R.id.ll_date_of_issue, 2025, 2, 10);
        pickDate(R.id.ll_rental_date, 2025, 2, 10);
        pickDate(R.id.ll_return_date, 2027, 0, 20);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewRentalArticlesFragment.class);
        // The scan must come after the item list is loaded; the stock wait then shows the scanned
        // item was matched.
        waitFor("items loaded", () -> ((AutoCompleteTextView) view(R.id.autoCompleteTextViewName)).getAdapter().getCount() > 0);
        scan(CODE);
        waitFor("stock shown", () -> Double.parseDouble(text(R.id.txt_current_stock)) > 0);
    }

    /** Rents the quantity out at 4.00 net per hour with a 50.00 net deposit; returns the new line's id. */
    private int rent(String quantity, String contractor) throws Exception {
        // The line count taken before the rental lets the wait below detect exactly one new line.
        int lines = count("SELECT COUNT(*) FROM RentalDocumentLines");
        startRental(contractor);
        type(R.id.editTextCount, quantity);
        ((Spinner) view(R.id.spinnerItem_settlement_unit)).setSelection(1);
        type(R.id.edtNetPrice, "4");
        done(R.id.edtNetPrice);
        type(R.id.edt_net_deposit, "50");
        done(R.id.edt_net_deposit);
        // Add-and-exit saves the line and leaves for the main menu, which is waited for after the
        // row appears.
        click(R.id.relativeLayoutAddAndExit);
        waitFor("rental saved", () -> count("SELECT COUNT(*) FROM RentalDocumentLines") == lines + 1);
        waitForFragment(MainMenuFragment.class);
        // Takes the highest line id as the new line's id, so it relies on the new line getting the
        // largest IDRelatedDocumentLine.
        return count("SELECT MAX(IDRelatedDocumentLine) FROM RentalDocumentLines");
    }

    private double stock() throws Exception {
        return ((Number) queryOne("SELECT SumaIlosci FROM AktualnyStan WHERE IDTowaru = 1")).doubleValue();
    }

    @Test
    public void rentItemsOutWithDatesUnitAndDeposit() throws Exception {
        // Renting 3 must lower the stock by exactly 3, e.g. 10 before leaves 7 after.
        double before = stock();
        int line = rent("3", CONTRACTOR);
        assertEquals(before - 3, stock(), 0.001);
        // Joins the rented movement element to its movement header, contractor, rental document,
        // status, rental line and unit, and joins the fields with '|' so one string comparison
        // checks them all.
        String q = "SELECT CONCAT_WS('|', r.IDRodzajuRuchuMagazynowego, k.Nazwa, d.IssuedDate, d.DateFrom, d.DateTo, s.Name, e.Ilosc,"
                + " l.PriceNet, l.PriceGross, u.Name, l.DepositNet, l.DepositGross) FROM ElementRuchuMagazynowego e"
                + " JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego JOIN Kontrahent k ON k.IDKontrahenta = r.IDKontrahenta"
                + " JOIN RentalDocuments d ON d.IDDocument = r.IDRuchuMagazynowego JOIN RentalStatus s ON s.IDRentalStatus = d.IDStatus"
                + " JOIN RentalDocumentLines l ON l.IDRelatedDocumentLine = e.IDElementuRuchuMagazynowego"
                + " JOIN RentalUnits u ON u.IDRentalUnit = l.IDRentalUnit WHERE e.IDElementuRuchuMagazynowego = ?";
        // Gross values are 1.23 times net in both pairs: 4.0000 gives 4.9200 and 50.0000 gives
        // 61.5000; quantities are stored with six decimals.
        assertEquals("25|" + CONTRACTOR + "|2025-03-10 10:00:00|2025-03-10 10:00:00|2027-01-20 10:00:00|Wypożyczone|3.000000"
                + "|4.0000|4.9200|Godzina|50.0000|61.5000", queryOne(q, line));
    }

    @Test
    public void addNextPutsTheNextLineOnTheSameRental() throws Exception {
        startRental(CONTRACTOR);
        // Keeping the first fragment lets the wait below tell the new line screen from the old
        // instance.
        NewRentalArticlesFragment first = (NewRentalArticlesFragment) current();
        type(R.id.editTextCount, "1");
        click(R.id.relativeLayoutAddNext);
        waitFor("next line screen", () -> current() instanceof NewRentalArticlesFragment && current() != first);
        waitFor("items loaded", () -> ((AutoCompleteTextView) view(R.id.autoCompleteTextViewName)).getAdapter().getCount() > 0);
        // Read after the first line is saved; the final assertion that the maximum is unchanged
        // proves the second line did not open a new movement.
        int doc = count("SELECT MAX(IDRuchuMagazynowego) FROM RuchMagazynowy");
        shadowOf(activity).getNextStartedActivityForResult(); // the scanner the cleared form reopened
        scan(CODE);
        waitFor("stock shown", () -> Double.parseDouble(text(R.id.txt_current_stock)) > 0);
        type(R.id.editTextCount, "1");
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(MainMenuFragment.class);
        // The same movement must now hold exactly two elements, one per added line.
        waitFor("second line saved", () -> count("SELECT COUNT(*) FROM ElementRuchuMagazynowego WHERE IDRuchuMagazynowego = " + doc) == 2);
        assertEquals(doc, count("SELECT MAX(IDRuchuMagazynowego) FROM RuchMagazynowy"));
    }

    @Test
    public void rentingMoreThanInStockOrNothingIsRefused() throws Exception {
        int docs = count("SELECT COUNT(*) FROM RuchMagazynowy");
        startRental(CONTRACTOR);
        // One over the current stock, truncated to an int: 10 in stock types 11.
        type(R.id.editTextCount, String.valueOf((int) stock() + 1));
        click(R.id.relativeLayoutAddAndExit);
        assertEquals(activity.getString(R.string.rental_amount_exceeds), ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCount, "0");
        click(R.id.relativeLayoutAddNext);
        // A zero quantity is refused through the Add-next path with the price-times-quantity
        // message.
        assertEquals(activity.getString(R.string.price_times_quantity_lower_bound), ShadowToast.getTextOfLatestToast());
        // The refusals leave the save button usable and, as the count check shows, write no
        // movement.
        assertTrue(view(R.id.relativeLayoutAddAndExit).isEnabled());
        assertEquals(docs, count("SELECT COUNT(*) FROM RuchMagazynowy"));
    }

    @Test
    public void returnDateBeforeRentalDateIsRefused() throws Exception {
        openHeader(R.id.relativeLayout_Rental, NewRentalFragment.class);
        pickDate(R.id.ll_rental_date, 2025, 2, 10);
        // A return date one day before the rental date (9 vs 10 March) must show the error view
        // and keep the header from advancing.
        pickDate(R.id.ll_return_date, 2025, 2, 9);
        assertEquals(android.view.View.VISIBLE, view(R.id.txt_date_of_issue_Error).getVisibility());
        click(R.id.relativeLayoutButtonAdd);
        assertTrue(current() instanceof NewRentalFragment);
    }

    /** Return header for the contractor → items screen with the item scanned. */
    private void startReturn(String contractor) throws Exception {
        openHeader(R.id.relativeLayout_Retrun_Rental, NewReturn_RentalFragment.class);
        type(R.id.autoCompleteTextViewContactPerson, contractor);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewReturn_RentalArticlesFragment.class);
        // Scanning only once the progress bar is gone keeps the scan from racing the item-code
        // load.
        waitFor("item codes loaded", () -> view(R.id.progressBar).getVisibility() != android.view.View.VISIBLE);
        scan(CODE);
        settle(); // rented total and rented lines arrive apart
    }

    @Test
    public void takeBackWhatTheContractorRentedButNotMore() throws Exception {
        int rented = rent("3", COMPANY);
        // Stock is measured after the rental, so the return check compares with the stock left by
        // renting 3.
        double before = stock();
        startReturn(COMPANY);
        waitFor("rented quantity shown", () -> Double.parseDouble(text(R.id.txt_rented)) > 0);
        assertEquals(3, Double.parseDouble(text(R.id.txt_rented)), 0.001);
        // 4 is one more than the 3 rented and must be refused with the returned-amount toast.
        type(R.id.editTextCount, "4");
        click(R.id.relativeLayoutAddAndExit);
        assertEquals(activity.getString(R.string.returned_amount_exceeds), ShadowToast.getTextOfLatestToast());
        type(R.id.editTextCount, "2");
        // Scans a storage location for the returned line; the assertion below expects location id
        // 1 to be stored for code A1.
        click(R.id.imageViewScanLocation);
        scan("A1");
        click(R.id.relativeLayoutAddAndExit);
        // A relation row linking the rented element to a return element marks the return as saved.
        waitFor("return saved", () -> count("SELECT COUNT(*) FROM RentalElementsRelations WHERE IDRentElement = " + rented) == 1);
        waitForFragment(MainMenuFragment.class);
        // charged: 4.00 net per full hour from the rental's start to the return date, times the quantity returned
        String q = "SELECT CONCAT_WS('|', r.IDRodzajuRuchuMagazynowego, x.Amount, e.Ilosc, e.IDWarehouseLocation,"
                + " l.PriceNet = 4 * FLOOR(DATEDIFF('MINUTE', TIMESTAMP '2025-03-10 10:00:00', d.DateTo) / 60) * 2)"
                + " FROM RentalElementsRelations x JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego = x.IDReturnElement"
                + " JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego JOIN RentalDocuments d ON d.IDDocument = r.IDRuchuMagazynowego"
                + " JOIN RentalDocumentLines l ON l.IDRelatedDocumentLine = e.IDElementuRuchuMagazynowego WHERE x.IDRentElement = ?";
        // Expects 2 both as the related amount and as the element quantity, and TRUE from the
        // price comparison in the SQL; the stock then rises by the 2 returned.
        assertEquals("26|2.000000|2.000000|1|TRUE", queryOne(q, rented));
        assertEquals(before + 2, stock(), 0.001);
    }

    @Test
    public void returningAllThatWasRentedMarksTheRentalReturned() throws Exception {
        // A fresh contractor makes this rental its only one, so returning 1 of 1 returns
        // everything rented.
        exec("INSERT INTO Kontrahent (Nazwa, NazwaKonta, Odbiorca, IDKraju) VALUES ('Hydro-Kop', 'Hydro-Kop', 1, 1)");
        int rented = rent("1", "Hydro-Kop");
        startReturn("Hydro-Kop");
        waitFor("rented quantity shown", () -> Double.parseDouble(text(R.id.txt_rented)) > 0);
        type(R.id.editTextCount, "1");
        click(R.id.relativeLayoutAddAndExit);
        waitFor("return saved", () -> count("SELECT COUNT(*) FROM RentalElementsRelations WHERE IDRentElement = " + rented) == 1);
        waitForFragment(MainMenuFragment.class);
        // After a full return the rental's status must be "Zwrócone" rather than the "Wypożyczone"
        // asserted right after renting.
        assertEquals("Zwrócone", queryOne("SELECT s.Name FROM ElementRuchuMagazynowego e JOIN RentalDocuments d ON d.IDDocument = e.IDRuchuMagazynowego"
                + " JOIN RentalStatus s ON s.IDRentalStatus = d.IDStatus WHERE e.IDElementuRuchuMagazynowego = ?", rented));
    }

    @Test
    public void nothingToTakeBackFromAContractorWhoRentedNothing() throws Exception {
        // A contractor inserted here has no rentals, so the return screen has nothing to offer.
        exec("INSERT INTO Kontrahent (Nazwa, NazwaKonta, Odbiorca, IDKraju) VALUES ('Budowa Nowak', 'Budowa Nowak', 1, 1)");
        int docs = count("SELECT COUNT(*) FROM RuchMagazynowy");
        startReturn("Budowa Nowak");
        waitFor("item shown", () -> text(R.id.autoCompleteTextViewName).length() > 0);
        // The item name is filled from the scan, yet no adapter is set because this contractor has
        // no rented items.
        assertNull(((AutoCompleteTextView) view(R.id.autoCompleteTextViewName)).getAdapter());
        click(R.id.relativeLayoutAddAndExit);
        assertEquals(activity.getString(R.string.no_item_to_return), ShadowToast.getTextOfLatestToast());
        // The refusal must not write a movement.
        assertEquals(docs, count("SELECT COUNT(*) FROM RuchMagazynowy"));
    }

    private void openSettings() throws Exception {
        toMainMenu();
        click(R.id.relativeLayoutSettings);
        // Ready only when the fragment exists and has a view, since tapPreference reads its list.
        waitFor("settings shown", () -> settings() != null && settings().getView() != null);
    }

    private SettingsFragment settings() {
        // Settings use the framework fragment manager, not the support one, under the class name
        // as tag.
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    /** Taps the settings row holding the preference with this key (null: the keyboard-shortcuts row). */
    private void tapPreference(String key) {
        // Each row of the preference list is checked; with key null, rows that are
        // KeyboardShortcutsPreference match, otherwise rows whose key equals the given one.
        ListView list = settings().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object p = list.getAdapter().getItem(i);
            if (p instanceof Preference && (key == null ? p instanceof KeyboardShortcutsPreference : key.equals(((Preference) p).getKey()))) {
                // Clicks through the list so the preference's own click handling runs; every
                // matching row is clicked, not only the first.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualScanAndBarcodeFormatSettingsAreUsedByTheItemScreens() throws Exception {
        openSettings();
        tapPreference("pref_mode_no_scan");
        tapPreference("ean13");
        openHeader(R.id.relativeLayout_Rental, NewRentalFragment.class);
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(NewRentalArticlesFragment.class);
        waitFor("items loaded", () -> ((AutoCompleteTextView) view(R.id.autoCompleteTextViewName)).getAdapter().getCount() > 0);
        // Drains every activity started for a result and requires none with request code 310 after
        // the scan-mode preference was tapped.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertTrue(started.requestCode != 310);
        }
        // Tapping the scan button launches the scanner with the allowed formats in SCAN_FORMATS;
        // after the ean13 preference was tapped, EAN_13 must be missing while QR_CODE stays.
        click(R.id.imageViewScanCode);
        String formats = shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("SCAN_FORMATS");
        assertFalse(formats.contains("EAN_13"));
        assertTrue(formats.contains("QR_CODE"));
    }

    @Test
    public void priceSettingShowsPricesInTheStockList() throws Exception {
        openSettings();
        tapPreference("pref_price_included");
        toMainMenu();
        click(R.id.relativeLayoutActualState);
        ListView list = (ListView) view(R.id.listViewWarehouseItems);
        // More than one row is required before the first row's price view is checked for
        // visibility.
        waitFor("stock rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.textViewItemPrice).getVisibility());
    }

    @Test
    public void defaultIssueQuantitySettingFillsTheIssueScreen() throws Exception {
        openSettings();
        tapPreference("pref_count_on_remove");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // zero: the user types it
        toMainMenu();
        click(R.id.relativeLayoutIssue);
        waitForFragment(NewDocumentFragment.class);
        waitFor("number proposed", () -> view(R.id.relativeLayoutButtonAdd).isEnabled());
        click(R.id.relativeLayoutButtonAdd);
        waitForFragment(AddDocumentElementFragment.class);
        scan(CODE);
        // Accepts "0" or "0." with any number of zeros, such as "0.0" or "0.000", as no proposed
        // quantity.
        waitFor("no quantity proposed", () -> text(R.id.editTextIssueQuantity).matches("0(\\.0*)?"));
    }

    @Test
    public void photoSizeSettingBoundsTheTakenPhoto() throws Exception {
        openSettings();
        tapPreference("pref_photo_size");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // medium: at most 800 pixels
        toMainMenu();
        click(R.id.relativeLayoutAddStockItem);
        waitForFragment(AddItemFragment.class);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 1600 by 800 image is twice the 800-pixel limit on its long side.
        ImageIO.write(new BufferedImage(1600, 800, BufferedImage.TYPE_INT_RGB), "jpg", jpeg); // twice the limit
        File photo = takePhoto(jpeg.toByteArray());
        BufferedImage stored = ImageIO.read(photo);
        // Scaling by 800 / 1600 = 0.5 keeps the 2:1 shape: 800 by 400.
        assertEquals("800x400", stored.getWidth() + "x" + stored.getHeight());
    }

    @Test
    public void showingTheConnectionScreenStopsTheAutomaticConnect() throws Exception {
        openSettings();
        tapPreference("pref_show_connection_screen");
        // Relaunching after the preference change must stop at the connection screen.
        launch();
        waitForFragment(NetworkSettingsFragment.class);
    }

    /** Opens the shortcuts dialog, picks the keys (spinner positions: 0 None, n Fn) and presses Save. */
    private void setShortcuts(int insertNext, int saveAndExit, int addItems) throws Exception {
        openSettings();
        tapPreference(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) dialog.findViewById(R.id.insertNextKeys)).setSelection(insertNext);
        ((Spinner) dialog.findViewById(R.id.saveAndExitKeys)).setSelection(saveAndExit);
        ((Spinner) dialog.findViewById(R.id.addItemsKeys)).setSelection(addItems);
        // Save is pressed after all three spinners are set; with a key chosen twice the test below
        // expects an error dialog instead.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean press(int keyCode) {
        // Returns whether the activity handled the key, so callers can assert that unassigned keys
        // are passed over.
        boolean handled = activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    @Test
    public void functionKeysPressTheButtonsTheyAreSetFor() throws Exception {
        // Positions 3, 4, 2 set insert-next to F3, save-and-exit to F4 and add-items to F2.
        setShortcuts(3, 4, 2);
        openHeader(R.id.relativeLayout_Rental, NewRentalFragment.class);
        // F2 acts as the header's add button and opens the items screen.
        assertTrue(press(KeyEvent.KEYCODE_F2));
        waitForFragment(NewRentalArticlesFragment.class);
        assertTrue(press(KeyEvent.KEYCODE_F3));
        // F3 acts as Add next on an empty form, so the missing-name error shows.
        assertEquals(android.view.View.VISIBLE, view(R.id.textViewNoNameError).getVisibility());
        // F5 was not assigned and must not be handled.
        assertFalse(press(KeyEvent.KEYCODE_F5));
    }

    @Test
    public void aKeyTakenByTwoButtonsIsRefused() throws Exception {
        // Both insert-next and save-and-exit are set to F5, which must be refused with the
        // duplicated-key message.
        setShortcuts(5, 5, 2);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.duplicatedKeyError), shadowOf(error).getMessage().toString());
        openHeader(R.id.relativeLayout_Rental, NewRentalFragment.class);
        // F2 is not handled afterwards, so none of the refused set was saved, including add-items
        // on F2.
        assertFalse(press(KeyEvent.KEYCODE_F2));
    }
}
