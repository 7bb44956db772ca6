/*
 * Names the four kinds of content an unsafe item can refer to.
 */
package com.solvenor.digitalsignageplayer.logic

enum class UnsafeItemType {
    Layout,
    Region,
    Widget,
    Media
}
