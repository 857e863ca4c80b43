/*
 * Response for uploadFile; data holds the UploadFile result, or stays null.
 */
package com.ellefen.www.http

import com.ellefen.www.data.UploadFile

open class UploadImageResponse : BaseResponse() {

    var data: UploadFile? = null
}
