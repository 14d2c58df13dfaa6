/*
 * Wraps the ZXing CaptureActivity to scan one barcode and return it to the caller: handleDecode
 * puts the decoded text into the result Intent under BARCODE_TAG with RESULT_OK and finishes. In
 * auto-scan mode any decode is accepted. In manual mode a decode is accepted only after the start
 * button sets isScanningAllowed, and rejected decodes restart scanning through the handler. Flash,
 * auto-scan and orientation mode are read from DefaultDataMemory in onCreate and toggled from the
 * options menu, which writes each new value back. The torch is switched by setting parameters on
 * the CameraManager camera, with isFlashOn tracking the state last applied.
 */
package com.telbenor.lomag.lomagweb;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.Result;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.utils.UnCaughtException;

import java.util.Date;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.camera.CameraManager;

public class ScanningActivity extends CaptureActivity {

    /**
     * Request codes that callers pass when starting this activity so they can tell results apart;
     * this class does not read them itself.
     */
    public static final  int NEW_ITEM_CODE = 300,
            ADDING_DOCUMENT_ITEMS_CODE = 301,
            WAREHOUSE_STATE_CODE = 302,
            SERIAL_CODE = 303,
            ADDING_DOCUMENT_ITEMS_LOT_NR = 304,
            NEW_LOCATION_CODE = 305,
            ADDING_DOCUMENT_ITEMS_LOCATION = 306,
            ADDING_DOCUMENT_ITEMS_LOCATION2=307,
            ADDING_DOCUMENT_ITEMS_LOT_NR_MM=3060,
            NEW_SERIAL_NR=307,
            OrderArticles=308,
            InvoiceArticles=309,
            RentalArticles=310,
            ReturnRentalArticles=311,
            ReturnRental_ITEMS_LOCATION=312,
            ADDING_REMARKS_ISSUE=313,
            ADDING_REMARKS_ITEMS=314,
            ADDING_SCAN_SETTINGS=315,
            ADDING_SCAN_LOGIN=316;

    public static final String BARCODE_TAG = "barcode";
    /**
     * Orientation modes in the order the options menu cycles through them: 0, 1, 2, then back to
     * 0.
     */
    public static final int ORIENTATION_MODE_CHANGEABLE=0;
    public static final int ORIENTATION_MODE_PORTRAIT=1;
    public static final int ORIENTATION_MODE_LANDSCAPE=2;
    public static final String ORIENTATION_MODE="orientation_mode";

    private long gapTime = 2000;

    private String lastBarcode = "";
    private int type;
    private String name;
    private long fileId;

    private boolean newItemMode = false;

    /**
     * Fetched again from CameraManager on each flash change instead of being kept from initCamera.
     */
    private Camera camera;
    Camera.Parameters params;
    /**
     * Last torch state this class applied; turnOnFlash and turnOffFlash return early when it
     * already matches, so it has to be cleared whenever a new surface is set up.
     */
    private boolean isFlashOn;
    private boolean hasFlash;
    private boolean shouldFlashBeOn = false;
    private Handler handler;
    /**
     * autoScan accepts every decode at once, while isScanningAllowed is a one-shot permission for
     * the next decode in manual mode, consumed in handleDecode.
     */
    private boolean autoScan = true;
    private boolean isScanningAllowed = false;
    private int orientationMode=ORIENTATION_MODE_CHANGEABLE;

