// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a sent message (the app reads none of it).
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    V2TIMMessage() {
    }
}
