/*
 * Keeps a cache of collected dataframes keyed by user, workflow uuid, node id and edge id, reached
 * through the instance from getInstance. putDataframe collects a dataset to the driver and stores
 * it with a signature made from the JSON of the nodes returned for that node. getDataframe first
 * trims the cache, then rebuilds a dataset only when the stored signature equals the one computed
 * now, removing the entry otherwise. The public methods are synchronized, so one caller at a time
 * changes or reads the Hashtable.
 */
package fire.cachedataset;

import fire.context.JobContext;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedDataframeLookup {
	private Hashtable<String, CachedDataframe> hashtable = new Hashtable<String, CachedDataframe>();
	/**
	 * Created lazily by the first getInstance call and reused after that.
	 */
	private static CachedDataframeLookup instance = null;
	private final static Logger logger = LoggerFactory
			.getLogger(CachedDataframeLookup.class);

	public synchronized static CachedDataframeLookup getInstance() {
		if (instance == null) {
			instance = new CachedDataframeLookup();
		}
		return instance;
	}

	/**
	 * Example: user "user1", uuid "u1", node 3, edge 0 gives "user1_u1_3_0".
	 */
	private String getKey(String userName, String workflowUuid, int nodeId,
			int edgeId) {
		return userName + "_" + workflowUuid + "_" + nodeId + "_" + edgeId;
	}

	private String getNodeSignature(Workflow workflow, int nid) throws Exception {
		logger.info("Getting node signature for : workflow : " + workflow.uuid
				+ " nodeId : " + nid);
		Node curnode = workflow.getNode(nid);
		ArrayList<Node> allNodesTillNode = workflow
				.getAllNodesInWorkflowTillNode(curnode);
		logger.info("Got all the previous nodes : number of nodes : "
				+ allNodesTillNode.size());
		// Sorting by id makes the signature independent of the order in which the workflow returns
		// the nodes, so equal node configurations always give equal strings.
		Collections.sort(allNodesTillNode, new NodeIdComparator());
		logger.info("Sorted the nodes by id : size : "
				+ allNodesTillNode.size());
		String signature = "";
		for (Node n : allNodesTillNode) {
			logger.info("Node : " + n.id);
			// Concatenating every node's JSON means a change to any of these nodes changes the
			// signature.
			signature += n.tojson();
		}
		return signature;
	}

	public synchronized void putDataframe(String userName, Workflow workflow,
			Dataset<Row> df, int nodeId, int edgeId) throws Exception {
		String key = getKey(userName, workflow.uuid, nodeId, edgeId);
		String nodeSignature = getNodeSignature(workflow, nodeId);
		// Every row is pulled into driver memory, and the entry no longer depends on the source.
		// Later changes to the source data are not seen unless the node signature changes.
		List<Row> rows = df.collectAsList();
		StructType schema = df.schema();
		hashtable.put(key, new CachedDataframe(nodeSignature, rows, schema));
	}

	public synchronized Dataset<Row> getDataframe(JobContext jobContext,
			String userName, Workflow workflow, int nodeId, int edgeId) throws Exception {
		logger.info("Trying to get the DataFrame for the node from the Cache");
		logger.info("Getting Dataframe for : Username : " + userName
				+ " : workflow uuid : " + workflow.uuid + " : nodeId : "
				+ nodeId + " : edgeId : " + edgeId);
		// Trimming runs before the lookup, so the requested entry may be evicted just before it
		// would have been returned.
		expireItemsFromCache();
		String key = getKey(userName, workflow.uuid, nodeId, edgeId);
		logger.info("Key : " + key);
		CachedDataframe cachedDataframe = hashtable.get(key);
		String nodeSignature = getNodeSignature(workflow, nodeId);
		logger.info("Node Signature length : " + nodeSignature.length());
		if (cachedDataframe != null) {
			logger.info("Cached DataFrame is not null");
			logger.info("Cached DataFrame Node Signature length : "
					+ cachedDataframe.nodeSignature.length());
			// A mismatch means the nodes' JSON changed since the entry was stored. The entry is
			// dropped and null returned, so the caller recomputes and can put a fresh entry.
			if (!cachedDataframe.nodeSignature.equals(nodeSignature)) {
				logger.info("Node Signature of the Cached DataFrame did not match");
				hashtable.remove(key);
				return null;
			}
			logger.info("Node Signature of Cached DataFrame matched");
			return cachedDataframe.getDataframe(jobContext);
		} else {
			logger.info("Cached DataFrame is null");
			return null;
		}
	}

	/**
	 * Eviction only starts at 50 or more entries. It makes at most 11 passes, with age limits of
	 * 1600, 1300, 1000, 700, 400 and 100 seconds, then 0 for the remaining five passes. It stops
	 * early once fewer than 50 entries remain.
	 */
	private synchronized void expireItemsFromCache() {
		int beforeSeconds = 1600;
		int cnt = 0;
		do {
			if (hashtable.size() < 50)
				return;
			expireItemsFromCache(beforeSeconds);
			beforeSeconds -= 300;
			if (beforeSeconds < 0) {
				beforeSeconds = 0;
			}
		} while (++cnt <= 10);
	}

	private synchronized void expireItemsFromCache(int beforeSeconds) {
		Iterator<Map.Entry<String, CachedDataframe>> iterator = hashtable.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CachedDataframe> entry = iterator.next();
			CachedDataframe value = entry.getValue();
			Duration duration = Duration.between(value.cachedAt.toInstant(),
					Calendar.getInstance().toInstant());
			// getSeconds truncates, so with a limit of 0 an entry must be at least one full second
			// old to be removed.
			if (duration.getSeconds() > beforeSeconds) {
				iterator.remove();
			}
			// Checked after each entry, so a pass stops as soon as fewer than 40 remain. Which old
			// entries survive then depends on the Hashtable's iteration order, not on their age.
			if (hashtable.size() < 40)
				break;
		}
	}

}
