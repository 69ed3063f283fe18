/*
 * Top-level helpers that read a ClassValue cache and build java.nio.file exceptions from nullable
 * file, other-path and reason strings.
 */
package okio

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

fun getCached(cache: ClassValue<*>, type: Class<*>): Any? {
    // ClassValue computes the value on the first lookup for a class, then returns that same value
    // afterwards.
    return cache.get(type)
}

fun createFileSystemException(file: String?, other: String?, reason: String?): FileSystemException {
    return FileSystemException(file, other, reason)
}

fun createNoSuchFileException(file: String?, other: String?, reason: String?): NoSuchFileException {
    return NoSuchFileException(file, other, reason)
}

fun noOp() {}
