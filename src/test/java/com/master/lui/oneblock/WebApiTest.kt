/*
 * Checks what the app makes of the web API's answers. It covers the region flags set on the
 * splash, the mods list's first page, row dates and next page, the skins grid's paging with its
 * leading ad item, and empty lists when the server is unreachable.
 */
package com.master.lui.oneblock

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.master.lui.oneblock.adapters.ModAdapter
import com.master.lui.oneblock.adapters.SkinAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class WebApiTest {

    @Test
    fun splashWithRegionRuSetsItsFlags() {
        Host.launch("ru")
        // No native ad arrives on the splash, so it moves on after its 7 s wait.
        assertTrue(Host.next() is MainActivity)
        // The ru region sets isRu and isAdd and leaves the other region flags false, after launch
        // has reset them all.
        assertTrue(App.isRu && App.isAdd)
        assertFalse(App.isPT || App.isCom || App.isEs || App.isDe)
    }

    @Test
    fun modsListShowsPageOne() {
        Host.launch()
        val list = Host.list(Host.next())
        // These are the first titles of the server's first page, in the server's order.
        assertEquals(listOf("One Block Survival", "Lucky Block", "Sky Islands"), Host.titles(list).take(3))
        val row = list.getChildAt(0)
        // The expected date is today's in dd.MM.yyyy form, so the test holds on whatever day it
        // runs.
        assertEquals("Updated " + SimpleDateFormat("dd.MM.yyyy").format(Date()), row.findViewById<TextView>(R.id.itemUpdate).text)
    }

    @Test
    fun modsListLoadsTheNextPageOnScroll() {
        Host.launch()
        val list = Host.list(Host.next())
        val adapter = list.adapter as ModAdapter
        // Scrolling to the last row makes the list ask for page two.
        list.scrollToPosition(adapter.itemCount - 1)
        // Waits until the list holds more than one page, then checks the four rows appended after
        // it.
        Host.loopUntil { adapter.list.size.takeIf { it > ApiServer.PAGE_SIZE } }
        assertEquals(listOf("Auto Miner", "Backpacks", "Pet Wolves", "Weather Control"),
            adapter.list.drop(ApiServer.PAGE_SIZE).map { it.title })
    }

    @Test
    fun skinsGridLoadsTheNextPageOnScroll() {
        Host.launch()
        val main = Host.next()
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_skins
        // Catches the adapter as soon as it is set, so the observer is in place before any later
        // page arrives.
        val adapter = Host.stepUntil {
            Host.tabs(main).primaryNavigationFragment?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as? SkinAdapter
        }
        val inserted = mutableListOf<Pair<Int, Int>>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                inserted += positionStart to itemCount
            }
        })
        val list = Host.list(main)
        // The ad slot's blank item comes first.
        assertEquals("Knight", adapter.list[1].title)
        // A card's image arrives over https.
        Host.loopUntil { list.getChildAt(1).findViewById<ImageView>(R.id.item_image).drawable }
        list.scrollToPosition(adapter.itemCount - 1)
        // The threshold is one more than PAGE_SIZE because the blank ad item also counts.
        Host.loopUntil { adapter.list.size.takeIf { it > ApiServer.PAGE_SIZE + 1 } }
        assertEquals(listOf("Zombie Hunter", "Farmer", "Diver", "Firefighter", "Viking", "Samurai"),
            adapter.list.drop(7).map { it.title })
        // The first range insert is page two: it starts after the blank item and page one and adds
        // four rows. Page one therefore arrived without a range insert.
        assertEquals(ApiServer.PAGE_SIZE + 1 to 4, inserted.first())
    }

    @Test
    fun listsStayEmptyWithTheServerStopped() {
        Host.launch()
        val main = Host.next()
        Host.list(main)
        lateinit var skins: View
        // The skins tab is first opened while the server is down, so its only request fails.
        Host.whileServerDown {
            main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_skins
            skins = Host.tab(main).requireView()
        }
        assertEquals(0, skins.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // With no answer, the progress bar stays visible over the empty list.
        assertEquals(View.VISIBLE, skins.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }
}
