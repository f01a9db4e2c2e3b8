// Stand-in for the host library's Supplier type; the project's code only makes (empty) arrays of it to hand to
// TimeSeriesTableMetadata.
package nl.ixvodex.util.function;

public interface Supplier<T> {
}
