/*
 * Titled subtask whose completion flag defaults to false on creation.
 */
package com.pelvevio.loitsio.domain.model

data class Subtask(
  val title: String,
  val completed: Boolean = false,
)
