package com.master.lui.oneblock

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import apiserver.ApiServer
import com.master.lui.oneblock.db.DataBase
import com.master.lui.oneblock.rest.RestApi
import com.master.lui.oneblock.service.DownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part under Robolectric: the API server stand-in, the startup provider that Robolectric
 * does not create, starting the activities and services that the app asks for, and the main looper.
 */
object Host {
    lateinit var server: ApiServer

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the app from the manifest's launcher activity, as a fresh process would. */
    fun launch(region: String? = null): Activity {
        if (!::server.isInitialized) {
            server = ApiServer()
            RestApi.PATCH = server.url
        }
        server.region = region
        // Robolectric keeps static state between tests: the flags and the database start anew.
        App.isRu = false; App.isPT = false; App.isCom = false; App.isEs = false; App.isDe = false; App.isAdd = false
        DataBase.getDatabase(app).clearAllTables()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs the main looper and its clock until [done] gives a value, for 30 s at most. */
    fun <T> loopUntil(done: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** Starts the next activity that the app asked for. */
    fun next(): Activity = start(loopUntil { shadowOf(app).nextStartedActivity })

    /** The titles that a list shows. */
    fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView>(R.id.item_title)?.text?.toString()
    }

    /** Runs the service intent that the app started. */
    fun runService() {
        val intent = loopUntil { shadowOf(app).nextStartedService }
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }
}
