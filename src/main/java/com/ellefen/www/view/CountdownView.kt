/*
 * Counts down a number shown in the text view, driven by a Handler that re-posts one runnable
 * every 1.3 seconds until the counter passes zero. start copies countdown into the working counter
 * and posts the runnable, and stop removes it. isCounting blocks overlapping starts.
 */
package com.ellefen.www.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleObserver
import com.ellefen.www.R

/**
 *  倒计时控件
 *  @Description    :这是一个自定义Text倒计时器，需在Activity中手动调用start()方法
 *  例如：点击事件的响应中设置控件start()方法即可调用
 */
class CountdownView(context : Context, attrs : AttributeSet?) : AppCompatTextView(context, attrs) , LifecycleObserver {
    companion object{
        private const val TAG = "CountdownView"
    }
    private val mHandler: Handler

    // 倒计时时长
    var countdown = 0
        set(value) {
            field = value
        }

    // 是否正在倒计时
    var isCounting = false
        get() = field

    private var mCountdownForUse = 0           // 用于计数的倒计时时长
    private val mRunnable: MyRunnable

    var onCountdownStartListener: OnCountdownStartListener? = null
        set(value) {
            field = value
        }

    init {
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.CountdownView)
        countdown = typedArray.getInteger(R.styleable.CountdownView_countdown, 60)
        typedArray.recycle()

        // The no-argument Handler binds to the looper of the thread that builds the view, so text
        // updates run on that thread.
        mHandler = Handler()
        mRunnable = MyRunnable()
    }

    /**
     * 开始倒计时
     */
    fun start() {
        if (this.isCounting) {
            return
        }
        isCounting = true
        // The working counter is copied here, so changing countdown during a run only affects the
        // next start.
        mCountdownForUse = countdown
        mHandler.post(mRunnable)

        if (onCountdownStartListener != null) {
            onCountdownStartListener!!.onCountdownStart()
        }
    }

    /**
     * 结束倒计时
     */
    fun stop() {
        isCounting = false
        mCountdownForUse = countdown
        mHandler.removeCallbacks(mRunnable)
    }


    private inner class MyRunnable : Runnable {
        override fun run() {
            // With countdown 60 the view shows 60 at once and 0 after 78 s. At 79.3 s the counter
            // is -1, so the run stops and shows the reset text.
            if (mCountdownForUse > -1) {
                text = mCountdownForUse.toString()
                mCountdownForUse--

                // 每隔1.3秒执行一次mRunnable
                mHandler.postDelayed(mRunnable, 1300)
            } else {
                stop()
                text = "发送验证码"
            }
        }
    }

    /**
     * 开始倒计时事件监听器
     */

    interface OnCountdownStartListener {
        fun onCountdownStart()
    }

}
