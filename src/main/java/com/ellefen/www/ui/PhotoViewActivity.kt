/*
 * Full-screen viewer that loads the image address from the image_path extra with Glide into the
 * photo view. The back icon finishes the activity.
 */
package com.ellefen.www.ui

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity

/**
 * 查看图片（海报），extra image_path 为图片地址
 */
class PhotoViewActivity : BaseActivity() {

    override fun getViewLayoutId(): Int {
        return R.layout.activity_photo_view
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        Glide.with(this).load(intent.getStringExtra("image_path")).into(findViewById(R.id.ivPhoto))
    }
}
