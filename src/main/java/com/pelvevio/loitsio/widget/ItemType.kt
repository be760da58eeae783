package com.pelvevio.loitsio.widget

/** Type of item shown in widget */
enum class ItemType { TASK, EVENT }
