/*
 * Acts as a menu for live-streaming features. All six views register the activity itself as their
 * click listener, and onClick picks the action by comparing the tapped view with each looked-up
 * view. Back finishes the screen, and the live icon opens PublishLiveActivity through its show
 * helper. The four text entries start history, gift, sales and pre-live screens with explicit
 * Intents.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity

class MyLiveActivity : BaseActivity(), View.OnClickListener {

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility= View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text="我的直播"
        // Any view registered here needs a matching branch in onClick, or its tap does nothing.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMySales).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivLive).setOnClickListener(this)
        findViewById<TextView>(R.id.tvHis).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMyGift).setOnClickListener(this)
        findViewById<TextView>(R.id.tvMyPreLive).setOnClickListener(this)

    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_live
    }


    override fun onClick(v: View) {
       // when(v) uses equals, and View keeps reference equality, so a branch matches only the
       // exact view instance returned by findViewById.
       when(v){
           findViewById<ImageView>(R.id.ivBack)->{//返回
              finish()
           }

           findViewById<ImageView>(R.id.ivLive)->{//直播
               PublishLiveActivity.show(this)
           }

           findViewById<TextView>(R.id.tvHis)->{//历史直播
             // History opens MyLive2Activity, which reloads the room list whenever it resumes.
             startActivity(Intent(this,MyLive2Activity::class.java))
           }

           findViewById<TextView>(R.id.tvMyGift)->{//我的礼物
               startActivity(Intent(this,MyGiftAnthorActivity::class.java))
           }

           findViewById<TextView>(R.id.tvMySales)->{//我的销售
               startActivity(Intent(this,MySalesActivity::class.java))
           }

           findViewById<TextView>(R.id.tvMyPreLive)->{//我的预约
               startActivity(Intent(this,MyPreLiveActivity::class.java))
           }


       }
    }



}
