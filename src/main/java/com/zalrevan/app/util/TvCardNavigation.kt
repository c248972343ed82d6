/*
 * Computes D-pad target positions in a grid or a single row with the same edge rules as
 * TvCardFocus.move. It returns the same position when blocked at an edge and null when a move has
 * no target.
 */
package com.zalrevan.app.util

object TvCardNavigation {
    enum class Direction { LEFT, RIGHT, UP, DOWN }

    fun target(
        position: Int,
        count: Int,
        columns: Int,
        direction: Direction,
    ): Int? {
        // An out-of-range position gives null, and so does any position when count is 0.
        if (position !in 0 until count) return null
        // Zero or negative columns means a single row, where vertical moves give null.
        if (columns <= 0) {
            return when (direction) {
                Direction.LEFT -> (position - 1).coerceAtLeast(0)
                Direction.RIGHT -> (position + 1).coerceAtMost(count - 1)
                else -> null
            }
        }
        return when (direction) {
            Direction.LEFT -> if (position % columns == 0) position else position - 1
            Direction.RIGHT -> if (position % columns == columns - 1 || position == count - 1) position else position + 1
            // The top row gives null; with 3 columns, position 4 moves to 1.
            Direction.UP -> position.takeIf { it >= columns }?.minus(columns)
            Direction.DOWN -> {
                val currentRow = position / columns
                val lastRow = (count - 1) / columns
                // With 3 columns and 7 items, position 5 moves down to min(8, 6) = 6.
                if (currentRow >= lastRow) position else (position + columns).coerceAtMost(count - 1)
            }
        }
    }
}
