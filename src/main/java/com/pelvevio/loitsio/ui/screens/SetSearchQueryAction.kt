/*
 * Forwards each query string to the view model's search-query setter as a callback.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.MainViewModel

internal class SetSearchQueryAction(
    private val viewModel: MainViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.setSearchQuery(query)
    }
}
