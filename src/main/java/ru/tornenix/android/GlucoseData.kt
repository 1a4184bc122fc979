/*
 * One load from the portal: the snapshot and the points of the chosen window, as (unix seconds,
 * mmol/L) pairs, oldest first.
 */
package ru.tornenix.android

data class GlucoseData(val snapshot: Snapshot, val points: List<Pair<Long, Double>>)
