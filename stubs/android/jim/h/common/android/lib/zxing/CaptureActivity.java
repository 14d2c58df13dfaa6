// Stand-in written for this project: the scanner library jim.h.common.android.lib.zxing is not served by
// any registry here. Its screen is built in code; with no camera (see CameraManager) a frame reaches the
// scanner only through decode(Bitmap), which reads it with zxing core and hands a found code to handleDecode.
package jim.h.common.android.lib.zxing;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    protected TextView statusView;
    protected View viewfinderView;
    protected Button startScan;
    protected Toolbar toolbar;
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        SurfaceView surfaceView = new SurfaceView(this);
        root.addView(surfaceView);
        viewfinderView = new View(this);
        root.addView(viewfinderView);
        toolbar = new Toolbar(this);
        root.addView(toolbar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        statusView = new TextView(this);
        root.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        startScan = new Button(this);
        startScan.setText("Scan");
        root.addView(startScan, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetStatusView();
    }

    protected void resetStatusView() {
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    /** The real scanner opens the camera here; this build has no camera to open. */
    public void initCamera(SurfaceHolder surfaceHolder) {
    }

    /** Reads one frame with zxing core, limited to the SCAN_FORMATS the caller asked for. */
    public void decode(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        String formats = getIntent().getStringExtra("SCAN_FORMATS");
        if (formats != null) {
            List<BarcodeFormat> possibleFormats = new ArrayList<>();
            for (String format : formats.split(",")) possibleFormats.add(BarcodeFormat.valueOf(format.trim()));
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        }
        try {
            handleDecode(new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints), frame);
        } catch (NotFoundException e) {
            // no code in this frame: the scanner waits for the next one
        }
    }

    public void handleDecode(Result result, Bitmap barcode) {
        statusView.setText(result.getText());
    }

    public void startNewscan() {
        resetStatusView();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
