/*
 * Adapts a given SparkSession and WorkflowContext to JobContext. The Java, SQL and streaming
 * contexts are all derived from session(), which falls back to the superclass's session when none
 * was given. The Scala interpreter and its output buffer come from a shared static helper.
 */
package fire.context;

import fire.util.CreateSparkContextAndIMainScala211;
import fire.workflowengine.WorkflowContext;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.api.java.JavaStreamingContext;

import scala.tools.nsc.interpreter.IMain;

/**
 * A job context on a given session and workflow context.
 */
public class JobContextImpl extends JobContext {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized copy has a null session and session() then uses the
	 * superclass's.
	 */
	private transient SparkSession spark;
	private transient JavaStreamingContext streamingContext;
	private WorkflowContext workflowContext;

	public JobContextImpl(SparkSession spark, WorkflowContext workflowContext) {
		this.spark = spark;
		this.workflowContext = workflowContext;
	}

	@Override
	public SparkSession session() {
		return spark != null ? spark : super.session();
	}

	@Override
	public JavaSparkContext sc() {
		return JavaSparkContext.fromSparkContext(session().sparkContext());
	}

	@Override
	public SQLContext sqlctx() {
		return session().sqlContext();
	}

	@Override
	public synchronized JavaStreamingContext streamingctx() {
		if (streamingContext == null) {
			streamingContext = new JavaStreamingContext(sc(), Durations.seconds(1));
		}
		return streamingContext;
	}

	@Override
	public WorkflowContext workflowctx() {
		return workflowContext;
	}

	@Override
	public IMain imain() {
		return CreateSparkContextAndIMainScala211.imain();
	}

	@Override
	public ByteArrayOutputStream sparkimainoutputstream() {
		return CreateSparkContextAndIMainScala211.outputStream();
	}

	@Override
	public synchronized void stopStreamingCtx() {
		if (streamingContext != null) {
			// false leaves the underlying SparkContext running, so sc() and the session stay
			// usable.
			streamingContext.stop(false);
			streamingContext = null;
		}
	}

	@Override
	public File getLocalTmpDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "fire");
		dir.mkdirs();
		return dir;
	}
}
