/*
 * Holds a documentation text to be shown in a large font; executing it hands the incoming dataset
 * unchanged to the next nodes.
 */
package fire.nodes.doc;

import fire.context.JobContext;
import fire.workflowengine.Node;

/**
 * A node in order to display the documentation with a large font
 */
public class NodeDocLarge extends Node {

    private static final long serialVersionUID = 1L;

    public String comment = "";

    public NodeDocLarge() {
    }

    public NodeDocLarge(int id, String name) {
        super(id, name);
    }

    public NodeDocLarge(int id, String name, String comment) {
        super(id, name);
        this.comment = comment;
    }


    @Override
    public void execute(JobContext jobContext) throws Exception {
        // Forwarding the dataset untouched keeps downstream nodes running as if this node were
        // absent.
        passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }
}
