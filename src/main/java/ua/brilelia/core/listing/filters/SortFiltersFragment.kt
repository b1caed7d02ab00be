/*
 * Bottom sheet where the user picks a sort order and a price filter, then confirms or resets them.
 * Choices stay local (the adapter's selection and selectedPriceFilter) until confirmation, when
 * setupAndDismiss writes them into the shared FilterRegistry.state and notifies the listener set
 * through onDismiss. Confirming with location sorting first asks for fine location through Dexter,
 * and only a grant saves from that branch; the rationale and permanent-denial cases open a themed
 * AlertDialog through showPermissionRationale. The cancel button and the button margins depend on
 * whether the current pick differs from the defaults, ANY price and BEST sort.
 */
package ua.brilelia.core.listing.filters

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

import ua.brilelia.R
import ua.brilelia.extension.setMargins
import ua.brilelia.extension.setVisible

import unnamed.BaseBottomSheetFragment
import unnamed.DismissFilterListener
import unnamed.FilterRegistry
import unnamed.SortAdapter
import unnamed.applyFont

class SortFiltersFragment : BaseBottomSheetFragment() {
    /**
     * Set through onDismiss; it must be assigned before a confirmation reaches setupAndDismiss, or
     * the lateinit access throws.
     */
    private lateinit var dismissFilterListener : DismissFilterListener

    private val sortFilterAdapter by lazy {
        // Selection changes in the adapter re-check cancel-button visibility through this
        // callback.
        SortAdapter { setCancelActionVisible() }
    }

    /**
     * Snapshot of the registry taken when the fragment is constructed; it is edited locally and
     * written back only in setupAndDismiss.
     */
    private var selectedPriceFilter = FilterRegistry.state.priceFilter

    private val priceFilters by lazy {
        // Lazy because it reads the fragment's view, which exists once onViewCreated first touches
        // it. Each price option maps to its button, and click handling reverses this map by view
        // id.
        mapOf(
            PriceFilter.ONE to view!!.findViewById<TextView>(R.id.priceFilterOne),
            PriceFilter.TWO to view!!.findViewById<TextView>(R.id.priceFilterTwo),
            PriceFilter.THREE to view!!.findViewById<TextView>(R.id.priceFilterThree),
            PriceFilter.ANY to view!!.findViewById<TextView>(R.id.priceFilterAny)
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        BottomSheetDialog(requireContext(), R.style.bottomSheetTheme)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?
    ): View {
        // The base result is discarded; the sheet always uses its own inflated layout.
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_sort_filters, container, false)
    }

