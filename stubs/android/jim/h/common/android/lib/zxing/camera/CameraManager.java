// Stand-in written for this project: the scanner library jim.h.common.android.lib.zxing is not served by
// any registry here. The camera is a device this build has none of, so this manager holds no camera.
package jim.h.common.android.lib.zxing.camera;

import android.hardware.Camera;

public final class CameraManager {

    private static final CameraManager cameraManager = new CameraManager();

    public static CameraManager get() {
        return cameraManager;
    }

    /** No camera is open here, so this is always null. */
    public Camera getCamera() {
        return null;
    }
}
