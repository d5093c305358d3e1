/*
 * Runs one or more operating system commands, separated by semicolons, one after another as
 * separate processes, then passes the incoming dataset unchanged to the next nodes. Each command's
 * standard output and standard error are collected and written to the workflow output together. A
 * non-zero exit value or an IOException stops the node with an exception, so later commands do not
 * run. canRunSynchronous reports true.
 */
package fire.nodes.etl;

import fire.context.JobContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeShellCommand extends NodeETL implements Serializable {

  	private static final Logger logger = LoggerFactory.getLogger(NodeShellCommand.class);

	private static final long serialVersionUID = 1L;

    
  	public String shellCommand;

  	public NodeShellCommand() {
      
    }

    public NodeShellCommand(int id, String name) {
        super(id,name);
    }
    
    public NodeShellCommand(int id, String name, String shellCommand) {
        super(id,name);
        this.shellCommand = shellCommand;
    }
    
    @Override
    public boolean canRunSynchronous() {    	
    	return true;    	
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {
    
    	// A blank or missing command is not an error; the data simply flows on.
    	if (shellCommand == null || shellCommand.trim().length() == 0) {
    		this.passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
        	return;
    	} 
      
      	shellCommand = shellCommand.trim();
      
      	// Splitting is plain text, so "ls ; echo hi" becomes "ls " and " echo hi". Empty pieces,
      	// such as the middle one in "a;;b", are skipped by processCommand.
      	String[] commands = shellCommand.split(";");
      
      	for (int i = 0; i < commands.length ; i++) {
      		processCommand(jobContext, commands[i]);
      	}
      	
      	this.passDataFrameToNextNodesAndExecute(jobContext, this.dataFrame);
    }
    
    private void processCommand(JobContext jobContext, String command) throws Exception {
      
      if (command == null || command.trim().length() == 0) {
      	return;
      }
      
      jobContext.workflowctx().out(this, "Running Command : " + command);
      
      String output = "";
      
		try {
			Process p = null;
			
			// On Windows the text goes to cmd.exe /c, so shell syntax works. Elsewhere
			// Runtime.exec splits it on whitespace and starts the program directly without a
			// shell, so pipes, redirects and quotes are not interpreted.
			if (System.getProperty("os.name").startsWith("Windows")) {
				String[] cmd = new String[] { "cmd.exe", "/c", command };
				p = Runtime.getRuntime().exec(cmd);
			} else {
        p = Runtime.getRuntime().exec(command);	
      }

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			
			StringBuffer stdInputBuffer = new StringBuffer();		

			stdInputBuffer.append("Standard Output of the command : " + command + "\n");

			// stdout is read on its own thread while stderr is read below, so neither pipe fills and blocks the command
			Thread stdInputReader = new Thread(() -> stdInput.lines().forEach(line -> stdInputBuffer.append(line + "\n")));
			stdInputReader.start();
			
			StringBuffer stdErrorBuffer = new StringBuffer();
			
			stdErrorBuffer.append("\nStandard Error Output of the command : " + command + "\n");
			
			// Any line on standard error marks the run FAILED here, but that status only goes to
			// the console. Success or failure of the node is decided by the exit value below.
			String checkStatus = "SUCCESS";
			
			while ((output = stdError.readLine()) != null) {
				stdErrorBuffer.append(output + "\n");
				checkStatus = "FAILED";
			}

			// Both streams are fully read before waitFor, so the combined text is complete when it
			// is written out.
			stdInputReader.join();
			int exitValue = p.waitFor();
			
			System.out.println("============> " + checkStatus);
			
			String str = stdInputBuffer.toString() + stdErrorBuffer.toString();			
			jobContext.workflowctx().out(this, str, 3);
			// This Exception is not an IOException, so it skips the catch below and leaves without
			// the extra logging.
			if (exitValue != 0) {
				throw new Exception("Command failed with exit value " + exitValue + " : " + command);
			}

		} catch (IOException e) {
			
			logger.info("Got Exception running : " + command + "\n");			
			logger.error(e.getMessage());
			
			jobContext.workflowctx().out(this, e.toString(), 3);
			throw e;
		}
    }
}
