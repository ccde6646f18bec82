// Stand-in for libpag's PAGComposition (the served libpag artifact is Android native code that
// cannot load on the JVM): only carries a duration in microseconds.
package org.libpag

open class PAGComposition(private val durationUs: Long = 0) {
    open fun duration(): Long = durationUs
}
