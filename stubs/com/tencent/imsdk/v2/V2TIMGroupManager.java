// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): group queries, answered by ImServer.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupManager {
    V2TIMGroupManager() {
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        List<V2TIMGroupInfoResult> results = new ArrayList<>();
        for (String id : groupIDList) {
            // A group that does not exist comes back here as a success with 0 members. The real
            // SDK gives each group its own result code.
            results.add(new V2TIMGroupInfoResult(new V2TIMGroupInfo(Math.max(ImServer.memberCount(id), 0))));
        }
        ImServer.post(() -> callback.onSuccess(results));
    }
}
