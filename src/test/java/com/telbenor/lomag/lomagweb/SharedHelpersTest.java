/*
 * Drives the app's shared helper screens under Robolectric: barcode scanning through
 * ScanningActivity, serial number entry for a received line, serial choice for an issued line, the
 * new-location dialog and the new-contractor form. Each test starts from the main menu, moves
 * through the real fragments by typing, clicking or handing a scan result back to the activity,
 * and then checks both the screen and the rows written to the database. The private helpers build
 * the longer paths. openSerialEntry and receiveSerialItem put a serial item onto the seeded
 * receipt PZ/0001/2024, and openSerialChooser receives serials that way before opening the chooser
 * on an issue it inserts. Because the database and the app's singletons outlive a test, the serial
 * tests use distinct barcodes and document numbers, and the @After hook lets pending work finish.
 */
package com.telbenor.lomag.lomagweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddSerialNumbersFragment;
import com.telbenor.lomag.lomagweb.fragments.ChooseOneSerialNumberFragment;
import com.telbenor.lomag.lomagweb.fragments.ChooseSerialNumbersFragment;
import com.telbenor.lomag.lomagweb.fragments.DocumentsPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NewAccountFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.NewLocationDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseActualPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning, serial numbers in and out, a new location, a new contractor. */
public class SharedHelpersTest extends AppTestBase {

    /**
     * EAN-13 code used both as a ready decode Result and as the input to render, so it has to stay
     * a code EAN13Writer accepts: 13 digits with a valid check digit.
     */
    private static final String EAN = "5901234123457";

    /**
     * In the default manual mode the first decode is ignored until the Scan button is pressed, and
     * only the second decode finishes the scanner. Its result intent is then fed back to the stock
     * screen, which puts the code into its search field.
     */
    @Test
    public void scannedCodeGoesBackToTheFieldThatAskedForIt() throws Exception {
        // scanFromStockScreen already asserts the target class, the request code and the formats,
        // so a change to the request fails there first.
        ShadowActivity.IntentForResult request = scanFromStockScreen();
        ScanningActivity scanner = Robolectric.buildActivity(ScanningActivity.class, request.intent).setup().get();
        // A Result with no raw bytes or points is enough for handleDecode, and the bitmap argument
        // is null as well.
        scanner.handleDecode(new Result(EAN, null, null, BarcodeFormat.EAN_13), null);
        assertFalse("manual mode waits for Start", scanner.isFinishing());
        startButton(scanner).performClick();
        scanner.handleDecode(new Result(EAN, null, null, BarcodeFormat.EAN_13), null);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Robolectric does not route the result by itself, so receiveResult hands the scanner's
        // result intent to the stock screen under the original request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals(EAN, ((TextView) view(R.id.editTextSearch)).getText().toString());
    }

    /**
     * The auto-scan menu item is stored in DefaultDataMemory and hides the Scan button. decode
     * then reads a real rendered bitmap and finishes the scanner at once, with the code under
     * BARCODE_TAG.
     */
    @Test
    public void autoModeReadsARenderedBarcodeAtOnce() throws Exception {
        ShadowActivity.IntentForResult request = scanFromStockScreen();
        ScanningActivity scanner = Robolectric.buildActivity(ScanningActivity.class, request.intent).setup().get();
        shadowOf(scanner).clickMenuItem(R.id.action_auto_scan);
        assertTrue(new DefaultDataMemory(scanner).isAutoScanMode());
        assertEquals(View.GONE, startButton(scanner).getVisibility());
        // render draws a real EAN-13 image, so this step exercises the decoding itself and not
        // only the handling of a ready Result.
        scanner.decode(render(EAN));
        assertTrue(scanner.isFinishing());
        assertEquals(EAN, shadowOf(scanner).getResultIntent().getStringExtra(ScanningActivity.BARCODE_TAG));
    }

