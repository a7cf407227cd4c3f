/*
 * Obtains one headless PermissionFragment per FragmentManager and forwards permission requests to
 * it. It reuses the fragment tagged "permission" if the manager already has one, and otherwise
 * adds a new one. Each request returns the fragment's LiveData, which later carries the grouped
 * outcome.
 */
package com.soltevan.livepermission;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;

/**
 * 权限申请 入口
 *
 */
public class LivePermission {
    private static final String TAG = "permission";
    private volatile PermissionFragment mFragment;

    public LivePermission(AppCompatActivity activity){
        mFragment=getInstance(activity.getSupportFragmentManager());
    }

    public LivePermission(Fragment fragment){
        mFragment=getInstance(fragment.getChildFragmentManager());
    }


    private PermissionFragment getInstance(FragmentManager manager) {
        if (mFragment ==null){
            synchronized (this){
                if (manager.findFragmentByTag(TAG)==null){
                    mFragment =new PermissionFragment();
                    // commitNow attaches the fragment synchronously, so requests can be made right
                    // after construction and a later lookup by tag on this manager finds it.
                    manager.beginTransaction().add(mFragment,TAG).commitNow();
                }else {
                    mFragment = (PermissionFragment) manager.findFragmentByTag(TAG);
                }
            }
        }
        return mFragment;
    }

    /**
     * 权限服务申请
     * @param permissions 权限服务
     */
    public LiveData<PermissionResult> request(String... permissions){
       return requestArray(permissions);
    }

    public LiveData<PermissionResult> requestArray(String[] permissions) {
        mFragment.requestPermission(permissions);
        // Read only after requestPermission, because that call replaces the LiveData; observe this
        // returned instance, not one from an earlier request.
        return mFragment.getResultData();
    }
}
