// Stand-in for the host's conversion from one unit to another: value * multiplier + increment; convertDatum tells that
// the location's height is to be subtracted as well.
package nl.ixvodex.fews.system.data.config.unitConversions;

public class UnitConversion {
    private final String inputUnitType;
    private final String outputUnitType;
    private final float multiplier;
    private final float increment;
    private final boolean convertDatum;

    public UnitConversion(String inputUnitType, String outputUnitType, float multiplier, float increment, boolean convertDatum) {
        this.inputUnitType = inputUnitType;
        this.outputUnitType = outputUnitType;
        this.multiplier = multiplier;
        this.increment = increment;
        this.convertDatum = convertDatum;
    }

    public String getInputUnitType() {
        return inputUnitType;
    }

    public String getOutputUnitType() {
        return outputUnitType;
    }

    public boolean convertDatum() {
        return convertDatum;
    }

    public float convert(float value) {
        return value * multiplier + increment;
    }
}
