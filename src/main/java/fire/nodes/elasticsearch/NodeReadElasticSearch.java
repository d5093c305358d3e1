/*
 * Reads an Elasticsearch index into Spark by registering it as a temporary view and then running a
 * SQL statement over that view. The index name, host and port feed the view definition, and the
 * sql field is the query that produces the dataset passed to the next nodes. The output schema
 * comes only from the column arrays stored on the node, not from the index.
 */
package fire.nodes.elasticsearch;

import fire.context.JobContext;
import fire.nodes.dataset.NodeDataset;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Workflow;

import java.io.Serializable;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ES Index input data set
 */
public class NodeReadElasticSearch extends NodeDataset implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeReadElasticSearch.class);

    private static final long serialVersionUID = 1L;

    public String indexName = "sparkflows";

    public String elasticSearchHost = "localhost";

    public String elasticSearchPort = "9200"; //this is default value..

    /**
     * The default sql names this view, so changing the view name without also changing sql makes
     * the query point at a different or missing view.
     */
    public String temporaryTable = "esIndex";

    public String sql = "SELECT * FROM esIndex";

    public String[] outputColNames = new String[0];
    public FireSchema.Type[] outputColTypes = new FireSchema.Type[0];
    public String[] outputColFormats = new String[0];

    public NodeReadElasticSearch() {
    }

    public NodeReadElasticSearch(int id, String name) {
        super(id, name);
    }

    public NodeReadElasticSearch(int id, String name, String indexName) {
        super(id, name);
        this.indexName = indexName;
    }

    public NodeReadElasticSearch(int id, String name, String elasticSearchHost, String elasticSearchPort, String indexName) {
        super(id, name);
        this.elasticSearchHost = elasticSearchHost;
        this.elasticSearchPort = elasticSearchPort;
        this.indexName = indexName;
    }

    /**
     * Reports that this node cannot run synchronously, unlike nodes that return true.
     */
    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    public void execute(JobContext jobContext) throws Exception {
        jobContext.sc().getConf();
        SQLContext sqlContext = jobContext.sqlctx();

        // Registers the index as a temporary view through the elasticsearch-spark data source,
        // reading 20 documents per scroll. The index name, host and port are spliced into the
        // statement as given.
        String createView = "CREATE OR REPLACE TEMPORARY VIEW " + temporaryTable + " USING org.elasticsearch.spark.sql OPTIONS ";
        createView += "(resource '" + indexName + "', scroll_size '20', es.nodes '" + elasticSearchHost + "', es.port '" + elasticSearchPort + "' )";
        // The view has to be created before the query below, because that query reads from it.
        sqlContext.sql(createView);

        // Runs the user's statement against the view just registered; its result is the dataset
        // that flows on.
        Dataset<Row> df = sqlContext.sql(sql);

        passDataFrameToNextNodesAndExecute(jobContext, df);
    }


    /**
     * The schema is built from the declared columns, so it matches the data only if those fields
     * are kept in step with the sql.
     */
    public FireSchema getOutputSchema(Workflow workflow, FireSchema inputSchema) {
        FireSchema schema = new FireSchema(outputColNames, outputColTypes, outputColFormats);
        schema.setColMLTypes();
        logger.info("Outputting output schema : " + schema.toString());
        return schema;
    }
}
