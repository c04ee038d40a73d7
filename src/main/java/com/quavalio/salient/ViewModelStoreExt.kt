@file:JvmName("ViewModelStoreKt")

package com.quavalio.salient

/**
 * Prefix for every store key; changing it orphans no data but must match in every key builder.
 */
internal const val DEFAULT_KEY = "com.quavalio.salient"

/**
 * Reified type supplies the class, so callers pass only the factory.
 */
inline fun <reified VM : ViewModel> ViewModelStore.getOrCreate(noinline factory: () -> VM): VM =
    getOrCreate(VM::class.java, factory)
