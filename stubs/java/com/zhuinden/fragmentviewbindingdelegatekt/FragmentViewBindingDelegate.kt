// Stand-in for the fragment view-binding property delegate of
// com.github.Zhuinden:fragmentviewbindingdelegate-kt: `private val binding by
// viewBinding(XBinding::bind)` in a Fragment. Own code, written from the app's callers
// (ServicesFragment, UserFragment, core/chemical/*, OnboardingItemFragment, ForceUpdateFragment).
// The binding is made lazily, on first read, from requireView() (so reading it before
// onCreateView has returned throws IllegalStateException), kept while that view lives, and
// dropped when the view's lifecycle reaches ON_DESTROY; a read after that (e.g. inside
// onDestroyView) binds the still-attached view again without keeping it.
package com.zhuinden.fragmentviewbindingdelegatekt

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FragmentViewBindingDelegate<T : Any>(
    val fragment: Fragment,
    val viewBindingFactory: (View) -> T
) : ReadOnlyProperty<Fragment, T> {

    private var binding: T? = null
    private var boundView: View? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val view = thisRef.requireView()
        val cached = binding
        if (cached != null && boundView === view) return cached

        val made = viewBindingFactory(view)
        val viewLifecycle = thisRef.viewLifecycleOwner.lifecycle
        if (viewLifecycle.currentState.isAtLeast(Lifecycle.State.INITIALIZED)) {
            binding = made
            boundView = view
            viewLifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && boundView === view) {
                    binding = null
                    boundView = null
                }
            })
        }
        return made
    }
}

fun <T : Any> Fragment.viewBinding(viewBindingFactory: (View) -> T): FragmentViewBindingDelegate<T> =
    FragmentViewBindingDelegate(this, viewBindingFactory)
