/*
 * Connects the product list dialog to the host activity: the explain action stores the product,
 * starts its live introduction and closes the dialog, while the other action stores it and calls
 * closeMiaoSha.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.Product

class JiangJieCallback(private val fragment: ProductDialogFragment, private val activity: LivePlayerLMMainActivity) :
    ProductDialogFragment.OnJiangJieClickListener {
    override fun onClick(product: Product) {
        //讲解
        activity.selectProduct = product
        activity.selectProduct.showPrice = product.showPrice
        activity.selectProduct.status = product.status
        activity.selectProduct.explaining = product.explaining
        activity.introduceLiveProduct()
        fragment.dismiss()
    }

    override fun onMiaoClick(product: Product) {
        activity.selectProduct = product
        //秒杀
        activity.closeMiaoSha()
    }
}
