// Stand-in for Tencent LiteAV's TXLivePusher (RTMP push). There is no camera or encoder here: a push to an
// rtmp:// URL answers 0 and the listener hears, on the main thread, the events the app reads (1003 camera
// opened, 1002 push begun); a snapshot is a plain black Bitmap of the preview's size.
// Java, because the app calls both config and setConfig(..), isPushing and isPushing().
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import java.util.Locale;

public class TXLivePusher {
    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bmp);
    }

    private static final int EVT_PUSH_BEGIN = 1002;
    private static final int EVT_OPEN_CAMERA_SUCC = 1003;
    private static final int SNAPSHOT_SIZE = 64;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TXAudioEffectManager audioEffectManager = new TXAudioEffectManager();
    private final TXBeautyManager beautyManager = new TXBeautyManager();
    private TXLivePushConfig config = new TXLivePushConfig();
    private ITXLivePushListener listener;
    private TXCloudVideoView preview;
    private boolean pushing;

    public TXLivePusher(Context context) {}

    public void setConfig(TXLivePushConfig config) {
        if (config != null) this.config = config;
    }

    public TXLivePushConfig getConfig() { return config; }

    public TXAudioEffectManager getAudioEffectManager() { return audioEffectManager; }

    public TXBeautyManager getBeautyManager() { return beautyManager; }

    public void setPushListener(ITXLivePushListener listener) { this.listener = listener; }

    public void startCameraPreview(TXCloudVideoView view) {
        preview = view;
        post(EVT_OPEN_CAMERA_SUCC, "camera opened");
    }

    public void stopCameraPreview(boolean clearLastFrame) { preview = null; }

    /** 0 when started; -1 for an empty URL or one that is not rtmp://. */
    public int startPusher(String url) {
        String u = url == null ? "" : url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("rtmp://") || u.length() == "rtmp://".length()) return -1;
        pushing = true;
        post(EVT_PUSH_BEGIN, "push begun");
        return 0;
    }

    public void stopPusher() {
        pushing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPushing() { return pushing; }

    public void pausePusher() {}

    public void resumePusher() {}

    public void switchCamera() {}

    public void setMute(boolean mute) {}

    public void setMirror(boolean mirror) {}

    public void setRenderRotation(int rotation) {}

    public void turnOnFlashLight(boolean enable) {}

    public void setBeautyFilter(int style, int beauty, int whiteness, int ruddiness) {}

    public void setVideoQuality(int quality, boolean adjustBitrate, boolean adjustResolution) {}

    public void sendMessage(byte[] message) {}

    public void snapshot(final ITXSnapshotListener snapshotListener) {
        boolean laidOut = preview != null && preview.getWidth() > 0 && preview.getHeight() > 0;
        final Bitmap bmp = Bitmap.createBitmap(laidOut ? preview.getWidth() : SNAPSHOT_SIZE,
                laidOut ? preview.getHeight() : SNAPSHOT_SIZE, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.BLACK);
        handler.post(() -> snapshotListener.onSnapshot(bmp));
    }

    private void post(final int event, final String msg) {
        handler.post(() -> {
            if (listener == null) return;
            Bundle param = new Bundle();
            param.putString(TXLiveConstants.EVT_MSG, msg);
            listener.onPushEvent(event, param);
        });
    }
}
