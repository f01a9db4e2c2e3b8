// Stand-in for the host library's Arguments: argument checks that throw IllegalArgumentException.
package nl.ixvodex.util;

public final class Arguments {
    public static final Arguments require = new Arguments();

    private Arguments() {
    }

    public Arguments notNull(Object argument) {
        if (argument == null) throw new IllegalArgumentException("Argument is null");
        return this;
    }
}
