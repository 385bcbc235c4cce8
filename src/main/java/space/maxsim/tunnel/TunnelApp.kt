package space.maxsim.tunnel

import android.app.Application

/** Точка входа Android-приложения. */
class TunnelApp : Application()
