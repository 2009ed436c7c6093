/*
 * Switches a camera's flash LED on and off as a torch. isLedAvailable must run first, because it
 * finds the first camera that reports a flash unit and stores that camera's id for setTorch to
 * use. release clears the id, and after that every switch fails and turnLedOn returns false.
 */
package pl.alsazo.candyflashlight;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Drives the camera's flash LED as a torch through the camera2 API.
 */
public class FlashController {
    Context context;
    CameraManager cameraManager;
    String cameraId; // the camera whose flash is used, found by isLedAvailable

    public FlashController(Context context) {
        this.context = context;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Only asks whether the device declares a flash. isLedAvailable is the check that a camera
     * actually offers one.
     */
    public boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean isLedAvailable() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic may be null, and Boolean.TRUE.equals treats a missing value
                // as no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true when the LED came on.
     */
    public boolean turnLedOn() {
        return setTorch(true);
    }

    public void turnLedOff() {
        setTorch(false);
    }

    private boolean setTorch(boolean on) {
        try {
            cameraManager.setTorchMode(cameraId, on);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void release() {
        cameraId = null;
    }
}
