/*
 * Outcome kinds of a permission request; each constant carries the permission list from the latest
 * result assigned to it.
 */
package com.soltevan.livepermission;

import java.util.List;

/**
 * 存储 权限申请结果
 */
public enum PermissionResult {
    GRANT,   //同意授权
    RATIONALE,   //第一次拒绝
    DENY;         //永久拒绝

    private List<String> mPermissions;

    public List<String> getPermissions() {
        return mPermissions;
    }
    public void setPermissions(List<String> mPermissions) {
        this.mPermissions = mPermissions;
    }
}
