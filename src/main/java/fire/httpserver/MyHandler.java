/*
 * Serves a workflow server over HTTP. A GET echoes the request headers and URI back as plain text.
 * A POST either streams multipart file parts into HDFS, or decodes a one-line URL-encoded form
 * into a parameter map and dispatches on its "f" value to HDFS, Hive, schema, sample-data,
 * cluster-config and workflow-execution helpers. Every POST answer goes out with status 200 and a
 * text body, and failures come back as "Error : " text rather than as an error status. The user
 * name and the parsed configuration JSON travel from processParameters into each operation method
 * together with the full parameter map.
 */
package fire.httpserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import fire.constants.Constants;
import fire.context.ContextSingletonHelper;
import fire.context.DatabricksContextNew;
import fire.nodes.dataset.NodeDatasetCSV;
import fire.nodes.hive.NodeHIVE;
import fire.nodes.structuredstreaming.NodeStructuredStreamingCSV;
import fire.schema.SampleData;
import fire.util.error.ExceptionUtil;
import fire.workflowengine.DatasetType;
import fire.workflowengine.FireSchema;
import fire.workflowengine.Node;
import fire.workflowengine.Workflow;
import fire.workflowui.WorkflowSerializer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

class MyHandler implements HttpHandler {
	
	private static final Logger logger = Logger.getLogger(MyHandler.class.getName());

	/**
	 * Methods are matched case-insensitively. Any other method gets 405 with length -1, which
	 * tells the server there is no body, and the exchange is closed here because nothing else
	 * writes to it.
	 */
	public void handle(HttpExchange exchange) throws IOException {		
		String requestMethod = exchange.getRequestMethod();
		if (requestMethod.equalsIgnoreCase("GET")) {
			logInfo("Received GET request");
			handleGet(exchange);
		} else if (requestMethod.equalsIgnoreCase("POST")) {
			logInfo("Received POST request");
			handlePost(exchange);
		} else {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
		}
	}

