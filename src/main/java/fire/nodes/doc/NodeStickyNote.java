/*
 * Holds a note's text and its size, kept as strings with defaults 80 and 50, and reports itself as
 * not executable.
 */
package fire.nodes.doc;

import fire.context.JobContext;
import fire.workflowengine.Node;

/**
 * A non-executable node in order to display the documentation as a sticky note
 */
public class NodeStickyNote extends Node {

    private static final long serialVersionUID = 1L;

    public String comment = "";

    public String width = "80";

    public String height = "50";

    public NodeStickyNote() {
    }

    public NodeStickyNote(int id, String name) {
        super(id, name);
    }

    public NodeStickyNote(int id, String name, String comment) {
        super(id, name);
        this.comment = comment;
    }

    /**
     * Returning false marks the node as not executable, which sets it apart from the other doc
     * nodes.
     */
    @Override
    public boolean isNodeExecutable() { return false; }

    @Override
    public void execute(JobContext jobContext) throws  Exception
    {
        // When called, the dataset passes through unchanged, like the other doc nodes.
        passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }


}
