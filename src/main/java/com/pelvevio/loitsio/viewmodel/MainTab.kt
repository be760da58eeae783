/*
 * Lists the eight main tabs, Home first and Store last.
 */
package com.pelvevio.loitsio.viewmodel

enum class MainTab {
    Home,
    Tasks,
    Notes,
    Stats,
    Calendar,
    Focus,
    Games,
    Store
}
