/*
 * Headless fragment, retained across configuration changes, that issues runtime permission
 * requests under one request code and sorts the callback's denials into one PermissionResult. Each
 * requestPermission call creates a fresh MutableLiveData, so getResultData must be called after
 * it, and the callback sets exactly one value on it.
 */
package com.soltevan.livepermission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  权限服务
 */
public class PermissionFragment extends Fragment {
    private final int PERMISSION_REQUEST_CODE=100;
    private MutableLiveData<PermissionResult> mResultData;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    public void requestPermission(String[] permissions) {
        // A new LiveData per request means observers of an earlier request never receive this
        // request's outcome.
        mResultData=new MutableLiveData<>();
        requestPermissions(permissions,PERMISSION_REQUEST_CODE);
    }

    /**
     * 权限申请结果回调
     * @param requestCode 区分 其他服务申请
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode==PERMISSION_REQUEST_CODE){
            List<String> denys=new ArrayList<>();  //永久拒绝权限
            List<String> rationals=new ArrayList<>();  //可再次申请的拒绝权限
            PermissionResult result=null;
           for (int i=0;i<grantResults.length;i++){
               if (grantResults[i]==PackageManager.PERMISSION_DENIED){
                   // After a denial, true means the user did not choose to stop being asked, so
                   // the permission can be requested again; false is treated as permanent denial.
                   if (shouldShowRequestPermissionRationale(permissions[i])){  //再次申请
                       rationals.add(permissions[i]);
                   }else {
                       denys.add(permissions[i]);
                   }
               }
           }

            // An interrupted request comes back with empty arrays and grants nothing: the outcome
            // stays null, which observers skip.
            if (grantResults.length>0 && denys.isEmpty() && rationals.isEmpty()){
                result=PermissionResult.GRANT;
                result.setPermissions(Arrays.asList(permissions));
            }else {
                // Rationale wins over permanent denial: CAMERA re-askable plus LOCATION
                // permanently denied gives RATIONALE with only [CAMERA].
                if (!rationals.isEmpty()){
                    result=PermissionResult.RATIONALE;
                    result.setPermissions(rationals);
                }else if (!denys.isEmpty()){
                    result=PermissionResult.DENY;
                    result.setPermissions(denys);
                }
            }
            mResultData.setValue(result);
        }
    }
    public MutableLiveData<PermissionResult> getResultData() {
        return mResultData;
    }
}
