package com.quavalio.salient

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * A ViewModelStore instance is used to store and retrieve instances of [ViewModel]s.
 *
 * The retention of ViewModels is tied to the Activity, and thus are accessible to any [Composable]
 * or [androidx.fragment.app.Fragment] hosted by the activity. You can obtain an instance via
 * [ViewModelStore.getInstance]
 *
 * Requesting a [ViewModel] from the [ViewModelStore] is done via the extension function [getOrCreate]
 *
 * This is a centralized state holder whose underlying data is tied to the UI Activity lifecycle
 */
class ViewModelStore : androidx.lifecycle.ViewModel() {
    /**
     * Holds at most one instance per class, because the key is built only from the class name.
     */
    private val viewModelMap = HashMap<String, ViewModel>()

    /**
     * How many Fragment or Compose delegates hold each instance, so that one of them leaving does
     * not destroy an instance that another still uses.
     */
    private val holders = HashMap<String, Int>()

    /**
     * Used to retrieve or create a [ViewModel] of a certain type
     *
     * @param clazz The [Class] of the ViewModel, this is used for caching/retrieval
     * @param factory will be called at most once and refers to the factory method that creates the
     * desired ViewModel instance
     */
    fun <VM : ViewModel> getOrCreate(clazz: Class<VM>, factory: () -> VM): VM {
        val formattedKey = keyOf(clazz)

        // The cast is unchecked; it holds because each key only ever maps to an instance of the
        // class it was built from.
        @Suppress("UNCHECKED_CAST")
        return viewModelMap.getOrPut(formattedKey, factory) as VM
    }

    /**
     * Used to destroy an instance of [ViewModel] of a certain type, it should be called when the
     * ViewModel is no longer needed.
     *
     * Note: if the ViewModel is being stored as a class member, then it should only be called when
     * the member is being destroyed.
     */
    fun destroyViewModel(clazz: Class<*>) {
        // Must build the key exactly as getOrCreate does, or the stored instance is never found.
        val formattedKey = keyOf(clazz)

        // Does nothing for a class that was never created or is already destroyed.
        viewModelMap[formattedKey]?.let {
            it.onDestroy()
            // Removed only after onDestroy, so the next getOrCreate makes a fresh instance.
            viewModelMap.remove(formattedKey)
        }
    }

    @PublishedApi
    internal fun holdViewModel(clazz: Class<*>) {
        val formattedKey = keyOf(clazz)
        holders[formattedKey] = (holders[formattedKey] ?: 0) + 1
    }

    /**
     * Drops one hold on the instance of [clazz] when [held], and tells whether none is left.
     */
    @PublishedApi
    internal fun releaseViewModel(clazz: Class<*>, held: Boolean): Boolean {
        val formattedKey = keyOf(clazz)
        val left = (holders[formattedKey] ?: 0) - (if (held) 1 else 0)
        if (left > 0) holders[formattedKey] = left else holders.remove(formattedKey)
        return left <= 0
    }

    /**
     * Key is "com.quavalio.salient:" plus the class name, so two calls with the same class share
     * one instance.
     */
    private fun keyOf(clazz: Class<*>) = "$DEFAULT_KEY:${clazz.name}"

    /**
     * The activity ended for good, so every ViewModel it still holds is destroyed.
     */
    override fun onCleared() {
        viewModelMap.values.forEach { it.onDestroy() }
        viewModelMap.clear()
    }

    companion object {
        fun getInstance(viewModelStoreOwner: ViewModelStoreOwner): ViewModelStore {
            // The provider returns the same store to every caller with the same owner, so all
            // callers on one activity share the map.
            return ViewModelProvider(viewModelStoreOwner, object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                    ViewModelStore() as T
            }).get(ViewModelStore::class.java)
        }
    }
}
