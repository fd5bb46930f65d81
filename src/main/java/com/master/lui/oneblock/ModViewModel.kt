/*
 * Fetches one mod through restProvider, keeping the last reply in localMod even when null, while
 * only non-null replies reach the returned LiveData.
 */
package com.master.lui.oneblock

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.master.lui.oneblock.model.Download
import com.master.lui.oneblock.model.Mod

class ModViewModel(
    var context: Context
) : BaseViewModel(context) {

    var localMod: Mod? = null
    var download: Download? = null

    fun getMod(mod: Mod): MutableLiveData<Mod> {
        val data = MutableLiveData<Mod>()
        restProvider.getMod(mod).observeForever {
            localMod = it
            if (it != null) data.postValue(it)
        }
        return data
    }
}
