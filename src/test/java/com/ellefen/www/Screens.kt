package com.ellefen.www

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ellefen.www.ui.MyLiveActivity
import com.ellefen.www.ui.WebProducActivity
import org.robolectric.Robolectric

// View and screen helpers the tests share.

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun Activity.shows(id: Int) = window.decorView.shows(id)

/** Clicks [view] and runs what the click posted. */
fun click(view: View?) {
    view!!.performClick()
    AppHost.idleFor(0)
}

fun click(activity: Activity, id: Int) = click(activity.findViewById(id))

/** The row at [position] of [list], laid out. */
fun row(list: RecyclerView, position: Int): View {
    list.measure(0, 0)
    list.layout(0, 0, 1080, 4000)
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The row at [position] of the screen's list "recycleView". */
fun Activity.row(position: Int) = row(findViewById(R.id.recycleView), position)

/** The anchor's hub, as the my tab opens it, and the screen its entry [id] opens. */
fun <T : Activity> fromHub(id: Int, type: Class<T>): T {
    val hub = Robolectric.buildActivity(MyLiveActivity::class.java).setup().get()
    hub.findViewById<View>(id).performClick()
    return AppHost.next(hub, type)
}

/** The product page's bridge, as the page's script calls it. */
fun WebProducActivity.bridge() = WebProducActivity::class.java.getDeclaredField("bridge").apply { isAccessible = true }
    .get(this) as WebProducActivity.JSBridgeInterface
