/*
 * Robolectric tests of ViewModelStore, each driven by a FragmentActivity that has been set up.
 * Each test fetches the activity's store, gets view models by class through getOrCreate, and
 * checks identity, how often factories run, and teardown. CountingViewModel records onDestroy
 * calls and exposes viewModelScope, so the tests can watch cancellation. The two empty subclasses
 * exist only to give the tests two separate classes, since the tests expect one instance per
 * class.
 */
package com.quavalio.salient

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

open class CountingViewModel : ViewModel() {
    /**
     * Raised by each onDestroy call; the tests expect exactly 1 even after repeated
     * destroyViewModel calls.
     */
    var destroyed = 0
    /**
     * Exposes the protected viewModelScope, so tests can launch into it and check that it is
     * cancelled.
     */
    val scope get() = viewModelScope

    override fun onDestroy() {
        destroyed++
        super.onDestroy()
    }
}

class FirstViewModel : CountingViewModel()
class SecondViewModel : CountingViewModel()

@RunWith(RobolectricTestRunner::class)
class ViewModelStoreTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own set-up activity and
     * store.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val store = ViewModelStore.getInstance(controller.get())

    @Test
    fun getInstanceGivesOneStorePerOwnerAndKeepsItAcrossRecreate() {
        assertSame(store, ViewModelStore.getInstance(controller.get()))
        val other = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        assertNotSame(store, ViewModelStore.getInstance(other))
        // recreate() swaps in a new activity instance, and the same store must be returned for it.
        controller.recreate()
        assertSame(store, ViewModelStore.getInstance(controller.get()))
    }

    @Test
    fun getOrCreateRunsTheFactoryOncePerClass() {
        var calls = 0
        val first = store.getOrCreate(FirstViewModel::class.java) { calls++; FirstViewModel() }
        assertSame(first, store.getOrCreate<FirstViewModel> { calls++; FirstViewModel() })
        // The type comes from the factory's return, SecondViewModel, a new class, so this factory
        // runs; the second call reused first, so calls ends at 2.
        assertNotSame(first, store.getOrCreate { calls++; SecondViewModel() })
        assertEquals(2, calls)
    }

    @Test
    fun destroyViewModelDestroysOnlyThatClassOnce() {
        val first = store.getOrCreate { FirstViewModel() }
        // Destroying a class that has no entry leaves the other entries untouched.
        store.destroyViewModel(SecondViewModel::class.java)
        assertEquals(0, first.destroyed)
        store.destroyViewModel(FirstViewModel::class.java)
        // A second destroy of the same class must do nothing, so destroyed stays at 1.
        store.destroyViewModel(FirstViewModel::class.java)
        assertEquals(1, first.destroyed)
        assertFalse(first.scope.isActive)
        assertNotSame(first, store.getOrCreate { FirstViewModel() })
    }

    @Test
    fun viewModelScopeRunsOnMainAtOnceUntilDestroyed() {
        val vm = store.getOrCreate { FirstViewModel() }
        var thread: Thread? = null
        val job = vm.scope.launch { thread = Thread.currentThread(); awaitCancellation() }
        // This check runs right after launch, so it passes only if the body has already run on the
        // main looper's thread.
        assertSame(Looper.getMainLooper().thread, thread)
        store.destroyViewModel(FirstViewModel::class.java)
        assertTrue(job.isCancelled)
    }
}
