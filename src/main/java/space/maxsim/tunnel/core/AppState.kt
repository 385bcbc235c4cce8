/*
 * Serializable root state holding the mutable subscription list and settings, both defaulted.
 */
package space.maxsim.tunnel.core

import kotlinx.serialization.Serializable

@Serializable
data class AppState(
    var subs: MutableList<Subscription> = mutableListOf(),
    var settings: Settings = Settings()
)
