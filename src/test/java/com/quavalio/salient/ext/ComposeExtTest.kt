/*
 * Tests salientViewModel in Compose, using a Composition whose applier does nothing. Its content
 * provides the activity through localActivity and keeps the Lazy that salientViewModel returns.
 * The tests check that the view model is created only on first read and shared across compositions
 * through the activity's ViewModelStore. They also check that it is destroyed only when its last
 * composition is disposed, and kept when disposal happens while the activity is recreated.
 */
package com.quavalio.salient.ext

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.quavalio.salient.FirstViewModel
import com.quavalio.salient.ViewModelStore
import com.quavalio.salient.getOrCreate
import com.quavalio.salient.localActivity
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Ignores every tree change; the tests only need composition to run, not to build nodes.
 */
private object UnitApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

@RunWith(RobolectricTestRunner::class)
class ComposeExtTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val composition = Composition(UnitApplier, Recomposer(Dispatchers.Main))
    private var created = 0
    private lateinit var lazyVm: Lazy<FirstViewModel>

    /**
     * Each call overwrites lazyVm with the Lazy from the most recent composition.
     */
    private fun compose(into: Composition = composition) = into.setContent {
        CompositionLocalProvider(localActivity provides activity) {
            lazyVm = activity.salientViewModel { created++; FirstViewModel() }
        }
    }

    @Test
    fun createsOnReadAndDestroysWhenDisposed() {
        compose()
        // Composing alone must not run the factory; only reading value should.
        assertEquals(0, created)
        val vm = lazyVm.value
        // This factory throws, so the check also proves that the store already holds the instance
        // read through the Lazy.
        assertSame(vm, ViewModelStore.getInstance(activity).getOrCreate<FirstViewModel> { error("created again") })
        val other = Composition(UnitApplier, Recomposer(Dispatchers.Main))
        compose(other)
        assertSame(vm, lazyVm.value)
        // The other composition still uses the view model, so disposing this one must not destroy
        // it. Disposing the last one destroys it exactly once.
        composition.dispose()
        assertEquals(0, vm.destroyed)
        other.dispose()
        assertEquals(1, vm.destroyed)
    }

    @Test
    fun disposingDuringRecreateKeepsTheViewModel() {
        compose()
        val vm = lazyVm.value
        // Disposes the composition from the old activity's onDestroy during recreate. The view
        // model must survive because the store outlives recreation.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = composition.dispose()
        })
        controller.recreate()
        assertEquals(0, vm.destroyed)
        assertSame(vm, ViewModelStore.getInstance(controller.get()).getOrCreate<FirstViewModel> { error("lost") })
    }
}
