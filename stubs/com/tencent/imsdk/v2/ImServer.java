// Stand-in for Tencent IM's cloud side: user signatures, groups (a live room's group id is its
// roomId) with members, mutes and removals, and delivery of text messages to the other members'
// clients. Shared by every V2TIMManager in this JVM and by the backend stand-in (standin.backend),
// which creates the rooms' groups and sends the messages only a server sends. Callbacks run on the
// Android main looper when Android is present, else at once (the backend alone has no clients).
package com.tencent.imsdk.v2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class ImServer {
    static final int ERR_NOT_LOGGED_IN = 6014;
    static final int ERR_NO_PERMISSION = 10007;
    static final int ERR_NO_GROUP = 10010;
    static final int ERR_ALREADY_MEMBER = 10013;
    static final int ERR_MUTED = 10017;
    static final int ERR_USER_SIG = 70001;

    private static final boolean ANDROID = hasClass("android.os.Looper");
    private static final List<V2TIMManager> clients = new ArrayList<>();
    private static final Map<String, Group> groups = new HashMap<>();
    private static long seq;

    private static final class Group {
        final Map<V2TIMManager, String> members = new LinkedHashMap<>();
        final Set<String> speakers = new HashSet<>();
        final Set<String> muted = new HashSet<>();
        final Set<String> removed = new HashSet<>();
        long mutedUntil;
    }

    private ImServer() {
    }

    /** The UserSig that login accepts for this user (what the backend hands out). */
    public static String userSig(String userId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("im-standin-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(userId.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the group if new; the speakers (owner, admins) may talk while the whole group is muted. */
    public static synchronized void createGroup(String groupId, Collection<String> speakers) {
        Group g = groups.computeIfAbsent(groupId, k -> new Group());
        g.speakers.clear();
        g.speakers.addAll(speakers);
    }

    public static synchronized void muteMember(String groupId, String userId, boolean muted) {
        Group g = groups.get(groupId);
        if (g == null) return;
        if (muted) g.muted.add(userId); else g.muted.remove(userId);
    }

    /** Mutes everyone but the speakers until the given time (epoch millis); 0 lifts it. */
    public static synchronized void muteAll(String groupId, long untilMillis) {
        Group g = groups.get(groupId);
        if (g != null) g.mutedUntil = untilMillis;
    }

    /** Removes the user's clients from the group for good. */
    public static void kick(String groupId, String userId) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            Group g = groups.get(groupId);
            if (g == null) return;
            g.removed.add(userId);
            for (V2TIMManager c : new ArrayList<>(g.members.keySet())) {
                if (userId.equals(g.members.get(c))) leave(g, groupId, c, out);
            }
        }
        out.forEach(ImServer::post);
    }

    /** A group text from the server side, delivered to every member. */
    public static void sendGroupText(String groupId, String text) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            Group g = groups.get(groupId);
            if (g == null) return;
            deliver(g, groupId, null, text, out);
        }
        out.forEach(ImServer::post);
    }

    /** A one-to-one text, delivered to every client logged in as userId. */
    public static void sendC2CText(String userId, String text) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            String msgID = nextMsgID();
            V2TIMUserInfo sender = new V2TIMUserInfo();
            for (V2TIMManager c : clients) {
                if (userId.equals(c.loginUser)) {
                    out.add(() -> c.listeners.forEach(l -> l.onRecvC2CTextMessage(msgID, sender, text)));
                }
            }
        }
        out.forEach(ImServer::post);
    }

    /** Distinct users in the group, or -1 if there is no such group. */
    public static synchronized int memberCount(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? -1 : new HashSet<>(g.members.values()).size();
    }

    /** Drops every group and logs every client out, forgetting their listeners. */
    public static synchronized void reset() {
        groups.clear();
        for (V2TIMManager c : clients) {
            c.loginUser = null;
            c.listeners.clear();
            c.groupListener = null;
        }
    }

    static synchronized void register(V2TIMManager client) {
        clients.add(client);
    }

    static void login(V2TIMManager c, String userID, String userSig, V2TIMCallback cb) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            if (userID == null || userID.isEmpty() || !userSig(userID).equals(userSig)) {
                post(() -> cb.onError(ERR_USER_SIG, "userSig is invalid"));
                return;
            }
            if (!userID.equals(c.loginUser)) leaveAll(c, out);
            c.loginUser = userID;
        }
        out.forEach(ImServer::post);
        post(cb::onSuccess);
    }

    static void logout(V2TIMManager c, V2TIMCallback cb) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            leaveAll(c, out);
            c.loginUser = null;
        }
        out.forEach(ImServer::post);
        if (cb != null) post(cb::onSuccess);
    }

    static void join(V2TIMManager c, String groupId, V2TIMCallback cb) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            Group g = groups.get(groupId);
            String user = c.loginUser;
            int err = user == null ? ERR_NOT_LOGGED_IN : g == null ? ERR_NO_GROUP
                    : g.removed.contains(user) ? ERR_NO_PERMISSION : g.members.containsKey(c) ? ERR_ALREADY_MEMBER : 0;
            if (err != 0) {
                post(() -> cb.onError(err, err == ERR_NOT_LOGGED_IN ? "not logged in" : err == ERR_NO_GROUP
                        ? "group not found" : err == ERR_NO_PERMISSION ? "removed from the group" : "already a group member"));
                return;
            }
            g.members.put(c, user);
            List<V2TIMGroupMemberInfo> entered = Collections.singletonList(new V2TIMGroupMemberInfo(user));
            for (V2TIMManager other : g.members.keySet()) {
                V2TIMGroupListener l = other.groupListener;
                if (other != c && l != null) out.add(() -> l.onMemberEnter(groupId, entered));
            }
        }
        out.forEach(ImServer::post);
        post(cb::onSuccess);
    }

    static void quit(V2TIMManager c, String groupId, V2TIMCallback cb) {
        List<Runnable> out = new ArrayList<>();
        synchronized (ImServer.class) {
            Group g = groups.get(groupId);
            if (g == null || !g.members.containsKey(c)) {
                post(() -> cb.onError(g == null ? ERR_NO_GROUP : ERR_NO_PERMISSION, "not a group member"));
                return;
            }
            leave(g, groupId, c, out);
        }
        out.forEach(ImServer::post);
        post(cb::onSuccess);
    }

    static String send(V2TIMManager c, String text, String groupId, V2TIMValueCallback<V2TIMMessage> cb) {
        List<Runnable> out = new ArrayList<>();
        String msgID;
        synchronized (ImServer.class) {
            Group g = groups.get(groupId);
            String user = c.loginUser;
            boolean muted = g != null && user != null && (g.muted.contains(user)
                    || (g.mutedUntil > System.currentTimeMillis() && !g.speakers.contains(user)));
            int err = user == null ? ERR_NOT_LOGGED_IN : g == null ? ERR_NO_GROUP
                    : !g.members.containsKey(c) ? ERR_NO_PERMISSION : muted ? ERR_MUTED : 0;
            if (err != 0) {
                post(() -> cb.onError(err, err == ERR_MUTED ? "muted in this group" : "cannot send to this group"));
                return "";
            }
            msgID = deliver(g, groupId, c, text, out);
        }
        out.forEach(ImServer::post);
        V2TIMMessage message = new V2TIMMessage();
        post(() -> cb.onSuccess(message));
        return msgID;
    }

    private static String deliver(Group g, String groupId, V2TIMManager from, String text, List<Runnable> out) {
        String msgID = nextMsgID();
        V2TIMGroupMemberInfo sender = new V2TIMGroupMemberInfo(from == null ? null : from.loginUser);
        for (V2TIMManager c : g.members.keySet()) {
            if (c != from) out.add(() -> c.listeners.forEach(l -> l.onRecvGroupTextMessage(msgID, groupId, sender, text)));
        }
        return msgID;
    }

    private static void leaveAll(V2TIMManager c, List<Runnable> out) {
        for (Map.Entry<String, Group> e : groups.entrySet()) {
            if (e.getValue().members.containsKey(c)) leave(e.getValue(), e.getKey(), c, out);
        }
    }

    private static void leave(Group g, String groupId, V2TIMManager c, List<Runnable> out) {
        g.members.remove(c);
        V2TIMGroupMemberInfo gone = new V2TIMGroupMemberInfo(c.loginUser);
        for (V2TIMManager other : g.members.keySet()) {
            V2TIMGroupListener l = other.groupListener;
            if (l != null) out.add(() -> l.onMemberLeave(groupId, gone));
        }
    }

    private static String nextMsgID() {
        return "msg-" + (++seq);
    }

    static void post(Runnable r) {
        if (ANDROID) MainLooper.post(r); else r.run();
    }

    /** Touched only when Android is on the class path. */
    private static final class MainLooper {
        static void post(Runnable r) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
        }
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name, false, ImServer.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
