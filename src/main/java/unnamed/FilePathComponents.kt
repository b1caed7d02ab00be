package unnamed

import java.io.File

data class FilePathComponents(val root: File, val segments: List<File>) {
    /** The number of path elements in [segments]. */
    val segmentCount: Int get() = segments.size

    /** Whether [root] has a non-empty path. */
    val hasNonEmptyRoot: Boolean
        get() = root.path.isNotEmpty()

    /** Returns the [startIndex], [endIndex) subrange of the path this represents. These indices are over [segments]. */
    fun subpath(startIndex: Int, endIndex: Int): File {
        // The range is valid when 0 <= startIndex <= endIndex <= segmentCount. With segments [a,
        // b, c], subpath(1, 3) gives "b" + separator + "c". root is never included, and equal
        // indices give an empty path.
        return if (startIndex > -1 && startIndex <= endIndex && endIndex <= segmentCount) {
            File(segments.subList(startIndex, endIndex).joinToString(File.separator))
        } else {
            throw IllegalArgumentException()
        }
    }
}
