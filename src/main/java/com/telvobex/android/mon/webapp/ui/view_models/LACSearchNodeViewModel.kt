/*
 * Looks up libraries for a zip code and publishes loading, then either success with the list or an
 * error, in searchNodeResult. waitFor receives the pending getLibraries call together with one
 * callback for success and one for an exception.
 */
package com.telvobex.android.mon.webapp.ui.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.telvobex.android.mon.webapp.errors.getWebAppError
import com.telvobex.android.mon.webapp.errors.printStackTraceIfDebug
import com.telvobex.android.mon.webapp.rest.entity.Library
import com.telvobex.android.mon.webapp.rest.rest.LERestApiAsync
import com.telvobex.android.mon.webapp.util.Result
import com.telvobex.android.mon.webapp.util.waitFor

class LACSearchNodeViewModel : ViewModel() {
    private val _searchNodeResult = MutableLiveData<Result<List<Library>>>()
    val searchNodeResult: LiveData<Result<List<Library>>> get() = _searchNodeResult

    /**
     * baseUrl defaults to the example host, and callers pass their own value to query another
     * server.
     */
    fun searchNode(zipCode: String, baseUrl: String = "https://library.example") {
        _searchNodeResult.postValue(Result.loading())
        val service = LERestApiAsync.instance(baseUrl)
        // Generic types are erased, so waitFor gets only the raw List class and the elements are
        // not checked by type at this point.
        waitFor(List::class,
            service.getLibraries(zipCode),
            success = { libraries ->
                val libraryList = libraries.filterIsInstance<Library>()
                _searchNodeResult.postValue(Result.success(libraryList))
            },
            exception = { exception ->
                exception.printStackTraceIfDebug()
                _searchNodeResult.postValue(Result.error(exception.getWebAppError()))
            })
    }

    companion object {
        private const val TAG = "LACSearchNodeViewModel"
    }
}
