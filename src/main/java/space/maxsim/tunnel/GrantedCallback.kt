/*
 * Resumes a suspended coroutine with the value passed to a Boolean callback.
 */
package space.maxsim.tunnel

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GrantedCallback(
    private val c: CancellableContinuation<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // Invoke at most once, because a second resume on the same continuation throws
        // IllegalStateException.
        c.resume(granted)
    }
}
