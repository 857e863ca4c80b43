/*
 * Combines a user, a nullable grade list, and a nullable percent that starts at 0.
 */
package com.ellefen.www.data

import java.util.ArrayList

class UserDetail {

    var member: User? = null

    var grades: ArrayList <Grade>? = null

    var percent: Int? = 0
}
