/*
 * Turns the camera preview into a color picker that drives a device. A click on the lock view
 * requests camera permission, and once it is granted a background task opens camera 0, sizes the
 * preview, and inserts it into the container. The preview's color callbacks tint the pointer
 * views, show the value, and send a scaled RGB command to the device. isPreviewColor is shared by
 * the start and stop paths and gates every callback. stop() releases the camera and removes the
 * preview; it runs on hide, loss of visibility, home presses and destroy.
 */
package am.doit.dohome.pro.Fragment;

import am.doit.dohome.pro.Activity.Ui4_DeviceControlActivity;
import am.doit.dohome.pro.Component.CameraColorPickerPreview;
import am.doit.dohome.pro.Device.BaseDevice;
import am.doit.dohome.pro.R;
import am.doit.dohome.pro.Utilities.Cameras;
import am.doit.dohome.pro.Utilities.HomeListener;
import am.doit.dohome.pro.Utilities.PermissionHelper;
import am.doit.dohome.pro.Utilities.RxPermissionsUtil;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tbruyelle.rxpermissions2.Permission;

public class CameraFragment extends Fragment implements CameraColorPickerPreview.OnColorSelectedListener, View.OnClickListener, HomeListener.OnHomePressedListener {
    private FrameLayout mPreviewContainer;
    private Camera mCamera;
    /**
     * Kept so that stop() can cancel a camera open that is still in flight.
     */
    private CameraAsyncTask mCameraAsyncTask;
    private CameraColorPickerPreview mCameraPreview;
    private View mPointerRing, rootView;
    private ImageView mPointerCycle, camera_lock, camera_bg;

    /**
     * Set true in the permission callback once the open task starts, and set false by
     * stopPreviewer and onDestroy; both color callbacks return early while it is false.
     */
    private boolean isPreviewColor = false;
    private TextView camera_color;

    private BaseDevice device;
    private HomeListener homeListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so no container layout params are applied to the root view.
        rootView = inflater.inflate(R.layout.tab_camera_fragment, null);
        // The watcher runs from here until onDestroyView, and it stops the preview on short or
        // long home presses.
        homeListener = new HomeListener(getActivity());
        homeListener.setOnHomePressedListener(this);
        homeListener.startWatch();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mPreviewContainer = rootView.findViewById(R.id.camera_container);
        mPointerRing = rootView.findViewById(R.id.pointer_ring);
        mPointerCycle = rootView.findViewById(R.id.pointer_cycle);
        camera_lock = rootView.findViewById(R.id.camera_lock);
        camera_color = rootView.findViewById(R.id.camera_color);
        camera_bg = rootView.findViewById(R.id.camera_bg);
        camera_lock.setOnClickListener(this);

