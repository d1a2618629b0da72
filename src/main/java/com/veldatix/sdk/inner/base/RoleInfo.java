/*
 * Fixed snapshot of one game role: the user and server it belongs to, its id, name and level, a
 * pay level and free-form extra info. All eight values are set once in the constructor and are
 * only read afterwards. Nulls are kept as passed, because there are no empty-string defaults here,
 * unlike the mutable records.
 */
package com.veldatix.sdk.inner.base;

public class RoleInfo {
    private final String uid, serverId, serverName, roleId, roleName, roleLevel, payLevel, extendInfo;

    public RoleInfo(String uid, String serverId, String serverName, String roleId, String roleName,
                    String roleLevel, String payLevel, String extendInfo) {
        this.uid = uid;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.payLevel = payLevel;
        this.extendInfo = extendInfo;
    }

    public String getUid() {
        return uid;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getPayLevel() {
        return payLevel;
    }

    public String getExtendInfo() {
        return extendInfo;
    }
}
