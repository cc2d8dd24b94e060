/*
 * Orders EpgProgram values by ascending startMillis, so earlier programs sort first.
 */
package com.Brileren.supremoplay

class EpgProgramStartComparator : Comparator<EpgProgram> {
    override fun compare(o1: EpgProgram, o2: EpgProgram): Int =
        compareValues(o1.startMillis, o2.startMillis)
}
