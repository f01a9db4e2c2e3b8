// Stand-in for the host library's grid start corner: the corner of the first value of a grid.
package nl.ixvodex.util;

public enum GridCornerType {
    NW, NE, SW, SE
}
