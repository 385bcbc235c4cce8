/*
 * Suspends until the controller's deferred connect result completes, then returns its string pair.
 */
package space.maxsim.tunnel

internal suspend fun awaitConnectResult(result: Controller.CompletableDeferredString): Pair<String, String?> =
    result.await()
