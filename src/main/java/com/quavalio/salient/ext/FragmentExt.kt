@file:JvmName("FragmentExtKt")

package com.quavalio.salient.ext

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quavalio.salient.ViewModel
import com.quavalio.salient.ViewModelStore

/**
 * Creates a Lazy delegate of a [ViewModel] tied to the Activity scope
 */
inline fun <reified VM : ViewModel> Fragment.salientViewModel(noinline factory: () -> VM): Lazy<VM> {
    // Per delegate, so each property gets its own cache.
    var cachedVM: VM? = null

    // Registered when the delegate is created, which must happen while the fragment lifecycle is
    // available.
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)

            // A fragment is still attached in onDestroy, so requireActivity does not throw here.
            val host = requireActivity()
            // Looked up on each call instead of being captured. After a recreate the activity
            // object differs, but the store it maps to stays the same.
            val vmStore = ViewModelStore.getInstance(host)
            // A rotation keeps the instance; a real destroy removes it from the activity store
            // once no other Fragment or composable holds it.
            if (vmStore.releaseViewModel(VM::class.java, cachedVM != null) && !host.isChangingConfigurations) {
                vmStore.destroyViewModel(VM::class.java)
            }
            // Removed so a reused lifecycle does not destroy the instance again.
            this@salientViewModel.lifecycle.removeObserver(this)
        }
    })

    return object : Lazy<VM> {
        override val value: VM
            get() {
                val cached = cachedVM
                if (cached != null) return cached

                // Requires the fragment to be attached; reading value before attach or after
                // detach throws.
                val host = requireActivity()
                val vmStore = ViewModelStore.getInstance(host)

                val created = vmStore.getOrCreate(VM::class.java, factory)
                // Hold before caching, so a non-null cachedVM means onDestroy has a hold to
                // release.
                vmStore.holdViewModel(VM::class.java)
                cachedVM = created

                return created
            }

        // Per delegate. Another fragment's read of the same class does not set it.
        override fun isInitialized(): Boolean = cachedVM != null
    }
}
