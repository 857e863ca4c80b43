/*
 * Shows the balance screen, where the withdraw icon opens a dialog that touching outside does not
 * close. Its commit button only checks that an amount was typed: if not, it shows a short toast,
 * and otherwise it just dismisses the dialog.
 */
package com.ellefen.www.ui

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ToastUtils
import com.ellefen.www.R
import com.ellefen.www.ui.common.BaseActivity
import com.ellefen.www.view.CustomDialog

class MyBanlanceActivity : BaseActivity() {

    override fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener{
            finish()
        }
        findViewById<ImageView>(R.id.ivWithDraw).setOnClickListener{
            var dialog = CustomDialog(this@MyBanlanceActivity, R.layout.dialog_balance_withdraw)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            val btnCommit = dialog.findViewById<Button>(R.id.btnCommit)
            val etAmount = dialog.findViewById<TextView>(R.id.etAmount)
            btnCommit.setOnClickListener{
                // Any non-empty text passes, including spaces; the input is not checked as a
                // number.
                if (etAmount.editableText.toString().length == 0) {
                    ToastUtils.showShort("提现金额不能为空")
                } else {
                    dialog.dismiss()
                }
            }
            dialog.findViewById<ImageView>(R.id.tvClose).setOnClickListener {
                dialog.dismiss()
            }

        }
    }

    override fun getViewLayoutId(): Int {
        return R.layout.activity_my_banlance
    }
}
