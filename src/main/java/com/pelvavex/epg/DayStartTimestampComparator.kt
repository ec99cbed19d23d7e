/*
 * Orders EpgProgram values by ascending startTimestamp using compareValues.
 */
package com.pelvavex.epg

class DayStartTimestampComparator<T> : java.util.Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        return compareValues(a.startTimestamp, b.startTimestamp)
    }
}
