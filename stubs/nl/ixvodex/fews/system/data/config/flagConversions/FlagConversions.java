// Stand-in for the host's flag conversions: external flags to the host's flags; a flag without a conversion is kept.
package nl.ixvodex.fews.system.data.config.flagConversions;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.timeseries.Flag;

public class FlagConversions {
    private final Map<Integer, Integer> conversions = new HashMap<>();

    public void add(int inputFlag, int outputFlag) {
        conversions.put(inputFlag, outputFlag);
    }

    public int convert(int inputFlag) {
        return conversions.getOrDefault(inputFlag, inputFlag);
    }

    public int missingValuesFlag() {
        return Flag.ORIGINAL_MISSING.toByte();
    }
}