    @Override
    protected void resetStatusView() {
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void initCamera(SurfaceHolder surfaceHolder) {
        // The base class must set up the camera first, because the flash helpers fetch it from
        // CameraManager and return without change when it is null; the stored flash preference is
        // applied afterwards.
        super.initCamera(surfaceHolder);
        DefaultDataMemory df = new DefaultDataMemory(ScanningActivity.this);
        if (df.isflashOn()) {
            turnOnFlash();
        } else {
            turnOffFlash();
        }
    }

    /**
     * In auto mode the start button is hidden and scanning is allowed at once. The click listener
     * is attached in both modes because the menu can switch to manual later and show the button.
     */
    private void setDataForAutoscanning() {
        if (autoScan) {
            startScan.setVisibility(View.GONE);
            isScanningAllowed=true;
        }


        startScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG, "Scanning Activity - startScanButton - onClickListener");
                isScanningAllowed = true;
            }
        });
    }




    // - - - - - - - - - - - - - - Activity Methods - - - - - - - - - - - - - - //
    private void setActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LomagApplication.APP_TAG, "Scanning Activity - onCreate");

        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(
                ScanningActivity.this));

        Log.i(LomagApplication.APP_TAG, "ScanningActivity - onCreate newItemMode:" + newItemMode);

         DefaultDataMemory ds = new DefaultDataMemory(ScanningActivity.this);
        // A saved instance state takes precedence over the stored preference, so recreation keeps
        // the mode this activity was using.
        if (savedInstanceState != null){
            orientationMode=savedInstanceState.getInt(ORIENTATION_MODE);
        }
        else{
            orientationMode=ds.getOrientationMode();
        }
        setOrientationMode(orientationMode);
        handler = new Handler();
        // autoScan must be loaded before setDataForAutoscanning, which decides the button
        // visibility from it.
        autoScan = ds.isAutoScanMode();
        statusView.setText(R.string.scan_info);
        setDataForAutoscanning();
        // Decides which of the two menus onCreateOptionsMenu inflates.
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Replace the actionbar by our custom created toolbar
        setSupportActionBar(toolbar);
        setActionBar();
        toolbar.hideOverflowMenu();
    }

    protected void onResume() {
        // Coming back to the activity in auto mode re-arms scanning; in manual mode the flag is
        // left as it was.
        if (autoScan) {
            isScanningAllowed = true;
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        Log.i(LomagApplication.APP_TAG, "Scanning Activity - onStart");
        super.onStart();
    }

    @Override
    public void onStop() {

        Log.i(LomagApplication.APP_TAG, "Scanning Activity - onStop");
        super.onStop();
    }

    // - - - - - - - - - - - - - Decode - - - - - - - - - - - - - //
    public void handleDecode(Result result, Bitmap barcode) {
        lastBarcode = result.getText();
        Log.i(LomagApplication.APP_TAG, "ScanningActivity - handleDecode - code: " + lastBarcode + " type: " + type);

        // Example: in manual mode before the start button is tapped, both flags are false, so the
        // code is dropped and scanning restarts. After one tap, the next decode is returned.
        // Clearing the flag first makes each tap allow a single decode.
        if (isScanningAllowed || autoScan) {

            isScanningAllowed = false;

            super.handleDecode(result, barcode);

            Log.i(LomagApplication.APP_TAG, "Scanning Activity - handleDecode - the code is scanned for adding a new stock item");
            Intent scanResult = new Intent();
            scanResult.putExtra(BARCODE_TAG, lastBarcode);
            setResult(RESULT_OK, scanResult);

            // finish delivers the result Intent to the activity that started the scan.
            finish();

        }
        else {
            startNextScan();
        }
    }

    /**
     * The Handler was created in onCreate, so startNewscan runs on the main thread's queue after
     * handleDecode has returned.
     */
    public void startNextScan() {

        // Start the next scan on the handler's thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Date();

                startNewscan();

            }
        });
    }

    // - - - - - - - - - - - - - Back press Button - - - - - - - - - - - - - //
    @Override
    public void onBackPressed() {
        // The torch is switched off before the scanner closes.
        turnOffFlash();
        super.onBackPressed();
    }

    // - - - - - - - - - - - - - Back Button - - - - - - - - - - - - - //
    @Override
    public Intent getSupportParentActivityIntent() {
        // The toolbar's up arrow acts as back, including switching the flash off; returning null
        // gives the support library no parent activity to open.
        onBackPressed();
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (hasFlash) {
            menuInflater.inflate(R.menu.scan_menu, menu);
        } else {
            menuInflater.inflate(R.menu.scan_menu_without_flash, menu);
        }

        MenuItem autoMenuItem = menu.findItem(R.id.action_auto_scan);
        // Only the manual icon is set here; in auto mode the icon from the menu resource is kept.
        if (!autoScan) {
            autoMenuItem.setIcon(R.drawable.ic_manual_scan);
        }

        ///////////////////////////// Set Flash Mode Icon ////////////////////////////

        new DefaultDataMemory(ScanningActivity.this);
        if (hasFlash) {
            MenuItem item = menu.findItem(R.id.action_flash);


            // Applies the current torch state again each time the menu is created and sets the
            // icon to match it.
            if (isFlashOn) {
                item.setIcon(R.drawable.ic_flash);
                turnOnFlash();

            } else {
                item.setIcon(R.drawable.ic_flash_out);
                turnOffFlash();
            }
        }

        ///////////////////////////// Set OrientationMode Icon ////////////////////////////
        MenuItem orientationItem = menu.findItem(R.id.action_orientation);
        setOrientationModeIcon(orientationMode, orientationItem);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_flash) {

            DefaultDataMemory dm = new DefaultDataMemory(ScanningActivity.this);
            shouldFlashBeOn = !isFlashOn;

            if (hasFlash) {
                // The preference is saved as the opposite of the current state before switching,
                // so it is stored even when the camera is null and the switch has no effect.
                dm.setFlash(!isFlashOn);

                if (isFlashOn) {
                    item.setIcon(R.drawable.ic_flash_out);
                    turnOffFlash();
                } else {
                    item.setIcon(R.drawable.ic_flash);
                    turnOnFlash();
                }
                // The final icon follows isFlashOn after the attempt, overriding the icon set
                // above when the switch did not take effect.
                item.setIcon(isFlashOn ? R.drawable.ic_flash : R.drawable.ic_flash_out);

            }


        } else if (item.getItemId() == R.id.action_auto_scan) {

            DefaultDataMemory dm = new DefaultDataMemory(ScanningActivity.this);
            // The new mode is derived from the stored value rather than the field and is written
            // back at once.
            boolean prevState = dm.isAutoScanMode();
            dm.setAutoScanMode(!prevState);

            autoScan = !prevState;

            if (autoScan) {
                startScan.setVisibility(View.GONE);

                isScanningAllowed = true;

                item.setIcon(R.drawable.ic_auto_scan);
            } else {
                startScan.setVisibility(View.VISIBLE);

                // Switching to manual removes any pending permission, so the next decode needs a
                // fresh tap on the start button.
                isScanningAllowed = false;


                item.setIcon(R.drawable.ic_manual_scan);
            }
        }else if (item.getItemId() == R.id.action_orientation) {
            DefaultDataMemory dm = new DefaultDataMemory(ScanningActivity.this);
            int prevState = dm.getOrientationMode();
            // Cycles 0 changeable, 1 portrait, 2 landscape; from landscape, (2+1)%3 gives 0.
            dm.setOrientationMode((prevState+1)%3);

            orientationMode = (prevState+1)%3;
            setOrientationMode(orientationMode);
               setOrientationModeIcon(orientationMode, item);


        }
        return super.onOptionsItemSelected(item);
    }

    private void turnOnFlash() {

        // Every exception from the camera calls is swallowed and the attempt repeated. The loop
        // ends after at most 101 passes, because done is set once counter exceeds 100, or at once
        // when the camera or its parameters are null. Torch mode is requested only when the camera
        // reports a flash mode, but isFlashOn becomes true after setParameters in either case.
        if (!isFlashOn) {
            camera = CameraManager.get().getCamera();

            boolean done = false;
            int counter = 0;

            while (!done) {
                counter++;
                if (counter > 100) {
                    done = true;
                }
                try {
                    if (camera != null) {
                        params = camera.getParameters();
                    } else {

                        return;
                    }

                    if (camera != null && params != null) {

                        if (params.getFlashMode() != null) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }

                        camera.setParameters(params);

                        isFlashOn = true;

                        done = true;
                    } else {

                        return;
                    }
                } catch (Exception e) {

                }

            }

        }

    }

    private void turnOffFlash() {

        // Mirrors turnOnFlash: up to 101 attempts with exceptions swallowed. FLASH_MODE_OFF is set
        // only when a flash mode is reported, and isFlashOn is cleared after setParameters.
        if (isFlashOn) {
            camera = CameraManager.get().getCamera();

            boolean done = false;
            int counter = 0;

            while (!done) {
                counter++;
                if (counter > 100) {
                    done = true;
                }
                try {
                    if (camera != null) {
                        params = camera.getParameters();
                    } else {

                        return;
                    }
                    if (camera != null && params != null) {

                        if (params.getFlashMode() != null) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }

                        camera.setParameters(params);

                        isFlashOn = false;

                        done = true;
                    } else {

                        return;
                    }
                } catch (Exception e) {

                }

            }

        }
    }

    /**
     * A value outside 0 to 2 leaves the icon unchanged.
     */
    private void setOrientationModeIcon(int orientationMode, MenuItem item){
        switch(orientationMode) {
            case ORIENTATION_MODE_CHANGEABLE:
                item.setIcon(getResources().getDrawable(R.drawable.ic_change));
                break;
            case ORIENTATION_MODE_PORTRAIT:
                item.setIcon(getResources().getDrawable(R.drawable.ic_portrait));
                break;
            case ORIENTATION_MODE_LANDSCAPE:
                item.setIcon(getResources().getDrawable(R.drawable.ic_landscape));
                break;
        }
    }

    /**
     * In changeable mode, SCREEN_ORIENTATION_USER leaves rotation to the user's device setting;
     * other values change nothing.
     */
    private void setOrientationMode(int orientationMode){
        switch(orientationMode) {
            case ORIENTATION_MODE_CHANGEABLE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case ORIENTATION_MODE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_MODE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored so onCreate can restore the mode after the activity is recreated.
        savedInstanceState.putInt(ORIENTATION_MODE, orientationMode);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Cleared before the base class handles the new surface so that a later turnOnFlash, such
        // as the one in initCamera, is not skipped because of a stale true value.
        isFlashOn=false;
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Same reset as surfaceCreated, for a surface whose format or size changed.
        isFlashOn=false;
        super.surfaceChanged(holder, format, width, height);
    }
}
