/*
 * Builds the app's main menu screen, a set of RelativeLayout rows that each pass their tap to the
 * host activity through MainMenuFragmentListener. When the view is created, rows are hidden in
 * three steps: by the warehouse's location support, by module bits read from the stored license
 * key, and by the user's stored permission names. After that, a background
 * GetAccountSettingsProcedure fetches the InvoiceAlgorithm setting. The result arrives through
 * onProcedureExecuted and is kept in settingsObject_invoice_algo, and it is saved to
 * DefaultDataMemory when it is Netto or Brutto. Invoice and pro forma taps open straight away only
 * for those two values; otherwise a dialog asks for net or gross, stores the choice and then
 * navigates.
 */
package com.telbenor.lomag.lomagweb.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telbenor.lomag.lomagweb.LomagApplication;
import com.telbenor.lomag.lomagweb.MainActivity;
import com.telbenor.lomag.lomagweb.R;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.procedures.edit.EditSettingsProcedure;
import com.telbenor.lomag.lomagweb.db.procedures.get.GetAccountSettingsProcedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.SettingsObject;
import com.telbenor.lomag.lomagweb.utils.Constants_Data;

import java.util.Set;

/**
 * Must be hosted by MainActivity, which must also implement MainMenuFragmentListener. onAttach
 * enforces this, and every click handler and lifecycle callback below uses mListener without a
 * null check.
 */
public class MainMenuFragment extends Fragment implements ProcedureExecutionAsyncTask.ProcedureExecutionListener
{
    /**
     * Tappable menu rows, bound in onCreateView. Each field below follows the same pattern, and
     * any row may be hidden by license bits or permissions before the user sees it.
     */
    private RelativeLayout relativeLayoutAddStockItem;
    private RelativeLayout relativeLayoutActualStock;
    private RelativeLayout relativeLayoutRemoveItem;
    private RelativeLayout relativeLayoutRecepit;
    private RelativeLayout relativeLayoutInventorySheet;
    private RelativeLayout relativeLayoutChangeLocation;
    private RelativeLayout relativeLayoutIssue;
    private RelativeLayout relativeLayoutOrderPicking;
    private RelativeLayout relativeLayoutInventarisation;
    private RelativeLayout relativeLayoutInternalGoodsPW;
    private RelativeLayout relativeLayoutInternalGoodsRW;
    private RelativeLayout relativeLayoutInterbranchTransfer;
    private RelativeLayout relativeLayoutDocuments;
    private RelativeLayout relativeLayoutSettings;
    private RelativeLayout relativeLayoutOffer;
    private RelativeLayout relativeLayoutcustomer_order;
    private RelativeLayout relativeLayoutsupplier_order;
    private RelativeLayout relativeLayoutCorrection_Invoice;
    private RelativeLayout relativeLayoutInvoice;
    private RelativeLayout relativeLayoutProForma;
    private RelativeLayout relativeLayout_Rental;
    private RelativeLayout relativeLayout_Retrun_Rental;
    /**
     * Local store that is read for the license key and permissions and written with the chosen
     * invoice algorithm. It is rebuilt from the current activity in onCreate, in onCreateView and
     * in setPermissions.
     */
    private DefaultDataMemory ddm;
    /**
     * Set in onAttach from the host activity. It must be set before views are created or lifecycle
     * callbacks fire, because those calls do not check it for null.
     */
    MainMenuFragmentListener mListener;
    private MainActivity mainActivity;
    /**
     * Index of the choice in the invoice-algorithm dialog: 0 for net and 1 for gross. It is reset
     * to 0 each time the dialog opens, to match the item the dialog preselects.
     */
    private int algo_position_pop_up = 0;
    /**
     * settingsObject_invoice_algo holds the fetched InvoiceAlgorithm setting and is null until the
     * fetch returns an object. settingsObject_invoice_algo_selected holds the value that was
     * chosen or accepted for saving.
     */
    private SettingsObject settingsObject_invoice_algo, settingsObject_invoice_algo_selected;


