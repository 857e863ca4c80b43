// Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseQuickAdapter: a RecyclerView adapter over a list that
// binds rows through convert(), with item clicks, an empty view and load-more as the app calls them.
package com.chad.library.adapter.base

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val layoutResId: Int, data: List<T>?) :
    RecyclerView.Adapter<K>() {
    protected lateinit var mContext: Context
    protected var mData: MutableList<T> = toMutable(data)
    private var emptyLayoutResId = 0
    private var recyclerView: RecyclerView? = null
    private var loadMoreListener: RequestLoadMoreListener? = null
    private var loading = false
    private var loadEnd = false

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int)
    }

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    // Both forms are called: `adapter.data` and `adapter.getData()`; likewise for the click listener.
    val data: MutableList<T>
        @JvmName("data") get() = mData

    fun getData(): MutableList<T> = mData

    var onItemClickListener: OnItemClickListener? = null
        @JvmName("onItemClickListener") get
        @JvmName("putOnItemClickListener") set

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    protected abstract fun convert(helper: K, item: T)

    fun setNewData(data: List<T>?) {
        mData = toMutable(data)
        loading = false
        loadEnd = false
        notifyDataSetChanged()
    }

    fun addData(newData: Collection<T>) {
        mData.addAll(newData)
        notifyDataSetChanged()
    }

    fun addData(position: Int, item: T) {
        mData.add(position, item)
        notifyDataSetChanged()
    }

    fun bindToRecyclerView(view: RecyclerView) {
        recyclerView = view
        view.adapter = this
    }

    /** The layout shown in place of the rows while the list is empty. */
    fun setEmptyView(layoutResId: Int) {
        emptyLayoutResId = layoutResId
        notifyDataSetChanged()
    }

    /** The listener is asked for more when the last row is bound, until loadMoreEnd(); again after loadMoreFail(). */
    fun setOnLoadMoreListener(listener: RequestLoadMoreListener?, view: RecyclerView?) {
        loadMoreListener = listener
        if (recyclerView == null) recyclerView = view
    }

    fun loadMoreComplete() {
        loading = false
    }

    fun loadMoreEnd() {
        loading = false
        loadEnd = true
    }

    /** A failed page: the listener is asked again when the last row is bound again. */
    fun loadMoreFail() {
        loading = false
    }

    private fun showsEmptyView() = emptyLayoutResId != 0 && mData.isEmpty()

    override fun getItemCount() = if (showsEmptyView()) 1 else mData.size

    override fun getItemViewType(position: Int) = if (showsEmptyView()) EMPTY_VIEW else getDefItemViewType(position)

    protected open fun getDefItemViewType(position: Int) = 0

    protected open fun getLayoutId(viewType: Int) = layoutResId

    override fun onAttachedToRecyclerView(view: RecyclerView) {
        super.onAttachedToRecyclerView(view)
        if (recyclerView == null) recyclerView = view
        if (!this::mContext.isInitialized) mContext = view.context
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        val layout = if (viewType == EMPTY_VIEW) emptyLayoutResId else getLayoutId(viewType)
        val view = LayoutInflater.from(mContext).inflate(layout, parent, false)
        val holder = BaseViewHolder(view) as K
        if (viewType != EMPTY_VIEW) {
            view.setOnClickListener { v ->
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClickListener?.onItemClick(this as BaseQuickAdapter<Any, BaseViewHolder>, v, position)
                }
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType == EMPTY_VIEW) return
        convert(holder, mData[position])
        val listener = loadMoreListener
        if (listener != null && !loading && !loadEnd && position == mData.size - 1) {
            loading = true
            Handler(Looper.getMainLooper()).post { listener.onLoadMoreRequested() }
        }
    }

    private companion object {
        const val EMPTY_VIEW = -0x555

        // The adapter works on the caller's own list, as the app expects (it reads back what it handed in).
        @Suppress("UNCHECKED_CAST")
        fun <T> toMutable(data: List<T>?): MutableList<T> = (data as? MutableList<T>) ?: ArrayList(data ?: emptyList())
    }
}
