/*
 * Models one row for a multi-type list adapter. getItemType returns the type code passed in at
 * construction. Each row can also carry text, a column span and a LiveMessage. The four
 * constructors differ in which of these they set. Fields a constructor skips keep empty text, a
 * span of 0, or an unset danmuMsg.
 */
package com.ellefen.www.multiitem

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ellefen.www.data.LiveMessage

class BaseMultiItemEntity : MultiItemEntity {
    var message = ""
    /**
     * This is fixed at construction and read only through getItemType, so the adapter can pick a
     * layout for each row.
     */
    private var itemType: Int = 0

    var columnSize: Int = 0

    /**
     * Only the constructor that takes a LiveMessage sets this field. Reading it on a row built any
     * other way throws UninitializedPropertyAccessException.
     */
    lateinit var danmuMsg: LiveMessage

    constructor(mItemType: Int) {
        itemType = mItemType
    }

    constructor(mItemType: Int, mMessage: String) {
        itemType = mItemType
        message = mMessage
    }

    constructor(mItemType: Int, mMessage: String, mDanmuMsg: LiveMessage) {
        itemType = mItemType
        message = mMessage
        danmuMsg = mDanmuMsg
    }

    /**
     * The title is stored in message, so title rows and text rows read the same field. The Int
     * second argument keeps this signature distinct from the (Int, String) constructor.
     */
    constructor(mItemType: Int, mColumnSize: Int, mTitle: String) {
        itemType = mItemType
        message = mTitle
        columnSize = mColumnSize
    }

    override fun getItemType(): Int {
        return itemType
    }

    companion object {
        //item type
        val COMMON_TYPE_ITEM_0 = 0
        val COMMON_TYPE_ITEM_1 = 1
        val COMMON_TYPE_ITEM_2 = 2
        val COMMON_TYPE_ITEM_3 = 3
        val COMMON_TYPE_ITEM_4 = 4
        val COMMON_TYPE_ITEM_5 = 5

        val COMMON_TYPE_ITEM_6 = 6
        val COMMON_TYPE_ITEM_7 = 7
        val COMMON_TYPE_ITEM_8 = 8
        val COMMON_TYPE_ITEM_9 = 9
        val COMMON_TYPE_ITEM_10 = 10
        val COMMON_TYPE_ITEM_11 = 11
        val COMMON_TYPE_ITEM_12 = 12
        val COMMON_TYPE_ITEM_13 = 13
        val COMMON_TYPE_ITEM_14 = 14
        val COMMON_TYPE_ITEM_15 = 15
        val COMMON_TYPE_ITEM_16 = 16

        //列宽
        val LIST_COLUMN_SPAN_SIZE_ONE = 1
        val LIST_COLUMN_SPAN_SIZE_TWO = 2
        val LIST_COLUMN_SPAN_SIZE_THREE = 3
        val LIST_COLUMN_SPAN_SIZE_SIX = 6
    }
}