	private void handlePost(HttpExchange exchange) throws IOException {
		logInfo("---------------------------------------------");
		logInfo("Handling POST request\n");

		String uri = exchange.getRequestURI().toString();
		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");
		// Status 200 and length 0 (a streamed body of unknown size) are committed before the
		// request is even read, so a failed operation still reaches the client as 200 with an
		// "Error : " body. Response headers must be set before this call to take effect.
		exchange.sendResponseHeaders(200, 0);

		Headers requestHeaders = exchange.getRequestHeaders();

		String result = "";
		String contentType = requestHeaders.getFirst("Content-Type");
		try {
		 
			// The check uses contains because a multipart Content-Type carries a boundary
			// parameter after the media type. A request with no Content-Type header falls through
			// to the form path.
			if(Objects.nonNull(contentType) && contentType.contains(Constants.MULTIPART_CONTENT_TYPE)){
				result = processMultipartRequests(exchange, requestHeaders);
			}else{
				InputStreamReader isr = new InputStreamReader(exchange.getRequestBody(), "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first line of the body is read, so the whole form must arrive on one
				// line. An empty body gives null, which processQuery turns into an empty response.
				String query = br.readLine();
				result = processQuery(query);
			}	
		} catch (Throwable ex) {
			String messageToDisplay = ExceptionUtil.getMessageToDisplay(ex);
			result = "Error : " + messageToDisplay;
			ex.printStackTrace();
		}
		OutputStream responseBody = exchange.getResponseBody();
		responseBody.write(result.getBytes("UTF-8"));
		responseBody.close();

		logInfo("\n---------------------------------------------\n");
	}

	private static void logInfo(String message){
		logger.info(message);
	}

	/**
	 * Headers are committed as 200 with a streamed body, then each request header is written as a
	 * line such as "Accept = [text/plain]". The raw request URI follows last, with no trailing
	 * newline.
	 */
	private void handleGet(HttpExchange exchange) throws IOException {
		String uri = exchange.getRequestURI().toString();
		Headers responseHeaders = exchange.getResponseHeaders();
		responseHeaders.set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, 0);

		OutputStream responseBody = exchange.getResponseBody();
		Headers requestHeaders = exchange.getRequestHeaders();
		Set<String> keySet = requestHeaders.keySet();
		Iterator<String> iter = keySet.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			List values = requestHeaders.get(key);
			String line = key + " = " + values.toString() + "\n";
			responseBody.write(line.getBytes("UTF-8"));
		}
		responseBody.write(uri.getBytes("UTF-8"));
		responseBody.close();
	}

	/**
	 * A null query (empty POST body) short-circuits to an empty string before any parsing or
	 * dispatch.
	 */
	private String processQuery(String query) throws Exception {
		if (query == null) {
			return "";
		}
		HashMap<String, String> parameters = extractParameters(query);
		String result = processParameters(parameters);
		return result;
	}

	/**
	 * Splits on '&', then on '=', URL-decoding both sides. For example "f=hello&x=a%20b" gives
	 * {f=hello, x=a b}. A pair with no '=' or an empty value ("a" or "a=") has fewer than two
	 * parts after split and is dropped. With "a=b=c" only "b" is kept. A repeated key keeps its
	 * last value.
	 */
	private HashMap<String, String> extractParameters(String query) throws Exception {
		logInfo("Extracting parameters from query");
		String[] pairs = query.split("[&]");
		HashMap<String, String> parameters = new HashMap<String, String>();
		for (String pair : pairs) {
			String[] param = pair.split("[=]");
			String key = null;
			String value = null;
			if (param.length > 0) {
				key = URLDecoder.decode(param[0], "UTF-8");
			}

			if (param.length > 1) {
				value = URLDecoder.decode(param[1], "UTF-8");
			}
			if (key != null && value != null) {
				parameters.put(key, value);
			}
		}
		return parameters;
	}

	private void stopProcess() {
		// Stops the shared context only when it is running, so repeated "stop" calls are harmless
		// to this handler.
		ContextSingletonHelper.stopContextIfItIsRunning();
	}

	private String processParameters(HashMap<String, String> parameters) throws Exception {

		// A missing "f" leaves this null, and the equals call below throws a NullPointerException.
		// handlePost catches it and returns it as "Error : " text.
		String f = parameters.get("f");
		logInfo("\nProcessing Parameter : f : " + f + "\n");

		// "hello" returns before the configuration is parsed, so it works with no other
		// parameters.
		if (f.equals("hello"))
			return "success";

		String userName = parameters.get("userName");
		String configurationServiceJson = parameters.get("configurationService");
		// The configuration JSON is parsed for every other function name, including "stop" and
		// unknown names, before the name is matched.
		ConfigurationService configurationService = HttpSerialization
				.fromjson_configurationservice(configurationServiceJson);

		// Names are matched exactly and case-sensitively, in order. The HDFS and Hive functions
		// receive the whole parameter map and read their own keys from it.
		if (f.equals("stop")) {
			stopProcess();
			return "stopped";
		} else if (f.equals("hdfs_listEntries")) {
			return FireServerUtilHdfs.hdfs_listEntries(userName, configurationService, parameters);
		} else if (f.equals("hdfs_openFile")) {
			return FireServerUtilHdfs.hdfs_openFile(userName, configurationService, parameters);
		}else if (f.equals("hdfs_uploadFile")) {
			return FireServerUtilHdfs.hdfs_uploadFile(userName, configurationService, parameters);
		}else if (f.equals("hdfs_downloadFile")) {
			return FireServerUtilHdfs.hdfsDownloadFile(userName, configurationService, parameters);
		} else if (f.equals("hdfs_createDir")) {
			return FireServerUtilHdfs.hdfs_createDir(userName, configurationService, parameters);
		} else if (f.equals("hdfs_createDirAndSetOwnership")) {
			return FireServerUtilHdfs.hdfs_createDirAndSetOwnership(userName, configurationService, parameters);
		} else if (f.equals("hdfs_deleteFile")) {
			return FireServerUtilHdfs.hdfs_deleteFile(userName, configurationService, parameters);
		} else if (f.equals("hdfs_writeToNewFileInDir")) {
			return FireServerUtilHdfs.hdfs_writeToNewFileInDir(userName, configurationService, parameters);
		}  else if (f.equals("hdfs_isFileAvailable")) {
			return FireServerUtilHdfs.hdfsIsFileAvailable(userName, configurationService, parameters);
		}else if (f.equals("hdfs_renameFile")) {
			return FireServerUtilHdfs.hdfsRenameFile(userName, configurationService, parameters);
		}else if (f.equals("hdfs_renameMultipleFile")) {
			return FireServerUtilHdfs.hdfsRenameMultipleFile(userName, configurationService, parameters);
		}else if (f.equals("hdfs_changeFilePermission")) { 
			return FireServerUtilHdfs.hdfsChangeFilePermission(userName, configurationService, parameters);
		}else if (f.equals("hive_listAllDatabases")) {
			return FireServerUtilHive.hive_listAllDatabases(userName, configurationService, parameters);
		} else if (f.equals("hive_listAllTables")) {
			return FireServerUtilHive.hive_listAllTables(userName, configurationService, parameters);
		} else if (f.equals("hive_getTableFields")) {
			return FireServerUtilHive.hive_getTableFields(userName, configurationService, parameters);
		} else if (f.equals("hive_getTableSchema")) {
			return FireServerUtilHive.hive_getTableSchema(userName, configurationService, parameters);
		} else if (f.equals("hive_getTableRows")) {
			return FireServerUtilHive.hive_getTableRows(userName, configurationService, parameters);
		} else if (f.equals("hive_executeDDL")) {
			return FireServerUtilHive.hive_executeDDL(userName, configurationService, parameters);
		} else if (f.equals("getInputSchemaOfNode")) {
			return getInputSchemaOfNode(userName, configurationService, parameters);
		} else if (f.equals("getOutputSchemaOfNode")) {
			return getOutputSchemaOfNode(userName, configurationService, parameters);
		} else if (f.equals("executeWorkflowLocallySynchronous")) {
			return executeWorkflowLocallySynchronous(userName, configurationService, parameters);
		} else if (f.equals("executeWorkflowLocally")) {
			return executeWorkflowLocally(userName, configurationService, parameters);
		} else if (f.equals("getSampleDataForPath")) {
			return getSampleDataForPath(userName, configurationService, parameters);
		} else if (f.equals("schemaForPathJSON")) {
			return schemaForPathJSON(userName, configurationService, parameters);
		} else if (f.equals("getDatasetTypeOfPath")) {
			return getDatasetTypeOfPath(userName, configurationService, parameters);
		} else if (f.equals("inferClusterConfig")) {
			return inferClusterConfig(userName, configurationService, parameters);
		} else {
			// An unknown name is reported on standard output and returned as "<f> not found". It
			// has no "Error : " prefix, so the client sees it as an ordinary result.
			System.out.println("f not found : " + f);
			return f + " not found";
		}

	}

	/**
	 * Rebuilds the workflow from the UI JSON with empty variables and asks it for the input
	 * schemas of the node. nodeId must parse as an int, otherwise a NumberFormatException
	 * propagates. A null answer is replaced by a list holding one empty FireSchema, so the client
	 * always receives an array.
	 */
	private String getInputSchemaOfNode(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String vars = "";
		logInfo("getInputSchemaOfNode METHOD PROCESSING... : nodeId : " + nodeId + " : workflowJson = " + workflowJson);
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
		ArrayList<FireSchema> arr = workflow.getInputSchema(workflow, Integer.parseInt(nodeId));
		if (arr == null) {
			arr = new ArrayList<FireSchema>();
			arr.add(new FireSchema());
		}
		String result = HttpSerialization.tojson_arraylist_fireschema(arr);
		return result;
	}

	private String getOutputSchemaOfNode(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		logger.info("----------- In Fire::outputSchemaForNode");

		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String vars = "";
		logInfo("getOutputSchemaOfNode METHOD PROCESSING... : workflowJson : " + workflowJson + " : nodeId = " + nodeId);
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
		boolean isStreaming = false;
		ArrayList<String> result = new ArrayList<String>();
		String json = workflow.tojson();
		boolean isDatabricks = (workflow.isDatabricksWorkflow());
		isStreaming = false;
		if (isStreaming) {
			result.add("Cannot run the Streaming Workflows Synchronously");
			FireSchema fireSchema = new FireSchema();
			return HttpSerialization.tojson(fireSchema);
		}

		// CSV datasets, streaming CSV sources and Hive tables are answered straight from their own
		// settings. Every other node type goes to SparkContextGateway below.
		Node node = workflow.getNode(Integer.parseInt(nodeId));
		if (node instanceof NodeDatasetCSV) {
			NodeDatasetCSV csv = (NodeDatasetCSV) node;
			String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
			// The schema is read from the node's path after it is mapped to a Spark path for this
			// user, using the node's separator and header flag.
			FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService,
					sparkPath, csv.separator, "", csv.header, null, userName);
			return HttpSerialization.tojson(fireSchema);
		}
		if (node instanceof NodeStructuredStreamingCSV) {
			NodeStructuredStreamingCSV csv = (NodeStructuredStreamingCSV) node;
			String sparkPath = SparkPathUtil.getSparkPath(configurationService, csv.path, userName);
			// Streaming CSV sources always pass false for the header flag, regardless of node
			// settings.
			FireSchema fireSchema = CSVSchemaUtil.getCSVSchemaUsingDatabricksAndSparkflows(configurationService,
					sparkPath, csv.separator, "", false, null,userName);
			return HttpSerialization.tojson(fireSchema);
		}
		if (node instanceof NodeHIVE) {
			NodeHIVE hive = (NodeHIVE) node;
			// A null or blank database name is written back onto the node as "default". For
			// example, a blank db with table "sales" gives the path "hive:default:sales".
			if (hive.db == null || hive.db.trim().length() == 0)
				hive.db = "default";
			String hivePath = "hive:" + hive.db + ":" + hive.table;
			logger.info("----------" + hivePath);
			FireSchema fireSchema = HiveSchemaUtil.getHiveSchema(configurationService, hivePath, null, userName);
			return HttpSerialization.tojson(fireSchema);
		}
		// This fallback receives the whole workflow, the node id and all request parameters.
		FireSchema outputSchemaForNode = SparkContextGateway.outputSchemaForNode(userName, configurationService,
				workflow, isStreaming, Integer.parseInt(nodeId), parameters);
		String resultJson = HttpSerialization.tojson(outputSchemaForNode);
		return resultJson;
	}

	private String executeWorkflowLocallySynchronous(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		String vars = "";
		logInfo("executeWorkflowLocallySynchronous METHOD PROCESSING...");
		// Variables are always empty here, unlike executeWorkflowLocally, which passes the
		// "parameters" value. The Databricks context is built from the request's own credential
		// fields.
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
		DatabricksContextNew databricksContext = createDatabricksContext(parameters);
		logger.info("databricksContext : " + databricksContext.toString());
		ArrayList<String> output = SparkContextGateway.executeWorkflowLocallySynchronous(userName, configurationService,
				databricksContext, workflow, false, Integer.parseInt(nodeId));
		String result = HttpSerialization.tojson_arraylist_string(output);
		return result;
	}

	/**
	 * Copies the three Databricks connection fields from the request parameters. A key that is
	 * absent leaves its field null rather than failing.
	 */
	public static DatabricksContextNew createDatabricksContext(HashMap<String, String> parameters){
		DatabricksContextNew databricksContext = new DatabricksContextNew();
		databricksContext.userName = parameters.get("databricksUserName");
		databricksContext.password = parameters.get("databricksPassword");
		databricksContext.jdbcUrl = parameters.get("databricksJDBCUrl");
		logger.info("DatabricksContext : " + databricksContext.toString());
		return databricksContext;
	}

	private String executeWorkflowLocally(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String workflowJson = parameters.get("workflowJson");
		String nodeId = parameters.get("nodeId");
		// The "parameters" request value supplies the workflow variables here. debug is true only
		// for the exact lowercase string "true".
		String vars = parameters.get("parameters");
		String debugStr = parameters.get("debug");
		boolean debug = false;
		if (debugStr != null && debugStr.equals("true"))
			debug = true;
		logInfo("executeWorkflowLocally METHOD PROCESSING...");
		Workflow workflow = WorkflowSerializer.toFireWorkflowFromWorkflowUIJson(workflowJson, vars);
		boolean isStreaming = false;
		String hadoopConfDir = "";
		String homeDir = "";
		String sql_context = "";
		String app_vars = "";

		// Each unset value falls back to a fixed default before the gateway call: the post-back
		// URL, a job id of "1", and an empty Hive URL.
		String postbackurl = configurationService.app_postMessageURL;
		if (postbackurl == null)
			postbackurl = "aaa";

		String jobid = parameters.get("jobid");
		if (jobid == null)
			jobid = "1";

		String hiveurl = configurationService.hive_JDBC_DB_URL;
		if (hiveurl == null)
			hiveurl = "";
		SparkContextGateway.executeWorkflowLocally(isStreaming, userName, workflow, homeDir, hadoopConfDir, sql_context,
				app_vars, postbackurl, jobid, debug, hiveurl);
		// The empty result is returned once the gateway call comes back, so the client gets no
		// output from this function.
		String result = "";
		return result;
	}

	private String getSampleDataForPath(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");
		String delimiter = parameters.get("delimiter");
		String header = parameters.get("header");
		// parseBoolean is true only for "true" in any letter case. A missing or other header value
		// means false.
		boolean headerBoolean = Boolean.parseBoolean(header);
		String datasetType = parameters.get("datasetType");
		logInfo("getSampleDataForPath METHOD PROCESSING...");
		SampleData sampleData = SparkContextGateway.getSampleDataForPath(configurationService, path, delimiter,
				headerBoolean, datasetType, null, userName);
		String result = HttpSerialization.tojson(sampleData);
		return result;
	}

	private String schemaForPathJSON(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");
		String delimiter = parameters.get("delimiter");
		String header = parameters.get("header");
		boolean headerBoolean = Boolean.parseBoolean(header);
		String filterLinesContaining = parameters.get("filterLinesContaining");
		String datasetType = parameters.get("datasetType");
		String schemaJson = parameters.get("schema");
		// The client's current schema is deserialized and passed along, so getSchemaForPath can
		// take it into account alongside the freshly read path.
		FireSchema currentSchema = HttpSerialization.fromjson_fireschema(schemaJson);
		logInfo("schemaForPathJSON METHOD PROCESSING...");
		FireSchema fireSchema = FireSchemaUtil.getSchemaForPath(configurationService, path, delimiter,
				filterLinesContaining, headerBoolean, datasetType, currentSchema, userName);
		String result = HttpSerialization.tojson(fireSchema);
		return result;
	}

	private String getDatasetTypeOfPath(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		String path = parameters.get("path");
		logInfo("getDatasetTypeOfPath METHOD PROCESSING...");
		// The detected type is serialized as JSON directly, with no fallback when detection fails.
		DatasetType datasetType = GetDatasetType.getDatasetTypeOfPath(configurationService, path, userName);
		String result = HttpSerialization.tojson(datasetType);
		return result;
	}

	private String inferClusterConfig(String userName, ConfigurationService configurationService,
			HashMap<String, String> parameters) throws Exception {
		logInfo("inferClusterConfig METHOD PROCESSING...");
		InferClusterConfig.infer(configurationService);
		// The same configuration object passed to infer is serialized afterwards, so the response
		// reflects whatever infer set on it.
		String result = HttpSerialization.tojson(configurationService);
		return result;
	}
	
	
	public String processMultipartRequests(final HttpExchange httpExchange, Headers headers)
			throws Exception {
		// User, configuration and target path come from request headers, because the multipart
		// body holds only the file parts.
		String username = headers.getFirst("userName");
		String configuration = headers.getFirst("configurationService");
		final String path = headers.getFirst("path");
		// Convert json to configurationService
		ConfigurationService configurationService = HttpSerialization.fromjson_configurationservice(configuration);

		DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
		ServletFileUpload upload = new ServletFileUpload(diskFileItemFactory);
		// Commons FileUpload expects a servlet-style request, so this adapter feeds it the
		// exchange's body and content type. Parsed items may be buffered on disk by the
		// DiskFileItemFactory.
		List<FileItem> fileItems = upload.parseRequest(new RequestContext() {
			@Override
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			@Override
			public int getContentLength() {
				return 0;
			}

			@Override
			public String getContentType() {
				// Header lookup in com.sun.net.httpserver Headers ignores case, so "Content-type"
				// finds the Content-Type header.
				return httpExchange.getRequestHeaders().getFirst("Content-type");
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return httpExchange.getRequestBody();
			}
		});
		InputStream inputStream = null;
		// Every parsed item, form fields included, is uploaded to the same path in order. Each
		// stream is closed and the item's temporary storage released after its upload. An upload
		// failure propagates to handlePost.
		for (FileItem fileItem : fileItems) {
			inputStream = fileItem.getInputStream();
			FireServerUtilHdfs.hdfs_uploadFile(username, configurationService, path,inputStream);
			inputStream.close();
			fileItem.delete();
		}
		return "File generated successfully";
	}

}
