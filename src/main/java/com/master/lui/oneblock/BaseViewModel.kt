/*
 * Gives each view model instance its own RestProvider and a LocalProvider built from the given
 * context.
 */
package com.master.lui.oneblock

import android.content.Context
import androidx.lifecycle.ViewModel
import com.master.lui.oneblock.db.LocalProvider
import com.master.lui.oneblock.rest.RestProvider

open class BaseViewModel(context: Context):ViewModel() {

    var restProvider = RestProvider()
    var dbProvider = LocalProvider(context)
}
