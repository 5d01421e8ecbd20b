package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

/** Newest first by creation time. */
class AllSessionsComparator : java.util.Comparator<Session> {
    /**
     * b is compared to a, so a larger createdAt sorts first.
     */
    override fun compare(a: Session, b: Session): Int = b.createdAt.compareTo(a.createdAt)
}
