/*
 * Builds MainViewModel for ViewModelProvider by passing in the Application it holds, and rejects
 * any other requested class.
 */
package com.pelvevio.loitsio

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelvevio.loitsio.viewmodel.MainViewModel

/**
 * Creates [MainViewModel] instances with the required [Application] dependency.
 */
class MainViewModelFactory(private val application: Application) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype of MainViewModel, such as
        // ViewModel itself.
        if (modelClass.isAssignableFrom(MainViewModel::class.java)) {
            return MainViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
