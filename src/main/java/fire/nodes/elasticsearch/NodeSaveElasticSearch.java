/*
 * Writes the incoming dataset to an Elasticsearch index and then passes the same dataset on to the
 * next nodes. execute collects connection and node-selection settings into a map of es.* keys,
 * adds auth only when given and then adds extra key-value pairs from the paired arrays. The map
 * and the index name go to the elasticsearch-spark writer. The node reports that it cannot run
 * synchronously.
 */
package fire.nodes.elasticsearch;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.Serializable;
import java.util.HashMap;

import org.elasticsearch.spark.sql.api.java.JavaEsSparkSQL;

/**
 * ES Index output.
 */
public class NodeSaveElasticSearch extends Node implements Serializable {

    private static final long serialVersionUID = 1L;

    public String indexName = "sparkflows";

    public String elasticSearchHost = "localhost";

    public String elasticSearchPort = "9200";

    /**
     * These flags are held as strings and copied as they are into the writer settings.
     */
    public String esIndexAutoCreate = "true";

    public String esNodesWANOnly = "false";
    public String esNodesIngestOnly = "false";

    public String esNodesDataOnly = "true";
    public String esNetHttpAuthUser = "";
    public String esNetHttpAuthPass = "";
    public String[] esConfKeys = new String[0];
    public String[] esConfValues = new String[0];

    public NodeSaveElasticSearch() {
    }

    public NodeSaveElasticSearch(int id, String name) {
        super(id, name);
    }

    public NodeSaveElasticSearch(int id, String name, String indexName) {
        super(id, name);
        this.indexName = indexName;
    }

    public NodeSaveElasticSearch(int id, String name, String elasticSearchHost, String elasticSearchPort, String indexName) {
        super(id, name);
        this.elasticSearchHost = elasticSearchHost;
        this.elasticSearchPort = elasticSearchPort;
        this.indexName = indexName;
    }

    @Override
    public boolean canRunSynchronous() {
        return false;
    }


    public void execute(JobContext jobContext) throws Exception {

        HashMap<String, String> esConf = new HashMap<>();

        esConf.put("es.index.auto.create", this.esIndexAutoCreate);
        esConf.put("es.nodes.wan.only", this.esNodesWANOnly);
        esConf.put("es.nodes.ingest.only", this.esNodesIngestOnly);
        esConf.put("es.nodes.data.only", this.esNodesDataOnly);
        esConf.put("es.nodes", this.elasticSearchHost);
        esConf.put("es.port", this.elasticSearchPort);
        // The user and password are added only when non-empty, so by default no auth settings are
        // sent.
        if(esNetHttpAuthUser != null && esNetHttpAuthUser.length() > 0)
            esConf.put("es.net.http.auth.user", this.esNetHttpAuthUser);
        if(esNetHttpAuthPass != null && esNetHttpAuthPass.length() > 0)
            esConf.put("es.net.http.auth.pass", this.esNetHttpAuthPass);

        // extra user supplied ES settings, skipping blank keys or values
        if(esConfKeys != null && esConfValues != null) {
            // Keys and values are paired by position, so esConfValues must be at least as long as
            // esConfKeys or the lookup throws; because put replaces entries, a key such as
            // "es.port" here overrides the fixed value set above.
            for (int index = 0; index < esConfKeys.length; index++) {
                if (esConfKeys[index] == null || esConfValues[index] == null || esConfKeys[index].trim().length() == 0 || esConfValues[index].trim().length() == 0)
                    continue;
                esConf.put(esConfKeys[index].trim(), esConfValues[index].trim());
            }
        }

        // Writes the dataset to the named index with the collected settings before anything is
        // passed downstream.
        JavaEsSparkSQL.saveToEs(dataFrame, this.indexName, esConf);

        // The written dataset goes on unchanged, so nodes after this one still receive the data.
        passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }

}
