/*
 * Shared string keys, the multipart form content type and numeric sizes. NUM_ROWS_IN_SYNCHRONOUS
 * is the default for JobContext.numRowsForLocallySynchronous.
 */
package fire.constants;

public interface Constants {
	String PARTIAL_CONTENT = "partialContent";
	String FULL_CONTENT = "fullContent";
	String ACTION = "action";
	String PATH = "path";
	String MULTIPART_CONTENT_TYPE = "multipart/form-data";
	int MAX_BUFFER_SIZE = 25000;
	int NUM_ROWS_IN_SYNCHRONOUS = 100;
	int NUM_ROWS_CHARTS = 2000;
	int NUM_ROWS_SAMPLE_DATA = 20;
}
