/*
 * Listener for the product dialog that stores the chosen product on the activity. It then either
 * starts introducing that product and closes the dialog, or calls the activity's closeMiaoSha.
 */
package com.ellefen.www.ui

import com.ellefen.www.data.Product

class CameraPushMainActivityProductDialogListener(
    private val fragment: ProductDialogFragment,
    private val activity: CameraPushMainActivity
) : ProductDialogFragment.OnJiangJieClickListener {

    override fun onClick(product: Product) {
        activity.selectProduct = product
        activity.selectProduct.showPrice = product.showPrice
        activity.introduceLiveProduct()
        fragment.dismiss()
    }

    /**
     * Unlike onClick, this leaves the dialog open.
     */
    override fun onMiaoClick(product: Product) {
        activity.selectProduct = product
        activity.closeMiaoSha()
    }

}