    public MainMenuFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ddm = new DefaultDataMemory(getActivity());
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar and also a
     * MainActivity. invalidateOptionsMenu makes the activity rebuild its options menu, so the new
     * menu and refresh visibility flags take effect.
     */
    private void setActionBar()
    {
        ( (AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);

        ((MainActivity) getActivity()).setMenuVisibility(true);
        ((MainActivity) getActivity()).setRefreashVisibility(false);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Callbacks the host implements: one per menu row, plus notices for created, destroyed and
     * detached, and a menu-visibility toggle driven by onStart and onStop.
     */
    public interface MainMenuFragmentListener
    {
        public void isMenuVisible(boolean visible);
        public void onAddStockItemClicked();
        public void onActualStockClicked();
        public void onRemoveItemClicked();
        public void onRecepitClicked();
        public void onInventorySheetClicked();
        public void onChangeLocationClicked();
        public void onIssueClicked();
        public void onInventarisationClicked();
        public void onInternalGoodsRWClicked();
        public void onInternalGoodsPWClicked();
        public void onInterbranchTransferClicked();
        public void onOrderPicking();
        public void onDocumentsClicked();
        public void onBackPressed();
        public void onSettingsClicked();
        /**
         * Receives this fragment instance at the end of onCreateView, after the rows are bound,
         * filtered and given listeners.
         */
        public void onMainMenuFragmentCreated(MainMenuFragment mainMenuFragment);
        public void onMainMenuFragmentDestroyed();
        public void mainMenuFragmentDetached();
        public void onOfferClicked();
        public void onCustomerOrderClicked();
        public void onSupplierOrderClicked();
        public void onCorrectionInvoiceClicked();
        public void onInvoiceClicked();
        public void onProformaClicked();
        public void onRentalClicked();
        public void  onReturnRentalClicked();
    }

    /**
     * Dispatches finished procedures by type. Account-settings results go to
     * onGetAccountSettingsProcedure and edit results go to onEditSettingsProcedure; any other
     * procedure is ignored.
     */
    @Override
    public void onProcedureExecuted(Object output, Procedure procedure)
    {
         if(procedure instanceof  GetAccountSettingsProcedure)
        {
            onGetAccountSettingsProcedure( (GetAccountSettingsProcedure) procedure);
        }

        else if(procedure instanceof EditSettingsProcedure)
        {
            onEditSettingsProcedure( (EditSettingsProcedure) procedure);
        }
    }



    /**
     * Forwards connection failures, together with the listener, to MainActivity so the activity
     * can handle them. The call is skipped once the fragment is detached, because getActivity()
     * then returns null.
     */
    @Override
    public void onConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception exception)
    {
        Log.i(LomagApplication.APP_TAG, "MainMenuFragment - onConnectionFailed - procedure:" + procedure);

        FragmentActivity activity = getActivity();
        if(activity != null)
        {
            ((MainActivity) activity).onConnectionFailed(procedure, listener, exception);
        }
    }

    @Override
    public void onResume()
    {
        // Runs before super.onResume so that the title, the home button and the menu flags are set
        // again every time the menu comes back to the foreground.
        setActionBar();
        super.onResume();
    }

    /**
     * Wires each row to its listener callback. It must run after onCreateView has bound every row
     * field, or setOnClickListener is called on a null field. Rows hidden later keep their
     * listeners but cannot be tapped while they are GONE.
     */
    private void addListeners()
    {

        relativeLayoutAddStockItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onAddStockItemClicked();
            }
        });

        relativeLayoutActualStock.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onActualStockClicked();
            }
        });

        relativeLayoutRemoveItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onRemoveItemClicked();
            }
        });

        relativeLayoutInventarisation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onInventarisationClicked();
            }
        });


        relativeLayoutInternalGoodsPW.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onInternalGoodsPWClicked();
            }
        });

        relativeLayoutInternalGoodsRW.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onInternalGoodsRWClicked();
            }
        });

        relativeLayoutInterbranchTransfer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onInterbranchTransferClicked();
            }
        });

        relativeLayoutIssue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onIssueClicked();
            }
        });

        relativeLayoutOrderPicking.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onOrderPicking();
            }
        });


        relativeLayoutRecepit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onRecepitClicked();
            }
        });

        relativeLayoutInventorySheet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onInventorySheetClicked();
            }
        });

        relativeLayoutChangeLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onChangeLocationClicked();
            }
        });

        relativeLayoutDocuments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onDocumentsClicked();
            }
        });

        relativeLayoutSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onSettingsClicked();
            }
        });

        relativeLayoutOffer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onOfferClicked();
            }
        });

        relativeLayoutcustomer_order.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onCustomerOrderClicked();
            }
        });

        relativeLayoutsupplier_order.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onSupplierOrderClicked();
            }
        });


        relativeLayoutCorrection_Invoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onCorrectionInvoiceClicked();
            }
        });

        relativeLayoutInvoice.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Invoice opens directly only when the fetched setting is Netto or Brutto. If the
                // fetch has not returned yet, returned nothing, or holds another value such as
                // Question, the dialog asks first and then opens the invoice (type 17).
                if (settingsObject_invoice_algo == null)
                {
                    popup_InvoiceAlgorithm(17);
                } else if (get_InvoiceAlgorithm())
                {
                    mListener.onInvoiceClicked();

                } else
                {
                    popup_InvoiceAlgorithm(17);
                }
            }
        });


        relativeLayoutProForma.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Same check as the invoice row, but here the dialog goes on to pro forma (type
                // 20).
                if (settingsObject_invoice_algo == null)
                {
                    popup_InvoiceAlgorithm(20);
                } else if (get_InvoiceAlgorithm())
                {
                    mListener.onProformaClicked();

                } else
                {
                    popup_InvoiceAlgorithm(20);
                }

            }
        });

        relativeLayout_Rental.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            mListener.onRentalClicked();
            }
        });
        relativeLayout_Retrun_Rental.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            mListener.onReturnRentalClicked();
            }
        });

    }

    /**
     * Inflates the menu, binds the rows, then sets visibility and listeners in a fixed order.
     * Location support comes first because it is the only step that can make a row VISIBLE. The
     * license and permission checks after it only hide rows, so a row stays shown only when every
     * check allows it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent view, so the fragment manager attaches the view itself and the
        // layout root's parent params are not applied here.
        View view = inflater.inflate(R.layout.fragment_main_menu, null);
        ddm = new DefaultDataMemory(getActivity());

        relativeLayoutAddStockItem = (RelativeLayout) view.findViewById(R.id.relativeLayoutAddStockItem);
        relativeLayoutActualStock = (RelativeLayout) view.findViewById(R.id.relativeLayoutActualState);
        relativeLayoutRemoveItem = (RelativeLayout) view.findViewById(R.id.relativeLayoutRemoveItem);
        relativeLayoutRecepit = (RelativeLayout) view.findViewById(R.id.relativeLayoutReceive);
        relativeLayoutInventorySheet = (RelativeLayout) view.findViewById(R.id.relativeLayoutInventorySheet);
        relativeLayoutChangeLocation = (RelativeLayout) view.findViewById(R.id.relativeLayoutChangeLocation);
        relativeLayoutIssue = (RelativeLayout) view.findViewById(R.id.relativeLayoutIssue);
        relativeLayoutOrderPicking = (RelativeLayout) view.findViewById(R.id.relativeLayoutOrderPicking);
        relativeLayoutInventarisation = (RelativeLayout) view.findViewById(R.id.relativeLayoutInventarisation);
        relativeLayoutInternalGoodsPW = (RelativeLayout) view.findViewById(R.id.relativeLayoutInternalGoodsPW);
        relativeLayoutInternalGoodsRW = (RelativeLayout) view.findViewById(R.id.relativeLayoutInternalGoodsRW);
        relativeLayoutInterbranchTransfer = (RelativeLayout) view.findViewById(R.id.relativeLayoutInterbranchTransfer);
        relativeLayoutDocuments = (RelativeLayout) view.findViewById(R.id.relativeLayoutDocuments);

        relativeLayoutSettings = (RelativeLayout) view.findViewById(R.id.relativeLayoutSettings);
        relativeLayoutOffer = (RelativeLayout) view.findViewById(R.id.relativeLayoutOffer);
        relativeLayoutcustomer_order = (RelativeLayout) view.findViewById(R.id.relativeLayoutcustomer_order);
        relativeLayoutsupplier_order = (RelativeLayout) view.findViewById(R.id.relativeLayoutsupplier_order);
        relativeLayoutCorrection_Invoice = (RelativeLayout) view.findViewById(R.id.relativeLayoutCorrection_Invoice);
        relativeLayoutInvoice = (RelativeLayout) view.findViewById(R.id.relativeLayoutInvoice);
        relativeLayoutProForma = (RelativeLayout) view.findViewById(R.id.relativeLayoutProForma);
        relativeLayout_Rental = (RelativeLayout) view.findViewById(R.id.relativeLayout_Rental);
        relativeLayout_Retrun_Rental = (RelativeLayout) view.findViewById(R.id.relativeLayout_Retrun_Rental);


        /*checking if stock location is supported in menu */
        if(SelectedWarehouseData.getInstance().isSupportLocation())
        {
            // The change-location row is shown only for warehouses that support locations; the
            // license and permission checks below can still hide it.
            relativeLayoutChangeLocation.setVisibility(View.VISIBLE);
        }
        else
        {
            relativeLayoutChangeLocation.setVisibility(View.GONE);
        }

         addListeners();

        // Both the license check and the permission check read from ddm, which has just been built
        // above.
        check_LicenseKey();
        setPermissions();
        // The fetch runs in the background. Until it returns, settingsObject_invoice_algo stays
        // null, and invoice or pro forma taps show the algorithm dialog.
        startGetAccountSettingsProcedure();
        mListener.onMainMenuFragmentCreated(this);

        return view;
    }

    /**
     * Older attach overload that takes an Activity. Both overloads run the same casts, so the
     * fields are set whichever one the framework calls. A host that is not MainActivity, or does
     * not implement the listener, gets a ClassCastException with a clearer message.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            mainActivity = (MainActivity) activity;
            mListener = (MainMenuFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement MainMenuFragmentListener");
        }
    }

    /**
     * Attach overload that takes a Context; it runs the same casts and fails the same way as the
     * Activity overload above.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            mainActivity = (MainActivity) context;
            mListener = (MainMenuFragmentListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()
                    + " must implement MainMenuFragmentListener");
        }
    }

    @Override
    public void onDestroyView()
    {
        // Tells the host before the view is torn down, so it can drop any reference it got from
        // onMainMenuFragmentCreated.
        mListener.onMainMenuFragmentDestroyed();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        // The host shows its menu while this fragment is started and hides it again in onStop.
        mListener.isMenuVisible(true);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        mListener.isMenuVisible(false);
        super.onStop();
    }


    // -----------------------------
    private void check_LicenseKey()
    {
        // Reads a module bitmask from the stored license key and hides each group of rows whose
        // bit is clear; a mask of 0 hides nothing. For example, mask 5 (binary 0101) has bits 1
        // and 4 set, so the offer/order rows (bit 2) and the rental rows (bit 8) are hidden while
        // the warehouse and invoice rows stay. Any exception is logged and leaves the rows as they
        // were.
        try
        {
            String license_key = ddm.getLicenseKey();
            long modules_long = Constants_Data.get_CheckModules(license_key);

            Log.e("MainMenuFragment check_LicenseKey ", "" + modules_long);

            if (modules_long != 0)
            {
                // Only the lowest four bits are tested, and narrowing a long to int keeps them, so
                // the cast does not change which rows are hidden.
                int my_modules = (int) modules_long;

                // -- And
                int value_And_1 =  my_modules & 1;
                int vlaue_And_2 = my_modules & 2;
                int vlaue_And_3 = my_modules & 4;
                int vlaue_And_4 = my_modules & 8;

                // -- 1
                if(value_And_1 == 0)
                {
                    // hide menu: receipt, issue, inventory, internal reeipt, insteranl issue, interbranch
                    Log.e("MainMenuFragment check_LicenseKey if 1 ", " hide menu: receipt, issue, inventory, internal reeipt, insteranl issue, interbranch");

                    // Besides the rows named in the note above, bit 1 also covers order picking,
                    // the inventory sheet and change location.
                    relativeLayoutRecepit.setVisibility(View.GONE);
                    relativeLayoutIssue.setVisibility(View.GONE);
                    relativeLayoutOrderPicking.setVisibility(View.GONE);
                    relativeLayoutInventarisation.setVisibility(View.GONE);
                    relativeLayoutInventorySheet.setVisibility(View.GONE);
                    relativeLayoutChangeLocation.setVisibility(View.GONE);
                    relativeLayoutInternalGoodsPW.setVisibility(View.GONE);
                    relativeLayoutInternalGoodsRW.setVisibility(View.GONE);
                    relativeLayoutInterbranchTransfer.setVisibility(View.GONE);
                }

                // -- 2
                if(vlaue_And_2 == 0)
                {
                    // hide menu : offer, customer order, supplier order
                    Log.e("MainMenuFragment check_LicenseKey if 2 ", " hide menu : offer, customer order, supplier order ");
                    relativeLayoutOffer.setVisibility(View.GONE);
                    relativeLayoutcustomer_order.setVisibility(View.GONE);
                    relativeLayoutsupplier_order.setVisibility(View.GONE);
                }

                // -- 4
                if(vlaue_And_3 == 0)
                {
                    // hide menu : invocies, Proforma, Correction invocies
                    Log.e("MainMenuFragment check_LicenseKey if 4 ", " hide menu : invocies, Proforma, Correction invocies ");
                    relativeLayoutCorrection_Invoice.setVisibility(View.GONE);
                    relativeLayoutInvoice.setVisibility(View.GONE);
                    relativeLayoutProForma.setVisibility(View.GONE);
                }

                // -- 8
                if(vlaue_And_4 == 0)
                {
                    // hide menu : Rental, Retrun Rental
                    Log.e("MainMenuFragment check_LicenseKey if 8 ", " hide menu : Rental, Retrun Rental");

                    relativeLayout_Rental.setVisibility(View.GONE);
                    relativeLayout_Retrun_Rental.setVisibility(View.GONE);
                }

                Log.e("MainMenuFragment getLicenseKey ", "" + modules_long);
                Log.e("MainMenuFragment getLicenseKey ", "" + my_modules);
                Log.e("MainMenuFragment getLicenseKey 1 ", "" + value_And_1);
                Log.e("MainMenuFragment getLicenseKey 2 ", "" + vlaue_And_2);
                Log.e("MainMenuFragment getLicenseKey 4 ", "" + vlaue_And_3);
                Log.e("MainMenuFragment getLicenseKey 8 ", "" + vlaue_And_4);

            } else
            {
                // show all menu
                Log.e("MainMenuFragment check_LicenseKey else ", " Show all menu ");

            }
        }
        catch(Exception e)
        {
            Log.e("MainMenuFragment check_LicenseKey ", e.toString());
        }
    }

    /**
     * Hides each row whose permission name is missing from the stored set, matching each name
     * exactly as written, including case and spacing. contains is called on the set directly, so
     * it must not be null. Add stock item, remove item and settings are checked neither here nor
     * in check_LicenseKey, so this fragment never hides them.
     */
    private void setPermissions()
    {
        ddm = new DefaultDataMemory(getActivity());
        Set<String> permissions = ddm.getPerrmissions();

        if (!permissions.contains("Towary"))
            relativeLayoutActualStock.setVisibility(View.GONE);
        if (!permissions.contains("Dokumenty"))
            relativeLayoutDocuments.setVisibility(View.GONE);
        if (!permissions.contains("Arkusze spisowe"))
            relativeLayoutInventorySheet.setVisibility(View.GONE);
        if (!permissions.contains("Zmiana lokalizacji (ZL)"))
            relativeLayoutChangeLocation.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj PZ"))
            relativeLayoutRecepit.setVisibility(View.GONE);
        // One permission controls two rows, issue and order picking; both are hidden together.
        if (!permissions.contains("Dodaj WZ"))
        {
            relativeLayoutIssue.setVisibility(View.GONE);
            relativeLayoutOrderPicking.setVisibility(View.GONE);
        }
        if (!permissions.contains("Utwórz nowy remanent"))
            relativeLayoutInventarisation.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj PW"))
            relativeLayoutInternalGoodsPW.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj RW"))
            relativeLayoutInternalGoodsRW.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj MM"))
            relativeLayoutInterbranchTransfer.setVisibility(View.GONE);

        if (!permissions.contains("Dodaj OF"))
            relativeLayoutOffer.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj ZO"))
            relativeLayoutcustomer_order.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj ZD"))
            relativeLayoutsupplier_order.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj FK"))
            relativeLayoutCorrection_Invoice.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj FV"))
            relativeLayoutInvoice.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj PRO"))
            relativeLayoutProForma.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj WY"))
            relativeLayout_Rental.setVisibility(View.GONE);
        if (!permissions.contains("Dodaj ZW"))
            relativeLayout_Retrun_Rental.setVisibility(View.GONE);
    }

    /**
     * Requests the InvoiceAlgorithm account setting on AsyncTask's shared thread pool, so it does
     * not wait behind tasks on the serial executor. The result comes back to this fragment through
     * onProcedureExecuted.
     */
    private void startGetAccountSettingsProcedure()
    {
        GetAccountSettingsProcedure procedure = new GetAccountSettingsProcedure("InvoiceAlgorithm");
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(procedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // -----------------------------------------------------------------------------
    //
    //  Invoice Algorithm
    //
    // -----------------------------------------------------------------------------
    public boolean get_InvoiceAlgorithm()
    {
        // Returns true only when the setting's name is InvoiceAlgorithm and its value is Netto or
        // Brutto, ignoring case. For example, the value netto gives true, while Question or any
        // other value gives false. Callers check settingsObject_invoice_algo for null before
        // calling.
        boolean result = false;

        if (settingsObject_invoice_algo.getName().equalsIgnoreCase("InvoiceAlgorithm"))
        {
            if (settingsObject_invoice_algo.getValue().equalsIgnoreCase("Brutto") ||
                    settingsObject_invoice_algo.getValue().equalsIgnoreCase("Netto"))
            {
                result = true;
            } else if (settingsObject_invoice_algo.getValue().equalsIgnoreCase("Question"))
            {
                // false makes the caller ask for the algorithm
            }
        }

        return result;
    }

    /**
     * Saves a Netto or Brutto value to ddm and keeps the object as the selected setting. For any
     * other value, such as Question, nothing is saved and the selected field is left as an empty
     * SettingsObject. A null value throws inside the try and is only logged.
     */
    private void setInvoiceAlgorithm(SettingsObject SO)
    {
        if (SO != null)
        {
            try
            {
                settingsObject_invoice_algo_selected = new SettingsObject();
                String value = SO.getValue();

                if (value.equalsIgnoreCase("Netto") || value.equalsIgnoreCase("Brutto"))
                {
                    // The passed object replaces the empty one built above, so the selected field
                    // refers to the fetched setting object itself.
                    settingsObject_invoice_algo_selected = SO;
                    ddm.setInvoiceAlgorithmValue(settingsObject_invoice_algo_selected.getValue());

                    Log.e(LomagApplication.APP_TAG, "setInvoiceAlgorithm getId: " + settingsObject_invoice_algo_selected.getId());
                    Log.e(LomagApplication.APP_TAG, "setInvoiceAlgorithm getName: " + settingsObject_invoice_algo_selected.getName());
                    Log.e(LomagApplication.APP_TAG, "setInvoiceAlgorithm getValue: " + settingsObject_invoice_algo_selected.getValue());
                }
            } catch (Exception e)
            {
                Log.e("onGetAccountSettingsProcedure ", "" + e.toString());
            }
        }
    }


    /**
     * Stores the fetched setting even when it is null, so the click handlers can tell a missing
     * setting from one that needs a choice. A non-null setting is then passed on, to be saved when
     * it is Netto or Brutto.
     */
    private void onGetAccountSettingsProcedure(GetAccountSettingsProcedure procedure)
    {
        try
        {
            settingsObject_invoice_algo = procedure.getsettings_onject();
            if ( settingsObject_invoice_algo!= null)
            {
                Log.e(LomagApplication.APP_TAG, "onGetAccountSettingsProcedure getInvoiceAlgorithmValue: " + settingsObject_invoice_algo.getValue());
                setInvoiceAlgorithm(settingsObject_invoice_algo);
            }
        }
        catch (Exception e)
        {
            Log.e("onGetAccountSettingsProcedure ", "" + e.toString());
        }
    }

    /**
     * Shows a net/gross choice with net preselected. On OK it saves the chosen value to ddm and
     * opens the given document type (17, 18 or 20; the callers here pass 17 or 20). Cancel
     * dismisses the dialog without saving or navigating. The fetched account setting object is not
     * changed by this dialog.
     */
    private void popup_InvoiceAlgorithm(final int DocumentType_ID)
    {
        algo_position_pop_up = 0;
        CharSequence sequences[] = new CharSequence[] {getString(R.string.net_invoice), getString(R.string.gross_invoice)};

        new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.select_invoice_algorithm))
                .setSingleChoiceItems(sequences, 0, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int item)
                    {
                        // Each tap replaces the selected object, so the last choice tapped before
                        // OK wins.
                        settingsObject_invoice_algo_selected = new SettingsObject();

                        if (item == 0)
                        {
                            algo_position_pop_up = 0;
                            settingsObject_invoice_algo_selected.setId(59);
                            settingsObject_invoice_algo_selected.setName("InvoiceAlgorithm");
                            settingsObject_invoice_algo_selected.setValue("Netto");



                        } else if (item == 1)
                        {
                            algo_position_pop_up = 1;
                            settingsObject_invoice_algo_selected.setId(59);
                            settingsObject_invoice_algo_selected.setName("InvoiceAlgorithm");
                            settingsObject_invoice_algo_selected.setValue("Brutto");
                        }
                    }
                }).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Position 0 also covers pressing OK without tapping any item, when the item
                // callback never ran; the Netto object is built here in that case. For position 1,
                // the object built by the gross tap is used.
                if (algo_position_pop_up == 0)
                {
                    if (settingsObject_invoice_algo_selected == null)
                    {
                        settingsObject_invoice_algo_selected = new SettingsObject();
                    }
                    settingsObject_invoice_algo_selected.setId(59);
                    settingsObject_invoice_algo_selected.setName("InvoiceAlgorithm");
                    settingsObject_invoice_algo_selected.setValue("Netto");
                }
                ddm.setInvoiceAlgorithmValue(settingsObject_invoice_algo_selected.getValue());

                // handle for document type: 17 invoice, 18 correction invoice, 20 pro forma
                if(DocumentType_ID == 17)
                {
                    mListener.onInvoiceClicked();

                }
                else if(DocumentType_ID == 18)
                {
                    mListener.onCorrectionInvoiceClicked();

                }
                else if(DocumentType_ID == 20)
                {
                    mListener.onProformaClicked();

                }

                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }).show();
    }

    // Edit Settings
    private void Update_EditSettingsProcedure()
    {
        // Sends settingsObject_invoice_algo (the fetched setting, not the dialog choice) through
        // EditSettingsProcedure on the thread pool. Its result is routed back to
        // onEditSettingsProcedure.
        EditSettingsProcedure procedure = new EditSettingsProcedure(settingsObject_invoice_algo);
        ProcedureExecutionAsyncTask procedureExecutionAsyncTask = new ProcedureExecutionAsyncTask(procedure, this);
        procedureExecutionAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Receives edit results dispatched by onProcedureExecuted; no action is taken on them.
     */
    private void onEditSettingsProcedure(EditSettingsProcedure procedure)
    {
    }
}