    @Test
    public void scannerOptionsCycleOrientationAndStoreTheTorch() throws Exception {
        // The device is given a camera flash before the scanner starts, because the torch option
        // is used below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ScanningActivity scanner = Robolectric.buildActivity(ScanningActivity.class, new Intent()).setup().get();
        // The orientation starts as SCREEN_ORIENTATION_USER, and each click of the orientation
        // item moves it on: user, then portrait, then landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, scanner.getRequestedOrientation());
        shadowOf(scanner).clickMenuItem(R.id.action_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.getRequestedOrientation());
        shadowOf(scanner).clickMenuItem(R.id.action_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, scanner.getRequestedOrientation());
        shadowOf(scanner).clickMenuItem(R.id.action_flash);
        assertTrue(new DefaultDataMemory(scanner).isflashOn());
        // Both values are read back through a new DefaultDataMemory, so they must be stored
        // settings and not just fields of the scanner activity.
        assertEquals(2, new DefaultDataMemory(scanner).getOrientationMode());
    }

    /**
     * Opens the dialog from a line of the seeded receipt and saves code C7. The line screen's
     * location field should then show C7, and the row should hold its description under IDMagazynu
     * 1.
     */
    @Test
    public void newLocationIsAddedAndSelected() throws Exception {
        NewLocationDialogFragment dialog = openNewLocationDialog();
        ((TextView) dialog.getView().findViewById(R.id.editTextLocationCode)).setText("C7");
        ((TextView) dialog.getView().findViewById(R.id.editTextLocationDescription)).setText("Regał C");
        dialog.getView().findViewById(R.id.buttonSave).performClick();
        // The field is compared after trim, so any padding around the shown code does not matter.
        waitFor("location selected", () -> "C7".equals(((TextView) view(R.id.spinnerWarehouseLocation)).getText().toString().trim()));
        assertEquals("Regał C", queryOne("SELECT LocationName FROM WarehouseLocations WHERE LocationCode = 'C7' AND IDMagazynu = 1"));
    }

    /**
     * An empty code and a code that matches an existing one regardless of case and spaces (" b1 "
     * against B1) each show an error inside the dialog and keep it open.
     */
    @Test
    public void emptyOrExistingLocationCodeIsRefused() throws Exception {
        NewLocationDialogFragment dialog = openNewLocationDialog();
        TextView error = dialog.getView().findViewById(R.id.textViewEmptyLocationError);
        ((TextView) dialog.getView().findViewById(R.id.editTextLocationCode)).setText("");
        dialog.getView().findViewById(R.id.buttonSave).performClick();
        assertEquals(activity.getString(R.string.empty_location_code), error.getText().toString());
        ((TextView) dialog.getView().findViewById(R.id.editTextLocationCode)).setText(" b1 ");
        dialog.getView().findViewById(R.id.buttonSave).performClick();
        assertEquals(activity.getString(R.string.location_exists), error.getText().toString());
        assertTrue(dialog.isAdded());
        // UPPER makes the count include B1 in any letter case, so a second copy saved in another
        // case would push it above 1.
        assertEquals(1, ((Number) queryOne("SELECT COUNT(*) FROM WarehouseLocations WHERE UPPER(LocationCode) = 'B1'")).intValue());
        // recreated by the system (a rotation), the dialog closes over the line screen
        activity = controller.recreate().get();
        // The dialog is looked up by its class-name tag, and null means it was dismissed rather
        // than restored after recreation.
        waitFor("dialog closed", () -> activity.getSupportFragmentManager().findFragmentByTag(NewLocationDialogFragment.class.getName()) == null);
        // The screen left underneath is the line screen the dialog was opened from.
        assertTrue(current() instanceof AddDocumentElementFragment);
    }

    /**
     * Adds a contractor from the receive header and expects to return to NewDocumentFragment with
     * the contact field filled. The new row should have Dostawca set to 1.
     */
    @Test
    public void newContractorIsAddedAndPutIntoTheContactField() throws Exception {
        openNewAccount();
        type(R.id.newAccountName, "Nowy Dostawca");
        type(R.id.tin, "9990000001");
        click(R.id.save);
        waitForFragment(NewDocumentFragment.class);
        waitFor("contact field", () -> "Nowy Dostawca".equals(((TextView) view(R.id.autoCompleteTextViewContactPerson)).getText().toString()));
        assertEquals(1, ((Number) queryOne("SELECT Dostawca FROM Kontrahent WHERE Nazwa = 'Nowy Dostawca' AND NIP = '9990000001'")).intValue());
    }

