/*
 * Plain holder of two strings, each empty until assigned.
 */
package com.ellefen.www.data

class UploadFile {
    var name:String = ""//文件名
    var path:String = ""//上传文件地址
}
