/*
 * Plays one room's video stream with a GSY player backed by IjkMediaPlayer. show starts the screen
 * with a roomId extra. initView reads it, builds OrientationUtils, installs the Ijk option list on
 * the shared GSYVideoManager, hides the title and fullscreen controls and calls getVideo. getVideo
 * takes the first returned url and starts playback, or shows a toast when none was found. Pause
 * and resume follow the activity lifecycle, and onDestroy releases all videos and the orientation
 * listener.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.text.TextUtils
import android.view.View
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.R
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.VideoPlayResponse
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.model.VideoOptionModel
import com.shuyu.gsyvideoplayer.utils.OrientationUtils
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class VideoPlayerActivity : BaseActivity() {
    /**
     * Stays empty until a response supplies an address. getVideo treats an empty value as no
     * playable stream.
     */
    var url: String = ""
    /**
     * Assigned in initView. onDestroy and onBackPressed both read it.
     */
    lateinit var orientationUtils: OrientationUtils;
    var roomId:String = ""

    companion object {
        /**
         * Entry point for this screen: the room id travels as the roomId extra that initView reads
         * back.
         */
        fun show(context: Context,roomId: String) {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("roomId", roomId)
            context.startActivity(intent)
        }
    }
    fun getVideo(){
        LatteLoader.showLoading(this)
        val instance = RetrofitService.getInstance()
        // Only the first entry of a successful response is used. For example, a list of three
        // addresses plays index 0. When success is false, data is null or the list is empty, url
        // stays as it was, which leads to the toast below.
        instance.getVideo(roomId).enqueue(object : Callback<VideoPlayResponse> {

            override fun onResponse(
                call: Call<VideoPlayResponse>,
                response: Response<VideoPlayResponse>
            ) {
                LatteLoader.stopLoading()
                val body = response.body()
                body?.let {
                    if (it.success) {
                        body.data?.let {
                            if (it.size > 0) {
                                url = it.get(0).url
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(url)) {
                    // The title is empty because the title view is hidden in initView.
                    findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)
                        .setUp(url, true, "")
                    findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).startPlayLogic()
                }else{
                    ToastUtils.showShort("没有有效的播放地址")
                }
            }

            // A failed request only dismisses the loader. No message is shown and nothing plays.
            override fun onFailure(call: Call<VideoPlayResponse>, t: Throwable) {
                LatteLoader.stopLoading()

            }
        })
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_signvideo_player
    }

    override fun initView() {
        roomId =  intent.getStringExtra("roomId")
        orientationUtils = OrientationUtils(this, findViewById(R.id.videoPlayer))

        val options = java.util.ArrayList<VideoOptionModel>()

        // The options are set before getVideo runs, so they are in place when playback starts. All
        // of them are format options except packet-buffering, a player option set to 0.
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp"))

        options.add(
            VideoOptionModel(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "rtsp_flags",
                "prefer_tcp"
            )
        )

        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "allowed_media_types", "video"))
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "timeout", 20000))
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "buffer_size", 1316))
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "infbuf", 1))
        options.add(
            VideoOptionModel(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "analyzemaxduration",
                100
            )
        )
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 10240))
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "flush_packets", 1))
        options.add(VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0))

        // The list goes onto the shared GSYVideoManager instance rather than this view, so it also
        // applies to GSY players started later.
        GSYVideoManager.instance().setOptionModelList(options)



        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).getTitleTextView()
            .setVisibility(View.GONE)
        // Hiding the button keeps the player in its normal layout. onBackPressed still clicks it
        // from code to leave landscape.
        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).getFullscreenButton()
            .setVisibility(View.GONE)

        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer)
            .getBackButton().setOnClickListener { finish() }  //将返回键 执行finish

        getVideo()

    }

    override fun onPause() {
        super.onPause()
        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).onVideoPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).onVideoResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // releaseAllVideos stops every video held by the shared manager, not only this screen's
        // player.
        GSYVideoManager.releaseAllVideos()
        orientationUtils.releaseListener()
    }

    override fun onBackPressed() {
        // In landscape, back first clicks the fullscreen button to leave that mode and keeps the
        // activity open.
        if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).getFullscreenButton().performClick()
            return
        }
        // Otherwise the player callbacks are cleared before closing, so player events stop
        // reaching this activity.
        findViewById<StandardGSYVideoPlayer>(R.id.videoPlayer).setVideoAllCallBack(null)
        super.onBackPressed()
    }

}
