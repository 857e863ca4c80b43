// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a group member (the app reads none of it).
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    V2TIMGroupMemberInfo() {
    }
}
