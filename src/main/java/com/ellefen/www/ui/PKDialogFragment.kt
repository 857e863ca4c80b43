/*
 * Dialog listing the anchors available for PK interaction, loaded when its view is created.
 * onCreateView inflates the dialog layout, sets the title, attaches PKListAdapter and calls
 * getAnchorList, which fills the adapter from the response. Tapping a row's PK button dismisses
 * the dialog and hands that anchor to onPKClickListener if one is set.
 */
package com.ellefen.www.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.PKAnchor
import com.ellefen.www.http.PkAnchorResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseDialogFragment

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PKDialogFragment : BaseDialogFragment() {
    lateinit var tvTitle: TextView
    lateinit var recycleView: RecyclerView
    lateinit var pkAdapter: PKListAdapter

    /**
     * Nullable: with no listener set, the PK button does nothing and the dialog stays open.
     */
    var onPKClickListener: PKClickListener? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // frView is inherited from BaseDialogFragment. Inflating with a null parent means the
        // layout root's XML layout params are not applied against a container.
        frView = inflater.inflate(R.layout.dialog_live_product, null)
        tvTitle = frView!!.findViewById(R.id.tvTitle)
        tvTitle.text = "可参与PK互动主播："
        recycleView = frView!!.findViewById(R.id.recycleView)
        pkAdapter = PKListAdapter(arrayListOf())
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = pkAdapter
        // The anchor request is sent every time the view is created, so reopening the dialog
        // fetches a fresh list.
        getAnchorList()
        return frView!!
    }

    fun getAnchorList() {
        RetrofitService.getInstance().getAnchorList().enqueue(object : Callback<PkAnchorResponse> {
            override fun onResponse(
                call: Call<PkAnchorResponse?>, response: Response<PkAnchorResponse?>
            ) {
                val body = response.body()
                // A null body or null data leaves the list empty.
                if (body != null && body.data != null) {
                    pkAdapter.setNewData(body.data)
                }
            }

            // Failures are ignored, and the list simply stays empty.
            override fun onFailure(call: Call<PkAnchorResponse?>, t: Throwable) {

            }

        })
    }

    /**
     * Declared inner so convert can reach the enclosing fragment's dismiss and onPKClickListener.
     */
    inner class PKListAdapter(list: ArrayList<PKAnchor>) :
        BaseQuickAdapter<PKAnchor, BaseViewHolder>(R.layout.item_list_pk, list) {
        override fun convert(helper: BaseViewHolder, item: PKAnchor) {
            var icon = helper.getView<ImageView>(R.id.iv)
            Glide.with(mContext).load(item.userPath).apply(Config.getOptionHeadUrl()).into(icon)
            helper.setText(R.id.tvName, item.nickName)
            helper.getView<TextView>(R.id.tvPk).setOnClickListener {
                // The dialog is dismissed before the listener runs, so the listener sees the
                // dialog already closing.
                if (onPKClickListener != null) {
                    dismiss()
                    onPKClickListener!!.onClick(item)
                }
            }

        }

    }

    /**
     * Receives the anchor whose PK button was tapped.
     */
    interface PKClickListener {
        fun onClick(item: PKAnchor)
    }
}
