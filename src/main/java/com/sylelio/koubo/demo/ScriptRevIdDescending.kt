/*
 * Sorts script revisions by id, largest first, by swapping the arguments to compareValues.
 */
package com.sylelio.koubo.demo

internal class ScriptRevIdDescending : Comparator<ScriptRev> {
    override fun compare(a: ScriptRev, b: ScriptRev): Int = compareValues(b.id, a.id)
}
