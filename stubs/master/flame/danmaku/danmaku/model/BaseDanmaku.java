// Stand-in for DanmakuFlameMaster's BaseDanmaku: one scrolling comment and its look.
package master.flame.danmaku.danmaku.model;

/**
 * Concrete here; the library's BaseDanmaku is abstract.
 */
public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    public final int type;
    public CharSequence text;
    public int padding;
    public float textSize;
    public int textColor;
    public int borderColor;
    private long time;

    public BaseDanmaku(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
