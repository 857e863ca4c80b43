package com.ellefen.www.http

import com.ellefen.www.data.GetAndriodVersionData

/**
 * Declared final, as SendMessageResponse, VideoPlayResponse and WalletRechargeResponse are;
 * the other responses of BaseResponse are open.
 */
class GetAndriodVersionResponse : BaseResponse() {
    var data: GetAndriodVersionData? = null
}
