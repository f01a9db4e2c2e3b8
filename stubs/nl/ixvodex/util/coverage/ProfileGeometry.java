// Stand-in for the host library's ProfileGeometry: the labelled points of a profile (e.g. nodes along a river);
// only the labels are known here, the coordinates are NaN.
package nl.ixvodex.util.coverage;

import java.util.Arrays;

import nl.ixvodex.util.geodatum.GeoDatum;

public class ProfileGeometry implements Geometry {
    private final GeoDatum geoDatum;
    private final String[] labels;

    public ProfileGeometry(GeoDatum geoDatum, String[] labels) {
        this.geoDatum = geoDatum;
        this.labels = labels.clone();
    }

    @Override
    public int size() {
        return labels.length;
    }

    @Override
    public GeoDatum getGeoDatum() {
        return geoDatum;
    }

    @Override
    public double getX(int index) {
        return Double.NaN;
    }

    @Override
    public double getY(int index) {
        return Double.NaN;
    }

    @Override
    public double getZ(int index) {
        return Double.NaN;
    }

    @Override
    public String getLabel(int index) {
        return labels[index];
    }

    @Override
    public String toString() {
        return "profile " + Arrays.toString(labels);
    }
}
