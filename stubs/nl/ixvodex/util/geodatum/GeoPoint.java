// Stand-in for the host library's point in a geodetic datum.
package nl.ixvodex.util.geodatum;

public interface GeoPoint {
    GeoDatum getGeoDatum();

    double getX();

    double getY();

    double getZ();
}
