/*
 * Answers product-buy dialog clicks while ignoring the chosen product entirely.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.Product

class BuyJiangJieCallback : ProductBuyDialogFragment.OnJiangJieClickListener {
    override fun onClick(product: Product) {

    }
}
