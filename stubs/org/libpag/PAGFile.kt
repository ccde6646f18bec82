// Stand-in for libpag's PAGFile (the served libpag artifact is Android native code that cannot
// load on the JVM): built from its duration in microseconds instead of a decoded file.
package org.libpag

open class PAGFile(durationUs: Long) : PAGComposition(durationUs)
