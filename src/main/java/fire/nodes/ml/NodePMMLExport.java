/*
 * Writes the node's model to a local file as a PMML document when that model is a Spark
 * PipelineModel, building it against the incoming frame's schema. The frame is then forwarded
 * unchanged. Any other model type writes nothing. A write failure is logged and rethrown, which
 * stops the node before the frame is passed on.
 */
package fire.nodes.ml;

import fire.context.JobContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import jakarta.xml.bind.JAXBException;

import org.apache.spark.ml.PipelineModel;
import org.apache.spark.sql.types.StructType;
import org.dmg.pmml.PMML;
import org.jpmml.model.metro.MetroJAXBUtil;
import org.jpmml.sparkml.PMMLBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports Spark ML pipeline models to PMML documents.
 */
public class NodePMMLExport extends NodeEstimator implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(NodePMMLExport.class);
    private static final long serialVersionUID = 1L;
    public String path;
    public boolean overwrite = false;

    public NodePMMLExport() {
    }

    public NodePMMLExport(int nodeId, String nodeName) {
        super(nodeId, nodeName);
    }
    @Override
    public void execute(JobContext jobContext) throws Exception
	{
        // The PMML builder uses the schema, not the data, to map input fields onto the pipeline's
        // stages.
        StructType structType = dataFrame.schema();

        if(mlmodel.model instanceof PipelineModel){
            PipelineModel pipelineModel = (PipelineModel)mlmodel.model;
            PMML pmml = new PMMLBuilder(structType, pipelineModel).build();

            // An existing file is replaced only when overwrite is set.
            if (!overwrite && new File(path).exists()) {
                throw new IOException(path + " already exists and overwrite is not set");
            }
            // try-with-resources closes the stream even when marshalling fails; the error fails
            // the node.
            try (OutputStream os = new FileOutputStream(new File(path))){
                MetroJAXBUtil.marshalPMML(pmml, os);
            } catch (FileNotFoundException ex) {
                // Each catch logs with the stack trace and rethrows the same exception, so callers
                // see its original type.
                logger.error(ex.getMessage(), ex);
                throw ex;
            } catch (IOException ex) {
                logger.error(ex.getMessage(), ex);
                throw ex;
            } catch (JAXBException ex) {
                logger.error(ex.getMessage(), ex);
                throw ex;
            }
        }

        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}
}
