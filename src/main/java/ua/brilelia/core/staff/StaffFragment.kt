/*
 * Lets the user pick a staff member for the filter state held in FilterRegistry. The presenter is
 * attached in onCreateView and asked for staff in onViewCreated, once the adapter exists. It
 * answers through showStaff, which prepends an "any staff" entry and restores an earlier choice.
 * The bottom button writes the selection to FilterRegistry and moves on to DatepickerFragment.
 * onDestroyView tears down the presenter and releases the injected component.
 */
package ua.brilelia.core.staff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_staff.*
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.extension.onBackButtonKey
import ua.brilelia.network.rx.RetrofitException
import unnamed.AnimationType
import unnamed.FilterRegistry
import unnamed.RetrofitErrorHandler
import unnamed.Staff
import unnamed.StaffAdapter
import unnamed.StaffPresenter
import unnamed.StaffView
import unnamed.BaseFragment

internal class StaffFragment : BaseFragment(), StaffView {

    private lateinit var adapter: StaffAdapter

    @Inject lateinit var presenter: StaffPresenter

    private fun onBackButton() {
        // Going back drops every filter in the registry, not only the staff choice.
        FilterRegistry.get().clearAll()
        baseActivity.onBackPressed()
    }

    private fun setupAdapter() {
        staffRecycler.layoutManager = LinearLayoutManager(activity)
        adapter = StaffAdapter { }
        staffRecycler.adapter = adapter
    }

    private fun setupToolbar() {
        // Skips setup when the fragment is not attached, since getString needs a host.
        if (!isAdded) return
        onBackButtonKey { onBackButton() }
        toolbarTitle.text = getString(R.string.staff_action)
        toolbarBackButton.setOnClickListener { onBackButton() }
    }

    override fun httpError(e: RetrofitException) {
        RetrofitErrorHandler(e, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        presenter.attachView(this)
        Analytics.logScreen("Staff")
        return inflater.inflate(R.layout.fragment_staff, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroy()
        components.releaseStaffComponent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        setupToolbar()
        // Throws if no business is set in the registry; the second argument is passed as null.
        presenter.loadStaff(FilterRegistry.get().getBusiness()!!.id, null, FilterRegistry.get().getCategoryId())
        bottomSelect.setOnClickListener {
            adapter.run {
                // If nothing in the list matches selectedId, the click does nothing.
                val clicked = entities.firstOrNull { it.id == selectedId }
                clicked?.let { staff ->
                    if (staff.id == DEFAULT_STAFF_ID) {
                        FilterRegistry.get().setStaffPerson(Staff(staff.id))
                        Analytics.logEvent("staff_click", mapOf(Pair("type", "ANY")))
                    } else {
                        FilterRegistry.get().setStaffPerson(Staff(staff.id, staff.name, photo = staff.photo))
                        Analytics.logEvent("staff_click", mapOf(Pair("type", "SELECTED"), Pair("id", staff.id), Pair("name", staff.name.toString())))
                    }
                    replaceFragment(DatepickerFragment(), true, animation = AnimationType.TO_RIGHT)
                }
            }
        }
    }

    override fun setupComponent() {
        components.staffComponent().inject(this)
    }

    override fun showStaff(staff: List<Staff>) {
        val list = staff.toMutableList()
        // The first entry stands for "any staff member"
        list.add(0, Staff(DEFAULT_STAFF_ID, getString(R.string.staff_any_staff), getString(R.string.staff_any_desc)))
        // Defaults to the "any" entry; a stored staff id overrides it only when present in the
        // list. For example, a stored "17" with "17" in the list selects it, while a missing "17"
        // leaves "0" selected.
        adapter.selectedId = list.first().id
        FilterRegistry.get().getStaffPerson()?.id?.let { selectedId ->
            if (list.map { it.id }.contains(selectedId)) adapter.selectedId = selectedId
        }
        adapter.setEntities(list)
    }

    companion object {
        const val DEFAULT_STAFF_ID = "0"
    }
}