    /**
     * Only stores the callback that setupAndDismiss calls after saving the choices.
     */
    fun onDismiss(dismissFilterListener: DismissFilterListener) {
        this.dismissFilterListener = dismissFilterListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.sortRecycler).apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = sortFilterAdapter
        }
        // Runs before setupCancelButton so that the adapter already holds the registry's sort when
        // its selection is read there.
        setupSortingStates()
        setupPriceFilterState()
        setupConfirmButton()
        setupCancelButton()
    }

    // The cancel button is only shown while a non-default price filter or sorting is chosen
    private fun setCancelActionVisible() {
        // Example: ANY price with BEST sort gives false, which hides cancel and widens margins to
        // 48; any other pair shows cancel with margins of 8.
        val isVisible = !((selectedPriceFilter == PriceFilter.ANY) &&
                (sortFilterAdapter.selectedSort() == SortType.BEST))
        view!!.findViewById<Button>(R.id.bottomCancel).setVisible(isVisible)

        val margin = if (isVisible) 8 else 48
        view!!.findViewById<Button>(R.id.bottomCancel).setMargins(margin, margin)
        view!!.findViewById<Button>(R.id.bottomSelect).setMargins(margin, margin)

    }

    private fun setupCancelButton() {
        // Mirrors setCancelActionVisible for the non-default case only; otherwise the layout's own
        // visibility and margins are kept.
        if (!((selectedPriceFilter == PriceFilter.ANY) &&
                    (sortFilterAdapter.selectedSort() == SortType.BEST))) {
            view!!.findViewById<Button>(R.id.bottomCancel).setVisible(true)

            view!!.findViewById<Button>(R.id.bottomCancel).setMargins(8, 8)
            view!!.findViewById<Button>(R.id.bottomSelect).setMargins(8, 8)
        }

        view!!.findViewById<Button>(R.id.bottomCancel).setOnClickListener {
            view!!.findViewById<Button>(R.id.bottomCancel).setVisible(false)

            view!!.findViewById<Button>(R.id.bottomSelect).setMargins(48, 48)

            // The reset writes BEST straight into the registry because setupSortingStates
            // reselects from there, while the price default stays local until confirmation.
            selectedPriceFilter = PriceFilter.ANY
            FilterRegistry.state.sortType = SortType.BEST
            setupPriceFilterState()
            setupSortingStates()
        }
    }

    private fun setupConfirmButton() {
        view!!.findViewById<Button>(R.id.bottomSelect).setOnClickListener {
            // Only location sorting needs the fine-location permission; every other sort saves and
            // closes at once.
            if (sortFilterAdapter.selectedSort() == SortType.LOCATION) {
                Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(object : PermissionListener {
                        // A grant is the only permission outcome that saves the choices and closes
                        // the sheet.
                        override fun onPermissionGranted(report: PermissionGrantedResponse) =
                            setupAndDismiss()

                        // Passing the token lets the rationale dialog continue or cancel this
                        // pending request.
                        override fun onPermissionRationaleShouldBeShown(
                            permissionRequest: PermissionRequest,
                            permissionToken: PermissionToken
                        ) =
                            showPermissionRationale(
                                getString(R.string.sort_location_dialog_title2),
                                getString(R.string.sort_location_dialog_desc2),
                                permissionToken
                            )

                        override fun onPermissionDenied(response: PermissionDeniedResponse) {
                            // A non-permanent denial shows nothing and leaves the sheet open; a
                            // permanent one shows a dialog with no token, so its buttons only
                            // close it.
                            if (response.isPermanentlyDenied) {
                                showPermissionRationale(
                                    getString(R.string.sort_location_dialog_title1),
                                    getString(R.string.sort_location_dialog_decs1)
                                )
                            }
                        }
                    })
                    .withErrorListener { error ->
                        Toast.makeText(
                            context,
                            getString(R.string.permission_denied_frequently),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    .check()
            } else {
                setupAndDismiss()
            }
        }
    }

    private fun setupAndDismiss() {
        // The adapter selection and the local price choice are committed together, and the
        // listener is told before the sheet closes.
        FilterRegistry.state.sortType = sortFilterAdapter.selectedSort()
        FilterRegistry.state.priceFilter = selectedPriceFilter
        dismissFilterListener.onDismiss()
        // Allowing state loss lets the dismissal go through even if the fragment state was already
        // saved, as can happen when this runs from a permission callback.
        dismissAllowingStateLoss()
    }

    private fun setupPriceFilterState() {
        // Every button is reset to unselected first, so only the selected one ends up highlighted.
        priceFilters.values.forEach { filter ->
            filter.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_button_unselect)
        }
        priceFilters[selectedPriceFilter]?.let { filter ->
            filter.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_button_selected)
        }

        view!!.findViewById<TextView>(R.id.priceHint).text = getString(selectedPriceFilter.hint)

        // Listeners are reattached on each call, replacing earlier ones on the same views.
        priceFilters.values.forEach { filter ->
            filter.setOnClickListener {
                // Unhighlights the previous choice before selectedPriceFilter is overwritten
                // below.
                priceFilters[selectedPriceFilter]?.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_button_unselect)
                it.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.bg_button_selected)
                // Reverse lookup by view id; the !! holds because only the four mapped buttons
                // carry this listener.
                selectedPriceFilter = priceFilters.entries.firstOrNull { entry ->
                    entry.value.id == it.id
                }!!.key

                view!!.findViewById<TextView>(R.id.priceHint).text =
                    getString(selectedPriceFilter.hint)
                setCancelActionVisible()
            }
        }
    }

    private fun setupSortingStates() {
        // Offers every SortType and preselects the sort stored in the registry.
        sortFilterAdapter.setItems(SortType.values().toMutableList(), FilterRegistry.state.sortType)
    }

    /**
     * With a token, dismissing cancels the request, the positive button continues it, and an added
     * negative button cancels it; without one, the positive button only closes the dialog.
     */
    fun showPermissionRationale(
        title: String, description: String,
        permissionToken: PermissionToken? = null
    ) {
        // The !! throws if either font resource cannot be loaded.
        val bold = ResourcesCompat.getFont(activity!!, R.font.font_bold)!!
        val demi = ResourcesCompat.getFont(activity!!, R.font.font_demi)!!

        val builder = AlertDialog.Builder(baseActivity, R.style.AlertDialogTheme)
            .setTitle(applyFont(bold, title))
            .setMessage(description)
            .setOnDismissListener(PermissionDismissListener(permissionToken))
            .setPositiveButton(
                applyFont(demi, getString(R.string.sort_location_dialog_action)),
                PermissionConfirmListener(permissionToken)
            )

        if (permissionToken != null) {
            builder.setNegativeButton(
                applyFont(demi, getString(R.string.sort_location_dialog_cancel)),
            ) { dialog, _ ->
                dialog.dismiss()
                permissionToken.cancelPermissionRequest()
            }
        }

        builder.create().apply {
            // Colours are applied on show, once the buttons exist; the safe calls tolerate a
            // missing button, since no neutral button is configured here.
            setOnShowListener {
                getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.orange
                    )
                )
                getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.dark_grey
                    )
                )
                getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.dark_grey
                    )
                )
            }
        }.show()
    }
}
