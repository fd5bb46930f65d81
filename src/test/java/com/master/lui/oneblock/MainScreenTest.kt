package com.master.lui.oneblock

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.master.lui.oneblock.adapters.ModAdapter
import com.master.lui.oneblock.db.LocalProvider
import com.master.lui.oneblock.ui.favs.FavoriteFragment
import com.master.lui.oneblock.ui.mods.ModsFragment
import com.master.lui.oneblock.ui.skins.SkinsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private inline fun <reified F : Fragment> select(main: Activity, item: Int): F {
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = item
        return Host.loopUntil { Host.tab(main) as? F }
    }

    private fun heart(main: Activity, row: Int): ImageView =
        Host.list(main).getChildAt(row).findViewById(R.id.itemFav)

    @Test
    fun heartStoresAFavouriteThatTheFavouritesTabListsAndRemoves() {
        Host.launch()
        val main = Host.next()
        heart(main, 1).performClick()
        select<FavoriteFragment>(main, R.id.navigation_favs)
        // The favourites appear after the tab's 2 s delay.
        val favourites = Host.list(main)
        assertEquals(listOf("Lucky Block"), Host.titles(favourites))
        heart(main, 0).performClick()
        assertEquals(0, favourites.adapter!!.itemCount)
        assertEquals(emptyList<Any>(), LocalProvider(main).getFavs())
    }

    @Test
    fun storedFavouriteShowsItsHeartFilledWhenTheListLoadsAgain() {
        Host.launch()
        val main = Host.next()
        heart(main, 1).performClick()
        select<SkinsFragment>(main, R.id.navigation_skins)
        select<ModsFragment>(main, R.id.navigation_mods)
        val list = Host.list(main)
        assertEquals(listOf(false, true, false), (list.adapter as ModAdapter).list.take(3).map { it.fav })
        assertEquals(R.mipmap.fav, shadowOf(heart(main, 1).drawable).createdFromResId)
        assertEquals(R.mipmap.fav_empty, shadowOf(heart(main, 0).drawable).createdFromResId)
    }

    @Test
    fun bottomBarAndAnOkResultSwitchTabs() {
        Host.launch()
        val main = Host.next()
        assertTrue(Host.tab(main) is ModsFragment)
        select<SkinsFragment>(main, R.id.navigation_skins)
        select<FavoriteFragment>(main, R.id.navigation_favs)
        select<ModsFragment>(main, R.id.navigation_mods)
        // A screen opened from the list answers RESULT_OK: the skins tab opens.
        Host.list(main).getChildAt(0).performClick()
        Host.shownDialog().findViewById<View>(R.id.buttonInstall).performClick()
        val opened = Host.loopUntil { shadowOf(main).nextStartedActivityForResult }
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null)
        Host.loopUntil { Host.tab(main) as? SkinsFragment }
    }

    @Test
    fun backShowsTheExitDialogAndDismissingItClosesTheApp() {
        Host.launch()
        val main = Host.next()
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        // The ad's answer (none here) makes it cancellable.
        Host.loopUntil { shadowOf(dialog).isCancelable.takeIf { it } }
        assertFalse(main.isFinishing)
        dialog.dismiss()
        Host.loopUntil { main.isFinishing.takeIf { it } }
    }
}
