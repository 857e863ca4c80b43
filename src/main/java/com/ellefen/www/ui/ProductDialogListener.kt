/*
 * Bridges ProductDialogFragment clicks to the activity. Each callback stores the chosen product in
 * the activity's selectProduct before calling an activity method that can read it.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.Product

class ProductDialogListener(
    private val dialog: ProductDialogFragment,
    private val activity: CameraPushLMMainActivity
) : ProductDialogFragment.OnJiangJieClickListener {
    override fun onClick(product: Product) {
        //产品讲解
        activity.run {
            selectProduct = product
            selectProduct.showPrice = product.showPrice
            introduceLiveProduct()
        }
        // Only this path closes the dialog; onMiaoClick leaves it open.
        dialog.dismiss()
    }

    override fun onMiaoClick(product: Product) {
        activity.run {
            selectProduct = product
            closeMiaoSha()
        }
    }

}
