/*
 * Runs a HiveQL string through the beeline command line by escaping it into one beeline command,
 * writing that into a temporary shell script and running it as a separate process. stdout and
 * stderr are read separately: stdout on a helper thread and stderr on the calling thread. Both are
 * then combined into a single report to the workflow context. The script is deleted afterwards.
 * The node fails on a nonzero exit code, otherwise it passes its input dataset on unchanged.
 */
package fire.nodes.etl;

import fire.context.JobContext;
import fire.util.io.WriteFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRunHiveQLUsingBeeline extends NodeETL implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeRunHiveQLUsingBeeline.class);

    public String hql = "";

    private static final long serialVersionUID = 1L;


    private static final String hiveCommand = "beeline -e ";

    public NodeRunHiveQLUsingBeeline() {

    }

    public NodeRunHiveQLUsingBeeline(int id, String nm) {
        super(id, nm);
    }

    public NodeRunHiveQLUsingBeeline(int id, String nm, String sql) {
        super(id, nm);
        this.hql = sql;
    }


    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    public String getHiveCommand(JobContext jobContext) {
        String query = hql.replace("\n", " ");
        query = query.trim();
        if (!query.endsWith(";"))
            query += ";";
        // escape characters the shell interprets inside double quotes
        query = query.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
        String command = "";
        // With no context, String.valueOf turns the missing URL into the text "null", and
        // isKerberosEnabled returns true, so a command with the delegation-token option is still
        // built.
        String dbUrl = jobContext == null ? null : jobContext.JDBC_DB_URL;
        logger.info("JDBC_DB_URL : " + dbUrl);
        // a single quote cannot appear inside single quotes, so close, escape and reopen
        String url = String.valueOf(dbUrl).replace("'", "'\\''");
        if (isKerberosEnabled(jobContext))
            command = "beeline -a delegationToken -u '" + url + "' -e   \"" + query + "\"";
        else
            command = "beeline -u '" + url + "' -e   \"" + query + "\"";

        return command;
    }

    public static void main(String[] args) {
        NodeRunHiveQLUsingBeeline nodeRunHiveQLUsingBeeline = new NodeRunHiveQLUsingBeeline();
        nodeRunHiveQLUsingBeeline.hql = "show table;";
        nodeRunHiveQLUsingBeeline.getHiveCommand(null);
        NodeRunHiveQLUsingBeeline.isKerberosEnabled(null);
    }

    /**
     * Returns true for a null context. Otherwise it returns true only when
     * hadoop.security.authentication contains "kerberos" in any letter case, and false when that
     * setting or the configuration is missing.
     */
    public static boolean isKerberosEnabled(JobContext jobContext) {
        if (jobContext == null) return true;


        Configuration hadoopConfiguration = jobContext.session().sparkContext().hadoopConfiguration();
        if (hadoopConfiguration != null) {
            String hadoopAuth = hadoopConfiguration.get("hadoop.security.authentication");

            if (hadoopAuth != null) {
                hadoopAuth = hadoopAuth.toLowerCase();
                if (hadoopAuth.contains("kerberos")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void execute(JobContext jobContext) throws Exception {

        String output = "";
        Process p = null;

        String fullHiveCommand = this.getHiveCommand(jobContext);
        logger.info("Full HIVE Command : " + fullHiveCommand);

        jobContext.workflowctx().out(this, "Running Hive QL : " + fullHiveCommand);

        String scriptFile = writeHqlToTempFile(fullHiveCommand);

        try {


            logger.info("Executing script file" + scriptFile);


            p = Runtime.getRuntime().exec(scriptFile);

            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(p.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(p.getErrorStream()));


            // StringBuffer is synchronized, which matters because the reader thread appends to it
            // while this thread later reads it to build the report.
            StringBuffer stdInputBuffer = new StringBuffer();

            stdInputBuffer.append("Standard Output of the command : " + fullHiveCommand + "\n");
            // stdout is read on its own thread while stderr is read here, so neither pipe fills and
            // blocks beeline; the loop ends once the process has exited.
            while (p.isAlive()) {
                // Each stdout line is kept until the buffer passes 15000 characters; later lines
                // are only logged, but they are still consumed, so beeline never blocks on a full
                // output pipe.
                Thread stdInputReader = new Thread(() -> stdInput.lines().forEach(line -> {
                    if (stdInputBuffer.length() > 15000)
                        logger.info("## Input Buffer length is > 15000:\n");
                    else
                        stdInputBuffer.append(line + "\n");
                }));
                stdInputReader.start();

                StringBuffer stdErrorBuffer = new StringBuffer();
                stdErrorBuffer.append("\nStandard Error Output of the command : " + fullHiveCommand + "\n");
                // Reads stderr until the process closes it, normally on exit. Lines past 15000
                // buffered characters are dropped but still drained.
                while ((output = stdError.readLine()) != null) {

                    if (stdErrorBuffer.length() > 15000) {
                        logger.info("#### Error Buffer length is > 15000: #### \n");
                        continue;
                    }

                    stdErrorBuffer.append(output + "\n");
                }
                // Joining the reader first puts all stdout into stdInputBuffer before the report
                // is built. waitFor then makes isAlive false, so the loop normally runs once.
                stdInputReader.join();
                p.waitFor();

                String str = stdInputBuffer.toString() + stdErrorBuffer.toString();
                jobContext.workflowctx().out(this, str, 3);
            }

        } catch (Exception e) {
            logger.info("Got Exception running : " + fullHiveCommand + "\n");
            logger.error(e.getMessage());
            jobContext.workflowctx().out(this, e.toString(), 3);
            // When the process never started there is no exit status to check, so the error is
            // rethrown; otherwise it is only reported and the exit code below decides.
            if (p == null) throw e;
        }
        new File(scriptFile).delete();

        // A nonzero exit code fails the node.
        if (p.exitValue() != 0) {
            logger.info("Run Hive QL Using Beeline failed : exit value : " + p.exitValue());

            throw new Exception("Run Hive QL Using Beeline failed");
        }

        this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    /**
     * Writes a /bin/sh script holding just the command into a new "hql-*.sh" file under
     * /tmp/fire/scripts. It waits for chmod to make the file executable for all users, so exec can
     * run the returned path directly.
     */
    private static String writeHqlToTempFile(String fullHiveCommand) throws Exception {

        String script = "#!/bin/sh\n\n";
        script += fullHiveCommand + "\n\n";

        WriteFile.createScriptDirs();

        File file = WriteFile.writeToNewFileInDir("/tmp/fire/scripts", "hql-", ".sh", script);
        String scriptPath = file.getAbsolutePath();

        Runtime.getRuntime().exec("chmod a+x " + scriptPath).waitFor();

        return scriptPath;
    }


}
