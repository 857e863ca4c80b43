// Stand-in for ConvenientBanner's OnItemClickListener: a tap on a banner page.
package com.bigkoo.convenientbanner.listener

fun interface OnItemClickListener {
    fun onItemClick(position: Int)
}
