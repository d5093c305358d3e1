/*
 * Orders workflow nodes by ascending integer id, for building node signatures.
 */
package fire.cachedataset;

import fire.workflowengine.Node;

import java.util.Comparator;

class NodeIdComparator implements Comparator<Node> {
	@Override
	public int compare(Node a, Node b) {
		return a.id - b.id;
	}

}
