// Stand-in for the host's decorated task run ids. The stand-in's own layout: "<taskRunId>[#<partition>/<partitionCount>]".
package nl.ixvodex.fews.system.data.runs;

public final class TaskRunIdDecorationUtils {
    private TaskRunIdDecorationUtils() {
    }

    public static String getTaskRunId(String decoratedTaskRunId) {
        int i = decoratedTaskRunId.indexOf('#');
        return i == -1 ? decoratedTaskRunId : decoratedTaskRunId.substring(0, i);
    }

    public static int getEnsemblePartition(String decoratedTaskRunId, String taskRunId) {
        if (decoratedTaskRunId.length() == taskRunId.length()) return 0;
        String decoration = decoratedTaskRunId.substring(taskRunId.length() + 1);
        return Integer.parseInt(decoration.substring(0, decoration.indexOf('/')));
    }

    public static int getEnsemblePartitionCount(String decoratedTaskRunId, String taskRunId) {
        if (decoratedTaskRunId.length() == taskRunId.length()) return 1;
        return Integer.parseInt(decoratedTaskRunId.substring(decoratedTaskRunId.indexOf('/') + 1));
    }
}
