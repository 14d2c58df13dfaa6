/*
 * Runs the app's whole screen flow in one activity. It swaps fragments in a single container,
 * receives the callbacks of every fragment, and turns user actions into database procedures; these
 * run on AsyncTasks and report back through onProcedureExecuted, or through onConnectionFailed
 * when they fail. Start-up discovers hosts on the LAN and then connects. A successful connection
 * leads to a database version check, licence registration, permissions and warehouse choice before
 * the main menu appears. Barcode scans leave through startScanning with a request code and return
 * in onActivityResult, which sends the text to the fragment that asked for it. Most document state
 * lives in the SelectedWarehouseData and AndroidUserData singletons, which these methods read and
 * write between asynchronous steps, so the order of calls in each chain matters.
 */
package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.connect.ConnectingAsyncTask;
import com.telbenor.lomag.lomagweb.db.connect.ConnectionListener;
import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;
import com.telbenor.lomag.lomagweb.db.enums.ConnectionResultEnum;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddLicenceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddLocationProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveCorrectionElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveCorrectionElementsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveInventoryElementProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddSaveInventoryElementsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.AddStockItemProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.DocumentTypeProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.add.RefreashLicenceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.delete.DeleteDocumentProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.delete.DeleteLicenceProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.delete.RemoveSelectedItemsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.edit.EditWarehouseItemProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDBVersionProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentElementIdFromItemProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentNrFormatProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetDocumentTypesIdsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemByLocationProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemDeliveryProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetItemsTotalCount;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLicenseKeyProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationSupportProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetLocationsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetMatchingDocNrProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetPermissionsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSerialSupportProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetSeriesSupportProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetUsersProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseIdsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetWarehouseItemPhotoProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.GetResultInterface;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.ActiveLicence;
import com.telbenor.lomag.lomagweb.db.toobjects.ConnectionData;
import com.telbenor.lomag.lomagweb.db.toobjects.ContactPerson;
import com.telbenor.lomag.lomagweb.db.toobjects.Document;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentElement;
import com.telbenor.lomag.lomagweb.db.toobjects.DocumentType;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceData;
import com.telbenor.lomag.lomagweb.db.toobjects.InvoiceLines;
import com.telbenor.lomag.lomagweb.db.toobjects.LicenseKey;
import com.telbenor.lomag.lomagweb.db.toobjects.Location;
import com.telbenor.lomag.lomagweb.db.toobjects.MeasureUnit;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderData;
import com.telbenor.lomag.lomagweb.db.toobjects.OrderLines;
import com.telbenor.lomag.lomagweb.db.toobjects.RentalDocuments;
import com.telbenor.lomag.lomagweb.db.toobjects.SerialNumber;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItemGroups;
import com.telbenor.lomag.lomagweb.db.toobjects.User;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddDocumentElementMultiLocationFragment;
import com.telbenor.lomag.lomagweb.fragments.AddInterbranchTransferElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddInterbranchTransferSerialNrElementFragment;
import com.telbenor.lomag.lomagweb.fragments.AddItemFragment;
import com.telbenor.lomag.lomagweb.fragments.AddSerialNrDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.AddSerialNumbersFragment;
import com.telbenor.lomag.lomagweb.fragments.AvailableSerialsFragment;
import com.telbenor.lomag.lomagweb.fragments.CorrectionInvoiceLineListFragment;
import com.telbenor.lomag.lomagweb.fragments.CorrectionInvoiceListFragment;
import com.telbenor.lomag.lomagweb.fragments.DocumentsPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.HostListFragment;
import com.telbenor.lomag.lomagweb.fragments.InterbranchTransferNewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.InventorySummaryFragment;
import com.telbenor.lomag.lomagweb.fragments.LoginFragment;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.NetworkSettingsFragment;
import com.telbenor.lomag.lomagweb.fragments.NewDocumentFragment;
import com.telbenor.lomag.lomagweb.fragments.NewInvoiceArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewInvoiceFragment;
import com.telbenor.lomag.lomagweb.fragments.NewLocationDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.NewOrderArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewOrderFragment;
import com.telbenor.lomag.lomagweb.fragments.NewRentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewRentalFragment;
import com.telbenor.lomag.lomagweb.fragments.NewReturn_RentalArticlesFragment;
import com.telbenor.lomag.lomagweb.fragments.NewReturn_RentalFragment;
import com.telbenor.lomag.lomagweb.fragments.NewUnitDialogFragment;
import com.telbenor.lomag.lomagweb.fragments.SettingsFragment;
import com.telbenor.lomag.lomagweb.fragments.StartUpScreenFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseActualPreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseItemsNotOnInvFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseItemsToRemoveFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehousePreviewFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;
import com.telbenor.lomag.lomagweb.fragments.WaresForDocumentPreviewFragment;
import com.telbenor.lomag.lomagweb.network_discovery.DiscoveryAsyncTask;
import com.telbenor.lomag.lomagweb.network_discovery.HostBean;
import com.telbenor.lomag.lomagweb.network_discovery.NetInfo;
import com.telbenor.lomag.lomagweb.utils.BeepManager;
import com.telbenor.lomag.lomagweb.utils.CodeFormatsGenerator;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;
import com.telbenor.lomag.lomagweb.utils.DeleteFiles;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;
import com.telbenor.lomag.lomagweb.utils.DocumentNrCounting;
import com.telbenor.lomag.lomagweb.utils.NetworkUtils;
import com.telbenor.lomag.lomagweb.utils.OnKeyDownListener;
import com.telbenor.lomag.lomagweb.utils.ProceduresRecycleBin;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the listener interface of each fragment and task that calls back into it. Each
 * fragment therefore reaches the activity through its own narrow interface, while this one class
 * holds references to the live fragment instances that later scan results and procedure results
 * must reach.
 */
