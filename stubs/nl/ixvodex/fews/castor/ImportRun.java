// Stand-in for the host's castor class of an import configuration (ImportRun): its import entries. Read by
// ConfigFile.unmarshal from the stand-in's text format.
package nl.ixvodex.fews.castor;

import java.util.ArrayList;
import java.util.List;

public class ImportRun {
    private final List<ImportRunComplexType> imports = new ArrayList<>();

    public ImportRunComplexType[] get_import() {
        return imports.toArray(new ImportRunComplexType[0]);
    }

    public void add_import(ImportRunComplexType importRunComplexType) {
        imports.add(importRunComplexType);
    }
}
