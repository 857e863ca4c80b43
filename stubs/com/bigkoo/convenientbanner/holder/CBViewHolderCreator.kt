// Stand-in for ConvenientBanner's CBViewHolderCreator: makes a Holder for each page.
package com.bigkoo.convenientbanner.holder

fun interface CBViewHolderCreator<T> {
    fun createHolder(): Holder<T>
}