    /**
     * Recreating the activity while the new-account form is showing ends on the document header,
     * not on a restored form.
     */
    @Test
    public void newAccountScreenRecreatedBySystemClosesOverTheHeader() throws Exception {
        openNewAccount();
        activity = controller.recreate().get();
        waitForFragment(NewDocumentFragment.class);
    }

    /**
     * Saving with an empty name shows the inline error and no dialog. An existing name asks for
     * confirmation, and Negative keeps the form open. A new name with an existing TIN asks again,
     * and Positive saves a second contractor with that TIN, which makes the count 2.
     */
    @Test
    public void duplicateNameOrTinAsksForConfirmation() throws Exception {
        openNewAccount();
        click(R.id.save);
        assertEquals(View.VISIBLE, view(R.id.nameCannotBeEmpty).getVisibility());
        type(R.id.newAccountName, "Hurtownia Testowa");
        click(R.id.save);
        AlertDialog question = waitForDialog(activity.getString(R.string.new_account_account_exist, "Hurtownia Testowa"));
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal and its callback run before the form's
        // visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.widgetsContainer).getVisibility());
        type(R.id.newAccountName, "Inna Hurtownia");
        type(R.id.tin, "6760000002");
        click(R.id.save);
        question = waitForDialog(activity.getString(R.string.new_account_tin_exist, "6760000002"));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForFragment(NewDocumentFragment.class);
        assertEquals(2, ((Number) queryOne("SELECT COUNT(*) FROM Kontrahent WHERE NIP = '6760000002'")).intValue());
    }

    /**
     * The join ties both serials to one line of document 1 for this barcode's item, and that line
     * must have quantity 2, one unit per serial.
     */
    @Test
    public void serialNumbersAreEnteredForAReceivedLine() throws Exception {
        receiveSerialItem("5900000000028", "SN-A1", "SN-A2");
        assertEquals(2, ((Number) queryOne("SELECT COUNT(*) FROM SerialNumbers s JOIN ElementRuchuMagazynowego e"
                + " ON e.IDElementuRuchuMagazynowego = s.IDElementuRuchuMagazynowego JOIN Towar t ON t.IDTowaru = e.IDTowaru"
                + " WHERE t.KodKreskowy = '5900000000028' AND s.Number IN ('SN-A1', 'SN-A2') AND e.IDRuchuMagazynowego = 1 AND e.Ilosc = 2")).intValue());
    }

