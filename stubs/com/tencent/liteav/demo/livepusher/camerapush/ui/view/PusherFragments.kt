// Stand-in for the LiteAV demo module's push panels PusherSettingFragment, PusherVideoQualityFragment and
// PusherPlayQRCodeFragment: plain dialogs with the members the app calls. They have no controls, so the
// settings the app reads are the defaults below and their listeners are not called.
package com.tencent.liteav.demo.livepusher.camerapush.ui.view

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class PusherSettingFragment : DialogFragment() {
    interface OnSettingChangeListener {
        fun onPrivateModeChange(enable: Boolean)
        fun onMirrorChange(enable: Boolean)
        fun onMuteChange(enable: Boolean)
        fun onHomeOrientationChange(isPortrait: Boolean)
        fun onFlashLightChange(enable: Boolean)
        fun onWatermarkChange(enable: Boolean)
        fun onPureAudioPushChange(enable: Boolean)
        fun onHardwareAcceleration(enable: Boolean)
        fun onTouchFocusChange(enable: Boolean)
        fun onEnableZoomChange(enable: Boolean)
        fun onClickSnapshot()
        fun onSendMessage(msg: String)
        fun onAdjustBitrateChange(enable: Boolean)
        fun onEnableAudioEarMonitoringChange(enable: Boolean)
        fun onAudioQualityChange(channel: Int, sampleRate: Int)
    }

    val isMute = false
    val isWatermark = false
    val isTouchFocus = false
    val isEnableZoom = false
    val isAdjustBitrate = true
    val isLandscape = false
    val isFlashEnable = false
    val isHardwareAcceleration = true
    val audioChannels = 1
    val audioSampleRate = 48000

    fun enablePureAudioPush() = false
    fun enableAudioEarMonitoring() = false

    fun loadConfig(context: Context) {}
    fun setOnSettingChangeListener(listener: OnSettingChangeListener?) {}
    fun closePrivateModel() {}
    fun hideOrientationItem() {}
    fun showOrientationItem() {}

    fun toggle(manager: FragmentManager, tag: String) {
        if (isAdded) dismiss() else show(manager, tag)
    }
}

class PusherVideoQualityFragment : DialogFragment() {
    interface OnVideoQualityChangeListener {
        fun onQualityChange(type: Int)
    }

    val qualityType = 2

    fun loadConfig(context: Context) {}
    fun setOnVideoQualityChangeListener(listener: OnVideoQualityChangeListener?) {}

    fun toggle(manager: FragmentManager, tag: String) {
        if (isAdded) dismiss() else show(manager, tag)
    }
}

class PusherPlayQRCodeFragment : Fragment()
