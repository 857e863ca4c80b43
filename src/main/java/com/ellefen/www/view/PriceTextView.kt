/*
 * Splits a price string at its dot and shows the currency symbol, integer part and decimal part in
 * three TextViews from an inflated layout.
 */
package com.ellefen.www.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ellefen.www.R
import com.ellefen.www.util.Utils

class PriceTextView(mContext : Context, attrs :AttributeSet) :
    LinearLayout(mContext, attrs) {
    private  val tvPriceTxt: TextView
    private  val tvIntPrice: TextView
    private  val tvPointPrice: TextView

    init {
        // Inflating with this as root attaches the layout's views as children of this
        // LinearLayout.
        val view = inflate(mContext, R.layout.common_custom_price,this)
        tvPriceTxt = view.findViewById<View>(R.id.tvPriceTxt) as TextView
        tvIntPrice = view.findViewById<View>(R.id.tvIntPrice) as TextView
        tvPointPrice = view.findViewById<View>(R.id.tvPointPrice) as TextView
    }

    fun setPrice(price:String){
        tvPriceTxt.text = Utils.getMoneyFlag()
        if(TextUtils.isEmpty(price)){
            tvIntPrice.text = "0"
            tvPointPrice.text = ".00"
        }else{
            // "12.5" shows 12 and .5 with no padding, and "12" shows 12 and .00. For "1.2.3",
            // parts after the second are dropped.
            var list: List<String> = price.split(".")
            if(list!=null&&list.isNotEmpty()){
                if(list.size == 1){
                    tvIntPrice.text = list[0]
                    tvPointPrice.text = ".00"
                }else{
                    tvIntPrice.text = list[0]
                    tvPointPrice.text = ".${list[1]}"
                }
            }
        }
    }
}
