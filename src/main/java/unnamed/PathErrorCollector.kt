package unnamed

import java.nio.file.FileSystemException
import java.nio.file.Path

class PathErrorCollector(val maxErrors: Int = 64) {
  // Errors stored until maxErrors is reached.
  val errors = mutableListOf<Exception>()

  // Total errors seen this far. We may have stored only a subset of these in errors.
  var errorCount = 0
    private set

  // Current filesystem path being visited. We prefix all errors with this.
  var currentPath: Path? = null

  fun addError(e: Exception) {
    // Every error is counted even past the cap, so errorCount can exceed errors.size.
    errorCount++

    if (errors.size < maxErrors) {
      // The FileSystemException names the current path and keeps the original error as its cause.
      val prefixed = when (val path = currentPath) {
        null -> e
        else -> FileSystemException(path.toString()).initCause(e) as FileSystemException
      }

      errors.add(prefixed)
    }
  }

  fun enterPath(segment: Path) {
    // When currentPath is null it stays null, so a starting path must be assigned directly.
    currentPath = currentPath?.resolve(segment)
  }

  fun exitPath(segment: Path) {
    // Exits must mirror enters in reverse order. A mismatched segment, or a null currentPath,
    // throws IllegalArgumentException.
    require(segment == currentPath?.fileName)
    currentPath = currentPath?.parent
  }
}
