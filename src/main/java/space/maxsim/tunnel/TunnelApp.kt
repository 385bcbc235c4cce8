package space.maxsim.tunnel

import android.app.Application

/** Точка входа Android-приложения. */
class TunnelApp : Application() {
    lateinit var controller: Controller

    override fun onCreate() {
        super.onCreate()
        controller = Controller(this)
    }
}
