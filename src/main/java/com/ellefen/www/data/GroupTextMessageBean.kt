/*
 * Group text message payload that carries an action and a user id.
 */
package com.ellefen.www.data

class GroupTextMessageBean {
    var action: String = ""
    var userId: String = ""
}
