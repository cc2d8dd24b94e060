/*
 * Kinds of search result; each value picks a row's badge text and icon.
 */
package com.Brileren.supremoplay

enum class SearchResultType {
    MOVIE, SERIES, CHANNEL
}
