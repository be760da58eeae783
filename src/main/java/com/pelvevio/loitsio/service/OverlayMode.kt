/*
 * Names the three modes an overlay can be shown in.
 */
package com.pelvevio.loitsio.service

enum class OverlayMode {
    IDOL,
    MENU,
    CALCULATOR
}
