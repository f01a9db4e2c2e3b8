// Stand-in for the host library's StandardName: a CF standard name such as "sea_surface_height".
package nl.ixvodex.util.timeseries;

public final class StandardName {
    private final String id;

    public StandardName(String id) {
        if (id == null) throw new IllegalArgumentException("id == null");
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
