// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a message sender (the app reads none of it).
package com.tencent.imsdk.v2;

public class V2TIMUserInfo {
    V2TIMUserInfo() {
    }
}
