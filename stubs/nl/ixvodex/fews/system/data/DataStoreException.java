// Stand-in for the host's exception of its data store.
package nl.ixvodex.fews.system.data;

public class DataStoreException extends Exception {
}
