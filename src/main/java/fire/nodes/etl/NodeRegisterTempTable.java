/*
 * Registers the incoming dataset as a temporary view under the name in tempTable. SQL run later in
 * the same session can then query it by that name, and the unchanged dataset is passed on to the
 * following nodes.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;

public class NodeRegisterTempTable extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    public String tempTable;

    public NodeRegisterTempTable() {
    }

    public NodeRegisterTempTable(int id, String nm, String tempTbName) {
        super(id, nm);
        tempTable = tempTbName;

    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
        dataFrame.registerTempTable(tempTable);
        this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

}
