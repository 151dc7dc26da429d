package com.altatix.cloud.board

import com.altatix.cloud.store.StoredPanel

/** Orders panels by their stored position. */
internal class PanelOrder : Comparator<StoredPanel> {
    override fun compare(a: StoredPanel, b: StoredPanel) = compareValues(a.position, b.position)
}
