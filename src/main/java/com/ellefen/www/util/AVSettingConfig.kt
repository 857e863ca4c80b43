/*
 * Holds one process-wide object with the pusher, the players keyed by URL, their render views, and
 * the audio and video settings that co-hosting and PK screens share. Callers read and write its
 * fields directly, and nothing here synchronizes them.
 */
package com.ellefen.www.util

import com.ellefen.www.view.MainItemRenderView
import com.tencent.live2.V2TXLiveDef
import com.tencent.live2.V2TXLivePlayer
import com.tencent.live2.V2TXLivePusher

/**
 * 连麦/PK 共用的音视频设置，以及当前推流、拉流的登记
 */
class AVSettingConfig private constructor() {

    var pusherInstance: V2TXLivePusher? = null
    val playerMap: MutableMap<String, V2TXLivePlayer> = HashMap()
    val playerURLList: MutableList<String> = ArrayList()
    val playerViewScanMap: MutableMap<String, MainItemRenderView> = HashMap()
    var roomPushURL: String? = null
    var enableSpeaker = true
    var enableVolumeCallback = false
    var playoutVolume = 100
    var rotation = V2TXLiveDef.V2TXLiveRotation.V2TXLiveRotation0
    var fillMode = V2TXLiveDef.V2TXLiveFillMode.V2TXLiveFillModeFill

    companion object {
        /**
         * Created eagerly with the companion, so getInstance always returns this same object.
         */
        private val INSTANCE = AVSettingConfig()

        fun getInstance(): AVSettingConfig {
            return INSTANCE
        }
    }
}
