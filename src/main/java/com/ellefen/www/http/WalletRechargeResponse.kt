/*
 * Response shared by recharge and orderPay, with WalletRechargeData in data.
 */
package com.ellefen.www.http

import com.ellefen.www.data.WalletRechargeData

/**
 * 充值
 */

class WalletRechargeResponse : BaseResponse() {

    var data: WalletRechargeData?=null
}
