/*
 * Orders values in one of two ways set by kind: 0 compares maps by displayName without case, and
 * any other value compares archive entries by path.
 */
package app.platform

import archive.ArchiveEntry
import java.util.Comparator
import java.util.Locale

class SortingComparator(
  @JvmField val kind: Int
) : Comparator<Any?> {

  override fun compare(left: Any?, right: Any?): Int {
    return when (kind) {
      0 -> {
        // A missing or null name compares as empty, so it sorts first; Locale.ROOT keeps the order
        // the same on every device locale.
        val leftName = (left as Map<*, *>)["displayName"] as String?
        val rightName = (right as Map<*, *>)["displayName"] as String?
        leftName.orEmpty().lowercase(Locale.ROOT).compareTo(rightName.orEmpty().lowercase(Locale.ROOT))
      }

      else -> {
        val leftPath = (left as ArchiveEntry).path
        val rightPath = (right as ArchiveEntry).path
        when {
          // The identity check returns 0 when both paths are null; otherwise a null path sorts
          // first.
          leftPath === rightPath -> 0
          leftPath == null -> -1
          rightPath == null -> 1
          else -> leftPath.compareTo(rightPath)
        }
      }
    }
  }
}
