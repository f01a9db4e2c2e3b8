// Stand-in for the host library's grid (or other coverage) of values at one time.
package nl.ixvodex.util.coverage;

public interface Coverage {
    Geometry getGeometry();

    float getValueResolution();

    void read(float[] values);
}
