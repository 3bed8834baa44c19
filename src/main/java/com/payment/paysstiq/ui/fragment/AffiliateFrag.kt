/*
 * Fragment for the affiliate tab that fetches departments through its own HomeVM and shows them in
 * a side menu with one marked as selected; the selected department's categories fill the
 * right-hand list, and tapping a category opens AffiliateProduct for it. The starting selection
 * comes from the position argument set by newInstance.
 */
package com.payment.paysstiq.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.payment.paysstiq.R
import com.payment.paysstiq.base.BaseAdapter
import com.payment.paysstiq.base.BaseFragment
import com.payment.paysstiq.databinding.ActivityServicesBinding
import com.payment.paysstiq.databinding.ItemHomeServicesChildBinding
import com.payment.paysstiq.databinding.ItemServiceSideMenuBinding
import com.payment.paysstiq.model.AFDepartment
import com.payment.paysstiq.model.CategoryListItem
import com.payment.paysstiq.ui.affliate.AffiliateProduct
import com.payment.paysstiq.util.extension.loadNetworkImage
import com.payment.paysstiq.util.extension.shouldNotHide
import com.payment.paysstiq.util.extension.shouldVisible
import com.payment.paysstiq.util.extension.textColor
import com.payment.paysstiq.util.extension.viewBinding
import com.payment.paysstiq.viewmodels.HomeVM

/** Affiliate tab: departments in the left menu, the selected one's categories in the right pane. */
class AffiliateFrag : BaseFragment() {
    private lateinit var binding: ActivityServicesBinding
    private lateinit var viewModel: HomeVM
    private var selectedPos = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to the first department.
        selectedPos = arguments?.getInt("position") ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ActivityServicesBinding.inflate(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[HomeVM::class.java]
        vmErrorAndValidation(viewModel)
        viewModel.loading.observe(viewLifecycleOwner) { binding.progressBar.shouldVisible(it) }
        viewModel.departmentRes.observe(viewLifecycleOwner) { initDepartmentList(it) }
        // Each new instance fetches again, because the view model is scoped to this fragment.
        viewModel.getDepartment()
    }

    private fun initDepartmentList(list: List<AFDepartment>) {
        val adapter = BaseAdapter<AFDepartment>()
        adapter.setListOfItems(list)
        adapter.setHolderBinding { item, p, viewBinding ->
            val b = viewBinding as ItemServiceSideMenuBinding
            b.tvProductName.text = item.label
            // Only the selected row shows its corner and marker images; INVISIBLE on the other
            // rows keeps their layout space, so every row stays the same size.
            b.ivTopCorner.shouldNotHide(selectedPos == p)
            b.ivBottomCorner.shouldNotHide(selectedPos == p)
            b.appCompatImageView2.shouldNotHide(selectedPos == p)
            b.tvProductName.textColor(if (selectedPos == p) R.color.colorPrimary_Deep else R.color.white)
            b.clParentBg.setOnClickListener {
                // Redrawing only the old and the new row moves the highlight without rebinding the
                // whole list.
                adapter.notifyItemChanged(selectedPos)
                selectedPos = p
                adapter.notifyItemChanged(p)
                initCategoryList(item)
            }
        }
        adapter.setViewHolder { it.viewBinding(ItemServiceSideMenuBinding::inflate) }
        binding.rvService.adapter = adapter
        // Shows the starting department's categories; a position beyond the list, such as 5 with
        // three departments, leaves the pane empty.
        list.getOrNull(selectedPos)?.let { initCategoryList(it) }
    }

    private fun initCategoryList(department: AFDepartment) {
        binding.tvServiceTitle.text = department.label
        // A fresh adapter each time replaces the previous department's items in one step.
        val adapter = BaseAdapter<CategoryListItem>()
        adapter.setListOfItems(department.categoryList.orEmpty())
        adapter.setHolderBinding { item, _, viewBinding ->
            val b = viewBinding as ItemHomeServicesChildBinding
            // Each img value is a path appended to a fixed image host.
            b.imgIcon.loadNetworkImage("https://images.incomeowl.in/incomeowl/${item.img}")
            b.tvServiceMore.text = item.label
            b.root.setOnClickListener {
                // Insurance only shows a toast; other categories open AffiliateProduct with title
                // and depId passed as text, where a null id arrives as "null".
                if (item.label == "Insurance") showToast("Under Development", 2)
                else startActivity(
                    Intent(requireActivity(), AffiliateProduct::class.java)
                        .putExtra("title", "${item.label}")
                        .putExtra("depId", "${item.id}")
                )
            }
        }
        adapter.setViewHolder { it.viewBinding(ItemHomeServicesChildBinding::inflate) }
        binding.rvServiceItems.adapter = adapter
    }

    companion object {
        /**
         * The position is kept in arguments so it survives the fragment being recreated.
         */
        @JvmStatic
        fun newInstance(p: Int) = AffiliateFrag().apply { arguments = Bundle().apply { putInt("position", p) } }
    }
}
