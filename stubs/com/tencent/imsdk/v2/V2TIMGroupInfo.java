// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a group's profile.
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    private final int memberCount;

    V2TIMGroupInfo(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
