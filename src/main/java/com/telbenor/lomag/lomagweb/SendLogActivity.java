/*
 * Shows a send or cancel dialog after a crash, using the stack trace passed in the launching
 * Intent. Send first runs DBConnectionClass.startDeleteLicenceProcedure on a background thread and
 * waits a second. It then writes a report to logs.txt in the app folder on external storage and
 * hands the file to an email app through ACTION_SEND. Cancel ends the activity and the whole
 * process. The report holds build and version details, internal storage sizes from StatFs, the
 * stack trace, a complete logcat dump and a bounded read of the live logcat stream.
 */
package com.telbenor.lomag.lomagweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.telbenor.lomag.lomagweb.db.connect.DBConnectionClass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendLogActivity extends Activity {

    RelativeLayout relativeLayoutCancel;
    RelativeLayout relativeLayoutSend;
    /**
     * Empty when the Intent has no extras; when extras exist without the key, Bundle.getString
     * gives null and the report prints "null".
     */
    public String stackTrace;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog can only be closed through its two buttons.
        setFinishOnTouchOutside(false); //Not Touch outside
        setContentView(R.layout.activity_send_log);


        // The views must be found before listeners are attached to them.
        findViews();
        setSendListener();
        setCanceListener();


        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            stackTrace = extras.getString( "stackTrace");

        }
        else {
            stackTrace="";
        }



    }

    private void setCanceListener(){
        relativeLayoutCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendLogActivity.this.finish();
                // Terminates the whole process with status 2 instead of returning to the app.
                System.exit(2);
            }
        });
    }

    private void setSendListener(){
        relativeLayoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(LomagApplication.APP_TAG, "SendLogActivity - onSendClicked");
                sendLogFile();

            }
        });
    }

    private void findViews(){

        relativeLayoutCancel = findViewById(R.id.relativeLayoutCancel);

        relativeLayoutSend = findViewById(R.id.relativeLayoutButtonSend);
    }

    private String extractLogToFile()
    {
        PackageManager manager = this.getPackageManager();
        // Stays null if the package lookup fails, and the report then prints (null) for both
        // version fields.
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        String model = Build.MODEL;
        // Adds the manufacturer unless the model already starts with it; model "X" from maker "Y"
        // becomes "Y X".
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;


        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File folder = new File(extStorageDirectory, getResources().getString(R.string.app_folder_name));
        folder.mkdir();
        File file = new File(folder.getAbsolutePath(), "log");
        String full_path = file.getAbsolutePath();


        Log.e(LomagApplication.APP_TAG, "SendLogActivity - extractLogToFile - full_path:" + full_path);

        getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);


        String fileName;

        File fName = new File(folder.getAbsolutePath() , "logs.txt");


        // Deleting first gives a fresh file each time, so the appending FileWriter below starts
        // from an empty file; a creation failure is only logged.
        try {
            if (fName.exists()) {
                fName.delete();
            }
            fName.createNewFile();
        }
        catch (Exception ex){
            Log.e(LomagApplication.APP_TAG, "SendLogActivity - extractLogToFile - createNewFile: "+ ex.toString());
        }

        fileName = fName.getAbsolutePath();

        Log.e(LomagApplication.APP_TAG, "SendLogActivity - extractLogToFile - full_path:" + fileName);


        try
        {
            File outputFile = new File(fileName);
            FileWriter writer = null;
            InputStreamReader reader = null;
            InputStreamReader reader1=null;
            try
            {
                String prog;
                // API 15 and lower uses a filtered tag list, and newer versions dump the whole
                // buffer. With -d, logcat dumps and exits, so the first read loop reaches end of
                // stream.
                if(Build.VERSION.SDK_INT<=15)
                    prog="logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s";
                else
                    prog="logcat -d -v time";

                Process process = Runtime.getRuntime().exec(prog);
                reader = new InputStreamReader(process.getInputStream());
                writer = new FileWriter(outputFile, true);
                writer.write("Android version: " + Build.VERSION.SDK_INT + "\n");
                writer.write("Device: " + model + "\n");
                writer.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");
                writer.write("Version name: " + (info == null ? "(null)" : info.versionName) + "\n");

                writer.write("Android Version: " + Build.VERSION.RELEASE + "\n");
                writer.write("Board: " + Build.BOARD + "\n");
                writer.write("Brand: " + Build.BRAND + "\n");
                writer.write("Device: " + Build.DEVICE + "\n");
                writer.write("Host: " + Build.HOST + "\n");
                writer.write("ID: " + Build.ID + "\n");
                writer.write("Model: " + Build.MODEL + "\n");
                writer.write("Product: " + Build.PRODUCT + "\n");
                writer.write("Type: " + Build.TYPE + "\n");


                StatFs stat = getStatFs();
                writer.write("Total Internal memory: " + getTotalInternalMemorySize(stat) + "\n");
                writer.write("Available Internal memory: " + getAvailableInternalMemorySize(stat) + "\n");

                writer.write("StackTrace: " + stackTrace + "\n");

                writer.write("----------------------\n");
                writer.write("----------------------\n");
                // Copies in chunks of up to 10000 chars until read returns -1.
                char[] buffer = new char[10000];
                while (true)
                {
                    int n = reader.read(buffer, 0, buffer.length);
                    if (n == -1)
                        break;
                    writer.write(buffer, 0, n);
                }

                reader.close();
                writer.write("----------------------\n");
                writer.write("----------------------\n");

                // Without -d this process keeps running. If it has not produced output yet,
                // ready() is false and this section stays empty.
                Process process1 = Runtime.getRuntime().exec("logcat -v time");
                reader1 = new InputStreamReader(process1.getInputStream());
                char[] buffer1 = new char[10000];
                int i=0;
                // the live logcat stream never ends, so read at most 100 chunks of what is already available
                while (reader1.ready())
                {
                    int n = reader1.read(buffer1, 0, buffer1.length);
                    if (n == -1)
                        break;
                    writer.write(buffer1, 0, n);
                    i++;
                    if(i>=100)
                        break;
                }

                reader1.close();


                writer.close();
            }
            catch (IOException e)
            {
                // On an I/O failure each opened stream is closed, with close errors ignored, and
                // null is returned so sendLogFile finishes without sending.
                if (writer != null)
                    try {
                        writer.close();
                    } catch (IOException e1) {
                    }
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }

                if (reader1 != null)
                    try {
                        reader1.close();
                    } catch (IOException e1) {
                    }

                e.printStackTrace();

                Log.e(LomagApplication.APP_TAG, "SendLogActivity IOException - "+e.toString());

                return null;
            }
        }
        catch (Exception ex){
            // Any other exception is only logged, and the path is still returned.
            Log.e(LomagApplication.APP_TAG, "SendLogActivity extractLogToFile - "+ex.toString());
        }

        return fileName;
    }



    private void sendLogFile()
    {
        Thread th;

        // Runs off the UI thread; its errors are logged and do not stop the report.
        th = new Thread(() -> {
            try {
                DBConnectionClass.startDeleteLicenceProcedure();

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LomagApplication.APP_TAG, "DBConnectionClass.startDeleteLicenceProcedure - error", e);
            }

        });
        th.start();

        try {
            // The UI thread waits one second; the background thread is not joined, so it may still
            // be running when the log is extracted.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        String fileName = extractLogToFile();

        Log.e(LomagApplication.APP_TAG, "SendLogActivity - sendLogFile - fileName:" + fileName);

        if (fileName == null)
        {

            finish();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        String appName = getResources().getString(R.string.app_name);

        // The subject is the app_crashed string with the app name filled into its format
        // placeholder.
        String esubject = String.format(getResources().getString(R.string.app_crashed), appName);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"crash-reports@vendor.example"});
        intent.putExtra(Intent.EXTRA_TEXT, "Log file attached.");
        intent.putExtra(Intent.EXTRA_SUBJECT, esubject);
        // Attaches the log as a file URI, and the grant flags are set on the same Intent.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivity(intent);


        try {
            // Waits one second after launching the email app, then closes the dialog.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        finish();

    }

    private StatFs getStatFs() {
        File path = Environment.getDataDirectory();
        return new StatFs(path.getPath());
    }

    private long getAvailableInternalMemorySize(StatFs stat) {
        // Bytes are blocks times block size, computed as long; for example, 2,000,000 free blocks
        // of 4096 bytes give 8,192,000,000 bytes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    private long getTotalInternalMemorySize(StatFs stat) {
        long blockSize = stat.getBlockSize();
        // Same computation as the available size, but over the block count of the whole data
        // partition.
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }
}