    /**
     * Seeds an older serial item whose SN-ZAJETY already sits on a line of document 1, then opens
     * serial entry for a new item with quantity 2.
     */
    @Test
    public void serialInUseOrTypedTwiceIsRefused() throws Exception {
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, UseSerialNumbers) VALUES ('Stary seryjny', '5900000000035', 1, 1, 1)");
        exec("INSERT INTO ElementRuchuMagazynowego (IDRuchuMagazynowego, IDTowaru, Ilosc, CenaJednostkowa, Uzytkownik)"
                + " VALUES (1, (SELECT MAX(IDTowaru) FROM Towar), 1, 5, 1)");
        exec("INSERT INTO SerialNumbers (IDElementuRuchuMagazynowego, Number) VALUES ((SELECT MAX(IDElementuRuchuMagazynowego) FROM ElementRuchuMagazynowego), 'SN-ZAJETY')");
        openSerialEntry("5900000000042", 2);
        addSerial("sn-zajety ");
        // The serial_in_use message echoes the text as typed, trailing space included, yet the
        // stored SN-ZAJETY is still matched regardless of case and spaces.
        assertEquals(String.format(activity.getString(R.string.serial_in_use), "sn-zajety "), lastAlertMessage());
        addSerial("SN-B1");
        addSerial("SN-B1");
        // A serial already added to this form is refused with the same message as one stored in
        // the database.
        assertEquals(String.format(activity.getString(R.string.serial_in_use), "SN-B1"), lastAlertMessage());
        // At this point OK is disabled, with one accepted serial against a quantity of 2.
        assertFalse(activity.findViewById(R.id.relativeLayoutButtonOk).isEnabled());
        click(R.id.relativeLayoutButtonCancel);
        waitForFragment(AddDocumentElementFragment.class);
        // A count of 0 shows that cancelling drops the serials added in the form.
        assertEquals(0, count("SELECT COUNT(*) FROM SerialNumbers WHERE Number = 'SN-B1'"));
    }

    /**
     * Receives SN-C1 to SN-C3 and then issues two units. One serial is typed and one comes from a
     * scan, so afterwards only SN-C2 is left in SerialNumberStock.
     */
    @Test
    public void chosenSerialNumbersLeaveStockWithTheIssuedLine() throws Exception {
        openSerialChooser("5900000000059", "WZ/SERIE/1", "SN-C1", "SN-C2", "SN-C3");
        type(R.id.serialNumberText, "SN-C3");
        click(R.id.addSerialNumberButton);
        // The scan button starts an activity for a result, and the test answers it with the
        // "barcode" extra in the same way the scanner does.
        click(R.id.scanSerialNumberButton);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", "SN-C1"));
        // Save is enabled once two serials, matching the issued quantity of 2, are listed.
        assertTrue(view(R.id.saveSerialNumbersButton).isEnabled());
        click(R.id.saveSerialNumbersButton);
        waitFor("issued line saved", () -> issuedSerials("WZ/SERIE/1") == 2);
        assertEquals("SN-C2", queryOne("SELECT Number FROM SerialNumberStock WHERE Number LIKE 'SN-C%'"));
    }

    /**
     * SN-XX, which was never received, shows the does-not-exist error. SN-D2 entered twice shows
     * the already-on-list error, and with one serial listed Save stays disabled.
     */
    @Test
    public void unknownOrRepeatedSerialIsRefusedAndAutoChoiceFillsTheLine() throws Exception {
        openSerialChooser("5900000000066", "WZ/SERIE/2", "SN-D1", "SN-D2", "SN-D3");
        type(R.id.serialNumberText, "SN-XX");
        click(R.id.addSerialNumberButton);
        assertEquals(View.VISIBLE, view(R.id.serialNumberDoesNotExistError).getVisibility());
        type(R.id.serialNumberText, "SN-D2");
        click(R.id.addSerialNumberButton);
        type(R.id.serialNumberText, "SN-D2");
        click(R.id.addSerialNumberButton);
        assertEquals(View.VISIBLE, view(R.id.serialNumberIsOnListError).getVisibility());
        assertFalse(view(R.id.saveSerialNumbersButton).isEnabled());
        click(R.id.cancelSerialNumbersButton);
        waitForFragment(AddDocumentElementFragment.class);
        // The line screen still holds the item and quantity 2, so Add and exit goes straight back
        // to the chooser.
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(ChooseSerialNumbersFragment.class);
        // The automatic choice fills both units, leaving one of the three SN-D serials in stock.
        click(R.id.automaticallyChooseSerialNumbersButton);
        click(R.id.saveSerialNumbersButton);
        waitFor("issued line saved", () -> issuedSerials("WZ/SERIE/2") == 2);
        assertEquals(1, count("SELECT COUNT(*) FROM SerialNumberStock WHERE Number LIKE 'SN-D%'"));
    }

    /**
     * The single-serial picker is opened from the chooser, and recreating the activity there ends
     * on the line screen.
     */
    @Test
    public void chooserRecreatedBySystemClosesOverTheLineScreen() throws Exception {
        openSerialChooser("5900000000073", "WZ/SERIE/3", "SN-E1", "SN-E2");
        click(R.id.chooseSerialNumberButton);
        waitForFragment(ChooseOneSerialNumberFragment.class);
        activity = controller.recreate().get();
        waitForFragment(AddDocumentElementFragment.class);
    }

    // - - - helpers - - -

    /** Receives the serials through the app, then Documents → "+" on an issue → the item scanned → quantity 2 → the chooser. */
    private void openSerialChooser(String barcode, String issueNr, String... serials) throws Exception {
        // The issue header goes straight into RuchMagazynowy under issueNr, so the documents list
        // can offer it next to the seeded receipt.
        exec("INSERT INTO RuchMagazynowy (IDRodzajuRuchuMagazynowego, NrDokumentu, Data, Uwagi, IDMagazynu, IDKontrahenta, IDCompany,"
                + " IDUzytkownika, Utworzono, Zmodyfikowano, Operator) VALUES (2, '" + issueNr + "', '2025-01-01 10:00:00', '', 1, 2, 1, 1,"
                + " CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, -1)");
        // Receiving ends with the app back on the documents list, which the next line waits for.
        receiveSerialItem(barcode, serials);
        ListView list = (ListView) waitForFragment(DocumentsPreviewFragment.class).getView().findViewById(R.id.listViewDocumentItems);
        waitFor("issue listed", () -> rowOf(list, issueNr) >= 0);
        // The row is built through the adapter's getView and its addToDocument button is clicked
        // directly, rather than searched for among the list's children.
        list.getAdapter().getView(rowOf(list, issueNr), null, list).findViewById(R.id.addToDocument).performClick();
        waitForFragment(AddDocumentElementFragment.class);
        // Opening the line screen starts a scan request without any click, and the test answers
        // that pending request with the item's barcode.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", barcode));
        // Items are seeded as "Seryjny " + barcode, so this prefix shows that the scanned item was
        // found.
        waitFor("item found", () -> ((TextView) view(R.id.autoCompleteTextViewName)).getText().toString().startsWith("Seryjny"));
        settle();
        // Issue lines take their quantity in editTextIssueQuantity, while receipt lines use
        // editTextCount.
        type(R.id.editTextIssueQuantity, "2");
        click(R.id.relativeLayoutAddAndExit);
        waitForFragment(ChooseSerialNumbersFragment.class);
    }

    /**
     * Counts the serials stored on any quantity-2 line of the named issue, with the number bound
     * as a query parameter.
     */
    private static int issuedSerials(String issueNr) throws Exception {
        return count("SELECT COUNT(*) FROM SerialNumbers s JOIN ElementRuchuMagazynowego e ON e.IDElementuRuchuMagazynowego"
                + " = s.IDElementuRuchuMagazynowego JOIN RuchMagazynowy r ON r.IDRuchuMagazynowego = e.IDRuchuMagazynowego"
                + " WHERE r.NrDokumentu = ? AND e.Ilosc = 2", issueNr);
    }

    /** A procedure chain still running would deliver its result into the next test's app. */
    @After
    public void letProceduresFinish() throws Exception {
        // Only a test that started the activity has work that may still be pending.
        if (activity != null) settle();
    }

    /**
     * Linear search of the adapter: returns the index of the first Document with that name, or -1
     * when there is none, which the callers' conditions test for.
     */
    private static int rowOf(ListView list, String docName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Document && docName.equals(((Document) o).getDocName())) return i;
        }
        return -1;
    }

    /**
     * Reads the message of the most recent AlertDialog, which is where the serial entry form
     * reports a refused serial.
     */
    private static String lastAlertMessage() {
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Documents → "+" on the seeded receipt → scan a new serial item → quantity → serial numbers typed in → OK. */
    private void receiveSerialItem(String barcode, String... serials) throws Exception {
        // The quantity equals the number of serials, so the entry form can be completed and saved.
        openSerialEntry(barcode, serials.length);
        for (String serial : serials) addSerial(serial);
        click(R.id.relativeLayoutButtonOk);
        // Only the first serial is checked, as the sign that the line and its serials were stored.
        waitFor("line saved", () -> count("SELECT COUNT(*) FROM SerialNumbers WHERE Number = ?", serials[0]) == 1);
    }

    private void openSerialEntry(String barcode, int quantity) throws Exception {
        // Each call inserts a new Towar with UseSerialNumbers = 1, named "Seryjny " + barcode, so
        // callers pass a barcode not used before.
        exec("INSERT INTO Towar (Nazwa, KodKreskowy, IDJednostkiMiary, IDMagazynu, IDVatRate, CenaZakupu, CenaSprzedazy, UseSerialNumbers)"
                + " VALUES ('Seryjny " + barcode + "', '" + barcode + "', 1, 1, 1, 100, 150, 1)");
        toMainMenu();
        // Camera permission is granted before the line screen makes its scan request.
        grantCamera();
        click(R.id.relativeLayoutDocuments);
        waitForFragment(DocumentsPreviewFragment.class);
        ListView list = (ListView) view(R.id.listViewDocumentItems);
        // PZ/0001/2024 is the seeded receipt that every serial entry and the new-location dialog
        // add their line to.
        waitFor("receipt listed", () -> rowOf(list, "PZ/0001/2024") >= 0);
        list.getAdapter().getView(rowOf(list, "PZ/0001/2024"), null, list).findViewById(R.id.addToDocument).performClick();
        waitForFragment(AddDocumentElementFragment.class);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("barcode", barcode));
        waitFor("item found", () -> ((TextView) view(R.id.autoCompleteTextViewName)).getText().toString().startsWith("Seryjny"));
        type(R.id.editTextCount, String.valueOf(quantity));
        click(R.id.relativeLayoutAddAndExit);
        // A serial item with a quantity leads to AddSerialNumbersFragment instead of saving the
        // line directly.
        waitForFragment(AddSerialNumbersFragment.class);
    }

    private void addSerial(String serial) {
        type(R.id.editTextSerialNr, serial);
        click(R.id.relativeLayoutButtonAdd);
    }

    /**
     * Expects the query to return one numeric value, such as a COUNT(*).
     */
    private static int count(String sql, Object... args) throws Exception {
        return ((Number) queryOne(sql, args)).intValue();
    }

    /**
     * Opens the stock screen and taps its scan icon. It checks that the request targets
     * ScanningActivity with request code 302 and that SCAN_FORMATS includes EAN_13, then returns
     * the request for the caller to answer.
     */
    private ShadowActivity.IntentForResult scanFromStockScreen() throws Exception {
        toMainMenu();
        grantCamera();
        click(R.id.relativeLayoutActualState);
        waitForFragment(WarehouseActualPreviewFragment.class);
        click(R.id.imageViewScanIcon);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanningActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(302, request.requestCode);
        assertTrue(request.intent.getStringExtra("SCAN_FORMATS").contains("EAN_13"));
        return request;
    }

    private static View startButton(ScanningActivity scanner) {
        // The Start button is found by its label "Scan" anywhere in the scanner's window.
        return findByText(scanner.getWindow().getDecorView(), "Scan");
    }

    /**
     * Depth-first search that returns the first Button whose text equals text, or null.
     * contentEquals compares the CharSequence without converting it.
     */
    private static View findByText(View v, String text) {
        if (v instanceof android.widget.Button && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findByText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Bitmap render(String code) throws Exception {
        // The matrix is at least 400 by 120 pixels; the writer may widen it so the modules fill it
        // evenly.
        BitMatrix m = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 400, 120);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++)
            for (int y = 0; y < m.getHeight(); y++) b.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return b;
    }

    private NewLocationDialogFragment openNewLocationDialog() throws Exception {
        toMainMenu();
        click(R.id.relativeLayoutDocuments);
        waitForFragment(DocumentsPreviewFragment.class);
        ListView list = (ListView) view(R.id.listViewDocumentItems);
        waitFor("receipt listed", () -> rowOf(list, "PZ/0001/2024") >= 0);
        list.getAdapter().getView(rowOf(list, "PZ/0001/2024"), null, list).findViewById(R.id.addToDocument).performClick();
        waitForFragment(AddDocumentElementFragment.class);
        // The add-location icon becomes enabled only after the line screen has loaded its
        // locations.
        waitFor("locations loaded", () -> view(R.id.imageViewAddLocation).isEnabled());
        click(R.id.imageViewAddLocation);
        // The dialog is registered under its class name as the tag.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(NewLocationDialogFragment.class.getName());
        // A non-null view means the dialog's layout exists, so its fields can be filled.
        waitFor("dialog", () -> ((DialogFragment) f).getView() != null);
        return (NewLocationDialogFragment) f;
    }

    private void openNewAccount() throws Exception {
        toMainMenu();
        click(R.id.relativeLayoutReceive);
        waitForFragment(NewDocumentFragment.class);
        // The addAccount button is enabled only once the header has finished loading.
        waitFor("header ready", () -> view(R.id.addAccount).isEnabled());
        click(R.id.addAccount);
        waitForFragment(NewAccountFragment.class);
        waitFor("form shown", () -> view(R.id.widgetsContainer).getVisibility() == View.VISIBLE);
    }

    private AlertDialog waitForDialog(String message) throws Exception {
        // The step passes only when the latest dialog is a showing AlertDialog with exactly this
        // message; the message also serves as the wait's description.
        waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void grantCamera() {
        // Grants CAMERA to the whole application, so screens that scan start the scanner instead
        // of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
    }
}
