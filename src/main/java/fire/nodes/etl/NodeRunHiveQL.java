/*
 * Runs a HiveQL string through the beeline command line by writing the full command into a
 * temporary shell script and running it as a separate process. getHiveCommand turns hql into one
 * escaped beeline call on the job's JDBC URL. It adds delegation-token authentication when
 * isKerberosEnabled finds Kerberos in the Hadoop configuration. execute writes and runs the script
 * with stderr merged into stdout, then reports the output and deletes the script. The node fails
 * on a nonzero exit, otherwise it passes the dataset on unchanged.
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

public class NodeRunHiveQL extends NodeETL implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(NodeRunHiveQL.class);

    public String hql = "";

    private static final long serialVersionUID = 1L;


    private static final String hiveCommand = "beeline -e ";

    public NodeRunHiveQL() {

    }

    public NodeRunHiveQL(int id, String nm) {
        super(id, nm);
    }

    public NodeRunHiveQL(int id, String nm, String sql) {
        super(id, nm);
        this.hql = sql;
    }


    @Override
    public boolean canRunSynchronous() {
        return false;
    }

    /**
     * Newlines become spaces so the query fits on one shell line, and a missing trailing semicolon
     * is added, so "select 1\nfrom t" gives "select 1 from t;". Backslashes are escaped first, so
     * the backslashes added for quotes, dollar signs and backticks are not doubled again.
     */
    public String getHiveCommand(JobContext jobContext) {
        String query = hql.replace("\n", " ");
        query = query.trim();
        if (!query.endsWith(";"))
            query += ";";
        // escape characters the shell interprets inside double quotes
        query = query.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
        String command = "";

        logger.info("JDBC_DB_URL : " + jobContext.JDBC_DB_URL);
        // a single quote cannot appear inside single quotes, so close, escape and reopen
        String url = String.valueOf(jobContext.JDBC_DB_URL).replace("'", "'\\''");
        // With the query show tables; the result is beeline -u '<url>' -e "show tables;", and
        // under Kerberos the -a delegationToken option comes before -u.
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
        isKerberosEnabled(null);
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

        String fullHiveCommand = getHiveCommand(jobContext);
        logger.info("Full HIVE Command : " + fullHiveCommand);


        jobContext.workflowctx().out(this, "Running Hive QL : " + fullHiveCommand);

        String scriptFile = writeHqlToTempFile(fullHiveCommand);

        try {

            logger.info("Executing script file {}", scriptFile);

            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(scriptFile);
            // Merging stderr into stdout lets the single reader below drain both, so beeline
            // cannot stall on a full error pipe.
            processBuilder.redirectErrorStream(true);
            p = processBuilder.start();
            BufferedReader stdInput = null;

            // The output of a process that has already exited can still be read.
            stdInput = new BufferedReader(new
                    InputStreamReader(p.getInputStream()));

            logger.info("Reading from standard input");

            StringBuilder stdInputBuffer = new StringBuilder();

            stdInputBuffer.append("Standard Output \n");
            while ((output = stdInput.readLine()) != null) {
                // Past 25000 buffered characters, further lines are dropped but still read, which
                // keeps the pipe drained until beeline closes it.
                if (stdInputBuffer.length() >= 25000) {
                    logger.info("## Input Buffer length is > {} ", 25000);
                    continue;
                }

                stdInputBuffer.append(output + "\n");

            }

            String str = stdInputBuffer.toString();

            logger.info("Sending results to the server");
            jobContext.workflowctx().out(this, str, 3);

        } catch (Exception e) {
            logger.info("Got Exception running : " + fullHiveCommand + "\n");
            logger.error(e.getMessage());
            jobContext.workflowctx().out(this, e.toString(), 3);
            // When the process never started there is no exit status to check, so the error is
            // rethrown; otherwise it is only reported and the exit status below decides.
            if (p == null) throw e;
        }
        new File(scriptFile).delete();

        // A nonzero exit aborts the workflow after output was reported. The output can end before
        // the process has exited, so wait.
        if (p.waitFor() != 0) {
            logger.info("Run Hive QL Using Beeline failed : exit value : " + p.exitValue());

            throw new Exception("Run Hive QL Using Beeline failed");
        }

        logger.info("Run Hive QL Using Beeline completed successfully");
        this.passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
    }

    /**
     * Writes a /bin/sh script holding just the command into a new "hql-*.sh" file under
     * /tmp/fire/scripts and makes it executable for all users, so the returned path can be run
     * directly.
     */
    private static String writeHqlToTempFile(String fullHiveCommand) throws Exception {

        String script = "#!/bin/sh\n\n";
        script += fullHiveCommand + "\n\n";

        WriteFile.createScriptDirs();

        File file = WriteFile.writeToNewFileInDir("/tmp/fire/scripts", "hql-", ".sh", script);
        String scriptPath = file.getAbsolutePath();

        // waitFor blocks until chmod finishes, so the script is executable before anything starts
        // it.
        Runtime.getRuntime().exec("chmod a+x " + scriptPath).waitFor();

        return scriptPath;
    }


}
