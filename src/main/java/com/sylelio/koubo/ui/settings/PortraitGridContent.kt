/*
 * Lays out the store's portraits in a two-column lazy grid with 12 dp gaps, one management card
 * per portrait. Each card receives the portrait's name, URL and active state, the shared busy
 * flag, and two actions built from that portrait. One action gets the coroutine scope and store
 * for activation. The other gets pendingDeleteId for a delete request.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import kotlinx.coroutines.CoroutineScope

class PortraitGridContent(
    private val store: DemoStore,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val pendingDeleteId: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Keying by id keeps each item's state with the right portrait when the list reorders
            // or loses an entry; ids must be unique, because duplicate keys make the grid throw.
            items(store.portraits, key = { it.id }) { p: PortraitItem ->
                PortraitManageCard(
                    p.name,
                    p.url,
                    p.active,
                    busy.value,
                    ManageScreensActivateAction(p, scope, busy, store),
                    ManageScreensDeleteRequestAction(p, busy, pendingDeleteId),
                )
            }
        }
    }
}
