// Stand-in for the host library's parser marker interface: a parser pushes what it reads into a content handler.
package nl.ixvodex.util.io;

public interface Parser<T> {
}
