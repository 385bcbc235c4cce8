/*
 * Suspends until the deferred disconnect result completes, then returns its string pair.
 */
package space.maxsim.tunnel

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDisconnectResult(result: CompletableDeferred<Pair<String, String?>>): Pair<String, String?> =
    result.await()
