package com.Brileren.supremoplay

/**
 * Private, so only code in this file can refer to it.
 */
private enum class SearchSection {
    INPUT,
    RESULTS
}
