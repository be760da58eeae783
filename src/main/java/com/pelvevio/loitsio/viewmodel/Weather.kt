/*
 * Names four fixed weather kinds.
 */
package com.pelvevio.loitsio.viewmodel

enum class Weather { Clear, Rain, Snow, Mist }
