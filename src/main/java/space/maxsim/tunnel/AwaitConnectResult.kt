/*
 * Suspends until the controller's deferred connect result completes, then returns its string pair.
 */
package space.maxsim.tunnel

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitConnectResult(result: CompletableDeferred<Pair<String, String?>>): Pair<String, String?> =
    result.await()
