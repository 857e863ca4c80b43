/*
 * Banner data with a link URL and an image URL, plus a holder that builds one center-cropped
 * ImageView and fills it for each position.
 */
package com.ellefen.www.data

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView

import com.bigkoo.convenientbanner.holder.Holder
import com.bumptech.glide.Glide
import com.ellefen.www.R

class Banner(
    val linkurl:String = "",
    val resourceslink:String = ""
) {
    class BannerHolder : Holder<Banner> {
        /**
         * Set only in createView, so UpdateUI must run after createView or this lateinit access
         * throws.
         */
        private lateinit var mImageView : ImageView;

        override fun createView(context: Context): View {
            mImageView = ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return mImageView;
        }

        /**
         * Loads resourceslink with Glide when it is non-empty, otherwise shows the default banner
         * drawable; it does nothing when context or data is null.
         */
        override fun UpdateUI(context: Context?, position: Int, data: Banner?) {
            if (context != null && data != null) {
                if (!TextUtils.isEmpty(data.resourceslink)) {
                    Glide.with(context).load(data.resourceslink).into(mImageView)
                } else {
                    mImageView.setImageResource(R.drawable.iv_default_banner);
                }
            }
        }
    }
}
