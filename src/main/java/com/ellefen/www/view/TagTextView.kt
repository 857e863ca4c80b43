/*
 * Builds the text from each tag in order, tinted with a translucent white background and a light
 * yellow foreground and followed by a space, then the content, and sets the result on the view.
 */
package com.ellefen.www.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 前面带标签的文字：每个标签一段底色，随后是内容
 */
class TagTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun setContentAndTag(content: String, tags: ArrayList<String>) {
        val builder = SpannableStringBuilder()
        for (tag in tags) {
            // Spans cover only the tag, not its trailing space: tags ["A", "BB"] and content "x"
            // give "A BB x" with spans on 0..1 and 2..4; an empty list leaves only the content.
            val start = builder.length
            builder.append(tag)
            builder.setSpan(BackgroundColorSpan(Color.parseColor("#66FFFFFF")), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(Color.parseColor("#FFE0A0")), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(" ")
        }
        builder.append(content)
        text = builder
    }
}
