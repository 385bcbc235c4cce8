/*
 * Persists AppState as JSON in the app's files directory, writing each save to a temporary file
 * that is then renamed into place.
 */
package space.maxsim.tunnel.core

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

object Store {
    /**
     * Unknown keys are skipped and nulls are not written, so state files with extra fields still
     * decode.
     */
    val json = Json {
        ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false
    }
    private val lock = Any()
    private fun file(ctx: Context) = File(ctx.filesDir, "state.json")

    fun load(ctx: Context): AppState {
        return try {
            val f = file(ctx)
            // A missing file yields a default AppState rather than an error.
            if (f.exists()) json.decodeFromString(AppState.serializer(), f.readText()) else AppState()
        } catch (e: Exception) {
            // keep a copy of the unreadable state before starting fresh
            runCatching { file(ctx).copyTo(File(ctx.filesDir, "state.bad.json"), overwrite = true) }
            AppState()
        }
    }

    /**
     * The lock keeps concurrent saves in this process from interleaving on the shared temp file.
     */
    fun save(ctx: Context, state: AppState) = synchronized(lock) {
        val tmp = File(ctx.filesDir, "state.json.tmp")
        tmp.writeText(json.encodeToString(AppState.serializer(), state))
        tmp.renameTo(file(ctx))
    }
}
