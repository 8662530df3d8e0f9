/*
 * Builds one Genre per WorldPacks world, once, when the object initializes. Lookups go by genre
 * id, and label returns the id itself when no world has that genre.
 */
package com.sylelio.koubo.demo

/** 由世界包目录投影出的题材列表（id/label/place）。 */
object GameGenres {
    data class Genre(val id: String, val label: String, val place: String)

    private val all = WorldPacks.all.map { Genre(it.genre, it.label, it.place) }

    fun getAll(): List<Genre> = all

    fun find(id: String): Genre? = all.find { it.id == id }

    fun label(id: String): String = WorldPacks.findByGenre(id)?.label ?: id

    /** 由世界包生成该题材的 brief */
    fun buildBrief(genreId: String): String = WorldPacks.buildBrief(genreId)
}
