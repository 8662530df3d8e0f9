/*
 * Describes a background by id, name and URL, with its source defaulting to "upload".
 */
package com.sylelio.koubo.demo

data class BackgroundItem(
    val id: String,
    val name: String,
    val url: String,
    val source: String = "upload"
)
