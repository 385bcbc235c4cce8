/*
 * Suspends until the deferred disconnect result completes, then returns its string pair.
 */
package space.maxsim.tunnel

internal suspend fun awaitDisconnectResult(result: Controller.CompletableDeferredString): Pair<String, String?> =
    result.await()
