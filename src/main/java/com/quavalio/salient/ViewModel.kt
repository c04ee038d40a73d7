package com.quavalio.salient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The base class from which ViewModels are derived from
 *
 * Derived ViewModel instances can only be obtained via an instance of ViewModelStore and are
 * lifecycle aware, see [ViewModelStore]
 */
abstract class ViewModel {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings; Main.immediate
     * runs launches at once when already on the main thread.
     */
    protected val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    open fun onDestroy() {
        // After this the scope is cancelled for good, so the instance must not be reused.
        viewModelScope.cancel(this::class.simpleName + " has been destroyed")
    }
}
