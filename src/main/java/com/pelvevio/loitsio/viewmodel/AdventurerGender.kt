/*
 * Enum listing the two adventurer gender options, Male and Female.
 */
package com.pelvevio.loitsio.viewmodel

enum class AdventurerGender { Male, Female }
