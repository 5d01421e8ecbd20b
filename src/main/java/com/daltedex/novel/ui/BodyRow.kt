package com.daltedex.novel.ui

import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.Volume

/**
 * One row of a chapter list body; [key] is the row's stable list key.
 */
internal sealed interface BodyRow {
    /**
     * Keys must stay unique across all rows shown together, so each kind adds its own prefix and a
     * volume, chapter and hit sharing an id still differ.
     */
    val key: String

    data object Head : BodyRow { override val key = "chapters-head" }
    data object Intro : BodyRow { override val key = "intro" }
    data object Resume : BodyRow { override val key = "resume" }
    data object NoMatch : BodyRow { override val key = "no-match" }

    data object Search : BodyRow { override val key = "chapter-search" }

    data class VolumeHead(val volume: Volume, val label: String, val open: Boolean) : BodyRow {
        override val key get() = "vol-${volume.id}"
    }

    /**
     * A chapter listed normally and as a search hit gets different keys ("ch-" versus "hit-").
     */
    data class ChapterRow(val ch: Chapter) : BodyRow { override val key get() = "ch-${ch.id}" }

    /** Placeholder for a volume without chapters. */
    data class EmptyVolume(val volumeId: String) : BodyRow { override val key get() = "empty-$volumeId" }

    /** Entry for adding a chapter to the given volume. */
    data class AddChapter(val volumeId: String) : BodyRow { override val key get() = "add-ch-$volumeId" }

    /** A matching chapter, tagged with where it matched. */
    data class Hit(val ch: Chapter, val where: String) : BodyRow { override val key get() = "hit-${ch.id}" }
}
