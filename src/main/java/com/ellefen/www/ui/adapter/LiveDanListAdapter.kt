/*
 * Shows live-room chat messages in a multi-type list, where each item's message field is a JSON
 * string that Gson parses into a LiveMessage on every bind. Types 0 and 1 share the text layout
 * and are the only ones convert fills in; types 2 and 3 get their own layouts but no data here. A
 * text row's tags, manager icon and level badge all come from the parsed message. Tapping a row
 * either hands the message to onChatClick, when isAdminUser is set, or pops up the sender's
 * userLevel above the level badge for three seconds.
 */
package com.ellefen.www.ui.adapter

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.Gson
import com.ellefen.www.R
import com.ellefen.www.data.LiveMessage
import com.ellefen.www.multiitem.BaseMultiItemEntity
import com.ellefen.www.view.TagTextView

class LiveDanListAdapter(
    mContext: Context,
    datas: ArrayList<MultiItemEntity>,
    private val onChatClick: (LiveMessage) -> Unit
) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(datas) {
    /**
     * Read at click time, so changing it affects rows that are already bound without rebinding
     * them.
     */
    var isAdminUser = false

    init {
        addItemType(BaseMultiItemEntity.COMMON_TYPE_ITEM_0, R.layout.item_message_text);
        addItemType(BaseMultiItemEntity.COMMON_TYPE_ITEM_1, R.layout.item_message_text);
        addItemType(BaseMultiItemEntity.COMMON_TYPE_ITEM_2, R.layout.item_message_chigua)
        addItemType(BaseMultiItemEntity.COMMON_TYPE_ITEM_3, R.layout.item_message_gift)

    }

    override fun convert(helper: BaseViewHolder, item: MultiItemEntity?) {
        val itemObj = item as BaseMultiItemEntity
        // An empty message string or a null parse result leaves the row's views unset.
        if (itemObj != null && !TextUtils.isEmpty(itemObj.message)) {
            val message = Gson().fromJson(itemObj.message, LiveMessage::class.java)
            if (message != null) {
                when (itemObj!!.itemType) {
                    BaseMultiItemEntity.COMMON_TYPE_ITEM_0,
                    BaseMultiItemEntity.COMMON_TYPE_ITEM_1 -> {
                        val tvMessage = helper.getView<TagTextView>(R.id.tvMessage)
                        val tvMananger = helper.getView<AppCompatImageView>(R.id.tvMananger)
                        val linLevel = helper.getView<LinearLayoutCompat>(R.id.linLevel)
                        when (itemObj.itemType) {
                            // Type 0 shows the text with no tags.
                            BaseMultiItemEntity.COMMON_TYPE_ITEM_0 -> {
                                tvMessage.setContentAndTag(message.message, ArrayList<String>())
                            }
                            BaseMultiItemEntity.COMMON_TYPE_ITEM_1 -> {
                                // Tags are the first team name if there is one, then the nickname,
                                // or the username when the nickname is empty, followed by a colon;
                                // team [A] with an empty nickName and userName "u1" gives ["A",
                                // "u1:"].
                                val tagList = ArrayList<String>()
                                if (message.team != null && message.team!!.size > 0) {
                                    tagList.add(message.team!![0].name)
                                }
                                if (TextUtils.isEmpty(message.nickName)) {
                                    tagList.add(message.userName + ":")
                                } else {
                                    tagList.add(message.nickName + ":")
                                }
                                tvMessage.setContentAndTag(message.message, tagList)
                            }
                        }
                        // Admins show the manager icon in place of the level badge, and others
                        // show the badge only when grade is non-empty.
                        if (message.admin) {
                            tvMananger.visibility = View.VISIBLE
                            linLevel.visibility = View.GONE;
                        } else {
                            tvMananger.visibility = View.GONE;
                            if (!TextUtils.isEmpty(message.grade)) {
                                linLevel.setVisibility(View.VISIBLE)
                                helper.setText(R.id.tvLevel, message.grade ?: "")
                            } else {
                                linLevel.setVisibility(View.GONE)
                            }
                        }

                        // The choice between chat and the level popup is made on tap, using the
                        // current isAdminUser.
                        helper.itemView.setOnClickListener {
                            if (isAdminUser) {
                                onChatClick.invoke(message)
                            } else {
                                showLevelPop(linLevel, message.userLevel)
                            }
                        }
                    }

                }

            }
        }
    }

    fun showLevelPop(linLevel: LinearLayoutCompat, userLevel: Int) {
        var contentView = LayoutInflater.from(mContext)
            .inflate(R.layout.popwindow_live_userlevel, null)
        // Measuring with two zero specs, which mean UNSPECIFIED, gives the content's natural size
        // before it is shown, and that size is needed to place it.
        contentView.measure(0, 0)
        val contentWidth = contentView.measuredWidth
        val contentHeight = contentView.measuredHeight
        var tvUserLevel = contentView.findViewById<TextView>(R.id.tvUserLevel)
        tvUserLevel.setText(userLevel.toString())
        var mPopWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        mPopWindow.setContentView(contentView)
        mPopWindow.setBackgroundDrawable(BitmapDrawable())
        // Overrides the focusable true passed to the constructor, so the popup does not take
        // focus; with a background set, a touch outside can dismiss it.
        mPopWindow.setFocusable(false)
        mPopWindow.setOutsideTouchable(true)
        val location = IntArray(2)
        linLevel.getLocationOnScreen(location)
        // Centers the popup over the badge and puts its bottom at the badge's top: a badge at x
        // 100 with width 60 and top 500, and a popup of 80 by 40, give x 90 and y 460.
        mPopWindow.showAtLocation(
            linLevel, Gravity.NO_GRAVITY,
            location[0] + linLevel.width / 2 - contentWidth / 2, location[1] - contentHeight
        )
        mPopWindow.update()

        // Close the popup after three seconds
        Handler().postDelayed({
            mPopWindow?.dismiss()
        }, 3000)
    }

}
