/*
 * Reads the status code out of a raw payment result string.
 */
package com.ellefen.www.pay

/**
 * 支付宝同步返回结果，形如 resultStatus={9000};memo={...};result={...}
 */
class PayResult(rawResult: String) {

    private var resultStatus: String? = null

    init {
        for (param in rawResult.split(";")) {
            if (param.startsWith("resultStatus=")) {
                // Keeps the text between "={" and the last "}", so resultStatus={9000} gives 9000.
                // The status stays null if no part starts with resultStatus=.
                resultStatus = param.substringAfter("={").substringBeforeLast("}")
            }
        }
    }

    fun getResultStatus(): String? {
        return resultStatus
    }
}
