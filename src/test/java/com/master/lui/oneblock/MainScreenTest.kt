/*
 * Drives MainActivity's bottom-bar tabs: favourites stored from the hearts and removed again,
 * heart icons restored on reload, tab switches from the bar and from an activity result, the exit
 * dialog, and screens destroyed while requests are still pending. The destruction tests pass as
 * long as the late answers that arrive after destroy throw nothing.
 */
package com.master.lui.oneblock

import android.app.Activity
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Setting selectedItemId navigates the same way a tap does. The wait ends once the shown tab
     * is of type F and has its view.
     */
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
        // Row 1 of the mods list is Lucky Block, the only favourite that the favourites tab will
        // then list.
        heart(main, 1).performClick()
        select<FavoriteFragment>(main, R.id.navigation_favs)
        // The favourites appear after the tab's 2 s delay.
        val favourites = Host.list(main)
        assertEquals(listOf("Lucky Block"), Host.titles(favourites))
        // On the favourites tab, row 0 is that same Lucky Block, so this click removes it from the
        // list and from the database.
        heart(main, 0).performClick()
        assertEquals(0, favourites.adapter!!.itemCount)
        assertEquals(emptyList<Any>(), LocalProvider(main).getFavs())
    }

    @Test
    fun storedFavouriteShowsItsHeartFilledWhenTheListLoadsAgain() {
        Host.launch()
        val main = Host.next()
        heart(main, 1).performClick()
        // Going to skins and back rebuilds the mods tab. Its list is then loaded again and marked
        // from the stored favourites.
        select<SkinsFragment>(main, R.id.navigation_skins)
        select<ModsFragment>(main, R.id.navigation_mods)
        val list = Host.list(main)
        // Among the first three mods, only the second, Lucky Block, is marked as a favourite.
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
        // Hands RESULT_OK back to MainActivity as if the opened screen had finished with it.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null)
        Host.loopUntil { Host.tab(main) as? SkinsFragment }
    }

    @Test
    fun mainScreenClosedBeforeItsTabsHaveTheirAnswers() {
        Host.launch()
        val intent = Host.loopUntil { shadowOf(Host.app).nextStartedActivity }
        // executePendingTransactions creates the chosen tab at once, without running the looper,
        // so its requests are sent before the activity is torn down.
        fun ActivityController<MainActivity>.go(item: Int) = apply {
            get().findViewById<BottomNavigationView>(R.id.navView).selectedItemId = item
            Host.tabs(get()).executePendingTransactions()
        }
        // Skins waits for its list and mods for its list ad.
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .go(R.id.navigation_skins).go(R.id.navigation_mods).pause().stop().destroy()
        // One second of looping lets the pending answers reach the destroyed screen's tabs.
        Host.runFor(1000)
        // Mods waits for its list.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .go(R.id.navigation_skins).go(R.id.navigation_mods)
        val mods = Host.tabs(main.get()).primaryNavigationFragment!!
        // Steps task by task only until the mods tab has its adapter, then closes before the
        // list's answer is applied.
        Host.stepUntil { mods.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter }
        main.pause().stop().destroy()
        Host.runFor(1000)
    }

    @Test
    fun mainScreenClosedBeforeItsDialogAdAnswers() {
        // In pt the dialog before a mod waits for the web API's custom ad.
        Host.launch("pt")
        val main = Robolectric.buildActivity(MainActivity::class.java, Host.loopUntil { shadowOf(Host.app).nextStartedActivity }).setup()
        Host.list(main.get()).getChildAt(0).performClick()
        // The activity is destroyed right after the tap, while the dialog's ad request is still
        // out.
        main.pause().stop().destroy()
        Host.runFor(2000)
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
        // Waits until dismissing the dialog has made MainActivity finish, which can take a looper
        // task.
        Host.loopUntil { main.isFinishing.takeIf { it } }
    }
}
