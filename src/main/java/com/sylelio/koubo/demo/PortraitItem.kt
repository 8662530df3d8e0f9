/*
 * One portrait-library entry, parsed from the server list's items.
 */
package com.sylelio.koubo.demo

data class PortraitItem(val id: String, val name: String, val url: String, val active: Boolean)
