package com.Brileren.supremoplay

/**
 * Which part of SearchActivity holds the focus.
 */
internal enum class SearchSection {
    INPUT,
    RESULTS
}
