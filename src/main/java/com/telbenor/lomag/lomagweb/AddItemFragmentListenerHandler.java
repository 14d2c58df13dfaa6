/*
 * Routes events from the add-item fragment to MainActivity, which does the actual work. It
 * registers the created fragment with the activity, hands a new stock item to DBConnectionClass
 * and then pops the back stack, and forwards connection failures and the add-unit request. Scanner
 * launches pass a request code that tells which field the result is for. Taking a photo first
 * checks the camera permission, and viewing a photo shows the stored path only when one exists;
 * the destroy and back-press callbacks do nothing.
 */
package com.telbenor.lomag.lomagweb;

import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;
import com.telbenor.lomag.lomagweb.db.procedures.Procedure;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.StockItem;
import com.telbenor.lomag.lomagweb.fragments.AddItemFragment;
import com.telbenor.lomag.lomagweb.utils.DialogUtils;

public class AddItemFragmentListenerHandler implements  AddItemFragment.AddItemFragmentListener {

    /**
     * Set once in the constructor; every callback below delegates to it.
     */
    MainActivity activity;

    public AddItemFragmentListenerHandler(MainActivity _activity) {
        activity = _activity;
    }


    @Override
    public void onAddItemFragmentCreated(AddItemFragment addItemFragment) {
        Log.i(LomagApplication.APP_TAG, "AddItemFragmentListenerHandler - onAddItemFragmentCreated");

        activity.setAddItemFragment(addItemFragment);
    }

    @Override
    public void onAddItemFragmentDestroyed() {
        Log.i(LomagApplication.APP_TAG, "AddItemFragmentListenerHandler - onAddItemFragmentDestroyed");

    }

    @Override
    public void onAddItemButtonClicked(StockItem newStockItem) {
        Log.i(LomagApplication.APP_TAG, "AddItemFragmentListenerHandler - onAddItemButtonClicked");
        // The activity is passed as both the first and the third argument; popBackStack runs as
        // soon as this call returns, closing the fragment.
        DBConnectionClass.addStockItem(activity, newStockItem, activity);

        activity.popBackStack();
    }

    @Override
    public void onGetUnitConnectionFailed(Procedure procedure, ProcedureExecutionAsyncTask.ProcedureExecutionListener listener, Exception e) {

        activity.onConnectionFailed(procedure, listener, e);
    }

    @Override
    public void onAddUnitButtonClicked() {
        activity.onAddUnitButtonClicked();
    }

    @Override
    public void onScanCodeClicked() {
        // NEW_ITEM_CODE marks this scan so its result can be told apart from the remarks scan
        // below, which uses ADDING_REMARKS_ITEMS.
        activity.startScanning(ScanningActivity.NEW_ITEM_CODE);
    }


    @Override
    public void onScanCodeClickedRemarks() {
        activity.startScanning(ScanningActivity.ADDING_REMARKS_ITEMS);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onSaveEditedItemClicked(StockItem item) {
        activity.startEditStockItemProcedure(item, 0);
    }

    @Override
    public void onTakePhotoButtonClicked() {
        dispatchTakePictureIntent();
    }

    @Override
    public void onPhotoClicked() {
        DefaultDataMemory ds = new DefaultDataMemory(activity);
        // The path comes from stored data; when none is stored, tapping the photo does nothing.
        String path = ds.getCurrentPhotoPath();
        if (path != null) {
            DialogUtils.showImageDialog(activity, path);
        }
    }

    /**
     * When CAMERA is not granted, this call only requests it, with request code 5, and takes no
     * photo. The photo starts only on a call where the permission is already held.
     */
    private void dispatchTakePictureIntent() {


        // Check Camera

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, ask for it
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.CAMERA},
                    5);
        } else {
            activity.startTakingPhoto();

        }


    }
}
