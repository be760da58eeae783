/*
 * Immutable record pairing a drawable resource id with its display name and credit text.
 */
package com.pelvevio.loitsio.ui.dialogs

internal data class BackgroundAsset(
    val resId: Int,
    val name: String,
    val credit: String
)
