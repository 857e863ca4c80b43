/*
 * Android update info: download URL, version name and version code, all nullable.
 */
package com.ellefen.www.data

class GetAndriodVersionData {
    var andriodUrl: String ? = null
    var andriodVersion: String? = null
    var andriodVorsionCode: String? = null
}
