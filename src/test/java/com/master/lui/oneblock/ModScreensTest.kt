/*
 * Walks the mod and skin screens, whose steps are fragments swapped in content_frame. It covers
 * the description, the download list, the download through DownloadService, the install step with
 * its images, rating prompt and viewer intent, and steps left before their ads or images answer.
 * Downloads run only when a test calls Host.runService, so each test decides whether the server is
 * up when the file is fetched. progressReceivers checks that the download list's receiver does not
 * outlive its step.
 */
package com.master.lui.oneblock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.master.lui.oneblock.adapters.DownloadAdapter
import com.master.lui.oneblock.service.FileUtil
import com.master.lui.oneblock.ui.FragmentImage
import com.master.lui.oneblock.ui.mods.ModActivity
import com.master.lui.oneblock.ui.mods.ModFragment1
import com.master.lui.oneblock.ui.mods.ModFragment2
import com.master.lui.oneblock.ui.mods.ModFragment3
import com.master.lui.oneblock.ui.skins.SkinActivity
import com.master.lui.oneblock.ui.skins.SkinFragment1
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ModScreensTest {

    /**
     * Waits until content_frame holds a fragment of type F with a view, so callers can read its
     * layout right away.
     */
    private inline fun <reified F : Fragment> content(activity: AppCompatActivity): F = Host.loopUntil {
        (activity.supportFragmentManager.findFragmentById(R.id.content_frame) as? F)?.takeIf { it.view != null }
    }

    /**
     * Waits until the first row of the step's download list has been laid out.
     */
    private fun rows(fragment: Fragment): RecyclerView = Host.loopUntil {
        fragment.requireView().findViewById<RecyclerView>(R.id.recyclerDownloads).takeIf { it.childCount > 0 }
    }

    /** Replaces the step at once, as the next one does, before what it asked for answers. */
    private fun <F : Fragment> leave(screen: AppCompatActivity, next: F): F {
        // commitNow swaps the fragment synchronously, so the old step is gone before the looper
        // delivers anything it asked for.
        screen.supportFragmentManager.beginTransaction().replace(R.id.content_frame, next).commitNow()
        return next
    }

    private fun leave(screen: AppCompatActivity) = leave(screen, Fragment())

    /**
     * Counts the receivers still registered for the action that DownloadService broadcasts.
     */
    private fun progressReceivers() =
        shadowOf(Host.app).registeredReceivers.count { it.intentFilter.hasAction("message_progress") }

    /** Opens the first mod from the list, through the dialog that comes before it. */
    private fun openMod(region: String? = null): ModActivity {
        Host.launch(region)
        // The first mod is One Block Survival. Tapping it shows the dialog whose install button
        // opens ModActivity.
        Host.list(Host.next()).getChildAt(0).performClick()
        Host.shownDialog().findViewById<View>(R.id.buttonInstall).performClick()
        return Host.next() as ModActivity
    }

    /** Opens Ninja from the skins tab. */
    private fun openSkin(region: String? = null): SkinActivity {
        Host.launch(region)
        val main = Host.next()
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_skins
        // Row 2 is used because the grid's first item is the ad slot's blank item and the second
        // is Knight.
        Host.list(main).getChildAt(2).performClick()
        return Host.next() as SkinActivity
    }

    /** Downloads the second file of the first mod's download list. */
    private fun downloadMod(): Pair<ModActivity, DownloadAdapter> {
        val mod = openMod()
        // buttonNext moves from the description step to the download list.
        content<ModFragment1>(mod).requireView().findViewById<View>(R.id.buttonNext).performClick()
        val row = rows(content<ModFragment2>(mod)).getChildAt(1)
        assertEquals("Download Mod", row.findViewById<TextView>(R.id.item_text_download).text)
        // The tap asks for DownloadService; nothing is fetched until the test calls
        // Host.runService.
        row.findViewById<View>(R.id.item_download).performClick()
        return mod to (rows(content<ModFragment2>(mod)).adapter as DownloadAdapter)
    }

    @Test
    fun modOpensWithItsDescription() {
        val mod = openMod()
        assertEquals("One Block Survival", mod.findViewById<TextView>(R.id.itemTitle).text)
        val text = content<ModFragment1>(mod).requireView().findViewById<TextView>(R.id.itemDescription).text
        assertEquals("One Block Survival for one block worlds.", text.toString().trim())
    }

    @Test
    fun downloadLeavesTheFileAndOpensTheInstallScreen() {
        val (mod, adapter) = downloadMod()
        Host.runService()
        val install = content<ModFragment3>(mod)
        // Only the second row, the one that was tapped, is marked as downloaded.
        assertEquals(listOf(false, true), adapter.list.map { it.download })
        // The finished file sits under its real name, so the rename of the .part file succeeded.
        assertTrue(FileUtil.getFile(mod, "one-block-nether.mcaddon").length() > 0)
        // The download list's receiver went with its step.
        assertEquals(0, progressReceivers())
        val page = Host.loopUntil { install.childFragmentManager.fragments.firstOrNull { it is FragmentImage } }
        // The install step's first image page gets the server's image url through its patch
        // argument.
        assertEquals(Host.server.url + "/files/mod-a.png", page.requireArguments().getString("patch"))
    }

    @Test
    fun installScreenLeftWhileItsImagesLoad() {
        val mod = openMod()
        content<ModFragment1>(mod)
        // Clearing Glide's memory cache makes the images load from the server again instead of
        // from memory.
        Glide.get(mod).clearMemory()
        // Jumps straight to the install step, skipping the download.
        val install = leave(mod, ModFragment3())
        // Once its pages are laid out, their images are on their way.
        Host.stepUntil {
            install.requireView().findViewById<ViewPager>(R.id.viewPager).getChildAt(0)?.takeIf { it.width > 0 }
        }
        // Leaves while the images are still loading; the following two seconds of looping deliver
        // them to a removed fragment.
        leave(mod)
        Host.runFor(2000)
    }

    @Test
    fun stepsLeftBeforeTheirAdsAnswer() {
        // In pt each ad slot gets the web API's custom ad, a request later. A download's ad dialog
        // may also outlast its step.
        val skin = openSkin("pt")
        fun download() = rows(content<SkinFragment1>(skin)).getChildAt(0).findViewById<View>(R.id.item_download).performClick()
        download()
        val skinDialog = Host.shownDialog()
        // The step is left while the dialog still shows, and its install button is then pressed
        // for a step that is gone.
        leave(skin)
        skinDialog.findViewById<View>(R.id.buttonInstall).performClick()
        // A new skin list is put back so that a second download tap can be left right after its
        // request.
        leave(skin, SkinFragment1())
        download()
        leave(skin)
        Host.runFor(2000)

        val mod = openMod("pt")
        content<ModFragment1>(mod).requireView().findViewById<View>(R.id.buttonNext).performClick()
        rows(content<ModFragment2>(mod)).getChildAt(1).findViewById<View>(R.id.item_download).performClick()
        val modDialog = Host.shownDialog()
        leave(mod)
        modDialog.findViewById<View>(R.id.buttonInstall).performClick()
        // Each mod step is put in and left at once, so every one of their requests answers a
        // removed fragment.
        listOf(ModFragment1(), ModFragment2(), ModFragment3(), Fragment()).forEach { leave(mod, it) }
        Host.runFor(2000)
    }

    @Test
    fun failedDownloadIsNotDone() {
        val (mod, adapter) = downloadMod()
        // With the server stopped, the service's request fails with an IOException that is only
        // logged, so neither the rename nor the 100 broadcast happens.
        Host.whileServerDown { Host.runService() }
        assertFalse(adapter.list[1].download)
        assertFalse(FileUtil.getFile(mod, "one-block-nether.mcaddon").exists())
        // Without a 100 broadcast, the mod stays on the download list step.
        assertTrue(mod.supportFragmentManager.findFragmentById(R.id.content_frame) is ModFragment2)
    }

    @Test
    fun installWithNoViewerShowsTheErrorDialog() {
        val (mod, _) = downloadMod()
        Host.runService()
        val install = content<ModFragment3>(mod)
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, so the install finds no viewer.
        shadowOf(Host.app).checkActivities(true)
        install.requireView().findViewById<View>(R.id.buttonInstall).performClick()
        // The user leaves the step before the dialog's ad answers.
        leave(mod)
        // The error dialog still carries its native ad view after the step was left.
        assertNotNull(Host.shownDialog().findViewById<View>(R.id.nativeAd))
    }

    @Test
    fun ratePromptStopsAfterAHighRating() {
        val (mod, _) = downloadMod()
        Host.runService()
        content<ModFragment3>(mod)
        fun rate(stars: Float) {
            val prompt = Host.shownDialog()
            prompt.findViewById<RatingBar>(R.id.rating_bar).rating = stars
            prompt.findViewById<View>(R.id.rateNo).performClick()
            // rateNo closes the prompt whatever the rating.
            assertFalse(prompt.isShowing)
        }
        // A low rating opens nothing, and the prompt shows again on the next install step.
        rate(2f)
        assertNull(shadowOf(Host.app).nextStartedActivity)
        mod.setModFragment(ModFragment3())
        rate(4f)
        assertEquals("market://details?id=com.master.lui.oneblock", shadowOf(Host.app).nextStartedActivity.dataString)
        mod.setModFragment(ModFragment3())
        content<ModFragment3>(mod)
        // After a high rating, the new install step shows no prompt, so the latest dialog is still
        // the closed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun skinDownloadAsksForStorageAndInstallHandsTheFileOnOrShowsTheError() {
        val skin = openSkin()
        val row = rows(content<SkinFragment1>(skin)).getChildAt(0)
        assertEquals("Install", row.findViewById<TextView>(R.id.item_text_download).text)
        row.findViewById<View>(R.id.item_download).performClick()
        Host.shownDialog().findViewById<View>(R.id.buttonInstall).performClick()

        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Both storage permissions are requested together in a single request.
        assertEquals(storage.toList(), shadowOf(skin as Activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(Host.app).grantPermissions(*storage)
        // Answers the request as the system would once the user grants both permissions.
        skin.onRequestPermissionsResult(155, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        Host.runService()
        val install = content<ModFragment3>(skin).requireView().findViewById<View>(R.id.buttonInstall)
        assertEquals(0, progressReceivers())
        shadowOf(Host.app).checkActivities(true)
        install.performClick()
        assertNotNull(Host.shownDialog().findViewById<View>(R.id.nativeAd))
        shadowOf(Host.app).checkActivities(false)
        // With checkActivities off, any intent resolves, so the install hands the file to a
        // viewer.
        install.performClick()
        val viewer = Host.loopUntil { shadowOf(Host.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }
        // The file is shared through the app's FileProvider under its downloads path rather than
        // as a file path.
        assertEquals("content://com.master.lui.oneblock.provider/downloads/skin-ninja.png", viewer.dataString)
        assertEquals("application/.png", viewer.type)
        // The viewer gets read access to the content URI through the grant flag.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
