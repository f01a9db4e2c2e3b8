// Stand-in for the host's qualifier set ids. The stand-in's own rule: a set id lists its qualifier ids separated by blanks.
package nl.ixvodex.fews.system.data.config.region;

import nl.ixvodex.util.TextUtils;

public final class QualifierSetId {
    private QualifierSetId() {
    }

    public static String[] getQualifierIds(String qualifierSetId) {
        if (qualifierSetId == null) return new String[0];
        return TextUtils.split(qualifierSetId, ' ');
    }
}
