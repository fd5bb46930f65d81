/*
 * Shared test harness. launch prepares the server and resets the app's static state, start and
 * next bring activities up, and the loop helpers drive the main looper while network answers come
 * in on other threads. Most helpers are built on loopUntil, so they return the first non-null
 * value or throw after 30 s of real time. The server is created once per test process and reused;
 * each launch only changes its region.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import apiserver.ApiServer
import com.master.lui.oneblock.db.DataBase
import com.master.lui.oneblock.rest.RestApi
import com.master.lui.oneblock.service.DownloadService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import javax.net.ssl.HttpsURLConnection

/**
 * The host's part under Robolectric: the API server stand-in, the startup provider that Robolectric
 * does not create, starting the activities and services that the app asks for, and the main looper.
 */
object Host {
    /**
     * Set on the first launch and replaced by whileServerDown. Tests read its url to build the
     * addresses they expect.
     */
    lateinit var server: ApiServer

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Starts the app from the manifest's launcher activity, as a fresh process would. */
    fun launch(region: String? = null): Activity {
        if (!::server.isInitialized) {
            server = ApiServer()
            // Must be set before the app first calls RestApi.create, so that every request goes to
            // this server.
            RestApi.BASE_URL = server.url
            // The device trusts the server's key, as it trusts its certificate authorities.
            HttpsURLConnection.setDefaultSSLSocketFactory(ApiServer.sslContext.socketFactory)
        }
        server.region = region
        // Robolectric keeps static state between tests: the flags, the database and FileProvider's
        // roots (the files folder differs per test) start anew.
        App.isRu = false; App.isPT = false; App.isCom = false; App.isEs = false; App.isDe = false; App.isAdd = false
        DataBase.getDatabase(app).clearAllTables()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Runs the androidx startup initializers before the launch, as the provider would in a
        // real process.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Throws if the manifest declares no launcher activity.
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /**
     * setup drives the activity through create, start and resume with the given intent, so the
     * returned activity is already showing.
     */
    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /** Runs the main looper and its clock until [done] gives a value, for 30 s at most. */
    fun <T> loopUntil(done: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Each pass advances the looper's clock by 100 ms, so posted delays such as the
            // splash's 7 s wait run out after about 70 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            done()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short real sleep gives the network threads time to answer between passes.
            Thread.sleep(5)
        }
    }

    /** Runs the main looper a task at a time until [done] gives a value, so a test can act between two tasks. */
    fun <T> stepUntil(done: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // done is checked before each task, so if it already holds, no task runs at all.
            done()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
    }

    /** Runs the main looper for [millis] of real time, for answers that leave nothing to wait for. */
    fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // takeIf turns false into null, so loopUntil keeps looping until the deadline has passed.
        loopUntil { (System.currentTimeMillis() > end).takeIf { it } }
    }

    /** Stops the API server, runs [action] and the looper for 2 s, then starts it again on its ports. */
    fun whileServerDown(action: () -> Unit) {
        val port = server.port
        // Both ports are kept so the new server answers at the same url that RestApi.BASE_URL
        // already holds.
        val httpsPort = server.httpsPort
        server.stop()
        try {
            action()
            runFor(2000)
        } finally {
            // Restarted in finally, so a failing action still leaves the server up for later tests
            // in the process.
            server = ApiServer(port, httpsPort)
        }
    }

    /** The dialog that the app shows, once it shows one. */
    fun shownDialog(): Dialog = loopUntil { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    /** Starts the next activity that the app asked for. */
    fun next(): Activity = start(loopUntil { shadowOf(app).nextStartedActivity })

    /** The fragment manager of MainActivity's tabs. */
    fun tabs(main: Activity): FragmentManager =
        (main as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager

    /** The tab that MainActivity shows, once its view is there. */
    fun tab(main: Activity): Fragment = loopUntil { tabs(main).primaryNavigationFragment?.takeIf { it.view != null } }

    /** The list of the tab that MainActivity shows, once it has rows. */
    fun list(main: Activity): RecyclerView = loopUntil {
        tab(main).requireView().findViewById<RecyclerView>(R.id.recyclerView).takeIf { it.childCount > 0 }
    }

    /** The titles that a list shows. */
    fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        // mapNotNull skips rows that have no item_title view.
        list.getChildAt(it).findViewById<TextView>(R.id.item_title)?.text?.toString()
    }

    /** Runs the service intent that the app started. */
    fun runService() {
        val intent = loopUntil {
            // Other started services are skipped; only a DownloadService intent is taken.
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == DownloadService::class.java.name }
        }
        // startCommand only starts the download thread. Callers then run the looper to receive its
        // broadcasts.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
    }
}
