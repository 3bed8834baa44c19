/*
 * Feeds a fixed list of image urls into a RecyclerView, one image per item, and reports taps by
 * their index through onClick.
 */
package com.payment.paysstiq.ui.fragment

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.payment.paysstiq.databinding.ItemSliderBinding
import com.payment.paysstiq.util.extension.loadNetworkImage
import com.payment.paysstiq.util.extension.viewBinding

class SliderAdapter(
    private val images: List<String>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<SliderAdapter.Holder>() {

    class Holder(val binding: ItemSliderBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(parent.viewBinding(ItemSliderBinding::inflate))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.binding.imgSlide.loadNetworkImage(images[position])
        /**
         * The index captured here stays correct, because the image list never changes after
         * construction.
         */
        holder.binding.root.setOnClickListener { onClick(position) }
    }

    override fun getItemCount() = images.size
}
