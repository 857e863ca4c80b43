// Stand-in for DanmakuFlameMaster's BaseDanmakuParser: the app's parsers supply the initial comments.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.IDanmakus;

public abstract class BaseDanmakuParser {
    protected abstract IDanmakus parse();
}
