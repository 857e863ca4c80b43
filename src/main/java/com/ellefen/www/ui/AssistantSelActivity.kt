/*
 * Lets the user pick assistants from a server list and returns the choice as a comma-separated id
 * string through the activity result. The incoming "assistantIds" extra pre-checks matching rows
 * once the list loads. Checkbox clicks toggle isCheck on the adapter's items. Confirm collects the
 * checked items, joins their ids, sets RESULT_OK and finishes. Back finishes without setting a
 * result.
 */
package com.ellefen.www.ui

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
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
import com.ellefen.www.ui.common.BaseActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AssistantSelActivity:BaseActivity(),View.OnClickListener {

    /**
     * Assigned in initView before getAssistantList runs, since the callback uses it.
     */
    lateinit var adapter: AssistantAdapter
    var assistantIds = ""
    /**
     * Rebuilt on each confirm and read only by getSelectAssistantIds.
     */
    var selectList = ArrayList<PKAnchor>()
    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text = "选择助理"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this@AssistantSelActivity)
        findViewById<Button>(R.id.ivSure).setOnClickListener(this@AssistantSelActivity)
        assistantIds = intent.getStringExtra("assistantIds")?:""
        adapter = AssistantAdapter(ArrayList())
        findViewById<RecyclerView>(R.id.recycleView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycleView).adapter = adapter
        getAssistantList()
    }

    fun getAssistantList(){
        RetrofitService.getInstance().getAssistantList().enqueue(object :Callback<PkAnchorResponse>{
            override fun onResponse(call: Call<PkAnchorResponse>, response: Response<PkAnchorResponse>) {
                // A null body or null data leaves the list empty; failures are ignored as well.
                response.body()?.apply {
                    this.data?.let {
                        // assistantIds is a comma-separated list of user ids
                        val selectedIds = assistantIds.split(",")
                        for(anchor in it){
                            // Matching is on whole ids: with "3,12" the split gives "3" and "12",
                            // so userId "1" stays unchecked.
                            if(selectedIds.contains(anchor.userId)){
                                anchor.isCheck = true
                            }
                        }
                       adapter.setNewData(it)
                    }

                }
            }

            override fun onFailure(call: Call<PkAnchorResponse>, t: Throwable) {

            }

        })
    }

    /**
     * Prefixes every id with a comma and then drops the first character: ids 5 and 9 give ",5,9"
     * and then "5,9"; no selection returns "".
     */
    fun getSelectAssistantIds():String{
        var ids = ""
        if(selectList.size>0){
            for(pkAnchor in selectList){
                ids += "," + pkAnchor.userId
            }
        }
        if(!TextUtils.isEmpty(ids)){
            ids = ids.substring(1,ids.length)
        }
        return ids
    }



    override fun getViewLayoutId(): Int {
        return R.layout.activity_select_assitant
    }

    override fun onClick(v: View?) {
        // Compares against views looked up again on each click.
        if(v == findViewById<ImageView>(R.id.ivBack)){
            finish()
        }else if(v == findViewById<Button>(R.id.ivSure)){
            // A fresh list on each confirm keeps repeated confirms from duplicating ids.
            selectList= ArrayList<PKAnchor>()
            adapter.data?.let {
                for(anchor in it){
                    if(anchor.isCheck){
                        selectList.add(anchor)
                    }
                }
            }
            val intent = Intent()
            intent.putExtra("assistantIds",getSelectAssistantIds())
            // Uses the same "assistantIds" key as the input extra, so the caller can pass the
            // result back in next time.
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

    class AssistantAdapter(list: ArrayList<PKAnchor>):BaseQuickAdapter<PKAnchor,BaseViewHolder>(R.layout.item_list_assitant,list){


        override fun convert(helper: BaseViewHolder, item: PKAnchor) {
            helper.setText(R.id.txTitle,item.nickName)
            helper.getView<ImageView>(R.id.imgHead).let {
                Glide.with(mContext).load(item.userPath)
                    .apply(Config.optionHeadUrl)
                    .into(it)
            }
            helper.getView<CheckBox>(R.id.ivSelect).let {
                // Set again on every bind because views are recycled; it toggles the model and
                // refreshes all rows, so the shown state always follows isCheck.
                it.setOnClickListener{ item.isCheck = !item.isCheck
                    notifyDataSetChanged() }
                // Set from the model; setting isChecked in code does not fire the click listener.
                it.isChecked = item.isCheck
            }
        }
    }
}
