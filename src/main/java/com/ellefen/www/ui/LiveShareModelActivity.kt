/*
 * Lets the user pick one poster template from a three-column grid and returns its picture to the
 * caller. initView wires an empty ModelAdapter and requests the templates. The callback turns each
 * picture string into an unselected Model and replaces the adapter's data. Tapping a cell keeps at
 * most one Model selected, and the confirm button hands the selected picture back under the
 * "poster" extra with RESULT_OK.
 */
package com.ellefen.www.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ellefen.www.Config
import com.ellefen.www.R
import com.ellefen.www.data.Model
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.http.ShareModelResponse
import com.ellefen.www.ui.common.BaseActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LiveShareModelActivity : BaseActivity() {
    lateinit var adapter: ModelAdapter;

    override fun getViewLayoutId(): Int {
        return R.layout.activity_live_sharemodel;
    }

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).apply { visibility = View.VISIBLE }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish();
            }
        });
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).run { this.text = "海报模版" }
        // Assigned before getPosterTemplate runs, because its callback writes into this lateinit
        // field.
        adapter = ModelAdapter(ArrayList());
        findViewById<RecyclerView>(R.id.gridView).layoutManager = GridLayoutManager(this, 3);
        findViewById<RecyclerView>(R.id.gridView).setAdapter(adapter);
        getPosterTemplate()

        findViewById<Button>(R.id.tbSure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent();
                // Stays empty when nothing is selected, and the result is still RESULT_OK.
                var poster = "";
                // Every item is scanned and the last selected one wins, though the item click
                // keeps at most one selected.
                adapter.data.forEach {
                    it.run {
                        if (it.isSelect) {
                            poster = it.pic;

                        }
                    }
                }
                intent.putExtra("poster", poster);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    fun getPosterTemplate() {
        var call = RetrofitService.getInstance().getPosterTemplate();
        call.enqueue(object : Callback<ShareModelResponse> {
            override fun onFailure(call: Call<ShareModelResponse>, t: Throwable) {
                ToastUtils.showShort(t.toString());
            }

            override fun onResponse(call: Call<ShareModelResponse>, response: Response<ShareModelResponse>) {
                val body = response.body();
                body?.run {
                    // When success is false the server's errorMsg is toasted and the grid stays as
                    // it is; a null body does nothing.
                    if (body.success) {
                        var models = ArrayList<Model>();
                        // Null data yields an empty list, which still replaces the grid contents.
                        body.data?.forEach {
                            val model = Model();
                            model.pic = it;
                            model.isSelect = false;
                            models.add(model)
                        }
                        adapter.setNewData(models)
                    } else {
                        ToastUtils.showShort(body.errorMsg);
                    }

                }
            }
        })
    }

    inner class ModelAdapter constructor(list: ArrayList<Model>) :
        BaseQuickAdapter<Model, BaseViewHolder>(R.layout.item_grid_share_model, list) {
        override fun convert(helper: BaseViewHolder, item: Model) {
            val ivImg = helper.getView<ImageView>(R.id.ivImg);
            val ckbutton: CheckBox = helper.getView(R.id.ckbutton);
            // Set on every bind because rows are recycled and must reflect this model, not the
            // previous item.
            ckbutton.isChecked = item.isSelect;
            helper.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Clears every flag, marks the tapped item and rebinds all rows; for example,
                    // tapping the third cell after the first leaves only index 2 selected.
                    data.forEach {
                        it.isSelect = false;
                    }
                    item.isSelect = true;
                    notifyDataSetChanged();
                }
            });
            // Loaded with the shared Config.options request options.
            Glide.with(mContext).load(item.pic).apply(Config.options)
                .into(ivImg)
        }
    }
}
