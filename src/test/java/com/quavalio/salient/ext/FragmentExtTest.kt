/*
 * Tests the Fragment form of salientViewModel through VmFragment, whose delegate counts factory
 * runs in a companion counter. Fragments are added and removed by tag with commitNow, so each
 * change finishes before the assertions run. The tests check that fragments of one activity share
 * a single lazily created instance across recreation. They also check that it is destroyed when
 * the last fragment is removed or the activity finishes, and that reading it before attach throws.
 */
package com.quavalio.salient.ext

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.quavalio.salient.FirstViewModel
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

class VmFragment : Fragment() {
    val vm by salientViewModel { created++; FirstViewModel() }

    companion object {
        /**
         * Shared by every VmFragment and every test, so a test that counts on it resets it first.
         */
        var created = 0
    }
}

@RunWith(RobolectricTestRunner::class)
class FragmentExtTest {
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    private fun add(tag: String) = VmFragment().also {
        controller.get().supportFragmentManager.beginTransaction().add(it, tag).commitNow()
    }

    private fun remove(tag: String) =
        controller.get().supportFragmentManager.beginTransaction().remove(find(tag)).commitNow()

    /**
     * After recreate, the fragment manager restores new fragment instances, so they are looked up
     * by tag rather than reused.
     */
    private fun find(tag: String) = controller.get().supportFragmentManager.findFragmentByTag(tag) as VmFragment

    @Test
    fun fragmentsShareOneLazyInstanceUntilRemoved() {
        VmFragment.created = 0
        val a = add("a")
        val b = add("b")
        // Adding fragments alone runs no factory; the delegate is lazy.
        assertEquals(0, VmFragment.created)
        val vm = a.vm
        assertSame(vm, b.vm)
        assertEquals(1, VmFragment.created)

        controller.recreate()
        assertSame(vm, find("a").vm)
        assertSame(vm, find("b").vm)
        assertEquals(0, vm.destroyed)

        // b still uses the view model, so removing a alone must not destroy it.
        remove("a")
        assertEquals(0, vm.destroyed)
        remove("b")
        assertEquals(1, vm.destroyed)
    }

    @Test
    fun finishingTheActivityDestroysTheViewModel() {
        val vm = add("a").vm
        val job = vm.scope.launch { awaitCancellation() }
        // Calling finish() first makes the following destroy a real finish rather than a
        // recreation, so the view model is torn down and its scope cancelled.
        controller.get().finish()
        controller.pause().stop().destroy()
        assertEquals(1, vm.destroyed)
        assertTrue(job.isCancelled)
    }

    @Test
    fun readingBeforeAttachThrows() {
        // A fragment that was never added has no activity, and reading vm then throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { VmFragment().vm }
    }
}
