/*
 * Builds every requested view model by calling creator and casting its result unchecked to the
 * requested class.
 */
package com.master.lui.oneblock

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BaseViewModelFactory<T>(val creator: () -> T) : ViewModelProvider.Factory {

    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM

}
