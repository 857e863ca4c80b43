package com.ellefen.www.anchor

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ellefen.www.AppHost
import com.ellefen.www.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Starts an anchor screen with the intent its show() builds, as the app's room lists do. */
fun <T : Activity> open(type: Class<T>, roomId: String, show: (Activity, String, String) -> Unit): T {
    val from = Robolectric.buildActivity(Activity::class.java).setup().get()
    show(from, "1", roomId)
    return AppHost.next(from, type)
}

/** The first row of a dialog fragment's list, laid out. */
fun firstRow(activity: FragmentActivity, tag: String): View {
    AppHost.idleFor(0)
    val f = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    val rv = f.requireView().findViewById<RecyclerView>(R.id.recycleView)
    AppHost.idleUntil { (rv.adapter?.itemCount ?: 0) > 0 }
    rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 720, 1280)
    return rv.getChildAt(0)
}

/** The alert dialog that shows [message], once it shows. */
fun alert(message: String): AlertDialog {
    AppHost.idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() == message } == true }
    return ShadowAlertDialog.getLatestAlertDialog()
}

fun confirm(message: String) {
    alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    AppHost.idleFor(0)
}
