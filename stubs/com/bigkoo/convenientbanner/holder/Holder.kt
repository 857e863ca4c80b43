// Stand-in for ConvenientBanner's Holder: makes one banner page's view and fills it with its item.
package com.bigkoo.convenientbanner.holder

import android.content.Context
import android.view.View

interface Holder<T> {
    fun createView(context: Context): View
    fun UpdateUI(context: Context?, position: Int, data: T?)
}
