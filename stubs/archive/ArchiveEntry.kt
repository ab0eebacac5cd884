// Stand-in for a library's archive entry: the path that SortingComparator kind 1 orders by.
package archive

class ArchiveEntry(@JvmField val path: String?)
