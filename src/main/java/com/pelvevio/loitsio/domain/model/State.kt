/*
 * Contract for anything that exposes a name string to its callers.
 */
package com.pelvevio.loitsio.domain.model

interface State {
  val name: String
}
