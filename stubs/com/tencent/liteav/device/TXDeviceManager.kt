// Stand-in for Tencent LiteAV's TXDeviceManager: there is no camera or audio device here; the calls are accepted.
package com.tencent.liteav.device

class TXDeviceManager {
    enum class TXSystemVolumeType { TXSystemVolumeTypeAuto }
    enum class TXAudioRoute { TXAudioRouteSpeakerphone }

    fun switchCamera(frontCamera: Boolean) {}
    fun enableCameraAutoFocus(enable: Boolean) {}
    fun setCameraZoomRatio(ratio: Float) {}
    fun enableCameraTorch(enable: Boolean) {}
    fun setSystemVolumeType(type: TXSystemVolumeType) {}
    fun setAudioRoute(route: TXAudioRoute) {}
}
