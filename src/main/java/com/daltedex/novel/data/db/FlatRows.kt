package com.daltedex.novel.data.db

// 扁平行集合
data class FlatRows(
    val books: List<BookEntity>,
    val volumes: List<VolumeEntity>,
    val chapters: List<ChapterEntity>,
    val docs: List<DocNodeEntity>,
    val lib: List<LibItemEntity>,
)
