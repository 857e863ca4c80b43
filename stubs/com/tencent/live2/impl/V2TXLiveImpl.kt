// Stand-in for Tencent LiteAV's V2TXLivePusherImpl and V2TXLivePlayerImpl: the constructors the app calls;
// the work is in V2TXLivePusher and V2TXLivePlayer.
package com.tencent.live2.impl

import android.content.Context
import com.tencent.live2.V2TXLiveDef
import com.tencent.live2.V2TXLivePlayer
import com.tencent.live2.V2TXLivePusher

class V2TXLivePusherImpl(context: Context, mode: V2TXLiveDef.V2TXLiveMode) : V2TXLivePusher()

class V2TXLivePlayerImpl(context: Context) : V2TXLivePlayer()
