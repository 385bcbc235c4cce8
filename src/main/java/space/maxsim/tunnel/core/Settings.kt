/*
 * Holds the app's user preferences in one mutable, serializable record. Every field has a default,
 * so a new instance is complete without any input.
 */
package space.maxsim.tunnel.core

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer here. Properties with defaults are optional when
 * decoding, so stored data that lacks a field still loads with that field's default.
 */
@Serializable
data class Settings(
    var theme: String = "glass",
    var mode: String = "tun",
    var bypassRu: Boolean = true,
    var autoConnect: Boolean = false,
    var selected: String = "auto",
    var activeSub: String = "",
    // Выбор ноды отдельно для каждой подписки.
    var selectedBySub: MutableMap<String, String> = mutableMapOf(),
    // remoteDns — для трафика через прокси; directDns — для прямых соединений.
    var remoteDns: String = "1.1.1.1",
    var directDns: String = "77.88.8.8",
    // Вкл по умолч.
    var sendHwid: Boolean = true,
    var autoUpdateSubs: Boolean = true,
    var updateIntervalHours: Int = 0,
    var updateOnStart: Boolean = true,
    var autoCheckUpdates: Boolean = true,
)