public class MainActivity extends AppCompatActivity implements
        StartUpScreenFragment.StartUpScreenFragmentListener,
        NetworkSettingsFragment.NetworkSettingsFragmentListener,
        WarehouseSelectionFragment.WarehouseSelectionFragmentListener,
        MainMenuFragment.MainMenuFragmentListener,
        ProcedureExecutionAsyncTask.ProcedureExecutionListener,
        WarehousePreviewFragment.ActualStockFragmentListener,
        NewUnitDialogFragment.NewUnitDialogFragmentListener,
        WarehouseActualPreviewFragment.ActualStockFragmentListener,
        DocumentsPreviewFragment.DocumentsFragmentListener,
        WarehouseItemsToRemoveFragment.WarehouseItemsToRemoveFragmentListener,
        AddDocumentElementFragment.AddDocumentElementFragmentListener,
        AddDocumentElementMultiLocationFragment.AddDocumentElementMultiLocationFragmentListener,
        WarehouseItemsNotOnInvFragment.WarehouseItemsNotOnInventoryFragmentListener,
        InventorySummaryFragment.InventorySummaryFragmentListener,
        ConnectionListener,
        GetResultInterface,
        AddSerialNumbersFragment.AddSerialFragmentListener,
        AvailableSerialsFragment.AvailableSerialsFragmentListener,
        NewLocationDialogFragment.NewLocationDialogFragmentListener,
        HostListFragment.HostListFragmentFragmentListener,
        LoginFragment.LoginFragmentListener,
        NewDocumentFragment.NewDocumentFragmentListener,
        NewInvoiceFragment.NewInvoiceFragmentListener,
        NewOrderFragment.NewOrderFragmentListener,
        NewOrderArticlesFragment.NewOrderArticlesFragmentListener,
        NewInvoiceArticlesFragment.NewInvoiceArticlesFragmentListener,
        AddInterbranchTransferElementFragment.AddInterbranchTransferElementFragmentListener,
        AddInterbranchTransferSerialNrElementFragment.AddInterbranchTransferSerialNrElementFragmentListener,
        CorrectionInvoiceListFragment.CorrectionInvoiceListListener,
        NewRentalFragment.NewRentalFragmentListener, NewRentalArticlesFragment.NewRentalArticlesFragmentListener,
        NewReturn_RentalArticlesFragment.NewReturn_RentalArticlesFragmentListener,
        NewReturn_RentalFragment.NewReturn_RentalFragmentListener,
        WaresForDocumentPreviewFragment.WaresForDocumentPreviewFragmentListener {

    // Request codes for runtime permission requests answered in onRequestPermissionsResult. A
    // granted camera request relaunches the scanner with the stored scan code, and a grant under
    // the second code starts the photo capture.
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_EXTERNAL = 5;
    // Request code for the camera app started by startTakingPhoto. onActivityResult checks it
    // before it reads any barcode extra, because the photo result carries no barcode.
    static final int REQUEST_IMAGE_CAPTURE = 7;

    static DiscoveryAsyncTask asyncTask; // server discovery task
    private static ArrayList<HostBean> hosts = new ArrayList<>(); // list of recently discovered servers
    // Static, so host discovery runs only in the first onCreate of the process and not again when
    // the activity is recreated, for example after a rotation.
    private static boolean first_time = true;
    private List<LicenseKey> licenseKeyList;
    // Static, so a recreated activity can show the progress bar again in onCreate while a
    // connection started before the recreation is still running. onStartConnecting sets it and
    // onFinishConnecting clears it.
    private static boolean isConnecting;
    private static boolean waitForConnection = false; // set if user clicked "connect" before the host search has finished
    // Raised only by the quit menu item. onDeleteLicenceProcedureExecuted finishes and exits the
    // process only while it is true, so a licence deleted on other paths, such as the login screen
    // or onStop, does not close the app.
    private static boolean shouldColse;
    // Set when the host list fragment reports its creation. While that fragment is added, addHost
    // and finishHostSearch feed it directly; otherwise new hosts go into the static hosts list.
    private HostListFragment hostListFragment;
    private FragmentManager fragmentManager;
    private BeepManager beepManager;
    private WarehouseActualPreviewFragment warehouseActualPreviewFragment;
    private WarehouseItemsToRemoveFragment itemsToRemoveFragment;
    private ConnectionData connectionData;
    // The last list delivered by GetLocationsProcedure. onAddNewLocationButtonClicked passes it to
    // the new-location dialog, so the dialog sees the locations already loaded for the warehouse.
    private List<Location> selectedWarehouseLocations = new ArrayList<>();
    private ProgressBar progressBar;
    // Created lazily on the first failed procedure and then kept for the life of the activity, so
    // later failures join the same recycle dialog instead of opening new ones.
    private ProceduresRecycleBin proceduresRecycleBin;
    // Holds a warehouse list whose selection screen had to wait because state was already saved;
    // onResumeFragments shows it once fragments resume.
    ArrayList<Warehouse> warehouseList;
    // Read in onCreateOptionsMenu. When true, every item of the inflated menu is hidden, but the
    // items at positions 1 and 2 always end up following their own flags.
    private boolean hideMenu = true;
    // True from onPause until onResumeFragments. While it is set, showWarehouseSelectionFragment
    // parks its list and raises mPendingShowWarehouseListDialog instead of changing the screen.
    boolean mIsStateAlreadySaved = false;
    boolean mPendingShowWarehouseListDialog = false;
    private NetworkSettingsFragment networkSettingsFragment;
    private LoginFragment loginFragment;
    private StartUpScreenFragment startUpScreenFragment;
    private DocumentsPreviewFragment documentsPreviewFragment;
    private AddDocumentElementFragment addDocumentElementFragment;
    private AddDocumentElementMultiLocationFragment addDocumentElementMultiLocationFragment;
    private AddInterbranchTransferElementFragment addInterbranchTransferElementFragment;
    private AddInterbranchTransferSerialNrElementFragment addInterbranchTransferSerialNrElementFragment;
    private AddSerialNrDialogFragment addSerialNrDialogFragment2;
    private AddSerialNumbersFragment newAddSerialNrFragment;
    private NewOrderArticlesFragment newOrderArticlesFragment;
    private NewInvoiceArticlesFragment newInvoiceArticlesFragment;
    private NewRentalArticlesFragment newRentalArticlesFragment;
    private NewReturn_RentalArticlesFragment newReturn_rentalArticlesFragment;
    private NewReturn_RentalFragment newReturn_rentalFragment;
    // Network info of the device, rebuilt by each startSearchingHosts. setInfo derives the scan
    // range from its ip and cidr fields.
    protected NetInfo net = null;
    // The device address and the first and last addresses to scan, stored as numbers in long
    // fields; see setInfo for a worked range. They stay 0 until setInfo runs.
    private long network_ip = 0;
    private long network_start = 0;
    private long network_end = 0;
    // Menu flags set through setRefreashVisibility and setNetwork_ConnectionVisibility. They take
    // effect the next time onCreateOptionsMenu runs.
    private boolean network_connection_Visible = false;
    private boolean refreashVisible = false;

    // Set when the user opens network settings from the menu while loginFragment is still unset.
    // onGetUsersProcedureExecuted then skips opening the login screen for several users.
    private boolean is_network_connection = false;
    // Guards showNoItemWithBarcodeDialog, so repeated scans of unknown codes open one dialog at a
    // time. Every button, cancel and dismiss path of both dialogs clears it again.
    private boolean isShowingNoBarcodeDialog = false;

    // Shared Gson used to turn invoice, order and rental data into JSON strings that go into
    // fragment argument bundles.
    private Gson gson = new Gson();



    // Lets the add-item fragment register itself. The reference is then used for photo results,
    // for scan codes 300 and 314, and for units created in the unit dialog.
    public void setAddItemFragment(AddItemFragment addItemFragment) {
        this.addItemFragment = addItemFragment;
    }

    private AddItemFragment addItemFragment;

    // Runs when fragments resume and transactions are allowed again. A warehouse list parked while
    // state was saved is shown here, and the pending flag is cleared first so the list is shown
    // only once.
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mIsStateAlreadySaved = false;

        if (mPendingShowWarehouseListDialog) {
            mPendingShowWarehouseListDialog = false;
            showWarehouseSelectionFragment(warehouseList);
        }
    }

    // Marks state as saved from onPause on, which is earlier than onSaveInstanceState. Any
    // warehouse selection requested after pausing is therefore deferred instead of committed.
    @Override
    protected void onPause() {
        super.onPause();
        mIsStateAlreadySaved = true;
    }

    // Gets the user's answers to the requests made by startScanning, set_All_Permission,
    // set_READ_WRITE_Permission and the photo request. Each case acts only on a grant; a denial
    // leaves everything unchanged.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The scanner starts with the request code that startScanning stored in
                    // SelectedWarehouseData before it asked, so onActivityResult routes the
                    // barcode as if there had been no permission prompt.
                    Intent intent = new Intent(this, ScanningActivity.class);
                    intent.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(this));  // Pass scan formats to be used
                    startActivityForResult(intent, SelectedWarehouseData.getInstance().getCode());

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA_EXTERNAL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked, so the capture starts as soon as the first
                    // permission of this request is granted.
                    startTakingPhoto();
                }
                return;
            }

            // This request code comes from set_All_Permission. The map is seeded with
            // PackageManager.PERMISSION_GRANTED. A permission that was already granted, and so
            // left out of the request, therefore still counts as granted. The app folder is
            // created only when all three end up granted; CAMERA is requested with this code but
            // not checked here.
            case Constants_Data.REQUEST_CODE_ASK_All_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.VIBRATE, PackageManager.PERMISSION_GRANTED);

                // Each answered permission overwrites its seeded value. For example, WRITE granted
                // and READ denied leaves READ at denied, and the folder is not made.
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // The folder is placed at the root of external storage under the
                        // app_folder_name string. mkdir does nothing when the folder exists and
                        // creates only the last path level.
                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root, getResources().getString(R.string.app_folder_name));
                        myDir.mkdir();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;

            // Same rule as above, for the two storage permissions that
            // set_READ_WRITE_Permission requests with this code.
            case Constants_Data.REQUEST_CODE_ASK_Storage_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                    try {
                        String root = Environment.getExternalStorageDirectory().toString();
                        File myDir = new File(root, getResources().getString(R.string.app_folder_name));
                        myDir.mkdir();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            break;
        }
    }

    // Pops the top entry of the support fragment manager. Only if that throws does it fall back to
    // the framework manager, which holds the settings fragment. A pop is queued rather than run at
    // once, so the stack changes after the calling method returns.
    public void popBackStack() {
        try {
            getSupportFragmentManager().popBackStack();
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "MainActivity - getSupport popBackStack " + ex.toString());
            try {
                getFragmentManager().popBackStack();
            } catch (Exception ex2) {
                Log.e(LomagApplication.APP_TAG, "MainActivity - getFragment popBackStack " + ex2.toString());
            }
        }
    }

    // This callback and the three that follow store the fragment that has just created itself, so
    // later scan results and procedure results reach the instance that is on screen.
    @Override
    public void onAddDocumentElementFragmentCreated(AddDocumentElementFragment addElementFragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddDocumentElementFragmentCreated");
        this.addDocumentElementFragment = addElementFragment;
    }

    @Override
    public void onAddInterbranchTransferElementFragmentCreated(AddInterbranchTransferElementFragment addInterbranchTransferElementFragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddInterbranchTransferElementFragmentCreated");
        this.addInterbranchTransferElementFragment = addInterbranchTransferElementFragment;
    }

    @Override
    public void onAddInterbranchTransferSerialNrElementFragmentCreated(AddInterbranchTransferSerialNrElementFragment addElementFragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddInterbranchTransferSerialNrElementFragmentCreated");
        this.addInterbranchTransferSerialNrElementFragment = addElementFragment;
    }

    @Override
    public void onAddDocumentElementMultiLocationFragmentCreated(AddDocumentElementMultiLocationFragment addElementMultiFragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddDocumentElementMultiLocationFragmentCreated");
        this.addDocumentElementMultiLocationFragment = addElementMultiFragment;
    }


    // Returns the user to document entry after a new item was created or an inventory element was
    // saved. It pops the top screen first, then either opens a new document screen or, for type 2
    // with picking mode 4, opens the element form with the added item.
    private void startAddingNewItem(StockItem item_added) {

        popBackStack();
        // Multi-location mode and type 27 both lead to a fresh change-location document, whatever
        // the current type is. modeAdditional 6 is set before that screen is created.
        if (SelectedWarehouseData.getInstance().getMode() == SelectedWarehouseData.MODE_MULTI_LOCALIZATION || SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 27) {

            SelectedWarehouseData.getInstance().setModeAdditional(6);
            DocumentType type = new DocumentType();
            type.makeChangeLocation();
            showNewDocumentFragment(type);

        } else {
            int int_IDBranzy = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
            int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();

            // True only for type 2 with picking mode 4. For example, type 2 with mode 0 opens a
            // new document of type 2, while type 2 with mode 4 returns to the element form with
            // item_added.
            boolean bool_SellOrder = (int_IDBranzy == 2 && modePicking == 4) ? true : false;
            if (!bool_SellOrder) {

                SelectedWarehouseData.getInstance().setModeAdditional(6);
                SelectedWarehouseData.getInstance().setModeAdditionalMulti(0);
                showNewDocumentFragment(SelectedWarehouseData.getInstance().getCurrentDocType());
            } else {


                showAddDocumentElementFragment(item_added);
            }

            // Scanning restarts with code 301 unless the user chose manual scanning or an item
            // added to inventory is still held in SelectedWarehouseData. onActivityResult hands
            // that barcode to the add-element fragment.
            if (!SettingsFragment.isManualScanMode(this) && SelectedWarehouseData.getInstance().getItemAddedToInv() == null) {
                startScanning(301);
            }

        }
    }

    // Starts, on the thread pool, the lookup of the number format for a document type; the
    // SettingsObject comes back in onGetDocumentNrFormatProcedure. Only ids 1, 2, 5 and 6 have
    // their own setting name; any other id is logged and uses the name of id 1.
    private void startGetDocNrFormatProcedure(DocumentType documentType) {
        GetDocumentNrFormatProcedure procedure;
        if (documentType.getId() == 1) {
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        } else if (documentType.getId() == 2) {
            procedure = new GetDocumentNrFormatProcedure("Sprzedaz");
        } else if (documentType.getId() == 5) {
            procedure = new GetDocumentNrFormatProcedure("Remanent");
        } else if (documentType.getId() == 6) {
            procedure = new GetDocumentNrFormatProcedure("Korekta");
        } else {
            Log.e(LomagApplication.APP_TAG, "MainActivity - startGetDocNrFormatProcedure -unknown doc type");
            procedure = new GetDocumentNrFormatProcedure("Dostawa");
        }
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    // Number pattern of the correction being created. onGetDocumentNrFormatProcedure sets it and
    // onGetMatchingDocumentNrProcedure reads it later, so it carries state between two
    // asynchronous steps.
    private static String pattern;

    // Decides whether a new document element needs serial numbers before it is saved. Otherwise it
    // hands the element straight to DocElementAdded, with the serials already chosen or with none.
    // A null element, or one with no item outside a storage transfer, means the user is leaving
    // rather than adding.
    private void checkForSerials(final DocumentElement element, final boolean finish) {


        // The type id and multi mode read as 0 for a null element, so the checks below can run
        // without touching it.
        final int int_IDBranzy = (element == null) ? 0 : element.getDocument().getDocumentType().getId();
        final int modeAdditional = (element == null) ? 0 : element.getModeMulti();

        // A storage transfer is type 27 with multi mode 3. Such an element may lack an item and
        // still goes on to be saved.
        boolean bool_StorageTransfers = (int_IDBranzy == 27 && modeAdditional == 3) ? true : false;


        // On leave with finish set on a type 5 document, the inventory exit check runs; in every
        // other case the top screen is popped.
        if (element == null || (element.getItem() == null && bool_StorageTransfers == false)) {
            if (finish && SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 5) {
                onExitInventory();
            } else {
                popBackStack();
            }
            return;
        }

        if (element.getItem() != null) {
            Log.e(LomagApplication.APP_TAG, "checkForSerials - valid: " + element.getItem().getName());

        }

        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();
        Log.e(LomagApplication.APP_TAG, "checkForSerials - documentId: " + int_IDBranzy);
        boolean bool_isGoodsTransfer = (int_IDBranzy == 27 && modeAdditional == 3) ? true : false;


        // Storage transfers skip serial handling and are saved with no serials.
        if (bool_isGoodsTransfer) {

            DocElementAdded(element, finish, null);
        } else if (element != null && SelectedWarehouseData.getInstance().isSupportSerials() && ((
                SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(element.getItem().getId()) ||
                !SelectedWarehouseData.getInstance().getItemsWithSerialsIds().contains(element.getItem().getId()) && element.getCount() == Math.floor(element.getCount())))) {


            // Reached only when the warehouse supports serials and the item is either listed among
            // items with serials or has a whole count, such as 3.0 but not 2.5. Serial entry then
            // opens only for types other than 2, 5, 7, 10 and 27 whose item is flagged for
            // serials, asking for ceil(count) numbers, for example 3 for a count of 3.0.
            if (!(int_IDBranzy == 5) && !(int_IDBranzy == 2 && modePicking == 4) &&
                    !(int_IDBranzy == 2) &&
                    !(int_IDBranzy == 10) &&
                    !(int_IDBranzy == 7) &&
                    !(int_IDBranzy == 27) &&
                    element.getItem().isSerialNumber()) {
                // The element and the finish flag go into SelectedWarehouseData, so
                // showSerialsNotMatchDialog can reopen serial entry if the saved serials are
                // rejected.
                SelectedWarehouseData.getInstance().setCurrentDocElement(element);
                SelectedWarehouseData.getInstance().setFinish(finish);
                showAddSerialNrFragment((int) Math.ceil(element.getCount()), element, finish, "");
            } else {
                DocElementAdded(element, finish, element.getChosenSerialNumbers());
            }
        } else {
            // Without serial support, or for a fractional count of an item not listed with
            // serials, the element is saved with no serials.
            DocElementAdded(element, finish, null);
        }
    }

    // Next passes finish as false. On an inventory this means startAddingNewItem follows the save
    // instead of the inventory exit check.
    @Override
    public void onAddDocElementNextClicked(DocumentElement element) {
        checkForSerials(element, false);
    }

    // When the user leaves without adding anything to an empty document that is not an inventory,
    // the empty document is deleted before the exit path in checkForSerials runs. Inventory
    // documents are kept.
    @Override
    public void onAddDocElementAndExitClicked(DocumentElement element) {
        Log.e(LomagApplication.APP_TAG, "onAddDocElementAndExitClicked - start");
        if (element == null && SelectedWarehouseData.getInstance().isCurrentDocumentEmpty() && SelectedWarehouseData.getInstance().getCurrentDocType().getId() != 5) {
            startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
        }
        Log.e(LomagApplication.APP_TAG, "checkForSerials - start");
        checkForSerials(element, true);
    }

    // Deletes a document picked on the documents list. When the finished procedure reports
    // isMMExists, onProcedureExecuted shows a deletion-failure toast.
    @Override
    public void onDeleteClicked(Document document) {
        if (document != null) {
            executeProcedure(new DeleteDocumentProcedure(document));
        }
    }

    // Creates 10000 sample stock items named doc0 to doc9999 with barcodes code0 to code9999
    // through DBConnectionClass.addStockItem, and logs progress every 100 items.
    private void addTestItems() {
        for (int i = 0; i < 10000; i++) {

            StockItem item = new StockItem();
            item.setName("doc" + i);
            item.setStock(SelectedWarehouseData.getInstance().getSelectedWarehouse());
            item.setBarcode("code" + i);
            item.setRemarks("test" + i);
            MeasureUnit meassureUnit = new MeasureUnit();
            meassureUnit.setName("test");
            item.setMeassureUnit(meassureUnit);
            item.setBuyPrice(1.0);
            item.setSellPrice(0.5);
            item.setDefaultMargin(0.0);
            item.setMinimalState(0.0);
            item.setMaximalState(100.0);
            item.setService(true);
            item.setPackageId(0L);
            DBConnectionClass.addStockItem(this, item, this);
            if (i % 100 == 0) {
                Log.i(LomagApplication.APP_TAG, "adding items " + i + "...");
            }
        }
    }

    // Connection failures reported by fragments go to the same recycle dialog as failures of the
    // activity's own procedures.
    @Override
    public void onGetUnitConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        onConnectionFailed(procedure, executionListener, ex);
    }

    // Runs when the user ends an inventory. It compares the warehouse items loaded by id with the
    // items already counted. For example, 10 loaded and 7 counted puts the 3 uncounted items into
    // the dialog that asks how to treat them. When every item is counted, the form is popped and
    // the summary shows unless isAddingDocumentElementFlag is set.
    private void onExitInventory() {
        HashMap<Integer, StockItem> itemsToShow = SelectedWarehouseData.getInstance().getItemsFromIds();

        if (itemsToShow == null) {
            return;
        }
        if (SelectedWarehouseData.getInstance().getWasUsedOnInventory() == null) {
            return;
        }

        int inv_items_size = itemsToShow.size();
        HashMap<Integer, DocumentElement> used_items = SelectedWarehouseData.getInstance().getWasUsedOnInventory();
        int int_UsedSize = used_items.size();
        List<StockItem> items_not_used = new ArrayList<StockItem>();

        // Only the sizes are compared here. The loop then keeps the loaded items whose ids have no
        // counted element, in the map's iteration order.
        if (int_UsedSize < inv_items_size) {

            Iterator<Map.Entry<Integer, StockItem>> WarehouseItemsIterator = itemsToShow.entrySet().iterator();
            while (WarehouseItemsIterator.hasNext()) {
                Map.Entry<Integer, StockItem> pair = WarehouseItemsIterator.next();
                Integer key = pair.getKey();
                StockItem item = pair.getValue();
                if (!used_items.containsKey(key)) {
                    items_not_used.add(item);
                }
            }
            showItemsNotOnInventoryDialog(items_not_used);
        } else {
            popBackStack();

            // if exit from barcode scanning, show summary fragment
            if (!SelectedWarehouseData.getInstance().isAddingDocumentElementFlag()) {
                showInvSummaryFragment();
            }

        }
    }

    // Saves an element once its serials are settled. Type 5 takes the inventory path and every
    // other type takes the regular document path. Both paths mark the current document as not
    // empty, which onAddDocElementAndExitClicked reads before it deletes an empty document.
    private void DocElementAdded(DocumentElement element, boolean finish, Collection<SerialNumber> chosenSerialNumbers) {
        Log.e(LomagApplication.APP_TAG, "DocumentElement - start: " + finish);
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 5) {
            HashMap<Integer, DocumentElement> used_items = SelectedWarehouseData.getInstance().getWasUsedOnInventory();
            // An item already counted on this inventory is not saved again at once; the user is
            // asked first.
            boolean containsKey = element != null && used_items.containsKey(element.getItem().getId());
            if (containsKey) {
                showItemExistsOnInventoryDialog(element, finish);
            } else {
                if (element != null) {
                    // The item is recorded as counted before the save starts, so a second scan of
                    // it during the save also reaches the already-counted dialog.
                    used_items.put(element.getItem().getId(), element);
                    element.setId(0); // set to 0 as new element will be created on inventory
                    SelectedWarehouseData.getInstance().setCurrentDocumentEmpty(false);
                    startSaveInventoryElementProcedure(element, chosenSerialNumbers, finish);
                }
            }
        } else {


            if (element != null) {

                // The regular path does not check for duplicates; every element is sent to
                // AddDocumentElementProcedure, whose result arrives in
                // onAddDocumentElementProcedureExecuted.
                SelectedWarehouseData.getInstance().setCurrentDocumentEmpty(false);
                Log.e(LomagApplication.APP_TAG, "startAddDocumentElementProcedure - start ");
                startAddDocumentElementProcedure(element, chosenSerialNumbers, finish);
            }
        }
    }


    // Each scan button starts the scanner with its own request code, and onActivityResult uses
    // that same code to route the text: 312 return-rental location, 311 return-rental barcode, 310
    // rental, 309 invoice, 308 order, 313 element remarks, 301 element barcode, 306 location, 307
    // multi-location, 304 lot number, 3060 interbranch lot number, 315 network settings and 316
    // login.
    @Override
    public void onScanLocationClickedOnReturn_RentalArticlesFragment() {
        startScanning(312);

    }

    @Override
    public void onScanClickedOnRetrunRentalArticlesFragment() {
        startScanning(311);
    }

    @Override
    public void onScanClickedOnRentalArticlesFragment() {
        startScanning(310);
    }

    @Override
    public void onScanClickedOnInvoiceArticlesFragment() {
        startScanning(309);
    }

    @Override
    public void onScanClickedOnOrderArticlesFragment() {
        startScanning(308);
    }

    @Override
    public void onScanClickedOnAddRemark() {
        startScanning(313);
    }



    @Override
    public void onScanClickedOnAddDocumentFragment() {
        startScanning(301);
    }

    @Override
    public void onScanLocationClickedOnAddDocumentFragment() {
        startScanning(306);
    }

    @Override
    public void onScanLocationClickedOnAddDocumentMultiFragment() {
        startScanning(307);
    }

    @Override
    public void onScanLotNrClickedOnAddDocumentFragment() {
        startScanning(304);
    }

    @Override
    public void onScanLotNrMMClickedOnAddDocumentFragment() {
        startScanning(3060);
    }

    @Override
    public void onScanSettings() {
        startScanning(315);
    }

    @Override
    public void onScanLogin() {
        startScanning(316);
    }

    // Raised when a scanned or typed code matches no item. The dialog offers either to create the
    // item or, for a type 1 document with an archived match, to restore it.
    @Override
    public void onNoItemWithBarcode(String barcode, String name) {
        showNoItemWithBarcodeDialog(barcode, name);
    }

    // The delivery lookup result lands in onGetItemDeliveryProcedureExecuted, which passes it back
    // to the form that asked for it.
    @Override
    public void onGetItemDelivery(StockItem item, Date date) {
        startGetDeliveryItemProcedure(item, date);
    }

    // The id becomes the algorithm id of GetItemByLocationProcedure; the items found reach the
    // multi-location form.
    @Override
    public void onGetItemByLocation(Location locations, int id) {
        startGetItemByLocationProcedure(locations, id);
    }

    // Opens the new-location dialog with the selected warehouse and the location list last loaded
    // by GetLocationsProcedure.
    @Override
    public void onAddNewLocationButtonClicked(String name) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddNewLocationButtonClicked");
        FragmentManager fm = getSupportFragmentManager();

        DialogFragment dialog = NewLocationDialogFragment.newInstance(this, name, SelectedWarehouseData.getInstance().getSelectedWarehouse(), selectedWarehouseLocations);
        dialog.show(fm, NewLocationDialogFragment.class.getName());

    }

    // Builds a listener only for this dialog. It forwards the add and cancel actions to the
    // calling NewDocumentFragment. Location loading goes through startLocationsProcedure instead,
    // and for type 27 documents onGetLocationsProcedureExecuted returns the list to the dialog
    // through addSerialNrDialogFragment2.
    @Override
    public void onAddNewSerialButtonClicked(final NewDocumentFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddNewSerialButtonClicked");
        FragmentManager fm = getSupportFragmentManager();

        AddSerialNrDialogFragment.AddSerialNrDialogFragmentListener s_listener;

        s_listener = new AddSerialNrDialogFragment.AddSerialNrDialogFragmentListener() {
            @Override
            public void onAddSerialNrDialogFragmentCreated(AddSerialNrDialogFragment serialFragment) {
                Log.i(LomagApplication.APP_TAG, "MainActivity - onAddSerialNrDialogFragmentCreated");
                MainActivity.this.addSerialNrDialogFragment2 = serialFragment;
            }

            @Override
            public void onAddSerialNrClicked(String name, Location location) {
                fragment.startAddSerialNrProcedure(name, location);
            }

            @Override
            public void onCancelClicked() {
                fragment.cancelClicked();
            }

            @Override
            public void onGetLocations() {
                MainActivity.this.startLocationsProcedure();
            }
        };

        DialogFragment dialog = AddSerialNrDialogFragment.newInstance(s_listener, SelectedWarehouseData.getInstance().getSelectedWarehouse());
        dialog.show(fm, AddSerialNrDialogFragment.class.getName());


    }

    // Loads the locations of the selected warehouse with no location to preselect.
    @Override
    public void onGetLocations() {
        startLocationsProcedure();
    }

    // A photo download first creates or finds the local file; see startGetImageProcedure.
    @Override
    public void onDownloadPhoto(StockItem stockItem) {
        startGetImageProcedure(stockItem);
    }

    // Opens the unit dialog. Its result arrives in onUnitAddButtonClicked, which adds the unit to
    // the add-item form.
    public void onAddUnitButtonClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddUnitButtonClicked");
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment dialog = new NewUnitDialogFragment();
        dialog.show(fm, NewUnitDialogFragment.class.getName());
    }

    // Kept so scan code 302, item edits and removals can update the stock preview.
    @Override
    public void onActualStockFramentCreated(WarehouseActualPreviewFragment fragment) {
        this.warehouseActualPreviewFragment = fragment;
    }

    @Override
    public void onActualStockConnectionFaild(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        onConnectionFailed(procedure, executionListener, ex);
    }

    // Opens an empty add-item form; with barcode and name both null, showAddItemFragment adds no
    // prefill arguments.
    @Override
    public void onAddItemsLayoutClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddItemsLayoutClicked");
        String barcode = null;
        String name = null;
        showAddItemFragment(barcode, name);
    }

    // A single item goes through a yes/no dialog. Otherwise the removal list opens, filtered by
    // the search text.
    @Override
    public void onRemoveItemsLayoutClicked(String text, StockItem singleItem) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onRemoveItemsLayoutClicked - searchText:" + text + ", singleItem:" + singleItem);
        if (singleItem != null) {
            showRemoveSingleItemDialog(singleItem);
        } else {
            showRemoveItemFragment(text);
        }
    }

    /**
     * Handle uncaught exceptions: pass the stack trace to SendLogActivity and kill the app.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        // The top-level trace is joined one frame per line. Nested causes follow, each after a
        // marker line, so a chain of A caused by B caused by C gives A's frames, then B's, then
        // C's.
        String stackTrace = "";
        for (int i = 0; i < e.getStackTrace().length; i++) {
            stackTrace += e.getStackTrace()[i].toString() + "\n";
        }

        Log.e("Saving error...", "");

        Throwable cause = e;
        int i = 0;
        // getCause is advanced before the counter is checked, so at most five causes are appended,
        // even for a longer chain.
        while ((cause = cause.getCause()) != null && i < 5) {
            i++;
            stackTrace += "Coused by:\n";
            for (int j = 0; j < cause.getStackTrace().length; j++) {
                stackTrace += cause.getStackTrace()[j].toString() + "\n";
            }
        }

        e.printStackTrace();

        // create intent to start SendLogActivity;
        Intent intent = new Intent(this, SendLogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("stackTrace", stackTrace);
        startActivity(intent);

        // The log screen is started in a new task, and the one-second pause before System.exit
        // gives that start time to reach the system before the process dies.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        System.exit(1); // kill off the app;
    }

    @Override
    public void onEditItemClicked(StockItem item) {
        showEditItemFragment(item);
    }

    @Override
    public void onPreviewButtonClicked(StockItem item) {
        showPreviewItemFragment(item);
    }

    // A scan from the stock preview uses code 302, which onActivityResult passes to
    // warehouseActualPreviewFragment.
    @Override
    public void onScanButtonClicked() {
        startScanning(302);
    }

    // Sets up the exception handler, toolbar and progress bar. It picks the first screen only on a
    // fresh start, because after recreation the fragment manager restores the previous screens
    // itself.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Log.i(LomagApplication.APP_TAG, "MainActivity - onCreate");
            super.onCreate(savedInstanceState);

            // set up the global exception handler;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    // Every uncaught exception on any thread now goes to handleUncaughtException,
                    // which ends the process.
                    MainActivity.this.handleUncaughtException(thread, e);
                }
            });

            setContentView(R.layout.activity_main);
            // BeepManager reads its preferences here. It later beeps and vibrates when a scanned
            // code matches no item.
            beepManager = new BeepManager(this);
            beepManager.updatePrefs();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            setSupportActionBar(toolbar);
            toolbar.hideOverflowMenu();

            fragmentManager = getSupportFragmentManager();

            if (savedInstanceState == null) {

                // The start-up screen appears only after a successful last connection with the
                // hide-connection-screen setting on. onFinishConnecting stores that success flag
                // and resets it on every attempt, so a failed attempt sends the next start to
                // network settings.
                if (new DefaultDataMemory(this).isSuccesfull_Conection()) {

                    if (SettingsFragment.isHide_Connection_Screen_KEY(this)) {
                        StartUpScreenFragment();
                    } else {
                        SettingsFragment.set_Hide_Connection_Screen_KEY(this, false);
                        showNetworkSettingsFragment();
                    }
                } else {

                    showNetworkSettingsFragment();
                }
            }

            if (isConnecting) {
                progressBar.setVisibility(View.VISIBLE);
            }


            // Fills preference defaults from the XML without overwriting values the user has
            // already set, because readAgain is false.
            PreferenceManager.setDefaultValues(this, R.xml.preferances, false);

            getLastNonConfigurationInstance();

            if (first_time) {
                startSearchingHosts();
                first_time = false;
            }


            // The image loader singleton must be initialised before any fragment displays images
            // through it.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
            // Permissions are requested on every creation while any of them is missing.
            set_All_Permission();

        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "onCreate " + ex.toString());
            throw ex;
        }
    }

    // Reads the system language, using getLocales from API 24 and the older locale field before
    // that, and logs it.
    public void set_Decimal_Format() {
        try {
            String language = "";

            if (Build.VERSION.SDK_INT >= 24) {
                language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
            } else {
                language = Resources.getSystem().getConfiguration().locale.getLanguage();
            }

            if (language.equalsIgnoreCase("pl")) {

            }

            Log.e(LomagApplication.APP_TAG, "Locale str_lang " + language);
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "Locale " + ex.toString());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Restarts LAN discovery. It builds a fresh NetInfo and host list, resets the list on screen,
    // cancels the previous DiscoveryAsyncTask and creates a new one over the range computed by
    // setInfo.
    private void startSearchingHosts() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - startSearchingHosts");
        net = new NetInfo(getApplicationContext());
        hosts = new ArrayList<>();
        if (hostListFragment != null && hostListFragment.isAdded()) {
            hostListFragment.setItems(hosts, false);
            hostListFragment.restart();
        }
        // get the current LAN.
        setInfo();

        // fire up background async. task to discover other nodes on our network.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        asyncTask = new DiscoveryAsyncTask(this);


        asyncTask.setNetwork(network_ip, network_start, network_end);

        // An address of 0 leaves the new task created but not started; onConncetButtonClicked and
        // showHostListsFragment still read its isFinished state.
        if (network_ip != 0) {
            Log.i(LomagApplication.APP_TAG, "MainActivity - startingSearchTask - network_ip:" + network_ip + ", network_start:" + network_start + ", network_end:" + network_end);
            asyncTask.execute();
        }
    }

    // Runtime permissions exist only from API 23, so older versions return at once. All missing
    // permissions are requested together with REQUEST_CODE_ASK_All_PERMISSIONS, and
    // onRequestPermissionsResult handles the answer.
    public void set_All_Permission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Constants_Data.hasPermissions(this, Constants_Data.All_requiredPermissions)) {

                List<String> permissions = new ArrayList<String>();
                List<String> permissionsNotAutomaticallyGranted = new ArrayList<String>();

                if (!addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    permissionsNotAutomaticallyGranted.add("WRITE_EXTERNAL_STORAGE");
                }
                if (!addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
                    permissionsNotAutomaticallyGranted.add("READ_EXTERNAL_STORAGE");
                }
                if (!addPermission(permissions, Manifest.permission.VIBRATE, this)) {
                    permissionsNotAutomaticallyGranted.add("VIBRATE");
                }

                if (!addPermission(permissions, Manifest.permission.CAMERA, this)) {
                    permissionsNotAutomaticallyGranted.add("CAMERA");
                }

                if (permissions.size() > 0) {
                    if (permissionsNotAutomaticallyGranted.size() > 0) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), Constants_Data.REQUEST_CODE_ASK_All_PERMISSIONS);
                    } else {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), Constants_Data.REQUEST_CODE_ASK_All_PERMISSIONS);
                    }
                }
            }
        }
    }

    // Same as set_All_Permission for the two storage permissions, with their own request code.
    public void set_READ_WRITE_Permission() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Constants_Data.hasPermissions(this, Constants_Data.Storage_requiredPermissions)) {

                List<String> permissions = new ArrayList<String>();
                List<String> permissionsNotAutomaticallyGranted = new ArrayList<String>();

                if (!addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE, this)) {
                    permissionsNotAutomaticallyGranted.add("WRITE_EXTERNAL_STORAGE");
                }
                if (!addPermission(permissions, Manifest.permission.READ_EXTERNAL_STORAGE, this)) {
                    permissionsNotAutomaticallyGranted.add("READ_EXTERNAL_STORAGE");
                }


                if (permissions.size() > 0) {
                    if (permissionsNotAutomaticallyGranted.size() > 0) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), Constants_Data.REQUEST_CODE_ASK_Storage_PERMISSIONS);
                    } else {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), Constants_Data.REQUEST_CODE_ASK_Storage_PERMISSIONS);
                    }
                }
            }
        }

    }

    // Adds the permission to the list when it is not granted. Returns false only when it is not
    // granted and Android reports no rationale is due, which is the case before the first request
    // and after the user chose not to be asked again; it returns true otherwise.
    private boolean addPermission(List<String> permissionsList, String permission, Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return false;
        }
        return true;
    }


    // rc must be one of the codes handled in onActivityResult, because a scan returned under any
    // other code reaches no fragment.
    public void startScanning(int rc) {
        // Check for camera permission

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {


            SelectedWarehouseData.getInstance().setCode(rc);

            // request code is remembered so scanning can start once the permission is granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else {

            // Launch the scanner
            Intent intent = new Intent(this, ScanningActivity.class);
            intent.putExtra("SCAN_FORMATS", CodeFormatsGenerator.generateScanFormats(this));  // Pass scan formats to be used
            startActivityForResult(intent, rc);
        }
    }


    // Results other than RESULT_OK, such as a cancelled scan or photo, change nothing.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode != RESULT_OK) {
            return;
        }

        // The camera wrote into the file whose path createImageFile saved. The form compresses and
        // shows the image only while it is still attached.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {

            if (this.addItemFragment != null && this.addItemFragment.isAdded()) {
                this.addItemFragment.createCompressedImage();
                this.addItemFragment.displayCurrentImage();
            }
            return;
        }


        // Any other code is a scanner result carrying its text in the barcode extra. Each branch
        // gives that text to the fragment that started the scan, and a missing or detached
        // fragment drops it.
        String barcode = intent.getStringExtra("barcode");
        // Codes 300 and 314 fill the barcode and remarks of the add-item form; 315 and 316 fill
        // network settings and login data from a scanned code.
        if (requestCode == 300) {
            if (this.addItemFragment != null) {
                this.addItemFragment.setBarcode(barcode);
            }
            return;
        } else if (requestCode == 314) {
            if (this.addItemFragment != null) {
                this.addItemFragment.set_remarks(barcode);
            }
            return;
        } else if (requestCode == 315) {
            if (this.networkSettingsFragment != null) {
                this.networkSettingsFragment.set_Network_Settings(barcode);
            }
            return;
        } else if (requestCode == 316) {
            if (this.loginFragment != null) {
                this.loginFragment.set_Login_Data(barcode);
            }
            return;
        } else if (requestCode == 301) {
            if (this.addDocumentElementFragment != null) {
                this.addDocumentElementFragment.setBarcode(barcode);
            }
            return;
        } else if (requestCode == 306) {
            if (this.addDocumentElementFragment != null && this.addDocumentElementFragment.isAdded()) {
                this.addDocumentElementFragment.setLocation(barcode);
                return;
            }
        } else if (requestCode == 307) {
            if (this.addDocumentElementMultiLocationFragment != null && this.addDocumentElementMultiLocationFragment.isAdded()) {
                this.addDocumentElementMultiLocationFragment.setLocation(barcode);
                return;
            }
        } else if (requestCode == 304) {
            if (this.addDocumentElementFragment != null && this.addDocumentElementFragment.isAdded()) {
                this.addDocumentElementFragment.setLotNr(barcode);
                return;
            }
        } else if (requestCode == 3060) {
            if (this.addInterbranchTransferElementFragment != null && this.addInterbranchTransferElementFragment.isAdded()) {
                this.addInterbranchTransferElementFragment.setLotNr(barcode);
                return;
            }
        } else if (requestCode == 313) {
            if (this.addDocumentElementFragment != null && this.addDocumentElementFragment.isAdded()) {
                this.addDocumentElementFragment.set_remarks(barcode);
            }
        } else if (requestCode == 302) {
            if (this.warehouseActualPreviewFragment != null) {
                this.warehouseActualPreviewFragment.setBarcode(barcode);
            }
        } else if (requestCode == 303) {
            if (this.newAddSerialNrFragment != null && this.newAddSerialNrFragment.isAdded()) {
                this.newAddSerialNrFragment.onSerialScanned(barcode);
                return;
            }
        } else if (requestCode == 308) {
            if (this.newOrderArticlesFragment != null && this.newOrderArticlesFragment.isAdded()) {
                this.newOrderArticlesFragment.setBarcode(barcode);
                return;
            }
        } else if (requestCode == 309) {
            if (this.newInvoiceArticlesFragment != null && this.newInvoiceArticlesFragment.isAdded()) {
                this.newInvoiceArticlesFragment.setBarcode(barcode);
                return;
            }
        } else if (requestCode == 310) {
            if (this.newRentalArticlesFragment != null && this.newRentalArticlesFragment.isAdded()) {
                this.newRentalArticlesFragment.setBarcode(barcode);
                return;
            }
        } else if (requestCode == 311) {
            if (this.newReturn_rentalArticlesFragment != null && this.newReturn_rentalArticlesFragment.isAdded()) {
                this.newReturn_rentalArticlesFragment.setBarcode(barcode);
                return;
            }
        } else if (requestCode == 312) {
            if (this.newReturn_rentalArticlesFragment != null && this.newReturn_rentalArticlesFragment.isAdded()) {
                this.newReturn_rentalArticlesFragment.setLocation(barcode);
                return;
            }
        }
    }

    // Example: with hideMenu true, refreashVisible true and network_connection_Visible false, only
    // the item at position 1 is shown.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onCreateOptionsMenu - hide:" + hideMenu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        if (hideMenu) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }

        // Positions 1 and 2 are set after the hide loop, so their own flags win over hideMenu in
        // both directions.
        if (refreashVisible) {
            menu.getItem(1).setVisible(true);
        } else {
            menu.getItem(1).setVisible(false);
        }

        if (network_connection_Visible) {
            menu.getItem(2).setVisible(true);
        } else {
            menu.getItem(2).setVisible(false);
        }

        return true;
    }

    // Every menu selection first resets both additional modes to 0, so a document mode set earlier
    // does not carry over into the next screen.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onOptionsItemSelected");
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        SelectedWarehouseData.getInstance().setModeAdditionalMulti(0);
        // app icon in action bar clicked; go back
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Constants_Data.hideSoftKeyboard(this);
            onBackPressed();
            return true;
        } else if (id == R.id.action_quit) {


            // Quitting deletes the licence and raises shouldColse. The process exits in
            // onDeleteLicenceProcedureExecuted once the deletion has run.
            startDeleteLicenceProcedure();

            shouldColse = true;


        } else if (id == R.id.action_refreash) {
            Log.i(LomagApplication.APP_TAG, "MainActivity - refreash host clicked");
            startSearchingHosts();
        } else if (id == R.id.action_network_connection) {

            // Network settings open from the menu only while loginFragment has not been set.
            // is_network_connection then tells onGetUsersProcedureExecuted not to open the login
            // screen.
            if (loginFragment == null) {
                is_network_connection = true;
                showNetworkSettingsFragment();
            } else {

                is_network_connection = false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void StartUpScreenFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showStartUpScreenFragment");
        startUpScreenFragment = (StartUpScreenFragment) StartUpScreenFragment.instantiate(this, StartUpScreenFragment.class.getName());
        showFragment(startUpScreenFragment, StartUpScreenFragment.class.getName(), false);
    }

    // Keeps the new instance in networkSettingsFragment, which onFinishConnecting,
    // onStartConnecting, onHostChoosed and scan code 315 use.
    public void showNetworkSettingsFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNetworkSettingsFragment");
        networkSettingsFragment = (NetworkSettingsFragment) NetworkSettingsFragment.instantiate(this, NetworkSettingsFragment.class.getName());
        showFragment(networkSettingsFragment, NetworkSettingsFragment.class.getName(), false);
    }

    private void showWarehouseSelectionFragment(ArrayList<Warehouse> warehouseList) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showWarehouseSelectionFragment");
        // fragment transactions can't be committed after onSaveInstanceState(),
        // so the fragment is shown later from onResumeFragments()
        if (mIsStateAlreadySaved) {
            mPendingShowWarehouseListDialog = true;
            this.warehouseList = warehouseList;
            return;
        }

        // SelectedWarehouseData receives the list before the fragment is created, so the fragment
        // can read it from there.
        SelectedWarehouseData.getInstance().setWarehousesList(warehouseList);
        WarehouseSelectionFragment fragment = (WarehouseSelectionFragment) WarehouseSelectionFragment.instantiate(this, WarehouseSelectionFragment.class.getName());
        showFragment(fragment, WarehouseSelectionFragment.class.getName(), true);
    }

    private void showInvSummaryFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showInvSummaryFragment");
        InventorySummaryFragment fragment = (InventorySummaryFragment) InventorySummaryFragment.instantiate(this, InventorySummaryFragment.class.getName());
        showFragment(fragment, InventorySummaryFragment.class.getName(), true);
    }

    private void showMainMenuFragment() {
        Constants_Data.hideSoftKeyboard(this);
        Log.i(LomagApplication.APP_TAG, "MainActivity - showMainMenuFragment");
        MainMenuFragment fragment = (MainMenuFragment) MainMenuFragment.instantiate(this, MainMenuFragment.class.getName());
        showFragment(fragment, MainMenuFragment.class.getName(), true);
    }

    // Opens the add-item form in create mode. Edit and read-only are cleared in
    // SelectedWarehouseData, and a given barcode or name goes into the arguments to prefill the
    // form.
    private void showAddItemFragment(String barcode, String name) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showAddItemFragment");

        SelectedWarehouseData.getInstance().setEdit(false);
        SelectedWarehouseData.getInstance().setReadOnly(false);
        AddItemFragment fragment = (AddItemFragment) AddItemFragment.instantiate(this, AddItemFragment.class.getName());
        Bundle bundle = new Bundle();
        if (barcode != null) {
            bundle.putString(StockItem.BARCODE_NAME, barcode);
        }
        if (name != null) {
            bundle.putString(StockItem.NAME_NAME, name);
        }

        fragment.setArguments(bundle);

        showFragment(fragment, AddItemFragment.class.getName(), true);
    }

    /**
     * @param howMuchRequired nr of added serials to one element
     */
    public void showAddSerialNrFragment(int howMuchRequired, DocumentElement element, boolean finish, String ids) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showAddSerialNrFragment - serial nr: " + howMuchRequired);
        AddSerialNumbersFragment fragment = (AddSerialNumbersFragment) AddSerialNumbersFragment.instantiate(this, AddSerialNumbersFragment.class.getName());
        Bundle bundle = new Bundle();
        bundle.putInt(AddSerialNumbersFragment.TAG_HOW_MUCH_REQUIRED, howMuchRequired);

        bundle.putBoolean(AddSerialNumbersFragment.TAG_FINISH_AFTER, finish);
        bundle.putString(AddSerialNumbersFragment.TAG_DOC_IDS, ids);
        fragment.setArguments(bundle);


        // The element is stored here as well, so reopen paths that do not pass through
        // checkForSerials, such as showSerialsNotMatchDialog, find it.
        SelectedWarehouseData.getInstance().setCurrentDocElement(element);

        // Kept so scan code 303 and onSerialChosen can deliver serial numbers to this form.
        newAddSerialNrFragment = fragment;

        showFragment(fragment, AddSerialNumbersFragment.class.getName(), true);
    }

    private void showItemsNotOnInvFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showItemsNotOnInvFragment");
        WarehouseItemsNotOnInvFragment fragment = (WarehouseItemsNotOnInvFragment) WarehouseItemsNotOnInvFragment.instantiate(this, WarehouseItemsNotOnInvFragment.class.getName());
        showFragment(fragment, WarehouseItemsNotOnInvFragment.class.getName(), true);
    }

    private void showAvailableSerialsFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showAvailableSerialsFragment");
        AvailableSerialsFragment fragment = (AvailableSerialsFragment) AvailableSerialsFragment.instantiate(this, AvailableSerialsFragment.class.getName());
        showFragment(fragment, AvailableSerialsFragment.class.getName(), true);
    }

    // Edit and preview both use AddItemFragment, which receives the item through
    // SelectedWarehouseData; readOnly false allows changes here.
    private void showEditItemFragment(StockItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showEditItemFragment");
        SelectedWarehouseData.getInstance().setEditedElement(item);
        SelectedWarehouseData.getInstance().setEdit(true);
        SelectedWarehouseData.getInstance().setReadOnly(false);
        AddItemFragment fragment = (AddItemFragment) AddItemFragment.instantiate(this, AddItemFragment.class.getName());

        showFragment(fragment, AddItemFragment.class.getName(), true);
    }

    // Same form as for editing, with readOnly true, so the item is shown but cannot be changed.
    private void showPreviewItemFragment(StockItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showEditItemFragment");
        SelectedWarehouseData.getInstance().setEditedElement(item);
        SelectedWarehouseData.getInstance().setEdit(true);
        SelectedWarehouseData.getInstance().setReadOnly(true);

        AddItemFragment fragment = (AddItemFragment) AddItemFragment.instantiate(this, AddItemFragment.class.getName());

        showFragment(fragment, AddItemFragment.class.getName(), true);
    }

    // Each new-document screen starts by setting the document type and clearing the ready-to-save
    // and waiting-to-save flags, so the fragment starts from an unsaved state.
    private void showNewRentalFragment(DocumentType type) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewRentalFragment");
        NewRentalFragment fragment = (NewRentalFragment) NewRentalFragment.instantiate(this, NewRentalFragment.class.getName());
        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, NewRentalFragment.class.getName(), true);
    }

    // Rental document data goes into the bundle as JSON; the TypeToken gives Gson the exact class
    // to write.
    public void showNewReturnRentalArticlesFragment(RentalDocuments items) {


        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewReturnRentalArticlesFragment");
        Type type = new TypeToken<RentalDocuments>() {
        }.getType();

        String json = gson.toJson(items, type);

        Bundle bundle = new Bundle();
        bundle.putString("RentalDocuments", json);


        Log.i(LomagApplication.APP_TAG, "MainActivity - NewReturn_RentalArticlesFragment");
        newReturn_rentalArticlesFragment = (NewReturn_RentalArticlesFragment) NewReturn_RentalArticlesFragment.instantiate(this, NewReturn_RentalArticlesFragment.class.getName());

        newReturn_rentalArticlesFragment.setArguments(bundle);
        showFragment(newReturn_rentalArticlesFragment, NewReturn_RentalArticlesFragment.class.getName(), true);
    }

    public void showNewRentalArticlesFragment(RentalDocuments items) {


        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewRentalFragment");
        Type type = new TypeToken<RentalDocuments>() {
        }.getType();

        String json = gson.toJson(items, type);

        Bundle bundle = new Bundle();
        bundle.putString("RentalDocuments", json);


        Log.i(LomagApplication.APP_TAG, "MainActivity - NewRentalArticlesFragment");
        newRentalArticlesFragment = (NewRentalArticlesFragment) NewRentalArticlesFragment.instantiate(this, NewRentalArticlesFragment.class.getName());

        newRentalArticlesFragment.setArguments(bundle);
        showFragment(newRentalArticlesFragment, NewRentalArticlesFragment.class.getName(), true);
    }

    private void showNewReturnRentalFragment(DocumentType type) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewReturnRentalFragment");
        newReturn_rentalFragment = (NewReturn_RentalFragment) NewReturn_RentalFragment.instantiate(this, NewReturn_RentalFragment.class.getName());
        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(newReturn_rentalFragment, NewReturn_RentalFragment.class.getName(), true);
    }

    private void showCorrectionInvoiceListFragment(DocumentType type) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewInvoiceFragmentFragment");
        CorrectionInvoiceListFragment fragment = (CorrectionInvoiceListFragment) CorrectionInvoiceListFragment.instantiate(this, CorrectionInvoiceListFragment.class.getName());


        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, CorrectionInvoiceListFragment.class.getName(), true);
    }

    private void showNewInvoiceFragmentFragment(DocumentType type) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewInvoiceFragmentFragment");
        NewInvoiceFragment fragment = (NewInvoiceFragment) NewInvoiceFragment.instantiate(this, NewInvoiceFragment.class.getName());


        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, NewInvoiceFragment.class.getName(), true);
    }

    // Passes the invoice to correct as JSON under the InvoiceData key.
    public void showCorrectionInvoiceLineListFragment(InvoiceData invoiceData) {
        Type type = new TypeToken<InvoiceData>() {
        }.getType();

        String json = gson.toJson(invoiceData, type);

        Bundle bundle = new Bundle();
        bundle.putString("InvoiceData", json);


        Log.i(LomagApplication.APP_TAG, "MainActivity - CorrectionInvoiceLineListFragment");
        CorrectionInvoiceLineListFragment fragment = (CorrectionInvoiceLineListFragment) CorrectionInvoiceLineListFragment.instantiate(this, CorrectionInvoiceLineListFragment.class.getName());

        fragment.setArguments(bundle);

        showFragment(fragment, CorrectionInvoiceLineListFragment.class.getName(), true);
    }

    // This overload also passes one invoice line as JSON, so an existing line can be edited; the
    // overload below passes only the invoice.
    public void showInvoiceArticlesFragment(InvoiceData invoiceData, InvoiceLines item) {

        Type type = new TypeToken<InvoiceData>() {
        }.getType();

        String json = gson.toJson(invoiceData, type);


        Type typeInvoiceLines = new TypeToken<InvoiceLines>() {
        }.getType();

        String jsonInvoiceLines = gson.toJson(item, typeInvoiceLines);

        Bundle bundle = new Bundle();
        bundle.putString("InvoiceData", json);
        bundle.putString("InvoiceLines", jsonInvoiceLines);

        Log.i(LomagApplication.APP_TAG, "MainActivity - NewInvoiceArticlesFragment");
        newInvoiceArticlesFragment = (NewInvoiceArticlesFragment) NewInvoiceArticlesFragment.instantiate(this, NewInvoiceArticlesFragment.class.getName());

        newInvoiceArticlesFragment.setArguments(bundle);

        showFragment(newInvoiceArticlesFragment, NewInvoiceArticlesFragment.class.getName(), true);
    }

    // Opens invoice lines for a whole invoice with no line preselected, as used from the documents
    // list.
    public void showInvoiceArticlesFragment(InvoiceData invoiceData) {
        Type type = new TypeToken<InvoiceData>() {
        }.getType();

        String json = gson.toJson(invoiceData, type);

        Bundle bundle = new Bundle();
        bundle.putString("InvoiceData", json);

        Log.i(LomagApplication.APP_TAG, "MainActivity - NewInvoiceArticlesFragment");
        newInvoiceArticlesFragment = (NewInvoiceArticlesFragment) NewInvoiceArticlesFragment.instantiate(this, NewInvoiceArticlesFragment.class.getName());

        newInvoiceArticlesFragment.setArguments(bundle);

        showFragment(newInvoiceArticlesFragment, NewInvoiceArticlesFragment.class.getName(), true);
    }

    private void showNewOrderFragmentFragment(DocumentType type) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNewOrderFragmentFragment");
        NewOrderFragment fragment = (NewOrderFragment) NewOrderFragment.instantiate(this, NewOrderFragment.class.getName());

        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, NewOrderFragment.class.getName(), true);
    }

    // Order data goes into the bundle as JSON, while the line is set directly on the fragment; the
    // line may be null for a new one.
    public void showOrderArticlesFragment(OrderData orderData, OrderLines item) {


        Type type = new TypeToken<OrderData>() {
        }.getType();

        String json = gson.toJson(orderData, type);

        Bundle bundle = new Bundle();
        bundle.putString("OrderData", json);

        Log.i(LomagApplication.APP_TAG, "MainActivity - NewOrderArticlesFragment");
        newOrderArticlesFragment = (NewOrderArticlesFragment) NewOrderArticlesFragment.instantiate(this, NewOrderArticlesFragment.class.getName());

        newOrderArticlesFragment.setArguments(bundle);
        newOrderArticlesFragment.setOrderLine(item);
        showFragment(newOrderArticlesFragment, NewOrderArticlesFragment.class.getName(), true);
    }


    // The item is set on the fragment after the transaction is queued. With null, the form starts
    // empty.
    public void showAddDocumentElementFragment(StockItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showAddDocumentelementFragment");
        AddDocumentElementFragment fragment = (AddDocumentElementFragment) AddDocumentElementFragment.instantiate(this, AddDocumentElementFragment.class.getName());
        showFragment(fragment, AddDocumentElementFragment.class.getName(), true);
        if (item != null) {
            fragment.setInvItem(item);
        }
    }

    // The item argument is not passed on; the multi-location form gets its items later through
    // onGetItemByLocationProcedureExecuted.
    public void showAddDocumentElementMultiLocationFragment(StockItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showAddDocumentElementMultiLocationFragment");
        AddDocumentElementMultiLocationFragment fragment = (AddDocumentElementMultiLocationFragment) AddDocumentElementMultiLocationFragment.instantiate(this, AddDocumentElementMultiLocationFragment.class.getName());
        showFragment(fragment, AddDocumentElementMultiLocationFragment.class.getName(), true);
    }


    private void showDocumentsFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showDocumentsFragment");
        DocumentsPreviewFragment fragment = (DocumentsPreviewFragment) DocumentsPreviewFragment.instantiate(this, DocumentsPreviewFragment.class.getName());
        showFragment(fragment, DocumentsPreviewFragment.class.getName(), true);
    }

    // Passes the document's traffic id, type id and algorithm id as arguments, and the document
    // object directly.
    private void showWaresByDocumentFragment(Document document) {

        Bundle bundle = new Bundle();

        bundle.putInt("IDRuchuMagazynowego", document.getMagTrafficID());
        bundle.putInt("documentTypeId", document.getDocumentType().getId());
        bundle.putInt("idAlgorithm", document.get_idAlgorithm());
        Log.i(LomagApplication.APP_TAG, "MainActivity - showWaresByDocumentFragment");
        WaresForDocumentPreviewFragment fragment = (WaresForDocumentPreviewFragment) WaresForDocumentPreviewFragment.instantiate(this, WaresForDocumentPreviewFragment.class.getName());

        fragment.setArguments(bundle);

        fragment.setDocument(document);

        showFragment(fragment, WaresForDocumentPreviewFragment.class.getName(), true);
    }

    // The settings screen is a framework fragment, so it goes through showFragmentSettings and the
    // framework fragment manager.
    private void showSettingsFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showSettingsFragment");


        SettingsFragment fragment = (SettingsFragment) SettingsFragment.instantiate(this, SettingsFragment.class.getName());


        showFragmentSettings(fragment, SettingsFragment.class.getName(), true);
    }

    // Kept so scan code 302, item edits and removals reach this instance.
    private void showActualStockFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showActualFragment");

        warehouseActualPreviewFragment = (WarehouseActualPreviewFragment) WarehouseActualPreviewFragment.instantiate(this, WarehouseActualPreviewFragment.class.getName());


        showFragment(warehouseActualPreviewFragment, WarehouseActualPreviewFragment.class.getName(), true);
    }

    private void showUserLoginFragment() {
        Constants_Data.hideSoftKeyboard(this);
        Log.i(LomagApplication.APP_TAG, "MainActivity - showUserLoginFragment");


        LoginFragment fragment = (LoginFragment) LoginFragment.instantiate(this, LoginFragment.class.getName());
        new DefaultDataMemory(this);
        showFragment(fragment, LoginFragment.class.getName(), false);
    }

    // The static adapter is cleared so the new fragment builds one over the current hosts. The
    // finished flag tells it whether discovery is still adding hosts.
    private void showHostListsFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showHostListsFragment - host list size:" + (hosts != null ? hosts.size() : "null"));
        hostListFragment = (HostListFragment) HostListFragment.instantiate(this, HostListFragment.class.getName());
        HostListFragment.adapter = null; // reset hosts adapter so it'll use the new host list

        hostListFragment.setItems(hosts, asyncTask.isFinished());
        showFragment(hostListFragment, HostListFragment.class.getName(), true);
    }

    private void showStockFragment() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showActualFragment");

        WarehousePreviewFragment fragment = (WarehousePreviewFragment) WarehousePreviewFragment.instantiate(this, WarehousePreviewFragment.class.getName());

        showFragment(fragment, WarehousePreviewFragment.class.getName(), true);
    }

    // The search text goes in as an argument, and the instance is kept so a successful removal can
    // refresh its list.
    private void showRemoveItemFragment(String searchText) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showRemoveItemFragment");
        itemsToRemoveFragment = (WarehouseItemsToRemoveFragment) WarehouseItemsToRemoveFragment.instantiate(this, WarehouseItemsToRemoveFragment.class.getName());

        Bundle args = new Bundle();
        args.putString("search_text", searchText);
        itemsToRemoveFragment.setArguments(args);

        showFragment(itemsToRemoveFragment, WarehouseItemsToRemoveFragment.class.getName(), true);
    }

    // Used for receipts, issues, inventories and other stock documents; the type chosen here
    // becomes the current type that later saves read.
    private void showNewDocumentFragment(DocumentType documentType) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showActualFragment");

        NewDocumentFragment fragment = (NewDocumentFragment) NewDocumentFragment.instantiate(this, NewDocumentFragment.class.getName());

        SelectedWarehouseData.getInstance().setCurrentDocType(documentType);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, NewDocumentFragment.class.getName(), true);
    }

    // Fetches the support fragment manager again each time and stores it before returning it.
    public FragmentManager get_fragmentManager() {
        return fragmentManager = getSupportFragmentManager();
    }

    // Counterpart of showFragment for the framework SettingsFragment. It uses the same container
    // and tag rules and commits allowing state loss. showFragment removes this fragment again
    // before any support transaction.
    private void showFragmentSettings(Fragment fragment, String tag, boolean addToBackStack) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showFragment");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();

        int count = getFragmentManager().getBackStackEntryCount();
        Log.e(LomagApplication.APP_TAG, "" + ("showFragmentSettings getBackStackEntryCount " + count));
    }

    // Every support-library screen change passes through here. The framework settings fragment is
    // removed first, then the container is replaced under the class-name tag, and the change is
    // optionally added to the back stack.
    private void showFragment(androidx.fragment.app.Fragment fragment, String tag, boolean addToBackStack) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showFragment");
        try {
            // the settings fragment lives in the framework fragment manager, so remove it separately
            Fragment fragmentSettings = getFragmentManager().findFragmentByTag("com.telbenor.lomag.lomagweb.fragments.SettingsFragment");
            if (fragmentSettings != null) {
                getFragmentManager()
                        .beginTransaction()
                        .remove(fragmentSettings)
                        .commit();
            }
        } catch (Exception ex) {
            Log.e(LomagApplication.APP_TAG, "showFragment " + ex.toString());
            throw ex;
        }

        FragmentManager fm = getSupportFragmentManager();

        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commitAllowingStateLoss();

        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.e(LomagApplication.APP_TAG, "" + ("showFragment getBackStackEntryCount " + count));
    }

    @Override
    public void onNetworkSettingsFragmentCreated(NetworkSettingsFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onNetworkSettingsFragmentCreated");
        this.networkSettingsFragment = fragment;
    }

    @Override
    public void onNetworkSettingsFragmentDestroyed() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onNetworkSettingsFragmentDestroyed");
    }

    // Case-insensitive match against the hosts found so far; for example, SERVER1 matches a host
    // named server1.
    private boolean hostAlreadyFound(String serverName) {
        for (HostBean host : hosts) {
            if (host.hostname.toLowerCase().equals(serverName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // Stores the chosen server and database as current, then connects at once when the name is an
    // IP address, discovery has finished, or the host was already found. Otherwise it disables the
    // form, shows progress and sets waitForConnection. addHost then connects when the host
    // appears, and finishHostSearch connects when discovery ends.
    @Override
    public void onConncetButtonClicked(ConnectionData connectionData) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onConncetButtonClicked - hosts found:" + hosts.size());
        DefaultDataMemory db = new DefaultDataMemory(this);
        db.setCurrentServer(connectionData.getServerName());
        db.setCurrentDB(connectionData.getDbName());
        if ((DBConnectionClass.validIP(connectionData.getServerName()) || asyncTask.isFinished()) || hostAlreadyFound(connectionData.getServerName())) {
            Log.i(LomagApplication.APP_TAG, "MainActivity - connecting to:" + connectionData.getServerName());
            // Discovery is cancelled so it stops scanning while the connection is made.
            asyncTask.cancel(true);
            ConnectingAsyncTask myTask = new ConnectingAsyncTask(connectionData, hosts, this, this);
            myTask.execute();
        } else {
            Log.i(LomagApplication.APP_TAG, "MainActivity - waiting for host search to end");
            try {
                // The form is disabled only while it is attached; connectionData is stored either
                // way, so the deferred connect still runs.
                if (networkSettingsFragment != null && networkSettingsFragment.isAdded()) {
                    networkSettingsFragment.setViewsEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Log.i(LomagApplication.APP_TAG, "MainActivity - onConncetButtonClicked " + ex.toString());
            }
            this.connectionData = connectionData;
            waitForConnection = true;
        }
    }

    // Opening the login screen drops the licence and the connected flag and clears the selected
    // warehouse. The next login therefore registers a new licence and loads warehouses again.
    @Override
    public void onLoginFragmentStarted() {

        startDeleteLicenceProcedure();
        AndroidUserData.getInstance().setIsConnected(false);
        SelectedWarehouseData.getInstance().setSelectedWarehouse(null);
    }

    // Same licence and connection reset as for login, but the selected warehouse is kept.
    @Override
    public void onNetworkSettingsStarted() {

        startDeleteLicenceProcedure();
        AndroidUserData.getInstance().setIsConnected(false);
    }

    // Shown when a connection attempt ends with NO_INTERNET, and when a task reports no internet
    // connection.
    public void showNoInternetDialog() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoInternetDialog");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.internet_connection_failed))
                .setMessage(getString(R.string.check_internet_connection))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void showItemsNotRemovedDialog() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showItemsNotRemovedDialog");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.items_not_removed))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // changed picks the changed-serial text, otherwise the missing-serial text; both are formatted
    // with the problem serial from SelectedWarehouseData. OK reopens serial entry for the current
    // element with ceil(count) slots, for example 4 for a count of 3.5, and with the stored finish
    // flag.
    private void showSerialsNotMatchDialog(final boolean changed) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showSerialsNotMatchDialog");
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(changed ? R.string.serials_changed : R.string.serials_dont_exist), SelectedWarehouseData.getInstance().getProblemSerial().getSerialNr()))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        DocumentElement documentElement = SelectedWarehouseData.getInstance().getCurrentDocElement();
                        if (documentElement != null) {
                            boolean finish = SelectedWarehouseData.getInstance().isFinish();
                            MainActivity.this.showAddSerialNrFragment((int) Math.ceil(documentElement.getCount()), documentElement, finish, "");
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // The message is formatted with the minimum database version that the version check requires.
    private void showWrongDBVersionDialog() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showWrongDBVersionDialog");
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.wrong_db_ver), GetDBVersionProcedure.MIN_DB_VERSION))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // dbName is the connection parameter text passed to onFinishConnecting.
    private void showNoConnectionToDbDialog(String dbName) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoConnectionToDbDialog");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.connection_to_database_failed))
                .setMessage(String.format(getString(R.string.no_connection_with_server), dbName))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Each failed procedure, with its listener and exception, joins the bin. The dialog opens only
    // when it is not already visible, so five quick failures give one dialog holding five
    // procedures.
    private void showTryAgainDialog(final Procedure procedure, final ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showTryAgainDialog");
        if (proceduresRecycleBin == null) {
            proceduresRecycleBin = new ProceduresRecycleBin(this);
        }
        proceduresRecycleBin.addProcedure(procedure, executionListener, ex);
        if (!proceduresRecycleBin.isRecycleDialogVisible()) {
            proceduresRecycleBin.showRecycleDialog();
        }
    }


    // Mode 5 marks the edit as a restore from archive. onEditWarehouseItemProcedureExecuted reads
    // that mode to return the item to the add-element form instead of the stock preview.
    private void startDeArchiveItem(int archive_id) {

        SelectedWarehouseData.getInstance().setModeAdditional(5);

        if (SelectedWarehouseData.getInstance().getItemsArchival() != null) {
            StockItem item = null;
            for (Map.Entry<String, StockItem> entry : SelectedWarehouseData.getInstance().getItemsArchival().entrySet()) {
                String key = entry.getKey();
                item = entry.getValue();

                // item keeps its value only when the id matches and is reset to null otherwise, so
                // no match leaves nothing to edit.
                if (item != null && item.getId() == archive_id) {
                    break;
                }
                item = null;
            }

            if (item != null) {
                item.setArchiv(false);
                executeProcedure(new EditWarehouseItemProcedure(item, 1));
            }

        }
    }

    // Beeps and vibrates, then asks what to do with an unknown code. The flag set below stays on
    // until the dialog closes by any path.
    private void showNoItemWithBarcodeDialog(final String barcode, final String name) {
        if (isShowingNoBarcodeDialog) {
            return;
        }
        beepManager.playBeepSoundAndVibrate();
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoConnectionToDbDialog");


        isShowingNoBarcodeDialog = true;
        final int int_IDBranzy = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        // Only type 1 checks the archive, keyed by the trimmed, lower-cased barcode; for example,
        // " ABC " looks up "abc".
        if (barcode != null && int_IDBranzy == 1 && SelectedWarehouseData.getInstance().getItemsArchival() != null && SelectedWarehouseData.getInstance().getItemsArchival().containsKey(barcode.trim().toLowerCase())) {

            final StockItem item = SelectedWarehouseData.getInstance().getItemsArchival().get(barcode.trim().toLowerCase());
            // An archived match whose id is 0 or less is not offered for restore and falls through
            // to the create-item dialog.
            if (item != null && item.getId() > 0) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.item_in_archive))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                MainActivity.this.startDeArchiveItem(item.getId());
                                dialog.dismiss();
                                isShowingNoBarcodeDialog = false;

                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                isShowingNoBarcodeDialog = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isShowingNoBarcodeDialog = false;
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                isShowingNoBarcodeDialog = false;
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                return;
            }

        }


        // The message uses the name when one is given, else the barcode. Yes opens the add-item
        // form prefilled with both.
        new AlertDialog.Builder(this)
                .setMessage(name == null ? String.format(getString(R.string.no_item_with_selected_code), barcode) : String.format(getString(R.string.no_item_with_selected_name), name))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.showAddItemFragment(barcode, name);
                        dialog.dismiss();
                        isShowingNoBarcodeDialog = false;

                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        isShowingNoBarcodeDialog = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isShowingNoBarcodeDialog = false;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowingNoBarcodeDialog = false;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    // Called when the serial form reports a serial number that is already in use.
    private void showSerialAlreadyInUseDialog(SerialNumber serial) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showSerialAlreadyInUseDialog");
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.serial_in_use), serial.getSerialNr()))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Yes wraps the item in a one-element list, so onRemoveButtonClicked removes it without
    // popping the screen.
    private void showRemoveSingleItemDialog(final StockItem item) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoConnectionToDbDialog");
        new AlertDialog.Builder(this)
                .setMessage(String.format(getString(R.string.remove_item), item.getName()))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        List<StockItem> itemss = new ArrayList<>();
                        itemss.add(item);
                        MainActivity.this.onRemoveButtonClicked(itemss);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // No skips this element and returns to document entry through startAddingNewItem.
    private void showItemExistsOnInventoryDialog(final DocumentElement documentElement, final boolean finish) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showItemExistsOnInventoryDialog");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.exists_on_inv))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        SelectedWarehouseData.getInstance().getWasUsedOnInventory().put(documentElement.getItem().getId(), documentElement); // element was added while showing this dialog
                        // The existing element's id is fetched first. Its result handler then
                        // saves this element with no serials and the same finish flag.
                        startGetDocumentElementIdFromItemProcedure(documentElement, finish);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        MainActivity.this.startAddingNewItem(null);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // The inventory document's date goes to GetItemsTotalCount;
    // onGetItemsTotalCountProcedureExecuted turns the counts into elements.
    private void startGetItemsTotalCountProcedure(List<StockItem> notUsedItems, Date date) {
        GetItemsTotalCount procedure = new GetItemsTotalCount(notUsedItems, date);
        new ProcedureExecutionAsyncTask(procedure, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Offers four ways to treat items not counted on the inventory; the title is formatted with
    // how many such items there are.
    private void showItemsNotOnInventoryDialog(final List<StockItem> notUsedItems) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showItemsNotOnInventoryDialog");
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_inventory_question);
        TextView title = (TextView) dialog.findViewById(R.id.textViewTitle);
        Button notUsedButton = (Button) dialog.findViewById(R.id.buttonInvShow);
        Button countActualButton = (Button) dialog.findViewById(R.id.buttonInvActual);
        Button cancelButton = (Button) dialog.findViewById(R.id.buttonInvCancel);
        Button countZeroButton = (Button) dialog.findViewById(R.id.buttonInvZero);
        title.setText(String.format(getString(R.string.remanent_question), notUsedItems.size()));


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel asks again. Only a confirmed cancel closes the dialog, leaves the
                // inventory form and deletes the whole document.
                DialogUtils.showDocumentDeletionConfirmation(MainActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface confirmationDialog, int which) {
                        dialog.dismiss();
                        MainActivity.this.popBackStack();
                        MainActivity.this.startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
                    }
                });
            }
        });

        // Actual counts come from the server as of the inventory document's date.
        countActualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MainActivity.this.startGetItemsTotalCountProcedure(notUsedItems, SelectedWarehouseData.getInstance().getCurrentDocument().getDate());
            }
        });

        countZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Zero count: each uncounted item becomes an element with count, unit price and
                // value 0 under the logged user. Each is recorded as counted, so onExitInventory
                // sees every item next time, and all are saved in one serially run procedure.
                List<DocumentElement> documentElements = new ArrayList<DocumentElement>();
                User user = new User();
                user.setId(AndroidUserData.getInstance().getUser(MainActivity.this));
                for (StockItem item : notUsedItems) {
                    DocumentElement documentElement = new DocumentElement(MainActivity.this);
                    documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
                    documentElement.setItem(item);
                    documentElement.setCount(0);
                    documentElement.setUnitPrice(0);
                    documentElement.setUser(user);
                    documentElement.setId(0);
                    documentElement.setTotalValue(0);
                    SelectedWarehouseData.getInstance().getWasUsedOnInventory().put(item.getId(), documentElement);
                    documentElements.add(documentElement);
                }
                MainActivity.this.startSaveInventoryElementsProcedure(documentElements);
            }
        });

        // Opens the list of uncounted items and closes the dialog.
        notUsedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showItemsNotOnInvFragment();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onWarehouseSelectionFragmentCreated(WarehouseSelectionFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onWarehouseSelectionFragmentCreated");
    }

    @Override
    public void onWarehouseSelectionFragmentDestroyed() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onWarehouseSelectionFragmentDestroyed");
    }

    // The user id comes from the stored logged user, and the main menu follows.
    @Override
    public void onWarehouseSelected(Warehouse warehouse) {
        Log.e(LomagApplication.APP_TAG, "MainActivity - onWarehouseSelected: " + warehouse.getId());
        SelectedWarehouseData.getInstance().setSelectedWarehouse(warehouse);
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
        int userId = defaultDataMemory.getLoggedUserId();
        SelectedWarehouseData.getInstance().setUserId(userId);

        showMainMenuFragment();
    }

    // A multi-item removal comes from the list screen, which is then popped; the single-item
    // dialog passes one item and the screen stays.
    @Override
    public void onRemoveButtonClicked(List<StockItem> items) {
        startDeleteItemsProcedure(items);
        if (items.size() > 1) {
            popBackStack();
        }
    }

    // Same failure route as the other fragments.
    @Override
    public void onRemoveFragmentConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        onConnectionFailed(procedure, executionListener, ex);
    }

    @Override
    public void onWarehouseSelectionBackPressed() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onWarehouseSelectionBackPressed");
    }

    // Exactly one warehouse is selected without asking; zero or several open the selection screen.
    private void onGetWarehouseIdsProcedureExecuted(ArrayList<Warehouse> warehouses) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onGetWarehouseIdsProcedureExecuted, found warehouses:" + warehouses.size());
        Constants_Data.hideSoftKeyboard(this);
        if (warehouses.size() != 1) {
            showWarehouseSelectionFragment(warehouses);
        } else {
            onWarehouseSelected(warehouses.get(0));
        }
    }


    // Second step of the correction chain started in onSaveInventory. The format setting is
    // expanded for the current type and warehouse, kept in pattern, and turned into search text
    // for existing numbers. A null setting ends the chain.
    private void onGetDocumentNrFormatProcedure(SettingsObject settingsObject) {
        if (settingsObject != null) {
            String str_pattern = DocumentNrCounting.NumeracjaZeWzoru(SelectedWarehouseData.getInstance().getCurrentDocType(),
                    SelectedWarehouseData.getInstance().getSelectedWarehouse().getName(), settingsObject.getValue(), "");
            pattern = str_pattern;
            if (!TextUtils.isEmpty(str_pattern)) {
                Log.e("onGetDoc_pattern", "" + pattern);
            }
            // The first $ becomes [0-9]% and each later $ becomes _, both LIKE-style wildcards;
            // for example, K/$$$ becomes K/[0-9]%__.
            str_pattern = str_pattern.replaceFirst("\\$", "[0-9]%");
            str_pattern = str_pattern.replaceAll("\\$", "_");
            startGetMatchingDocNrProcedure(str_pattern);
        }
    }

    // Next correction number found in onGetMatchingDocumentNrProcedure and used by
    // startAddDocumentProcedure.
    private static String docName;

    // Third step: the next free number is derived from the matching documents and the saved
    // pattern, then the correction is created with the current date. A null list ends the chain.
    private void onGetMatchingDocumentNrProcedure(ArrayList<Document> documents) {
        if (documents != null) {
            docName = DocumentNrCounting.findNextDocumentNr(documents, pattern);
            Date date = new Date();
            startAddDocumentProcedure(date);
        }
    }

    // Result of the lookup started from the already-counted dialog; a null result set stops the
    // chain before saving.
    private void onGetDocumentElementIdFromItemProcedureExecuted(ResultSet resultSet, GetDocumentElementIdFromItemProcedure procedure) {

        DocumentElement documentElement = procedure.getDocumentElement();
        if (resultSet != null) {
            startSaveInventoryElementProcedure(documentElement, null, procedure.getFinishAfter());
        }
    }

    // Last step before the save: each element counted on the inventory is reused for the
    // correction, pointed at the current document with its remarks blanked, then all are saved
    // together. The correction_added toast in onProcedureExecuted marks the end.
    private void onAddDocumentProcedureExecuted() {
        Collection<DocumentElement> documentElements = SelectedWarehouseData.getInstance().getWasUsedOnInventory().values();
        for (DocumentElement documentElement : documentElements) {
            documentElement.setId(0); // set element id to 0 for all objects as all elements are copied from the inventory document
            documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
            documentElement.setRemarks("");
        }
        startSaveCorrectionElementsProcedure(documentElements);
    }

    // A null result leaves the new item with id -1. It still goes into the barcode, name and id
    // maps, so a later scan of its barcode finds it without a reload.
    private void onAddStockItemProcedureExecuted(Object o, AddStockItemProcedure procedure) {
        int id = (o != null) ? (Integer) o : -1;
        HashMap<String, StockItem> itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
        HashMap<String, StockItem> itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
        HashMap<Integer, StockItem> itemsFromIds = SelectedWarehouseData.getInstance().getItemsFromIds();
        StockItem addedItem = procedure.getStockItem();
        addedItem.setId(id);

        if (itemsFromCodes != null) {
            itemsFromCodes.put(addedItem.getBarcode(), addedItem);
        }

        if (itemsFromNames != null) {
            itemsFromNames.put(addedItem.getName(), addedItem);
        }

        if (itemsFromIds != null) {
            itemsFromIds.put(addedItem.getId(), addedItem);
        }

        // The open add-element form is told about the new item so its own lookups include it.
        if (addDocumentElementFragment != null && addDocumentElementFragment.isAdded()) {
            addDocumentElementFragment.hashMapsUpdated(addedItem);
        }

        Toast.makeText(this, R.string.item_added, Toast.LENGTH_LONG).show();
    }

    // o is the Boolean success of the removal. Null shows nothing, false shows the not-removed
    // dialog, and true refreshes both item lists when they are attached.
    private void onRemoveSelectedItemsProcedureExecuted(Object o) {
        Log.i(LomagApplication.APP_TAG, "MainActivity -- onRemoveSelectedItemsProcedureExecuted -- succes:" + o);
        if (o != null) {
            boolean removeSucces = (Boolean) o;
            if (!removeSucces) {
                showItemsNotRemovedDialog();
            } else {
                if (warehouseActualPreviewFragment != null && warehouseActualPreviewFragment.isAdded()) {
                    warehouseActualPreviewFragment.updateItems();
                }
                if (itemsToRemoveFragment != null && itemsToRemoveFragment.isAdded()) {
                    itemsToRemoveFragment.updateItems();
                }
                Toast.makeText(this, getString(R.string.items_removed), Toast.LENGTH_LONG).show();
            }
        }
    }

    // Plain message dialog used for stock-level errors.
    private void showOKDialog(final String text) {

        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Handles a saved regular document element. A serial error reopens serial entry; a too-large
    // amount on the element form shows a stock error. Otherwise the cached stock of the item is
    // adjusted and the next screen is chosen.
    private void onAddDocumentElementProcedureExecuted(AddDocumentElementProcedure procedure) {
        if (procedure.serialNumberErrorOccurred()) {
            showSerialsNotMatchDialog(SelectedWarehouseData.getInstance().isAdding()); // true - show "serial changed" message, false - "serial doesn't exist"
            return;
        }

        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The stock error appears only while the element form is on top; on any other screen the
        // result is processed as a success.
        if (procedure.isAmountTooLarge() && fragment instanceof AddDocumentElementFragment) {

            showOKDialog(getString(R.string.stock_level_error));
            return;
        }
        DocumentElement documentElement = procedure.getDocElement();

        int int_DocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();


        HashMap<String, StockItem> itemsFromCodes = SelectedWarehouseData.getInstance().getItemsFromCodes();
        HashMap<String, StockItem> itemsFromNames = SelectedWarehouseData.getInstance().getItemsFromNames();
        HashMap<Integer, StockItem> itemsFromIds = SelectedWarehouseData.getInstance().getItemsFromIds();
        StockItem i;
        // update state in hashmaps
        if (itemsFromIds != null) {
            StockItem item = documentElement.getItem();
            if (item != null) {
                i = itemsFromIds.get(item.getId());

                // Types 1 and 11 add to the cached state and value, while 2, 10 and 25 subtract.
                // For example, state 10, count 3 and unit price 2.5 on type 1 give state 13 and
                // value plus 7.5. Other types leave the numbers but still put the item back.
                if (int_DocType == 1 || int_DocType == 11) {
                    i.setInitialState(i.getInitialState() + documentElement.getCount());
                    i.setInitialPrice(i.getInitialPrice() + documentElement.getUnitPrice() * documentElement.getCount());
                } else if (int_DocType == 2 || int_DocType == 10 || int_DocType == 25) {
                    i.setInitialState(i.getInitialState() - documentElement.getCount());
                    i.setInitialPrice(i.getInitialPrice() - documentElement.getUnitPrice() * documentElement.getCount());
                }

                // The same object goes back under its barcode, name and id keys, so all three
                // lookups agree.
                itemsFromCodes.put(i.getBarcode(), i);
                itemsFromNames.put(i.getName(), i);
                itemsFromIds.put(i.getId(), i);
            }
        }


        int int_IDBranzy = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        int modePicking = SelectedWarehouseData.getInstance().getModeWzPicking();

        // The first-time-adding flag is cleared, except for type 2 with picking mode 4.
        boolean bool_SellOrder = (int_IDBranzy == 2 && modePicking == 4) ? true : false;
        if (bool_SellOrder == false) {
            SelectedWarehouseData.getInstance().setFirstTimeAddingItems(false);
        }

        // Finish-after-document only pops, and is reset so it acts once. Finish-after pops and
        // opens a new document of the same type. Otherwise the element form reopens empty, and
        // scanning may restart with code 301.
        if (SelectedWarehouseData.getInstance().getFinishAfterDocument()) {
            SelectedWarehouseData.getInstance().setFinishAfterDocument(false);
            popBackStack();
        } else if (SelectedWarehouseData.getInstance().getFinishAfter()) {
            popBackStack();
            SelectedWarehouseData.getInstance().setModeAdditional(6);
            SelectedWarehouseData.getInstance().setModeAdditionalMulti(0);
            showNewDocumentFragment(SelectedWarehouseData.getInstance().getCurrentDocType());

        } else {

            popBackStack();


            showAddDocumentElementFragment(null);
            if (!SettingsFragment.isManualScanMode(this) && SelectedWarehouseData.getInstance().getItemAddedToInv() == null) {
                startScanning(301);
            }
        }
    }

    // The mode is read and reset to 0 together, so a restore from archive affects only this one
    // edit result.
    private void onEditWarehouseItemProcedureExecuted(StockItem item) {

        int mode = SelectedWarehouseData.getInstance().getModeAdditional();
        SelectedWarehouseData.getInstance().setModeAdditional(0);

        if (mode == 5) {
            if (addDocumentElementFragment != null) {
                addDocumentElementFragment.onItemDearchive(item);
            }
        } else {
            if (warehouseActualPreviewFragment != null) {
                warehouseActualPreviewFragment.onItemEdited(item);
            }
            popBackStack();
        }
    }

    // Single entry point for successful procedure results. The branch is chosen by the procedure's
    // class, and o is cast to what that procedure returns. Procedures with no branch here, such as
    // the support checks started after the version check, get no handling from this method.
    @Override
    public void onProcedureExecuted(Object o, Procedure procedure) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onProcedureExecuted");
        if (procedure instanceof GetWarehouseIdsProcedure) {
            onGetWarehouseIdsProcedureExecuted((ArrayList<Warehouse>) o);
        } else if (procedure instanceof AddStockItemProcedure) {
            onAddStockItemProcedureExecuted(o, (AddStockItemProcedure) procedure);
        } else if (procedure instanceof GetUsersProcedure) {
            onGetUsersProcedureExecuted((GetUsersProcedure) procedure);
        } else if (procedure instanceof RemoveSelectedItemsProcedure) {
            onRemoveSelectedItemsProcedureExecuted(o);
        } else if (procedure instanceof AddDocumentElementProcedure) {
            onAddDocumentElementProcedureExecuted((AddDocumentElementProcedure) procedure);
        } else if (procedure instanceof GetDocumentElementIdFromItemProcedure) {
            onGetDocumentElementIdFromItemProcedureExecuted((ResultSet) o, (GetDocumentElementIdFromItemProcedure) procedure);
        } else if (procedure instanceof EditWarehouseItemProcedure) {
            StockItem item = ((EditWarehouseItemProcedure) procedure).getStockItem();
            onEditWarehouseItemProcedureExecuted(item);
        } else if (procedure instanceof GetDocumentNrFormatProcedure) {
            onGetDocumentNrFormatProcedure((SettingsObject) o);
        } else if (procedure instanceof GetMatchingDocNrProcedure) {
            onGetMatchingDocumentNrProcedure((ArrayList<Document>) o);
        } else if (procedure instanceof AddDocumentProcedure) {
            onAddDocumentProcedureExecuted();
        } else if (procedure instanceof AddSaveCorrectionElementsProcedure) {
            Toast.makeText(this, R.string.correction_added, Toast.LENGTH_LONG).show();
        } else if (procedure instanceof GetItemDeliveryProcedure) {
            onGetItemDeliveryProcedureExecuted((GetItemDeliveryProcedure) procedure);
        } else if (procedure instanceof GetItemByLocationProcedure) {
            onGetItemByLocationProcedureExecuted((GetItemByLocationProcedure) procedure);
        } else if (procedure instanceof GetDBVersionProcedure) {
            onGetDBVersionProcedureExecuted((GetDBVersionProcedure) procedure);
        } else if (procedure instanceof AddLocationProcedure) {
            onAddLocationProcedureExecuted((Location) o);
        } else if (procedure instanceof GetLocationsProcedure) {
            onGetLocationsProcedureExecuted((List<Location>) o);
        } else if (procedure instanceof AddLicenceProcedure) {
            onAddLicenceProcedureExecuted();
        } else if (procedure instanceof DeleteLicenceProcedure) {
            onDeleteLicenceProcedureExecuted();
        } else if (procedure instanceof GetPermissionsProcedure) {
            onGetPermissionsProcedureExecuted();
        } else if (procedure instanceof GetLicenseKeyProcedure) {
            onGetLicenseKeyProcedureExecuted((GetLicenseKeyProcedure) procedure);
        } else if (procedure instanceof DocumentTypeProcedure) {

            onGetDocumentTypeProcedureExecuted((DocumentTypeProcedure) procedure);
        } else if (procedure instanceof AddSaveInventoryElementsProcedure) {
            onAddSaveInventoryElementsProcedureExecuted((AddSaveInventoryElementsProcedure) procedure);
        } else if (procedure instanceof AddSaveInventoryElementProcedure) {
            onAddSaveInventoryElementProcedureExecuted((AddSaveInventoryElementProcedure) procedure);
        } else if (procedure instanceof GetItemsTotalCount) {
            onGetItemsTotalCountProcedureExecuted((GetItemsTotalCount) procedure);
        } else if (procedure instanceof GetWarehouseItemPhotoProcedure) {
            // A downloaded photo goes to the element form only while it is attached.
            GetWarehouseItemPhotoProcedure getWarehouseItemPhotoProcedure = (GetWarehouseItemPhotoProcedure) procedure;

            if (addDocumentElementFragment != null && addDocumentElementFragment.isAdded()) {
                addDocumentElementFragment.setImage(getWarehouseItemPhotoProcedure.getDownloadedStockItem());
            }
        } else if (procedure instanceof DeleteDocumentProcedure) {
            // Deletion results only show a toast when isMMExists reports a blocking document.
            DeleteDocumentProcedure documentProcedure = (DeleteDocumentProcedure) procedure;

            if (documentProcedure != null && documentProcedure.isMMExists()) {
                Toast.makeText(this, R.string.document_deletion_fail, Toast.LENGTH_SHORT).show();
            }
        }

    }

    // Builds elements from the server totals. The unit price is the cached initial price divided
    // by the total, for example 50 over 4 gives 12.5, and 0 when the total is 0. Each element is
    // recorded as counted, then all are saved together.
    private void onGetItemsTotalCountProcedureExecuted(GetItemsTotalCount procedure) {
        ArrayList<DocumentElement> documentElements = new ArrayList<DocumentElement>();
        User user = new User();
        user.setId(AndroidUserData.getInstance().getUser(MainActivity.this));
        for (StockItem item : procedure.getItems()) {
            double totalCount = procedure.getTotalCount(item.getId());
            DocumentElement documentElement = new DocumentElement(MainActivity.this);
            documentElement.setDocument(SelectedWarehouseData.getInstance().getCurrentDocument());
            documentElement.setItem(item);
            documentElement.setCount(totalCount);
            documentElement.setUnitPrice(totalCount == 0 ? 0 : item.getInitialPrice() / totalCount);
            documentElement.setUser(user);
            documentElement.setId(0);
            SelectedWarehouseData.getInstance().getWasUsedOnInventory().put(item.getId(), documentElement);
            documentElements.add(documentElement);
        }
        MainActivity.this.startSaveInventoryElementsProcedure(documentElements);
    }

    // A too-large amount while the element form is on top shows the item's name and barcode and
    // stops here; otherwise inventory entry ends.
    private void onAddSaveInventoryElementsProcedureExecuted(AddSaveInventoryElementsProcedure procedure) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (procedure.isAmountTooLarge() && fragment instanceof AddDocumentElementFragment) {
            showOKDialog(getString(R.string.stock_level_error) + " (" + procedure.getWrongItemName() + "," + procedure.getWrongItemBarcode() + ")");
            return;
        }

        // The summary follows the pop unless isAddingDocumentElementFlag is set.
        popBackStack();

        // if exit from barcode scanning, show summary fragment
        if (!SelectedWarehouseData.getInstance().isAddingDocumentElementFlag()) {
            showInvSummaryFragment();
        }

    }

    // Same stock check as for the batch save. Afterwards, finishAfter leads to the inventory exit
    // check, and otherwise to the next item through startAddingNewItem.
    private void onAddSaveInventoryElementProcedureExecuted(AddSaveInventoryElementProcedure procedure) {
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (procedure.isAmountTooLarge() && fragment instanceof AddDocumentElementFragment) {
            showOKDialog(getString(R.string.stock_level_error) + " (" + procedure.getWrongItemName() + "," + procedure.getWrongItemBarcode() + ")");
            return;
        }

        if (procedure.getFinishAfter()) {
            onExitInventory();
        } else {
            startAddingNewItem(null);
        }
    }

    // Stores the name of the last key in the list, or "0" when the list is empty; for example,
    // keys A and B store B.
    private void onGetLicenseKeyProcedureExecuted(GetLicenseKeyProcedure procedure) {
        licenseKeyList = procedure.getLicenseKeys();
        String str_licenseKey = "0";
        for (int i = 0; i < licenseKeyList.size(); i++) {
            str_licenseKey = licenseKeyList.get(i).name;
            Log.e("onGetLicenseKeyProcedureExecuted str_licenseKey " + i, " received");
        }

        Log.e("onGetLicense_licenseKey", "license keys found: " + licenseKeyList.size());

        new DefaultDataMemory(this).setLicenseKey(str_licenseKey);

    }

    // The list is stored in SelectedWarehouseData for the document screens to read.
    private void onGetDocumentTypeProcedureExecuted(DocumentTypeProcedure procedure) {
        ArrayList<DocumentType> documentTypeList = procedure.getDocumentTypeList();
        SelectedWarehouseData.getInstance().setDocumentTypeList(documentTypeList);
    }

    // Loaded permissions lead straight to loading warehouses, the next step toward the main menu.
    private void onGetPermissionsProcedureExecuted() {
        startWarehouseIdsProcedure();
    }

    // Exits only after a quit from the menu; see shouldColse.
    private void onDeleteLicenceProcedureExecuted() {
        if (shouldColse == true) {
            finish();
            System.exit(0);
        }
    }

    // When no warehouse is selected yet, a new licence starts loading permissions, license keys
    // and document types. With a warehouse already selected, for example when onStart registers a
    // licence again after the app returns, nothing more is loaded.
    private void onAddLicenceProcedureExecuted() {
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
        int userId = defaultDataMemory.getLoggedUserId();
        User user = new User();
        user.setId(userId);
        if (SelectedWarehouseData.getInstance().getSelectedWarehouse() == null) {
            startGetPermissionsProcedure(user);
            startGetLicenseKeyProcedure();
            startGetDocumentTypeProcedure();
        }
    }

    // A result requested from the login form goes back to that form. Otherwise the stored user ids
    // decide: several open the login screen, unless network settings were opened from the menu;
    // one is logged in at once, gets a licence, and starts the permission, license key and
    // document type loads.
    private void onGetUsersProcedureExecuted(GetUsersProcedure procedure) {
        if (procedure.isFromLogin() && loginFragment != null && loginFragment.isAdded()) {
            loginFragment.onUpdatedUserData(procedure.getLogin(), procedure.getPassword());
        } else {
            DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
            int[] userIds = defaultDataMemory.loadIntArray("user_ids");
            // More than one stored id needs a choice, so login is shown; a single id needs none.
            if (userIds.length > 1) {

                if (!is_network_connection) {
                    showUserLoginFragment();
                }
            } else {
                AndroidUserData.getInstance().setIsConnected(true);
                defaultDataMemory.setLoggedUser(userIds[0]);
                startAddLicenceProcedure();
                User user = new User();
                user.setId(userIds[0]);
                startGetPermissionsProcedure(user);
                startGetLicenseKeyProcedure();
                startGetDocumentTypeProcedure();
            }
        }
    }

    // Every failure, including those forwarded from fragments, ends in the shared recycle dialog.
    @Override
    public void onConnectionFailed(final Procedure procedure, final ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onConnectionFailed");

        showTryAgainDialog(procedure, executionListener, ex);
    }

    @Override
    public void onMainMenuFragmentCreated(MainMenuFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onMainMenuFragmentCreated");
    }

    @Override
    public void onMainMenuFragmentDestroyed() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onMainMenuFragmentDestroyed");
    }

    // Opens an empty add-item form from the main menu.
    @Override
    public void onAddStockItemClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddStockItemClicked");
        String barcode = null;
        String name = null;
        showAddItemFragment(barcode, name);
    }

    // Each document button builds a DocumentType with its own maker and opens the matching
    // new-document screen. Issue and order picking differ only in the argument 0 or 4 passed to
    // makeRelease.
    @Override
    public void onRentalClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onRentalClicked");
        DocumentType type = new DocumentType();
        type.makeRental();
        showNewRentalFragment(type);
    }

    @Override
    public void onReturnRentalClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onReturnRentalClicked");
        DocumentType type = new DocumentType();
        type.makeReturn_Rental();
        showNewReturnRentalFragment(type);
    }

    @Override
    public void onCorrectionInvoiceClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onCorrectionInvoiceClicked");
        DocumentType type = new DocumentType();
        type.makeCorrectionInvoices();
        showCorrectionInvoiceListFragment(type);
    }

    @Override
    public void onInvoiceClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onInvoiceClicked");
        DocumentType type = new DocumentType();
        type.makeInvoices();
        showNewInvoiceFragmentFragment(type);
    }

    @Override
    public void onProformaClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onProformaClicked");
        DocumentType type = new DocumentType();
        type.makeProForma();
        showNewInvoiceFragmentFragment(type);
    }

    @Override
    public void onOfferClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onOfferClicked");
        DocumentType type = new DocumentType();
        type.makeOffer();
        showNewOrderFragmentFragment(type);
    }

    @Override
    public void onCustomerOrderClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onCustomerOrderClicked");
        DocumentType type = new DocumentType();
        type.makeCustomerOrder();
        showNewOrderFragmentFragment(type);
    }

    @Override
    public void onSupplierOrderClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onSupplierOrderClicked");
        DocumentType type = new DocumentType();
        type.makeSupplierOrder();
        showNewOrderFragmentFragment(type);
    }

    @Override
    public void onActualStockClicked() {

        Log.i(LomagApplication.APP_TAG, "MainActivity - onActualStockClicked");
        showActualStockFragment();
    }

    @Override
    public void onRemoveItemClicked() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onRemoveItemClicked");
    }

    // Stock document buttons reset modeAdditional to 0 before their screen opens, so a mode left
    // from an earlier document does not apply.
    @Override
    public void onRecepitClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeReceive();
        showNewDocumentFragment(type);
    }

    @Override
    public void onInventorySheetClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeRegister_Sheet();
        showNewDocumentFragment(type);
    }

    // Change location also clears the element list and the multi mode before the new document.
    @Override
    public void onChangeLocationClicked() {
        SelectedWarehouseData.getInstance().setAddListDocElemet(null);
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        SelectedWarehouseData.getInstance().setModeAdditionalMulti(0);
        DocumentType type = new DocumentType();
        type.makeChangeLocation();
        showNewDocumentFragment(type);
    }

    @Override
    public void onIssueClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeRelease(0);
        showNewDocumentFragment(type);
    }

    @Override
    public void onOrderPicking() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeRelease(4);
        showNewDocumentFragment(type);
    }

    @Override
    public void onInventarisationClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeInv();
        showNewDocumentFragment(type);
    }

    @Override
    public void onInternalGoodsPWClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeInternalGoodsPW();
        showNewDocumentFragment(type);
    }

    @Override
    public void onInternalGoodsRWClicked() {
        SelectedWarehouseData.getInstance().setModeAdditional(0);
        DocumentType type = new DocumentType();
        type.makeInternalGoodsRW();
        showNewDocumentFragment(type);
    }

    // The interbranch screen comes from its own factory and skips the type and save-flag setup
    // done for the other documents.
    @Override
    public void onInterbranchTransferClicked() {
        showFragment(InterbranchTransferNewDocumentFragment.newInstance(), InterbranchTransferNewDocumentFragment.class.getName(), true);
    }

    @Override
    public void onDocumentsClicked() {
        showDocumentsFragment();
    }

    // Goes through the framework fragment path; see showSettingsFragment.
    @Override
    public void onSettingsClicked() {
        showSettingsFragment();
    }

    @Override
    public void mainMenuFragmentDetached() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - mainMenuFragmentDetached");
    }

    // These setters change flags only; the menu reflects them the next time onCreateOptionsMenu
    // runs.
    public void setMenuVisibility(boolean visible) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - setMenuVisibility: " + visible);
        hideMenu = !visible;
    }

    public void setRefreashVisibility(boolean visible) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - setRefreashVisibility: " + visible);
        refreashVisible = visible;
    }

    public void setNetwork_ConnectionVisibility(boolean visible) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - setNetwork_ConnectionVisibility: " + visible);
        network_connection_Visible = visible;
    }

    // The unit is created with the current date for both dates and added only when the add-item
    // form has registered itself.
    @Override
    public void onUnitAddButtonClicked(String unitName) {
        if (addItemFragment != null) {
            addItemFragment.addUnit(new MeasureUnit(unitName, new Date(), new Date()));
        } else {
            Log.e(LomagApplication.APP_TAG, "MainActivity - onUnitButtonClicked - addItemFragment is null");
        }
    }

    @Override
    public void onUnitCancelButtonClicked() {

    }

    @Override
    public void onRemoveFragmentBackPressed() {

    }

    @Override
    public void onRemoveFragmentCreated(WarehouseItemsToRemoveFragment fragment) {

    }

    // Each start method wraps one procedure and runs it through executeProcedure; the result comes
    // back in onProcedureExecuted.
    private void startWarehouseIdsProcedure() {
        executeProcedure(new GetWarehouseIdsProcedure(this));
    }

    private void startGetLicenseKeyProcedure() {
        executeProcedure(new GetLicenseKeyProcedure(this));
    }

    private void startGetDocumentTypeProcedure() {
        executeProcedure(new DocumentTypeProcedure());
    }

    private void startGetPermissionsProcedure(User user) {
        executeProcedure(new GetPermissionsProcedure(this, user));
    }

    private void startAddNewLocationProcedure(Location location) {
        executeProcedure(new AddLocationProcedure(location));
    }

    // The location to select after the reload is stored before the load starts; the overload
    // without one clears the selection.
    private void startLocationsProcedure(Location location) {
        SelectedWarehouseData.getInstance().setSelectedLocation(location);
        executeProcedure(new GetLocationsProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse()));
    }

    private void startLocationsProcedure() {
        SelectedWarehouseData.getInstance().setSelectedLocation(null);
        executeProcedure(new GetLocationsProcedure(SelectedWarehouseData.getInstance().getSelectedWarehouse()));
    }

    // Builds the correction document from docName, the current type and warehouse, the logged user
    // and the correction remarks string, with no contact person.
    private void startAddDocumentProcedure(Date date) {
        Document document = new Document();
        document.setName(docName);
        document.setDocumentType(SelectedWarehouseData.getInstance().getCurrentDocType());
        document.setDate(date);
        document.setRemarks(getString(R.string.correction_remarks));
        document.setContactPerson(null);
        document.setWarehouse(SelectedWarehouseData.getInstance().getSelectedWarehouse());
        User user = new User();
        user.setId(AndroidUserData.getInstance().getUser(this));
        document.setUser(user);

        AddDocumentProcedure procedure = new AddDocumentProcedure(document);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Removal runs serially, after any earlier serial procedures.
    private void startDeleteItemsProcedure(List<StockItem> items) {
        executeProcedureNormal(new RemoveSelectedItemsProcedure(items));
    }

    // Releases the licence when the activity leaves the screen. DBConnectionClass deletes it on a
    // separate thread while the main thread waits one second. The usual procedure then deletes it
    // as well and clears the stored licence, so onStart can create a new one.
    @Override
    protected void onStop() {
        Log.e(LomagApplication.APP_TAG, "onStop");

        // Runs off the main thread; an exception there is logged and does not stop onStop.
        new Thread(() -> {
            try {
                DBConnectionClass.startDeleteLicenceProcedure();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e(LomagApplication.APP_TAG, "DBConnectionClass.startDeleteLicenceProcedure - error", ex);
            }
        }).start();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        startDeleteLicenceProcedure();
        Log.e(LomagApplication.APP_TAG, "super.onStop");
        super.onStop();


    }

    // Registers a licence each time the screen returns. startAddLicenceProcedure does nothing
    // until the user is connected and holds no licence.
    @Override
    protected void onStart() {
        super.onStart();
        startAddLicenceProcedure();
    }

    // Reloads locations with the new one set as the selection.
    private void onAddLocationProcedureExecuted(Location location) {
        startLocationsProcedure(location);
    }

    // Stores the list, then gives it to the first matching screen: type 9 the interbranch serial
    // form, type 26 the return-rental form, type 27 in multi-location mode the multi form, type 27
    // otherwise the serial dialog if open, and else the element form.
    private void onGetLocationsProcedureExecuted(List<Location> locations) {
        this.selectedWarehouseLocations = locations;

        int int_DocType = SelectedWarehouseData.getInstance().getCurrentDocType().getId();
        if (int_DocType == 9) {
            if (addInterbranchTransferSerialNrElementFragment != null && addInterbranchTransferSerialNrElementFragment.isAdded()) {
                addInterbranchTransferSerialNrElementFragment.updateLocations(locations);
            }
        } else if (int_DocType == 26) {

            if (newReturn_rentalArticlesFragment != null && newReturn_rentalArticlesFragment.isAdded()) {
                newReturn_rentalArticlesFragment.updateLocations(locations);
            }

        } else if (int_DocType == 27 && SelectedWarehouseData.getInstance().getMode() == SelectedWarehouseData.MODE_MULTI_LOCALIZATION) {

            if (addDocumentElementMultiLocationFragment != null && addDocumentElementMultiLocationFragment.isAdded()) {
                addDocumentElementMultiLocationFragment.updateLocations(locations);
            }

        } else if (addSerialNrDialogFragment2 != null && addSerialNrDialogFragment2.isAdded() && int_DocType == 27) {
            addSerialNrDialogFragment2.updateLocations(locations);
        } else if (addDocumentElementFragment != null && addDocumentElementFragment.isAdded()) {
            addDocumentElementFragment.updateLocations(locations);
        }
    }

    // The version check compares the dot-separated parts numerically, so "10.0" counts as newer
    // than "9.1". A passing version starts, in parallel, the loading of stock info,
    // document type ids, and serial, series and location support. A null version means the
    // expected tables are missing.
    private void onGetDBVersionProcedureExecuted(GetDBVersionProcedure procedure) {
        String version = procedure.getVersion();
        if (version != null) {
            if (GetDBVersionProcedure.compareVersions(version, GetDBVersionProcedure.MIN_DB_VERSION) < 0) {
                showWrongDBVersionDialog();
            } else {
                DBConnectionClass.getStockShortInfo(this, this);
                startGetDocumentTypeIdsProcedures();
                startGetSerialNrSupport();
                startGetSeriesSupportProcedure();
                startGetLocationSupportProcedure();
            }
        } else {
            showNoActualDBDialog();
        }
    }

    // Shown when the version check returns no version.
    private void showNoActualDBDialog() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoActualDBDialog");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.no_tables))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Simple notice about a missing local network connection.
    private void showNoLocalNetworkDialog() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - showNoActualDBDialog");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.no_local_connection))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Builds a location for the element only when the row has a non-empty code or name; the id is
    // read from locId in either case.
    private void setLocationForDeliveryItem(DocumentElement element, ResultSet resultSet) throws SQLException {
        final String locationName = resultSet.getString("Nazwa lokalizacji");
        final String locationCode = resultSet.getString("Kod lokalizacji");
        final int locationId = resultSet.getInt("locId");
        if ((locationCode != null && !locationCode.isEmpty()) || (locationName != null && !locationName.isEmpty())) {
            Location location = new Location();
            location.setName(locationName);
            location.setCode(locationCode);
            location.setId(locationId);
            element.setLocation(location);
        }
    }

    // Both delivery lists are set from the same result. Type 26 sends the prices to the
    // return-rental form, and any other type to the element form.
    private void onGetItemDeliveryProcedureExecuted(GetItemDeliveryProcedure procedure) {
        SelectedWarehouseData.getInstance().setItemDelivery(procedure.getDeliveryItems());
        SelectedWarehouseData.getInstance().setItemAllDelivery(procedure.getDeliveryItems());
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 26) {
            if (newReturn_rentalArticlesFragment != null && newReturn_rentalArticlesFragment.isAdded()) {

                newReturn_rentalArticlesFragment.setDeliveryPrice(procedure.getDeliveryItems(), procedure.getTotalQuantity(), procedure.getTotalValue());
            }
        } else {
            if (addDocumentElementFragment != null) {
                addDocumentElementFragment.setDeliveryPrice(procedure.getDeliveryItems(), procedure.getTotalQuantity(), procedure.getTotalValue());
            }
        }
    }

    // The result is stored in SelectedWarehouseData and also handed to the multi-location form
    // when one is known.
    private void onGetItemByLocationProcedureExecuted(GetItemByLocationProcedure procedure) {
        LinkedList<StockItem> itemsByLocation = procedure.getItems();
        SelectedWarehouseData.getInstance().setItemMultiLocation(itemsByLocation);
        if (addDocumentElementMultiLocationFragment != null) {
            addDocumentElementMultiLocationFragment.setItemMultiLocation(itemsByLocation);
        }

    }

    // An item created during document entry is remembered as added to inventory, which stops
    // auto-scan in startAddingNewItem, and document entry resumes with that item.
    @Override
    public void onAddStockItem(StockItem item) {

        popBackStack();
        SelectedWarehouseData.getInstance().setItemAddedToInv(item);

        startAddingNewItem(item);
    }

    // Starts turning the inventory into a correction document. The current type becomes the
    // correction type, then the chain runs through the number format, the matching numbers, the
    // new document and finally the saved elements, each step started from the result of the one
    // before.
    @Override
    public void onSaveInventory() {
        popBackStack();
        DocumentType type = new DocumentType();
        type.makeCorrection();
        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        startGetDocNrFormatProcedure(type);
    }

    // Cancelling schedules deletion of the whole inventory document and leaves the screen.
    @Override
    public void onCancelInventory() {
        startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
        popBackStack();
    }


    // Kept so scans and chosen serials reach the open serial form.
    @Override
    public void onSerialFragmentCreated(AddSerialNumbersFragment fragment) {
        this.newAddSerialNrFragment = fragment;

    }

    // A serial scan uses code 303.
    @Override
    public void onSerialScanButtonClicked() {

        Log.i(LomagApplication.APP_TAG, "MainActvity - onSerialScanButtonClicked");
        startScanning(303);
    }

    // Takes the serials entered for one element. It records them per item id, pops the form, then
    // passes them on by document type.
    @Override
    public void onSerialNrOkClicked(Collection<SerialNumber> addedSerials, DocumentElement documentElement, boolean finish) {
        Log.i(LomagApplication.APP_TAG, "MainActvity - onSerialNrOkClicked");

        Log.i(LomagApplication.APP_TAG, "AddedSerials:");
        for (SerialNumber serialNumber : addedSerials) {
            Log.e(LomagApplication.APP_TAG, "onSerialNrOkClicked " + serialNumber.getSerialNr());
        }

        // With no serials entered, the item's serial flag is cleared and saved with edit key 2, so
        // checkForSerials no longer opens serial entry for that item object.
        if (addedSerials.size() <= 0) {
            StockItem editedItem = documentElement.getItem();
            if (editedItem != null) {
                editedItem.setSerialNumber(false);
                startEditStockItemProcedure(editedItem, 2);
            }
        }


        SelectedWarehouseData.getInstance().getSerialsOnInv().put(documentElement.getItem().getId(), addedSerials);
        popBackStack();


        // Types 25 and 26 pass the serials to the rental forms, whose references must be set; any
        // other type saves the element with them.
        if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 25) {
            Log.e(LomagApplication.APP_TAG, "onSerialNrOkClicked newRentalArticlesFragment");
            newRentalArticlesFragment.set_Serial_Numbers(addedSerials);
        } else if (SelectedWarehouseData.getInstance().getCurrentDocType().getId() == 26) {
            Log.e(LomagApplication.APP_TAG, "onSerialNrOkClicked  newReturn_rentalArticlesFragment");
            newReturn_rentalArticlesFragment.set_Serial_Numbers(addedSerials);
        } else {
            DocElementAdded(documentElement, finish, addedSerials);
        }
    }

    // Cancel only closes serial entry, so the element is not saved.
    @Override
    public void onSerialNrCancelClicked(DocumentElement element, boolean finish) {
        Log.i(LomagApplication.APP_TAG, "MainActvity - onSerialNrCancelClicked");
        popBackStack();
    }

    @Override
    public void showSerialDialogAlreadyExists(SerialNumber undeletedSerialNumber) {
        showSerialAlreadyInUseDialog(undeletedSerialNumber);
    }

    @Override
    public void onSerialNumberCheckFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        onConnectionFailed(procedure, executionListener, ex);
    }

    @Override
    public void onSearchSerialButtonClicked() {
        showAvailableSerialsFragment();
    }

    // Choosing from the available-serial list closes it and gives the number to the serial form as
    // if it had been scanned.
    @Override
    public void onSerialChosen(SerialNumber serialNumber) {
        popBackStack();
        if (newAddSerialNrFragment != null) {
            newAddSerialNrFragment.onSerialScanned(serialNumber.getSerialNr());
        }
    }

    // The saved location comes back through onAddLocationProcedureExecuted, which reloads the
    // list.
    @Override
    public void onAddLocationClicked(Location location) {
        startAddNewLocationProcedure(location);
    }

    // The result goes to onGetDBVersionProcedureExecuted.
    private void startGetDbVersionProcedure() {
        executeProcedure(new GetDBVersionProcedure());
    }

    // A licence carries a random UUID as its connection id, the device model, the device IP, and
    // the stored logged user's id and name.
    private ActiveLicence generateNewLicence() {
        ActiveLicence licence = new ActiveLicence();

        String uuid = UUID.randomUUID().toString();
        String computeName = Build.MODEL;
        String computerIP = NetworkUtils.getIPAddress(true);
        Log.i(LomagApplication.APP_TAG, "Main Activity - New Licence - GUID:" + uuid + " name:" + computeName + " ip:" + computerIP);
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
        User user = new User();

        user.setId(defaultDataMemory.getLoggedUserId());
        user.setName(defaultDataMemory.getLoggedUserName());
        licence.setComputeName(computeName);
        licence.setComputerIP(computerIP);
        licence.setConnectionID(uuid);
        licence.setUser(user);
        return licence;
    }

    // Registers a licence only when none is held and the user is connected. The licence is stored
    // before the procedure runs, so a second call during the save does not register another one.
    private void startAddLicenceProcedure() {
        if (AndroidUserData.getInstance().getLicence() == null && AndroidUserData.getInstance().isConnected()) {
            ActiveLicence licence = generateNewLicence();
            AndroidUserData.getInstance().setLicence(licence);
            executeProcedure(new AddLicenceProcedure(licence));
        }
    }

    // Sends the stored licence again under RefreashLicenceProcedure.
    private void startRefreashLicenceProcedure() {
        ActiveLicence licence = AndroidUserData.getInstance().getLicence();
        executeProcedure(new RefreashLicenceProcedure(licence));
    }

    // fromLoginFragment decides in onGetUsersProcedureExecuted whether the result goes back to the
    // login form.
    private void startGetUsersProcedure(String login, String password, boolean fromLoginFragment) {
        GetUsersProcedure procedure = new GetUsersProcedure(this);
        procedure.setLogin(login);
        procedure.setPassword(password);
        procedure.setFromLogin(fromLoginFragment);
        executeProcedure(procedure);
    }

    // The stored licence is cleared right after its deletion starts, so later calls only log until
    // a new licence is created.
    private void startDeleteLicenceProcedure() {
        Log.e(LomagApplication.APP_TAG, "startDeleteLicenceProcedure");
        ActiveLicence licence = AndroidUserData.getInstance().getLicence();
        if (licence != null) {
            Log.e(LomagApplication.APP_TAG, "ActiveLicence delete: " + licence.getConnectionID());
            executeProcedure(new DeleteLicenceProcedure(licence));
            AndroidUserData.getInstance().setLicence(null);
        } else {
            Log.e(LomagApplication.APP_TAG, "licence null");
        }
    }

    // The deletion runs from the IdleTimeListener callback instead of being started directly; a
    // null document is ignored.
    private void startDeleteDocumentProcedure(final Document document) {
        if (document != null) {
            ProcedureExecutionAsyncTask.invokeDuringNearestIdleTime(new ProcedureExecutionAsyncTask.IdleTimeListener() {
                @Override
                public void onIdleTime() {
                    MainActivity.this.executeProcedure(new DeleteDocumentProcedure(document));
                }
            });
        }
    }

    // requestFinalResult passes the finish flag on to the procedure.
    private void startAddDocumentElementProcedure(DocumentElement element, Collection<SerialNumber> serialNumbers, boolean requestFinalResult) {

        executeProcedure(new AddDocumentElementProcedure(element, serialNumbers, requestFinalResult, this));
        Log.e(LomagApplication.APP_TAG, "startAddDocumentElementProcedure - executeProcedure");
    }

    // The local file is created or found first, so its path is stored before the download; a file
    // error is printed and the download still starts.
    private void startGetImageProcedure(StockItem item) {
        try {
            createImageFile(item.getId());
        } catch (IOException e) {
            e.printStackTrace();
        }
        executeProcedure(new GetWarehouseItemPhotoProcedure(item, this));
    }

    // Inventory and correction saves and the id lookup use the serial path, so they run in the
    // order they were started.
    private void startSaveInventoryElementProcedure(DocumentElement element, Collection<SerialNumber> chosenSerialNumbers, boolean finishAfter) {
        executeProcedureNormal(new AddSaveInventoryElementProcedure(element, chosenSerialNumbers, finishAfter, this));
    }

    private void startSaveInventoryElementsProcedure(List<DocumentElement> documentElements) {
        executeProcedureNormal(new AddSaveInventoryElementsProcedure(documentElements, this));
    }

    private void startSaveCorrectionElementsProcedure(Collection<DocumentElement> documentElements) {
        Log.i(LomagApplication.APP_TAG, "Main Activity - startSaveCorrectionElementsProcedure");
        executeProcedureNormal(new AddSaveCorrectionElementsProcedure(documentElements, this));
    }

    // The id is reset to 0 so the element is saved as a new one.
    private void startSaveCorrectionElementProcedure(DocumentElement documentElement) {
        documentElement.setId(0);
        executeProcedureNormal(new AddSaveCorrectionElementProcedure(documentElement));
    }

    private void startGetDocumentElementIdFromItemProcedure(DocumentElement documentElement, boolean finishAfter) {
        executeProcedureNormal(new GetDocumentElementIdFromItemProcedure(documentElement, finishAfter));
    }

    // No second item and false are passed along with the date; the result arrives in
    // onGetItemDeliveryProcedureExecuted.
    private void startGetDeliveryItemProcedure(StockItem item, Date date) {
        executeProcedure(new GetItemDeliveryProcedure(item, null, false, date, this));
    }

    private void startGetItemByLocationProcedure(Location location, int int_AlgorithmID) {
        executeProcedure(new GetItemByLocationProcedure(location, int_AlgorithmID, this));
    }

    // Looks up the ids of four document types by name, with one procedure each, all running on the
    // thread pool.
    private void startGetDocumentTypeIdsProcedures() {
        startGetDocumentTypeIdsProcedure("Przyj\u0119cie na magazyn");
        startGetDocumentTypeIdsProcedure("Wydanie z magazynu");
        startGetDocumentTypeIdsProcedure("Remanent");
        startGetDocumentTypeIdsProcedure("Korekta stanu magazynu");
    }

    // Public so fragments can save item changes; the result arrives in
    // onEditWarehouseItemProcedureExecuted.
    public void startEditStockItemProcedure(StockItem item, int editPermissionKey) {
        executeProcedure(new EditWarehouseItemProcedure(item, editPermissionKey));
    }

    // Third step of the correction chain; the result goes to onGetMatchingDocumentNrProcedure.
    private void startGetMatchingDocNrProcedure(String pattern) {
        GetMatchingDocNrProcedure procedure = new GetMatchingDocNrProcedure(pattern);
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startGetSerialNrSupport() {
        executeProcedure(new GetSerialSupportProcedure());
    }

    private void startGetSeriesSupportProcedure() {
        executeProcedure(new GetSeriesSupportProcedure());
    }

    private void startGetLocationSupportProcedure() {
        executeProcedure(new GetLocationSupportProcedure());
    }

    private void startGetDocumentTypeIdsProcedure(String documentTypeName) {
        executeProcedure(new GetDocumentTypesIdsProcedure(documentTypeName));
    }

    // Runs on the thread pool, so several procedures can be in flight at once and may finish in
    // any order.
    private void executeProcedure(Procedure procedure) {
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Uses AsyncTask.execute, which runs tasks one after another on the serial executor, so
    // procedures started this way finish in the order they were started.
    private void executeProcedureNormal(Procedure procedure) {
        ProcedureExecutionAsyncTask task = new ProcedureExecutionAsyncTask(procedure, this);
        task.execute();
    }

    // With more than one back-stack entry, the top screen decides how back behaves; with one or
    // none, the default handling follows.
    @Override
    public void onBackPressed() {

        int count = getSupportFragmentManager().getBackStackEntryCount();
        Log.e(LomagApplication.APP_TAG, "onBackPressed getBackStackEntryCount " + count);
        if (count > 1) {

            androidx.fragment.app.Fragment fragmentHigh = getSupportFragmentManager().findFragmentById(R.id.container);

            // On the element, summary and interbranch forms, leaving needs confirmation unless an
            // element is being added. After confirming, a document whose element list in
            // SelectedWarehouseData is null or empty is deleted.
            if (fragmentHigh instanceof AddDocumentElementFragment || fragmentHigh instanceof InventorySummaryFragment || fragmentHigh instanceof AddInterbranchTransferElementFragment) {

                if (!SelectedWarehouseData.getInstance().isAddingDocumentElementFlag()) {
                    DialogUtils.showDocumentStopEditingConfirmation(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            popBackStack();
                            Constants_Data.hideSoftKeyboard(MainActivity.this);
                            List<DocumentElement> listDocElemet = SelectedWarehouseData.getInstance().getListDocElemet();
                            if (listDocElemet == null || listDocElemet.size() == 0) {
                                MainActivity.this.startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
                            }
                        }
                    });
                } else {
                    popBackStack();
                }
            } else if (fragmentHigh instanceof NewReturn_RentalArticlesFragment || fragmentHigh instanceof NewRentalArticlesFragment || fragmentHigh instanceof NewOrderArticlesFragment || fragmentHigh instanceof NewInvoiceArticlesFragment) {
                if (!SelectedWarehouseData.getInstance().isAddingDocumentElementFlag()) {
                    DialogUtils.showDocumentStopEditingConfirmation(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            popBackStack();
                            Constants_Data.hideSoftKeyboard(MainActivity.this);
                            List<DocumentElement> listDocElemet = SelectedWarehouseData.getInstance().getListDocElemet();
                            if (listDocElemet == null || listDocElemet.size() == 0) {
                                MainActivity.this.startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
                            }
                        }
                    });
                } else {
                    popBackStack();
                }
            } else if (fragmentHigh instanceof CorrectionInvoiceLineListFragment) {


                // The correction line list uses the save-correction confirmation text, with the
                // same delete-if-empty rule.
                if (!SelectedWarehouseData.getInstance().isAddingDocumentElementFlag()) {
                    DialogUtils.showSave_Correction_InvoiceConfirmation(this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            popBackStack();
                            Constants_Data.hideSoftKeyboard(MainActivity.this);
                            List<DocumentElement> listDocElemet = SelectedWarehouseData.getInstance().getListDocElemet();
                            if (listDocElemet == null || listDocElemet.size() == 0) {
                                MainActivity.this.startDeleteDocumentProcedure(SelectedWarehouseData.getInstance().getCurrentDocument());
                            }
                        }
                    });
                } else {
                    popBackStack();
                }
            } else if (fragmentHigh instanceof AddSerialNumbersFragment) {
                // Leaving serial entry discards the serial list held in SelectedWarehouseData.
                SelectedWarehouseData.getInstance().setSerialNumbersList(null);
                popBackStack();
            } else {
                popBackStack();
            }

        } else {
            // At the bottom of the stack the default handling follows, which finishes the activity
            // when nothing is left to pop.
            popBackStack();
            super.onBackPressed();
        }
    }

    // Shows progress and disables the settings form while a connection attempt runs.
    @Override
    public void onStartConnecting() {
        isConnecting = true;
        progressBar.setVisibility(View.VISIBLE);
        if (networkSettingsFragment != null && networkSettingsFragment.isAdded()) {


            networkSettingsFragment.setViewsEnabled(false);
        }
    }

    // Reported by a task that finds no internet connection.
    @Override
    public void onNoInternetConnection() {
        showNoInternetDialog();
    }


    // Opens the list of discovered hosts.
    @Override
    public void searchHosts() {
        showHostListsFragment();
    }

    // Computes the scan range from the device address and prefix length.
    protected void setInfo() {
        network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
        // Set the network range to scan from the device ip and cidr
        int shiftby = (32 - net.cidr);
        if (net.cidr < 31) {
            network_start = (network_ip >> shiftby << shiftby) + 1;
            network_end = (network_start | ((1 << shiftby) - 1)) - 1;
        } else {
            network_start = (network_ip >> shiftby << shiftby);
            network_end = (network_start | ((1 << shiftby) - 1));
        }
    }

    // Ends a connection attempt: the form is enabled again, progress is hidden, and the result
    // decides between an error screen and the version check.
    @Override
    public void onFinishConnecting(ConnectionResultEnum result, boolean skipVersionCheck, String connParameters) {
        isConnecting = false;
        if (networkSettingsFragment != null && networkSettingsFragment.isAdded()) {


            networkSettingsFragment.setViewsEnabled(true);
        }
        progressBar.setVisibility(View.GONE);
        // The success flag is reset on every result and set again only for SUCCESS, so onCreate
        // shows network settings after any failed attempt.
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
        defaultDataMemory.setSuccesfull_Conection(false);
        switch (result) {
            case NO_INTERNET:
                // The settings screen opens only if it was never created, then the error dialog
                // appears on top.
                if (networkSettingsFragment == null) {
                    showNetworkSettingsFragment();
                }
                showNoInternetDialog();
                break;
            case NO_DB_CONNECTION:
                if (networkSettingsFragment == null) {
                    showNetworkSettingsFragment();
                }
                showNoConnectionToDbDialog(connParameters);

                break;
            case SUCCESS:
                defaultDataMemory.setFirstTime(false);
                defaultDataMemory.setSuccesfull_Conection(true);

                // A server or database different from the last successful login clears the stored
                // pictures directory.
                if(!checkIfSameDB())
                {
                    DeleteFiles.deleteRecursive(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath());
                }
                // skipVersionCheck lets the caller skip the version check, so no version-driven
                // loading follows.
                if (!skipVersionCheck) {
                    startGetDbVersionProcedure();
                }
                break;
            default:
                break;
        }
    }


    // Compares the current server and database with those of the last successful login, then
    // records the current ones as the last. For example, switching from database A to B returns
    // false once, and a second call right after returns true.
    private boolean checkIfSameDB()
    {
        DefaultDataMemory defaultDataMemory = new DefaultDataMemory(this);
        String currentServer = defaultDataMemory.getCurrentServer();
        String currentDB = defaultDataMemory.getCurrentDB();

        String lastLogedServer = defaultDataMemory.getLastLogedServer();
        String lastLogedDB = defaultDataMemory.getLastLogedDB();

        boolean isSameDB = currentServer.equals(lastLogedServer) && currentDB.equals(lastLogedDB);

        defaultDataMemory.setLastLogedDB(currentDB);
        defaultDataMemory.setLastLogedServer(currentServer);

        return isSameDB;
    }

    // While the host list is open, hosts go to its fragment. Otherwise they go to the static list
    // and may start a pending connection.
    public void addHost(HostBean host) {
        Log.i(LomagApplication.APP_TAG, "Host found, ip:" + host.ipAddress + " name:" + host.hostname);
        if (hostListFragment != null && hostListFragment.isAdded()) {
            Log.i(LomagApplication.APP_TAG, "adding host to list");
            hostListFragment.addHost(host);
        } else {
            // A pending connection starts when the found hostname equals the requested server
            // name, ignoring case; discovery is cancelled first.
            MainActivity.hosts.add(host);
            if (waitForConnection && connectionData != null && host.hostname.toLowerCase().equals(connectionData.getServerName().toLowerCase())) // check for hostname in case ip was entered by user and not chosen from the list
            {
                Log.i(LomagApplication.APP_TAG, "start connecting..");
                asyncTask.cancel(true);
                ConnectingAsyncTask myTask = new ConnectingAsyncTask(connectionData, hosts, this, this);
                myTask.execute();
            }

        }
    }

    // Stored so addHost and finishHostSearch can feed the open list.
    @Override
    public void onHostListFragmentCreated(HostListFragment fragment) {
        this.hostListFragment = fragment;
    }

    // Closes the host list and puts the chosen hostname into the settings form.
    @Override
    public void onHostChoosed(HostBean host) {


        popBackStack();
        if (networkSettingsFragment != null) {
            networkSettingsFragment.setServerName(host.hostname);
        }
    }

    // When discovery ends while a connection is pending, it connects with whatever hosts were
    // found.
    public void finishHostSearch() {
        Log.i(LomagApplication.APP_TAG, "MainActivity - finishHostSearch");
        if (hostListFragment != null && hostListFragment.isAdded()) {
            hostListFragment.finishAdding();
        } else if (waitForConnection && connectionData != null) {
            Log.i(LomagApplication.APP_TAG, "start connecting..");
            ConnectingAsyncTask myTask = new ConnectingAsyncTask(connectionData, hosts, this, this);
            myTask.execute();
        }
    }

    // A new login form drops the licence and the connected flag, so onLogedIn can register a fresh
    // licence.
    @Override
    public void onLoginFragmentCreated(LoginFragment fragment) {
        this.loginFragment = fragment;

        startDeleteLicenceProcedure();
        AndroidUserData.getInstance().setIsConnected(false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // The result arrives in onGetUsersProcedureExecuted and goes back to the login form.
    @Override
    public void onLoginButtonClicked(String str_login, String str_password) {
        startGetUsersProcedure(str_login, str_password, true);
    }

    // Marks the user connected before adding the licence, which startAddLicenceProcedure requires.
    @Override
    public void onLogedIn(String str_login, String str_password) {
        AndroidUserData.getInstance().setIsConnected(true);
        startAddLicenceProcedure();
    }

    // Finds or creates the local image file of an item in the app's pictures directory, and saves
    // its path as the current photo path.
    public File createImageFile(int id) throws IOException {
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(storageDir.getAbsolutePath() + "/" + "JPEG__" + id);
        // An existing JPEG__<id> file is reused; for example, id 12 looks for JPEG__12, and
        // startTakingPhoto uses id -1.
        if (file.exists()) {
            Log.i("image debug", "found image file");
        } else {
            Log.i("image debug", "image not found - creating new");
            file = File.createTempFile(
                    "JPEG_",  /* prefix */
                    ".jpg",   /* suffix */
                    storageDir      /* directory */
            );
        }
        // The saved path is where onActivityResult and the add-item form later find the captured
        // or downloaded image.
        String mCurrentPhotoPath = file.getAbsolutePath();
        new DefaultDataMemory(this).setCurrentPhotoPath(mCurrentPhotoPath);
        return file;
    }

    // Starts the camera app writing into a file shared through the FileProvider; the result
    // returns under REQUEST_IMAGE_CAPTURE. Nothing happens when no camera app resolves the intent
    // or the file cannot be created.
    public void startTakingPhoto() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile(-1);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(getClass().getName(), "", ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // A content URI from the FileProvider replaces a file path, and the camera app
                // needs an explicit grant to write to it.
                Uri photoURI = FileProvider.getUriForFile(this, "com.telbenor.lomag.lomagweb.fileprovider", photoFile);
                List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Read and write access is granted to every activity that can handle the intent,
                // since the user may pick any of them.
                for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                    String packageName = resolvedIntentInfo.activityInfo.packageName;
                    grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }


    // Same failure route as the other fragments.
    @Override
    public void onDocumentsConnectionFaild(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener executionListener, Exception ex) {
        this.onConnectionFailed(procedure, executionListener, ex);
    }


    // Opens the goods of the chosen document.
    @Override
    public void onEditItemClicked(Document document) {
        showWaresByDocumentFragment(document);
    }


    // Types 17, 18 and 20 use makeInvoices, makeCorrectionInvoices and makeProForma. Any other
    // type leaves docType as newly constructed, and its id is what goes into the invoice data.
    @Override
    public void onAddInvoiceClicked(Document document) {
        DocumentType type = document.getDocumentType();

        DocumentType docType = new DocumentType();

        if (type.getId() == 17) {
            docType.makeInvoices();

        } else if (type.getId() == 18) {
            docType.makeCorrectionInvoices();

        } else if (type.getId() == 20) {
            docType.makeProForma();
        }


        // The invoice data carries the document id, its algorithm id and the mapped type id to the
        // article screen.
        InvoiceData invoiceData = new InvoiceData();
        invoiceData.set_idInvoice(document.getId());
        invoiceData.set_idAlgorithm(document.get_idAlgorithm());
        invoiceData.set_idInvoice_type(docType.getId());


        showInvoiceArticlesFragment(invoiceData);
    }

    // Type 25 opens rental articles and type 26 return-rental articles; any other type opens
    // nothing.
    @Override
    public void onAddRentalClicked(Document document) {
        DocumentType type = document.getDocumentType();
        DocumentType docType = new DocumentType();

        RentalDocuments items = new RentalDocuments();
        items.set_idDocument(document.getId());

        if (type.getId() == 25) {
            docType.makeRental();


        } else if (type.getId() == 26) {
            docType.makeReturn_Rental();

        }

        items.setDocumentTypeID(docType.getId());

        if (type.getId() == 25) {
            showNewRentalArticlesFragment(items);
        } else if (type.getId() == 26) {
            showNewReturnRentalArticlesFragment(items);

        }
    }

    // Types 16, 15 and 14 use makeOffer, makeCustomerOrder and makeSupplierOrder; the order screen
    // then opens with no line to edit.
    @Override
    public void onAddOfferOrderClicked(Document document) {

        DocumentType type = document.getDocumentType();

        DocumentType docType = new DocumentType();

        if (type.getId() == 16) {
            docType.makeOffer();

        } else if (type.getId() == 15) {
            docType.makeCustomerOrder();

        } else if (type.getId() == 14) {
            docType.makeSupplierOrder();
        }


        OrderData orderData = new OrderData();
        orderData.set_idOrder(document.getId());
        orderData.set_idOrder_type(docType.getId());

        showOrderArticlesFragment(orderData, null);

    }

    // Same type mapping as for adding; here the order line is built from the chosen item for
    // editing.
    @Override
    public void onEditOfferOrderClicked(StockItem stockItem, Document document) {
        DocumentType type = document.getDocumentType();

        DocumentType docType = new DocumentType();

        if (type.getId() == 16) {
            docType.makeOffer();

        } else if (type.getId() == 15) {
            docType.makeCustomerOrder();

        } else if (type.getId() == 14) {
            docType.makeSupplierOrder();
        }


        OrderData orderData = new OrderData();
        orderData.set_idOrder(document.getId());
        orderData.set_idOrder_type(docType.getId());


        // The item's initial state becomes the line quantity, alongside its order ids, remarks,
        // prices, discount and VAT id.
        OrderLines orderLines = new OrderLines();

        orderLines.set_idOrder(stockItem.get_order_id());
        orderLines.set_idOrderLine(stockItem.get_order_line_id());
        orderLines.set_idItem(stockItem.getId());
        orderLines.set_Remarks(stockItem.getRemarks());
        orderLines.set_Quantity(stockItem.getInitialState());
        orderLines.set_PriceNet(stockItem.getPriceNet());
        orderLines.set_PriceGross(stockItem.getPriceGross());
        orderLines.set_discount(stockItem.getDiscount());
        orderLines.set_idVat(stockItem.getVatId());

        showOrderArticlesFragment(orderData, orderLines);

    }


    // Opens the interbranch element form with the current document, the item lookup maps, the ids
    // of items with serials, the given location map and the target warehouse. It uses a plain
    // commit, so it throws if state was already saved.
    @Override
    public void addWareItemToInterbranchTransferDocument(Map<String, Location> stringsArray) {
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, AddInterbranchTransferElementFragment.newInstance(SelectedWarehouseData.getInstance().getCurrentDocument(), SelectedWarehouseData.getInstance().getItemsFromNames(), SelectedWarehouseData.getInstance().getItemsFromCodes(), SelectedWarehouseData.getInstance().getItemsWithSerialsIds(), stringsArray, SelectedWarehouseData.getInstance().getTargetWarehouse()), AddInterbranchTransferElementFragment.class.getName());
        ft.addToBackStack(AddInterbranchTransferElementFragment.class.getName());
        ft.commit();
    }

    // Adds the element form on the back stack and starts scanning with code 301 unless manual
    // scanning is set.
    @Override
    public void addWareItemToDocument() {

        androidx.fragment.app.Fragment addFragment_new = AddDocumentElementFragment.instantiate(MainActivity.this, AddDocumentElementFragment.class.getName());
        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.container, addFragment_new, AddDocumentElementFragment.class.getName());
        ft.addToBackStack(AddDocumentElementFragment.class.getName());
        ft.commit();

        if (!SettingsFragment.isManualScanMode(this)) {
            startScanning(301);
        }

    }


    // Keys go first to the top fragment when it implements OnKeyDownListener; only when it does
    // not consume the key does the default handling run.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onKeyDown: " + keyCode);
        androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if ((fragment instanceof OnKeyDownListener) && ((OnKeyDownListener) fragment).onKeyDown(keyCode, event)) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // These callbacks only log or do nothing in the activity.
    @Override
    public void onAddNewInvoiceButtonClicked(NewInvoiceFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddNewInvoiceButtonClicked");
    }

    @Override
    public void onAddNewInvoiceArticlesButtonClicked(NewInvoiceArticlesFragment fragment) {

    }

    // Opens NewInvoiceFragment as a correction, passes the invoice being corrected as JSON, and
    // resets the save flags as the other new-document screens do.
    @Override
    public void onAddCorrectionInvoiceButtonClicked(InvoiceData invoiceData) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - CorrectionInvoice");

        DocumentType type = new DocumentType();
        type.makeCorrectionInvoices();


        Type typeInvoiceData = new TypeToken<InvoiceData>() {
        }.getType();

        String json = gson.toJson(invoiceData, typeInvoiceData);
        Bundle bundle = new Bundle();
        bundle.putString("InvoiceData", json);


        NewInvoiceFragment fragment = (NewInvoiceFragment) NewInvoiceFragment.instantiate(this, NewInvoiceFragment.class.getName());

        fragment.setArguments(bundle);
        SelectedWarehouseData.getInstance().setCurrentDocType(type);
        SelectedWarehouseData.getInstance().setIsReadyToSaveDoc(false);
        SelectedWarehouseData.getInstance().setWaitingToSaveDoc(false);
        showFragment(fragment, NewInvoiceFragment.class.getName(), true);
    }

    @Override
    public void onAddNewRentalButtonClicked(NewRentalFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddNewRentalButtonClicked");
    }

    @Override
    public void onAddNewRentalArticlesButtonClicked(NewRentalArticlesFragment fragment) {
        Log.i(LomagApplication.APP_TAG, "MainActivity - onAddNewRentalArticlesButtonClicked");
    }

    @Override
    public void isMenuVisible(boolean visible) {

    }

    @Override
    public void onAddNewReturn_RentalArticlesButtonClicked(NewReturn_RentalArticlesFragment.NewReturn_RentalArticlesFragmentListener listener) {

    }

    @Override
    public void onAddNewReturn_RentalButtonClicked(NewReturn_RentalFragment.NewReturn_RentalFragmentListener listener) {

    }

    @Override
    public void onAddNewOrderArticlesButtonClicked(NewOrderArticlesFragment fragment) {

    }

    @Override
    public void onAddNewOrderButtonClicked(NewOrderFragment fragment) {

    }


    // Result callbacks from GetResultInterface that need no action here.
    @Override
    public void onGetContactPersonsGotResult(ArrayList<ContactPerson> result) {

    }

    @Override
    public void onGetMatchingDocNrProcedureResult(ArrayList<Document> result) {

    }

    @Override
    public void onGetGroupItemsGotResult(ArrayList<StockItemGroups> result) {

    }


    @Override
    public void onGetItemsNamesAndCodesGotResult() {

    }

    @Override
    public void onNewUnitDialogCreated(NewUnitDialogFragment fragment) {

    }

    @Override
    public void onActualStockFramentCreated(DocumentsPreviewFragment fragment) {

    }

    @Override
    public void onActualStockFramentCreated(WarehouseItemsNotOnInvFragment fragment) {

    }

    @Override
    public void onAddInvSumFragmentCreated(InventorySummaryFragment fragment) {

    }

}
