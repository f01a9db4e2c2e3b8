// Stand-in for the host library's GeometryType: the kind of a geometry.
package nl.ixvodex.util.coverage;

public enum GeometryType {
    REGULAR_GRID(true, false),
    NON_GEO_REFERENCED_GRID(true, false),
    QUADRILATERAL_GRID(false, true),
    POINTS(false, false);

    private final boolean rectangularGrid;
    private final boolean quadrilateral;

    GeometryType(boolean rectangularGrid, boolean quadrilateral) {
        this.rectangularGrid = rectangularGrid;
        this.quadrilateral = quadrilateral;
    }

    /** A grid of rows and columns of equal cells. */
    public boolean isRectangularGrid() {
        return rectangularGrid;
    }

    /** A grid of cells with four corners each, in any shape (curvilinear grids). */
    public boolean isQuadrilateral() {
        return quadrilateral;
    }
}
