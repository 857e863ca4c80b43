// Stand-in for Tencent LiteAV's V2TXLiveDef: the enums and types the app names.
package com.tencent.live2

object V2TXLiveDef {
    enum class V2TXLiveMode { TXLiveMode_RTC }
    enum class V2TXLiveMirrorType { V2TXLiveMirrorTypeAuto }
    enum class V2TXLiveVideoResolution { V2TXLiveVideoResolution960x540 }
    enum class V2TXLiveVideoResolutionMode { V2TXLiveVideoResolutionModePortrait }
    enum class V2TXLiveRotation { V2TXLiveRotation0 }
    enum class V2TXLiveAudioQuality { V2TXLiveAudioQualityDefault }
    enum class V2TXLiveFillMode { V2TXLiveFillModeFill }

    enum class V2TXLivePushStatus {
        V2TXLivePushStatusConnecting, V2TXLivePushStatusConnectSuccess, V2TXLivePushStatusReconnecting
    }

    enum class V2TXLivePlayStatus { V2TXLivePlayStatusPlaying, V2TXLivePlayStatusLoading }
    enum class V2TXLiveStatusChangeReason { V2TXLiveStatusChangeReasonLocalStarted }

    /**
     * Empty here; the SDK's statistics classes carry figures such as frame rate and bitrates.
     */
    class V2TXLivePusherStatistics
    class V2TXLivePlayerStatistics
}
