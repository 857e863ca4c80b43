/*
 * Shows a dialog listing PKAnchor applicants for the room passed to newInstance, fetched with
 * getApplyCallList. onCreateView inflates the layout, sets the title count to 0, attaches an empty
 * adapter and then starts the request. The asynchronous response replaces the adapter's data and
 * writes the applicant count into the title. Tapping an item's accept view dismisses the dialog
 * and hands that PKAnchor to acceptClickListener; with no listener set, the tap does nothing.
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LianMaiDialogFragment :BaseDialogFragment() {

    lateinit var  listAdapter:LianMaiListAdapter
    lateinit var  recycleView:RecyclerView
    /**
     * Empty until newInstance assigns it; it is held in a plain field rather than in arguments.
     */
    var roomId = ""
    lateinit var  tvTitle:TextView

    /**
     * Set by the host after creation; it is read only when an accept view is tapped.
     */
    var acceptClickListener: AcceptClickListener? = null

    companion object{
        fun newInstance(roomId:String):LianMaiDialogFragment{
            val  frag = LianMaiDialogFragment()
            frag.roomId = roomId
            return frag
        }
    }

    interface  AcceptClickListener{
        fun onClick(item:PKAnchor)
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View {
        frView = inflater.inflate(R.layout.dialog_live_product, null)

        tvTitle = frView.findViewById(R.id.tvTitle)
        tvTitle.text = "观众连麦申请：0"

        recycleView = frView.findViewById(R.id.recycleView)
        listAdapter = LianMaiListAdapter(ArrayList())
        recycleView.layoutManager = LinearLayoutManager(context)
        recycleView.adapter = listAdapter
        // Runs last, because the callback touches tvTitle and listAdapter, which are lateinit and
        // must already be assigned.
        getApplyCallList()
        return  frView
    }


    /**
     * Declared inner so convert can reach the fragment's acceptClickListener and dismiss.
     */
    inner class LianMaiListAdapter(data:ArrayList<PKAnchor>) : BaseQuickAdapter<PKAnchor, BaseViewHolder>(R.layout.item_list_lianmai, data){
        override fun convert(helper: BaseViewHolder, item: PKAnchor) {
            val ivhead = helper.getView<ImageView>(R.id.ivhead)
            Glide.with(mContext).load(item.userPath).apply(Config.optionHeadUrl).into(ivhead)
            helper.setText(R.id.tvuserName,item.nickName)
            helper.getView<TextView>(R.id.tvAccept).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Close the dialog before handing the accepted applicant to the listener
                    if(acceptClickListener != null){
                        dismiss()
                        acceptClickListener!!.onClick(item)
                    }

                }

            })
        }
    }



    fun getApplyCallList(){
        RetrofitService.getInstance().getApplyCallList(roomId).enqueue(object :
            Callback<PkAnchorResponse> {
            // Failures are ignored, so the list stays empty and the title keeps showing 0.
            override fun onFailure(call: Call<PkAnchorResponse>, t: Throwable) {

            }

            override fun onResponse(
                call: Call<PkAnchorResponse>,
                response: Response<PkAnchorResponse>
            ) {
                // A null body, as on an unsuccessful HTTP status, ends the callback with no UI
                // change.
                val body = response.body() ?: return
                if(body.success && body.data != null){
                    // setNewData replaces the whole list; with three applicants the title then
                    // ends in "：3".
                    listAdapter.setNewData(body.data!!)
                    tvTitle.text = "观众连麦申请："+body.data!!.size
                }

            }

        })


    }


}
