/*
 * Connects the product dialog to LivePlayerMainActivity. onClick stores the product, calls
 * introduceLiveProduct and dismisses the dialog. onMiaoClick stores the product and calls
 * closeMiaoSha, but leaves the dialog open.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.Product

class LivePlayerMainActivityProductDialogListener(
    private val dialog: ProductDialogFragment,
    private val activity: LivePlayerMainActivity
) : ProductDialogFragment.OnJiangJieClickListener {
    override fun onClick(product: Product) {
        activity.selectProduct = product
        activity.selectProduct.showPrice = product.showPrice
        activity.selectProduct.status = product.status
        activity.selectProduct.explaining = product.explaining
        activity.introduceLiveProduct()
        dialog.dismiss()
    }

    override fun onMiaoClick(product: Product) {
        activity.selectProduct = product
        activity.closeMiaoSha()
    }
}
