/*
 * Drives LivePermission on Robolectric activities and fragments. A request adds or reuses one
 * PermissionFragment, tagged "permission", in the host's fragment manager. It hands back a
 * LiveData that gets a PermissionResult once onRequestPermissionsResult is called with the request
 * code the shadow activity recorded. The tests check that reuse, that each request gets its own
 * LiveData, and how grant arrays are sorted into GRANT, RATIONALE and DENY with the matching
 * permissions.
 */
package com.soltevan.livepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class LivePermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    /**
     * Grant arrays below use these values position by position, matched against CAMERA, AUDIO and
     * CONTACTS in the order they are requested.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void oneFragmentPerManagerAndAFreshLiveDataPerRequest() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        FragmentManager manager = activity.getSupportFragmentManager();
        LiveData<PermissionResult> first = new LivePermission(activity).request(CAMERA);
        // Looked up after the first request and checked after the second: the second
        // LivePermission found this fragment instead of adding one, and its getResultData now
        // holds the second LiveData.
        PermissionFragment fragment = (PermissionFragment) manager.findFragmentByTag("permission");
        LiveData<PermissionResult> second = new LivePermission(activity).request(CAMERA);
        assertEquals(1, manager.getFragments().size());
        assertNotSame(first, second);
        assertSame(second, fragment.getResultData());

        Fragment parent = new Fragment();
        // commitNow attaches the parent at once, so its child fragment manager can take the
        // fragment that LivePermission adds.
        manager.beginTransaction().add(parent, "parent").commitNow();
        new LivePermission(parent);
        new LivePermission(parent);
        assertEquals(1, parent.getChildFragmentManager().getFragments().size());
        assertEquals(PermissionFragment.class, parent.getChildFragmentManager().findFragmentByTag("permission").getClass());
    }

    @Test
    public void resultsAreGroupedIntoGrantRationaleAndDeny() {
        // Only CAMERA can be asked again; AUDIO and CONTACTS report no rationale, so their denials
        // count as final.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertResult(PermissionResult.GRANT, new int[]{GRANTED, GRANTED, GRANTED}, CAMERA, AUDIO, CONTACTS);
        // CAMERA may be asked again, AUDIO is denied for good: rationale wins.
        assertResult(PermissionResult.RATIONALE, new int[]{DENIED, DENIED, GRANTED}, CAMERA);
        // Both denied permissions lack a rationale, so the result is DENY and lists AUDIO and
        // CONTACTS.
        assertResult(PermissionResult.DENY, new int[]{GRANTED, DENIED, DENIED}, AUDIO, CONTACTS);

        // An interrupted request comes back with empty arrays and grants nothing.
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        LiveData<PermissionResult> result = new LivePermission(activity).request(CAMERA);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // With empty arrays the LiveData is never set, so its value stays null.
        assertNull(result.getValue());
    }

    /**
     * Requests CAMERA, AUDIO and CONTACTS, answers them as Android does, and checks the outcome. A
     * fresh activity each time: Android answers a second request on one activity before the first
     * is done with a cancellation.
     */
    private static void assertResult(PermissionResult expected, int[] grants, String... permissions) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        LiveData<PermissionResult> result = new LivePermission(activity).request(CAMERA, AUDIO, CONTACTS);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        assertSame(expected, result.getValue());
        // Compared as sets, so the order in which the result lists its permissions is not checked.
        assertEquals(new HashSet<>(Arrays.asList(permissions)), new HashSet<>(result.getValue().getPermissions()));
    }
}
