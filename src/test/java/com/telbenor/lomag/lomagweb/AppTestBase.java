package com.telbenor.lomag.lomagweb;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telbenor.lomag.lomagweb.data.AndroidUserData;
import com.telbenor.lomag.lomagweb.data.DefaultDataMemory;
import com.telbenor.lomag.lomagweb.data.SelectedWarehouseData;
import com.telbenor.lomag.lomagweb.db.resultAsyncTasks.ProcedureExecutionAsyncTask;
import com.telbenor.lomag.lomagweb.db.toobjects.Warehouse;
import com.telbenor.lomag.lomagweb.fragments.MainMenuFragment;
import com.telbenor.lomag.lomagweb.fragments.WarehouseSelectionFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.Database;
import standin.TdsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the database stand-in on a free port and the app pointed at it, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Database db;
    protected static TdsServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startStandIn() throws Exception {
        String port = System.getProperty("standin.port");
        if (port == null) {
            db = new Database("test" + System.nanoTime());
            server = new TdsServer(0, db, "sa", "sa");
            port = String.valueOf(server.port());
        }
        System.setProperty("test.port", port);
    }

    @AfterClass
    public static void stopStandIn() {
        if (server != null) server.close();
        server = null;
    }

    /** Lets the app's requests still under way finish, so none delivers its result into the next test's app. */
    @After
    public void finishRequests() throws Exception {
        Field running = ProcedureExecutionAsyncTask.class.getDeclaredField("proceduresExecutingRightNowCounter");
        running.setAccessible(true);
        for (long end = System.currentTimeMillis() + 5000; running.getInt(null) > 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until no background task runs and every result has reached the screen (idle for several polls in a row). */
    protected void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor("screen settled", () -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] >= 5;
        });
    }

    /** Plays the camera app: the photo button starts it, the picture goes to the file the app handed over, then OK. */
    protected File takePhoto(byte[] picture) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.imageViewTakePhoto);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri uri = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        Files.write(photo.toPath(), picture);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return photo;
    }

    /** Saves the connection as the network-settings screen does after a successful connect. */
    protected void saveConnection() {
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        ddm.setDefaultServerName("127.0.0.1");
        ddm.setDefaultPortNr(System.getProperty("test.port"));
        ddm.setDefaultUser("sa");
        ddm.setDefaultPassword("sa");
        ddm.setDefaultDBName("lomag");
        ddm.setCurrentServer("127.0.0.1");
        ddm.setCurrentDB("lomag");
        ddm.setSuccesfull_Conection(true);
    }

    protected MainActivity launch() {
        if (System.getProperty("showlog") != null) ShadowLog.stream = System.out;
        // a new process starts with no seat, no login and no warehouse chosen
        AndroidUserData.getInstance().setLicence(null);
        AndroidUserData.getInstance().setIsConnected(false);
        SelectedWarehouseData.getInstance().setSelectedWarehouse(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Starts the app with the saved connection, lets the only user log in and picks warehouse 1, which holds the seed's stock. */
    protected MainMenuFragment toMainMenu() throws Exception {
        return toMainMenu(1);
    }

    /** The same into the warehouse with this id (the list is sorted by name). */
    protected MainMenuFragment toMainMenu(int warehouseId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        saveConnection();
        launch();
        // an automatic login lists the warehouses twice: once at once, again when the seat is taken
        waitFor("second warehouse list", () -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        finishRequests();
        ListView list = (ListView) view(R.id.listViewWarehouseSelection);
        int pos = ((Warehouse) list.getItemAtPosition(0)).getId() == warehouseId ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        return waitForFragment(MainMenuFragment.class);
    }

    /** Runs the main looper until the condition holds; background tasks run on real threads. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean ok;
            try { ok = condition.call(); } catch (RuntimeException e) { ok = false; }
            if (Boolean.TRUE.equals(ok)) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what + ", showing " + (activity == null ? null : current()));
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends Fragment> T waitForFragment(Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object queryOne(String sql, Object... args) throws Exception {
        try (Connection c = db.connect(); java.sql.PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    protected static void exec(String sql) throws Exception {
        try (Connection c = db.connect(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }
}
