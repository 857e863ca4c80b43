// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): one IM client. getInstance() is the app's
// client; a test may make further clients (new V2TIMManager()) to act as other members. The
// cloud side they talk to is ImServer, in this JVM.
package com.tencent.imsdk.v2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class V2TIMManager {
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMGroupManager GROUP_MANAGER = new V2TIMGroupManager();

    String loginUser; // guarded by ImServer.class
    final List<V2TIMSimpleMsgListener> listeners = new CopyOnWriteArrayList<>();
    volatile V2TIMGroupListener groupListener;

    public V2TIMManager() {
        ImServer.register(this);
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUP_MANAGER;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        ImServer.login(this, userID, userSig, callback);
    }

    public void logout(V2TIMCallback callback) {
        ImServer.logout(this, callback);
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        ImServer.join(this, groupID, callback);
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        ImServer.quit(this, groupID, callback);
    }

    public String sendGroupTextMessage(String text, String groupID, int priority, V2TIMValueCallback<V2TIMMessage> callback) {
        return ImServer.send(this, text, groupID, callback);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        listeners.remove(listener);
    }

    public void setGroupListener(V2TIMGroupListener listener) {
        groupListener = listener;
    }
}
