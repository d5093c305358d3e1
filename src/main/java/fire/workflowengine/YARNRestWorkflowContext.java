/*
 * Reports a workflow job's messages to a web server by HTTP POST and picks up stop requests from
 * the reply. The constructor sets the post-back URL, job id and Hive JDBC URL, and sendMessage
 * posts the job id and message as form parameters. Any reply containing "stop" is kept in the
 * inherited messageFromUI field.
 */
package fire.workflowengine;

import fire.util.http.HTTPutil;

import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YARNRestWorkflowContext extends JsonWorkflowContext
{
	private static final Logger logger = LoggerFactory.getLogger(YARNRestWorkflowContext.class);

	private static final long serialVersionUID = 1L;
	
	public String allaRaServerPostBackURL = "https://fire-ui.example:8443/messageFromSparkJob";
	public String fireWorkflowJobID = "1";
	public String hiveURL = "jdbc:hive2://localhost:10000";

	public YARNRestWorkflowContext()
	{

	}

	public YARNRestWorkflowContext(String webserverURL, String jobId, String hiveURL)
	{
		this.allaRaServerPostBackURL = webserverURL;
		this.fireWorkflowJobID = jobId;
		
		this.hiveURL = hiveURL;
	}

	@Override
	public String sendMessage(String message)
	{
		try
		{
			logger.info("Sending message to : " + allaRaServerPostBackURL + " : job id : " + this.fireWorkflowJobID);

			String parameters = "";

			parameters += "jobId=" + fireWorkflowJobID;
			// The message is URL-encoded as UTF-8 so that an "&" or "=" inside it cannot split the
			// form parameters. The job id is sent as it is.
			parameters += "&message=" + URLEncoder.encode(message, "UTF-8");

			
			String result = HTTPutil.sendPost(allaRaServerPostBackURL,parameters);
			
			logger.info("Result received from Fire UI: "+result);
			
			// Other replies leave messageFromUI unchanged.
			if(result.contains("stop"))
			{
				this.messageFromUI = result;
			}
					
			return result;
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
		}
		// Reached only after an exception has been logged. The caller then gets "success" instead
		// of a server reply.
		return "success";
	}



	public static void main(String[] args)
	{

		YARNRestWorkflowContext context = new YARNRestWorkflowContext();
		context.sendMessage("testMessage");
	}
}
