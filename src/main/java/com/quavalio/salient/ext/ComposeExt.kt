@file:JvmName("ComposeExtKt")

package com.quavalio.salient.ext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelStoreOwner
import com.quavalio.salient.ViewModel
import com.quavalio.salient.ViewModelStore
import com.quavalio.salient.localActivity

/**
 * A shortcut for [ViewModelStore.getOrCreate] that gets the ViewModelStore from [ViewModelStoreOwner]
 * and attaches a [RememberObserver] in order to destroy the [ViewModel]
 */
@Composable
inline fun <reified VM : ViewModel> ViewModelStoreOwner.salientViewModel(
    clazz: Class<VM> = VM::class.java,
    noinline factory: () -> VM
): Lazy<VM> {

    // Read during composition so onForgotten can check the activity's configuration state.
    val activity = localActivity.current
    // Keyed on clazz so a different class re-runs the lookup.
    val vmStore = remember(clazz) { ViewModelStore.getInstance(this) }

    // Caches the instance across recompositions until clazz changes.
    var viewModel by remember(clazz) { mutableStateOf<VM?>(null) }

    // A remembered RememberObserver gets callbacks when this composition leaves or is discarded.
    remember(clazz) {
        // Holds only the release side. The hold is taken on the first read of value.
        object : RememberObserver {
            /**
             * Empty because nothing is held until value is read.
             */
            override fun onRemembered() {
            }

            override fun onAbandoned() {
                // Composition was dropped before being applied, so the instance is destroyed
                // unless another Fragment or composable holds it.
                if (vmStore.releaseViewModel(clazz, viewModel != null)) {
                    vmStore.destroyViewModel(clazz)
                }
            }

            override fun onForgotten() {
                // Keep the ViewModel alive across configuration changes and while others hold it
                if (vmStore.releaseViewModel(clazz, viewModel != null) && !activity.isChangingConfigurations) {
                    // Reached only when releaseViewModel returns true and the activity is not
                    // changing configurations.
                    vmStore.destroyViewModel(clazz)
                }
            }
        }
    }

    // Nothing is created until value is first read.
    return object : Lazy<VM> {
        override val value: VM
            get() {
                val cached = viewModel
                if (cached != null) return cached

                // Uses VM's class, not the clazz argument, while destruction uses clazz; the two
                // must match.
                val created = vmStore.getOrCreate(VM::class.java, factory)
                // Taken once per call site, before the cache is filled. Every later read returns
                // at the early exit above, so no second hold is taken.
                vmStore.holdViewModel(VM::class.java)
                // Set after the hold, so a non-null viewModel means a hold exists for the observer
                // to release.
                viewModel = created

                return created
            }

        /**
         * Reflects only this call site's reads. An instance created by another holder does not
         * count.
         */
        override fun isInitialized(): Boolean = viewModel != null
    }
}