        // The cast requires the host to be Ui4_DeviceControlActivity; the device is the target of
        // onRGBSelected's commands.
        device = ((Ui4_DeviceControlActivity) getActivity()).getDevice();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden){
            stopPreviewer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The isPreviewColor check matters because this hint can arrive before onActivityCreated,
        // and the flag can only be true after the views are bound.
        if (!isVisibleToUser){
            if (isPreviewColor){
                stopPreviewer();
            }
        }
    }

    private void startPreviewer() {
        // Request flow: when permission is granted and PermissionHelper also reports the camera
        // usable, the preview starts; otherwise, or when the user blocks further asking, the
        // manual-authorization dialog is shown.
        RxPermissionsUtil.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, new RxPermissionsUtil.OnRequestPermissionListener() {
            @Override
            public void onShouldShowRequestPermissionRationale() {

            }

            @Override
            public void onPermissionsAgree(Permission permission) {
                if (PermissionHelper.isCameraEnable()){
                    mCameraAsyncTask = new CameraAsyncTask();
                    mCameraAsyncTask.execute();
                    // The flag turns true before the camera has opened, but no callbacks can
                    // arrive until onPostExecute attaches the preview.
                    isPreviewColor = true;
                    camera_bg.setVisibility(View.GONE);
                    camera_lock.setSelected(true);
                }else {
                    toAuthorizeManually();
                }
            }

            @Override
            public void onPermissionsFailCloseAsk() {
                toAuthorizeManually();
            }
        });
    }

    private void toAuthorizeManually() {
        // Confirm opens this app's system settings page so the user can grant the camera there;
        // cancel asks the host activity to go back.
        new XPopup.Builder(getActivity())
                .dismissOnTouchOutside(false)
                .dismissOnTouchOutside(false)
                .asConfirm(getString(R.string.miss_permission), getString(R.string.camera_auth_failed), getString(R.string.cancel), getString(R.string.confirm), new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        getActivity().startActivity(localIntent);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                        ((Ui4_DeviceControlActivity) getActivity()).goBack();
                    }
                }, false)
                .show();
    }

    /**
     * Only the background is restored here; the lock view's selected state is updated by onClick
     * or by the permission callback.
     */
    private void stopPreviewer() {
        stop();
        isPreviewColor = false;
        camera_bg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onColorSelected(int color) {
        if (!isPreviewColor) return;

        // SRC_ATOP recolors only the opaque pixels of the ring's background drawable.
        mPointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // The mask drops alpha before formatting, so 0xFF3366CC is shown as "#3366CC".
        String pickerColor = String.format("#%06X", (0xFFFFFF & color));//去掉透明度
        camera_color.setText(pickerColor);
    }

    @Override
    public void onRGBSelected(int r, int g, int b) {
        if (!isPreviewColor) return;
        int color = Color.rgb(r, g, b);
        mPointerRing.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mPointerCycle.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // Each channel is scaled from 0–255 to 0–5000. Multiplication comes before integer
        // division, so r=255 gives 5000 and r=128 gives 640000/255 = 2509. w and m are always 0,
        // and the JSON line ends with CRLF.
        device.sendCommand("{\"cmd\":6,\"r\":" + 5000 * r / 255 +
                ",\"g\":" + 5000 * g / 255 +
                ",\"b\":" + 5000 * b / 255 +
                ",\"w\":" + 0 +
                ",\"m\":" + 0 + "}\r\n", 0);
        // This overwrites the hex text that onColorSelected writes, so the label shows whichever
        // callback fired last.
        camera_color.setText("R:" + r + " G:" + g + " B:" + b);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.camera_lock) {
            if (isPreviewColor)
                stopPreviewer();
            else
                startPreviewer();
            // isPreviewColor is read right after the toggle; startPreviewer only sets it true
            // later, inside the permission callback, which then hides the background and
            // selects the lock itself.
            camera_bg.setVisibility(isPreviewColor ? View.GONE : View.VISIBLE);
            view.setSelected(isPreviewColor);
        }

    }

    @Override
    public void onHomePressed() {
        stopPreviewer();
    }

    @Override
    public void onHomeLongPressed() {
        stopPreviewer();
    }

    /**
     * Opening the camera and choosing sizes happen on a worker thread; the preview view is created
     * and attached in onPostExecute on the UI thread.
     */
    private class CameraAsyncTask extends AsyncTask<Void, Void, Camera> {

        /**
         * Computed in doInBackground and read in onPostExecute, which is how the layout passes
         * between the two threads.
         */
        protected FrameLayout.LayoutParams mPreviewParams;

        @Override
        protected Camera doInBackground(Void... nothing) {
            // Open an instance of the primary camera and retrieve its info.
            Camera camera = getCameraInstance();

            // When the camera cannot be opened, onPostExecute gets null and adds no preview.
            if (camera == null) {
                return null;
            }

            final Camera.Parameters cameraParams = camera.getParameters();
            // The best supported size is chosen against the container's current width and height,
            // which are 0 until the container has been laid out.
            final Camera.Size size = Cameras.getBestPreviewSize(cameraParams.getSupportedPreviewSizes(), mPreviewContainer.getWidth(), mPreviewContainer.getHeight(), true);
            cameraParams.setPreviewSize(size.width, size.height);
            camera.setParameters(cameraParams);
            Cameras.setCameraDisplayOrientation(getActivity(), camera);

            // Fit the preview surface in the preview container honoring the preview size ratio.
            int[] previewContainerDimension = Cameras.getProportionalDimension(size, mPreviewContainer.getWidth(), mPreviewContainer.getHeight(), true);
            // The preview keeps the camera's aspect ratio inside the container and is centered
            // there.
            mPreviewParams = new FrameLayout.LayoutParams(previewContainerDimension[0], previewContainerDimension[1]);
            mPreviewParams.gravity = Gravity.CENTER;

            return camera;
        }

        @Override
        protected void onPostExecute(Camera camera) {
            super.onPostExecute(camera);
            // This guards the case where cancel() lands after the background work but before this
            // callback; its camera is not assigned to mCamera.
            if (isCancelled()) {
                return;
            }
            mCamera = camera;

            if (mCamera != null) {
                // Index 0 places the preview first in child order, so any later children draw on
                // top of it.
                mCameraPreview = new CameraColorPickerPreview(getActivity(), mCamera, mPreviewContainer.getWidth(), mPreviewContainer.getHeight());
                mCameraPreview.setOnColorSelectedListener(CameraFragment.this);
                mPreviewContainer.addView(mCameraPreview, 0, mPreviewParams);
            }
        }

        @Override
        protected void onCancelled(Camera camera) {
            super.onCancelled(camera);

            // A camera opened by a task that stop() cancelled never reaches mCamera, so it is
            // released here instead.
            if (camera != null) {
                camera.release();
            }
        }
    }

    private static Camera getCameraInstance() {
        Camera c = null;
        try {
            // Any exception, for example when another app holds the camera, is logged and
            // swallowed, and null is returned.
            c = Camera.open(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Order matters here. The task is cancelled first, and the preview callback is cleared before
     * release() so no frame reaches a released camera. mCamera is nulled, which makes a repeated
     * stop() skip the camera block.
     */
    private void stop() {
        if (mCameraAsyncTask != null) {
            mCameraAsyncTask.cancel(true);
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        if (mCameraPreview != null) {
            mPreviewContainer.removeView(mCameraPreview);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with startWatch in onCreateView.
        homeListener.stopWatch();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before stop() so that any color callback still queued is ignored.
        isPreviewColor = false;
        stop();
    }
}
