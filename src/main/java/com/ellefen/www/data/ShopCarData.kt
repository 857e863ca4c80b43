/*
 * Wraps a cart item list that stays null until assigned.
 */
package com.ellefen.www.data

import java.util.ArrayList

class ShopCarData {
    var list:ArrayList<ShopCar>? = null
}
