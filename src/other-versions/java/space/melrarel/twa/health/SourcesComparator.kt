/*
 * Orders source entries by metric count, largest first, because b is compared to a.
 */
package space.melrarel.twa.health

private class SourcesComparator : Comparator<Map.Entry<PackageInfo?, List<Metric>>> {
    override fun compare(
        a: Map.Entry<PackageInfo?, List<Metric>>,
        b: Map.Entry<PackageInfo?, List<Metric>>
    ) = b.value.size.compareTo(a.value.size)
}
