/*
 * The application object. onCreate publishes the running instance in the companion, so gateway
 * singletons and stores that live outside any activity can use it as their Context.
 */
package com.zalrevan.app

import android.app.Application

class ZalrevanApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: ZalrevanApplication
    }
}
