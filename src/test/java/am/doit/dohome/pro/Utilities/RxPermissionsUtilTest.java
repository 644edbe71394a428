package am.doit.dohome.pro.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RxPermissionsUtilTest {
    private final List<String> calls = new ArrayList<>();
    private final RxPermissionsUtil.OnRequestPermissionListener listener = new RxPermissionsUtil.OnRequestPermissionListener() {
        @Override
        public void onPermissionsAgree(Permission permission) {
            calls.add("agree " + permission.name);
        }

        @Override
        public void onPermissionsFailCloseAsk() {
            calls.add("failCloseAsk");
        }

        @Override
        public void onShouldShowRequestPermissionRationale() {
            calls.add("rationale");
        }
    };

    @Test
    public void permissionDeniedInTheSystemDialogReachesTheListenerAsDenied() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("failCloseAsk"), calls);
    }

    @Test
    public void permissionAlreadyGrantedIsAgreedWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        RxPermissionsUtil.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, listener);

        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("agree " + Manifest.permission.RECORD_AUDIO), calls);
    }
}
