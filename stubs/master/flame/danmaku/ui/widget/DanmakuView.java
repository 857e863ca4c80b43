// Stand-in for DanmakuFlameMaster's DanmakuView (a renderer of scrolling comments, so a plain View): prepare()
// reports prepared() to the callback, and addDanmaku() keeps each comment (getDanmakus) instead of drawing it.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View {
    private final List<BaseDanmaku> danmakus = new ArrayList<>();
    private DrawHandler.Callback callback;
    private long startedAt = -1;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableDanmakuDrawingCache(boolean enable) {
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    /**
     * Ignores the parser and config and posts prepared() at once; the library first loads the
     * comments the parser's parse() returns, which here is never called.
     */
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.prepared();
            }
        });
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
    }

    public void stop() {
        startedAt = -1;
    }

    public long getCurrentTime() {
        return startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt;
    }

    public void addDanmaku(BaseDanmaku item) {
        danmakus.add(item);
    }

    public List<BaseDanmaku> getDanmakus() {
        return danmakus;
    }
}
