/*
 * Generic RecyclerView adapter whose layout and binding come from lambdas: setViewHolder must be
 * called before the list is shown, setHolderBinding defaults to doing nothing, and setListOfItems
 * swaps in a new list and redraws every row.
 */
package com.payment.paysstiq.base

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding

class BaseAdapter<T> : RecyclerView.Adapter<BaseAdapter.Holder>() {
    class Holder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root)

    private var items: List<T> = emptyList()
    private var holderBinding: (T, Int, ViewBinding) -> Unit = { _, _, _ -> }
    private lateinit var viewHolder: (ViewGroup) -> ViewBinding

    @SuppressLint("NotifyDataSetChanged")
    fun setListOfItems(list: List<T>) {
        items = list
        notifyDataSetChanged()
    }

    fun setHolderBinding(block: (item: T, position: Int, binding: ViewBinding) -> Unit) {
        holderBinding = block
    }

    fun setViewHolder(block: (parent: ViewGroup) -> ViewBinding) {
        viewHolder = block
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(viewHolder(parent))

    /**
     * The binding lambda receives the ViewBinding untyped, so callers cast it to the type their
     * setViewHolder lambda inflates.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) = holderBinding(items[position], position, holder.binding)

    override fun getItemCount() = items.size
}
