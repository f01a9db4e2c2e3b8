// Stand-in for the host's configured unit conversions. A unit without a conversion is kept as it is.
package nl.ixvodex.fews.system.data.config.unitConversions;

import java.util.ArrayList;
import java.util.List;

public class UnitConversions {
    private final List<UnitConversion> conversions = new ArrayList<>();

    public void add(UnitConversion conversion) {
        conversions.add(conversion);
    }

    public UnitConversion getUnitConverter(String inputUnitType, String outputUnitType) {
        for (UnitConversion conversion : conversions) {
            if (conversion.getInputUnitType().equals(inputUnitType) && conversion.getOutputUnitType().equals(outputUnitType)) return conversion;
        }
        return new UnitConversion(inputUnitType, inputUnitType, 1f, 0f, false);
    }

    /**
     * @return the first conversion of the unit
     */
    public UnitConversion getUnitConverter(String inputUnitType) {
        for (UnitConversion conversion : conversions) {
            if (conversion.getInputUnitType().equals(inputUnitType)) return conversion;
        }
        return new UnitConversion(inputUnitType, inputUnitType, 1f, 0f, false);
    }
}
