/*
 * Uploads a local file or directory tree to an SFTP server, then passes the node's incoming
 * DataFrame unchanged to the next nodes. execute opens a JSch session using a key file and a
 * password, opens an sftp channel and hands it to lsFolderCopy. lsFolderCopy recurses through the
 * local tree and changes the remote directory before each upload or mkdir. The finally block
 * disconnects the channel and the session whether or not the copy succeeds.
 */
package fire.nodes.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import fire.context.JobContext;
import fire.workflowengine.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeSftp extends Node 
{

	private static final Logger logger = LoggerFactory.getLogger(NodeSftp.class);
	private static final long serialVersionUID = 1L;
	
	public String sftpHost;
	public int sftPort;
	public String sftpUser;
	public String sftpPass;
	/**
	 * Local path of the file or directory to upload.
	 */
	public String sftpUserDir;
    /**
     * Remote directory that receives the uploaded entry.
     */
    public String sftpDirectory;
    /**
     * Path of the private key file handed to JSch.addIdentity.
     */
    public String pemKey;

	public NodeSftp() {
		super();
	}
    public NodeSftp(int id, String nodeName, String sftpHost, int sftPort, String sftpUser, String sftpPass, String sftpUserDir, String sftpDirectory, String pemKey) 
    {
        super(id, nodeName);
        this.sftpHost=sftpHost;
        this.sftPort=sftPort;
        this.sftpUser=sftpUser;
        this.sftpPass=sftpPass;
        this.sftpUserDir=sftpUserDir;
        this.sftpDirectory=sftpDirectory;
        this.pemKey=pemKey;
    }

    @Override
	public void execute(JobContext jobContext) throws Exception {
		
        JSch jsch = null;
        Session session = null;
        Channel channel = null;
		ChannelSftp channelSftp = null;
		logger.info("connecting..." + sftpHost);

        try 
        {
            jsch = new JSch();
            jsch.addIdentity(pemKey); 
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            // StrictHostKeyChecking is set to yes below, so if this file is absent no host key is
            // known and connect() fails with a JSchException.
            if (knownHosts.isFile())
            {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            session = jsch.getSession(sftpUser, sftpHost, sftPort);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setPassword(sftpPass);
            session.connect();
            channel = session.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            logger.info("Connected.......");
            logger.info("sftp channel opened and connected.");
            
            lsFolderCopy(channelSftp, sftpUserDir, sftpDirectory);
            System.out.println();
        } 
        catch (JSchException e) 
        {
            // Only JSch errors are logged here before being rethrown; SftpException and
            // IOException from the copy propagate without logging, and the finally block still
            // runs in every case.
            logger.error(e.getMessage());
            throw e;
        }
        finally
        {
            logger.info("disconnecting...");
            if (channelSftp != null)
            {
                channelSftp.disconnect();
            }
            if (session != null)
            {
                session.disconnect();
            }
        }
        // Reached only when the connection and the upload finished without an exception.
        passDataFrameToNextNodesAndExecute(jobContext, dataFrame);
	}

	// Recursively uploads a local file or directory (skipping hidden entries) into destPath on the server
	public void lsFolderCopy(ChannelSftp channelSftp, String sourcePath, String destPath) throws SftpException, IOException 
	{
        // A path that is neither an existing file nor a listable directory falls into the else
        // branch, where listFiles returns null and the call returns.
        File requestedFile = new File(sourcePath);
        if(requestedFile.isFile())
        {
        	// cd runs before the hidden-name check, and OVERWRITE replaces any remote file with
        	// the same name.
        	channelSftp.cd(destPath);
        	if (!requestedFile.getName().startsWith("."))
        	{
                try (FileInputStream in = new FileInputStream(requestedFile))
                {
                    channelSftp.put(in, requestedFile.getName(), ChannelSftp.OVERWRITE);
                }
        	}
        }
        else
        {
			File[] files = requestedFile.listFiles();
			// Empty or hidden directories are not created on the server, and their contents are
			// not visited.
			if (files == null || files.length <= 0 || requestedFile.getName().startsWith(".")) 
			{
				return;
			}
			channelSftp.cd(destPath);
			
			SftpATTRS targetLocation = null;
			// Any stat failure, including a directory that does not exist, is logged and treated
			// as absent.
			try 
			{
				targetLocation = channelSftp.stat(destPath + "/" + requestedFile.getName());
			} 
			catch (Exception e) 
			{
                logger.error(e.getMessage());
            }
			
			if (targetLocation != null) 
			{
                logger.info("Directory exists IsDir");
            } 
			else 
			{
				// mkdir takes a relative name, which resolves against destPath because of the cd
				// above.
				channelSftp.mkdir(requestedFile.getName());
				logger.info("Creating dir " + requestedFile.getName());
			}
			
			// Each child call cds to its own destination first, so the working directory left by
			// an earlier child does not matter; for example, sourcePath /data/in holding a.csv
			// with destPath /up creates /up/in and uploads /up/in/a.csv.
			for (int i = 0; i < files.length; ++i) 
			{
				lsFolderCopy(channelSftp, files[i].getAbsolutePath(), destPath+"/"+requestedFile.getName());
				logger.info("\n\n Procession Directory \t" + destPath + "/" + requestedFile.getName());
			}
		}
	}
}
