// Stand-in for ijkplayer's IjkMediaPlayer: only the option categories the app names.
package tv.danmaku.ijk.media.player

class IjkMediaPlayer {
    companion object {
        const val OPT_CATEGORY_FORMAT = 1
        const val OPT_CATEGORY_PLAYER = 4
    }
}
