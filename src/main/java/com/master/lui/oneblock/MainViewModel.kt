/*
 * Loads mod and skin lists page by page, marks each item as a favourite if the database has a row
 * with its title, and reads stored favourites. getMods and getSkins reset the shared page counter
 * to 1; the getNext methods ask for page + 1 and advance only on a non-null reply. Each call
 * returns a fresh LiveData that receives nothing for a null reply.
 */
package com.master.lui.oneblock

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.master.lui.oneblock.model.Mod

class MainViewModel(
    var context: Context
) : BaseViewModel(context) {

    /**
     * Shared by mods and skins: after getMods (page 1) and one successful getNextSkins, page is 2,
     * so the next getNextMods asks for page 3.
     */
    var page = 1

    fun checkTds(url: String): MutableLiveData<String> {
        val data = MutableLiveData<String>()
        restProvider.checkTds(url).observeForever {
            if (it != null) data.postValue(it)
        }
        return data
    }

    fun getMods(): MutableLiveData<ArrayList<Mod>> {
        page = 1
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getMods("", page).observeForever {
            if (it != null) {
                it.forEach { mod ->
                    mod.fav = dbProvider.dataBase.getDbDao().getItem(mod.title) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getSkins(): MutableLiveData<ArrayList<Mod>> {
        page = 1
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getSkins("", page).observeForever {
            if (it != null) {
                it.forEach { mod ->
                    mod.fav = dbProvider.dataBase.getDbDao().getItem(mod.title) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getFavs(): ArrayList<Mod> {
        val favs = dbProvider.dataBase.getDbDao().getFavs()
        // Copies into a new ArrayList; a null DAO result gives an empty list.
        return if (favs == null) ArrayList() else ArrayList(favs)
    }

    fun getNextMods(): MutableLiveData<ArrayList<Mod>> {
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getMods("", page + 1).observeForever {
            if (it != null) {
                // A null reply leaves page unchanged, so the next call retries the same page.
                page += 1
                it.forEach { mod ->
                    mod.fav = dbProvider.dataBase.getDbDao().getItem(mod.title) != null
                }
                data.postValue(it)
            }
        }
        return data
    }

    fun getNextSkins(): MutableLiveData<ArrayList<Mod>> {
        val data = MutableLiveData<ArrayList<Mod>>()
        restProvider.getSkins("", page + 1).observeForever {
            if (it != null) {
                page += 1
                it.forEach { mod ->
                    mod.fav = dbProvider.dataBase.getDbDao().getItem(mod.title) != null
                }
                data.postValue(it)
            }
        }
        return data
    }
}
