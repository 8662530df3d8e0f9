package com.sylelio.koubo.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft

/** 底部三个主 Tab：制作、任务、我的。 */
@Composable
internal fun RowScope.navBarItems(currentRoute: String, onSelect: (String) -> Unit) {
  listOf(
    Triple(Routes.Produce, "制作", Icons.Outlined.Videocam),
    Triple(Routes.Jobs, "任务", Icons.Outlined.VideoLibrary),
    Triple(Routes.Me, "我的", Icons.Outlined.Person),
  ).forEach { (route, label, icon) ->
    NavigationBarItem(
      selected = currentRoute == route,
      onClick = { onSelect(route) },
      icon = { Icon(icon, contentDescription = null) },
      label = { Text(label) },
      colors = NavigationBarItemDefaults.colors(
        selectedIconColor = studioTeal, selectedTextColor = studioTeal, indicatorColor = studioTealSoft,
        unselectedIconColor = studioMuted, unselectedTextColor = studioMuted,
      ),
    )
  }
}
