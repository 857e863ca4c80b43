/*
 * Shows one server-held article, picked by the title passed in the launch intent. show() puts the
 * title into the intent. initView reads it back, shows it in the toolbar, maps it to an article id
 * and calls getNewsDetail. getNewsDetail fetches the article and renders its HTML content in the
 * web view, with a loading indicator around the request. The web view is destroyed together with
 * the activity.
 */
package com.ellefen.www.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.ellefen.www.R
import com.ellefen.www.http.ArticleResponse
import com.ellefen.www.http.RetrofitService
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.ui.loader.LatteLoader
import com.ellefen.www.view.MyWebView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
关于我们
*/
class AboutUsActivity:BaseActivity(){
    /**
     * The getter gets a different JVM name so it does not clash with the Activity's own
     * getTitle().
     */
    @get:JvmName("getTitle_2")
    var title=""
    var id=""
    override fun initView() {
        title= intent.getStringExtra("title")
        findViewById<AppCompatTextView>(R.id.tv_toolbar_title).text=title
        // A title other than these three leaves id empty, and the request is still sent with that
        // empty id.
        when(title){
            "服务协议"->id="1488589760183869500"
            "隐私协议"->id="1263791652947473507"
            "联系我们"->id="1691341697210344377"
        }
        findViewById<ImageView>(R.id.ivBack).visibility= View.VISIBLE
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        getNewsDetail()
    }


    fun getNewsDetail() {
        // The loader is stopped in both callbacks, so it closes on success and on failure alike.
        LatteLoader.showLoading(this)
        RetrofitService.getInstance().articleById(id).enqueue(object : Callback<ArticleResponse> {
            override fun onResponse(call: Call<ArticleResponse>, response: Response<ArticleResponse>?) {
                LatteLoader.stopLoading()
                val body=response?.body()
                // A missing body or missing data leaves the page blank, and no message is shown.
                if (body!=null&&body.data!=null){
                    findViewById<MyWebView>(R.id.web_content).displayHtml(body.data!!.content)
                }
            }

            override fun onFailure(call: Call<ArticleResponse>, t: Throwable) {
                LatteLoader.stopLoading()
            }

        })
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_about_us
    }

    companion object{
        fun show(context: Context, title:String){
            var intent= Intent(context,AboutUsActivity::class.java)
            intent.putExtra("title",title)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<MyWebView>(R.id.web_content).destroy()
    }
}
