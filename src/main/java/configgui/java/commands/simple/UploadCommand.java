/*
 * Uploads a local folder over SFTP to each host in the given list at the same time. When no folder
 * argument is given, it lists the directories under the configured source path instead.
 * executeCommand resolves the local folder and the remote parent path, then starts one thread per
 * entry. Each thread connects, walks or creates the remote parent path, and hands the folder to
 * the recursive sendFiles. The threads share the progress counters and use the list object as
 * their lock, and the calling thread waits on that lock until the counters cover every entry
 * before it unlocks the terminal.
 */
package configgui.java.commands.simple;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.model.configuration.BananaInformation;

import java.io.File;
import java.io.FilenameFilter;

import javafx.collections.ObservableList;

public class UploadCommand extends Command
{

	/*
	 * Variable definitions
	 */
	private ObservableList<BananaInformation> bananas;
	/**
	 * Folder to upload, relative to the configured source path and split on slashes; null switches
	 * executeCommand to listing the available directories instead.
	 */
	private String relativePath;
		
	// The first index counts finished uploads, the second failed ones
	int[] progress = new int[2];

	/*
	 * Constructors
	 */
	public UploadCommand(ObservableList<BananaInformation> bananas, String opt) 
	{
		this.bananas = bananas;
		this.relativePath = opt;
	}

	/*
	 * Method definitions
	 */
	@Override
	protected void executeCommand()
	{
		if (relativePath == null)
		{
			File f = new File(Rcc.configuration.getSourcePath());

			if (f == null || !f.exists() || !f.isDirectory())
			{
				Rcc.out.terminalPrintln("Source path not set properly", 1);
				success = false;
			}
			else
			{
				// Only subdirectories of the source path are offered, since only a directory
				// passes the upload check further down.
				String[] directories = f.list( new FilenameFilter() {
					@Override
					public boolean accept( File current, String name )
					{
						return new File( current, name ).isDirectory();
					}
				});

				Rcc.out.terminalPrintln("Please specify a directory to upload", 1);
				int i = 0;
				for (String item : directories)
				{
					i++;
					// Every entry but the last gets a branching prefix and the last gets a closing
					// one, so the list prints as a tree.
					if (i < directories.length)
						Rcc.out.terminalPrintln("  ╠═ " + item, 1);
					else
						Rcc.out.terminalPrintln("  ╚═ " + item, 1);
				}
			}
		}
		else
		{
			if (Rcc.configuration.getDestinationPath() == null || Rcc.configuration.getDestinationPath().isEmpty() )
				Rcc.out.terminalPrintln("Destination path not set", 1);
			else 
			{
				File toBeSent = null;
				String folderPath = "";
				// Resolve the folder to upload
				{
					// For "a/b/c" the loop builds folderPath "/a/b" and foldername is "c";
					// sendFiles creates the folder itself remotely, so only folderPath is appended
					// to the destination.
					String[] pathSegments = relativePath.split("/");

					for (int i = 0; i < pathSegments.length - 1; i++)
					{
						folderPath = folderPath + "/" + pathSegments[i];
					}
					String foldername = pathSegments[pathSegments.length - 1];

					if (Rcc.configuration.getSourcePath() != null)
					{
						String fullpath = Rcc.configuration.getSourcePath() + folderPath + "/" + foldername;
						fullpath = fullpath.replaceAll("//", "/");
						// Two passes are needed because one pass only turns a triple slash into a
						// double one: "x///y" becomes "x//y", and the second pass gives "x/y".
						fullpath = fullpath.replaceAll("//", "/");
						toBeSent = new File(fullpath);
					}
				}
				
				if (toBeSent == null || !toBeSent.exists() || !toBeSent.isDirectory())
				{
					Rcc.out.terminalPrintln("No such file or folder", 1);
					success = false;
				}
				else
				{
					// toBeSent is assigned twice, so it is copied into a local that is never
					// reassigned and the anonymous uploader threads can capture it.
					File relative = toBeSent;
					
					String sourcePath = toBeSent.getAbsolutePath();
					String destPath = (Rcc.configuration.getDestinationPath() + folderPath).replaceAll("//", "/");
					
					Rcc.out.terminalPrintln("Starting upload...\n" +
							"\tFrom: \"" + sourcePath + "\"\n" +
							"\t  To: \"" + destPath + "\"\n ", 1);
					
					Rcc.out.activateProgressBar();
					Rcc.out.statusSetText("Upload started");
					// The counters are reset so a command run again starts from zero; the wait
					// loop below reads both of them.
					progress[0] = progress[1] = 0;
					Rcc.out.updateProgressBar(progress[0], bananas.size());

					Rcc.out.lockTerminal();
					// Each thread bumps the finished counter on success or the failed counter when
					// it catches an exception, and the wait loop waits on the sum of the two.
					for (BananaInformation b: bananas )
					{
						new Thread( new Runnable() {
							@Override
							public void run() 
							{
								// Prepare
								String host = banana.getIP();
								Thread.currentThread().setName("SFTP Uploader: " + host);
								Rcc.out.setState(banana, BananaInformation.state_busy);
								Rcc.out.terminalPrintln("Upload to " + host + " started.", 1);

								JSch ssh = new JSch();
								Session session = null;
								ChannelSftp sftp = null;

								try 
								{
									int totalProgress = bananas.size();
									Rcc.out.bananaOutPrintln(banana, "Upload started");

									// Establish connection
									session = ssh.getSession( Rcc.configuration.getRemoteUser(), host);
									session.setPassword(Rcc.configuration.getRemotePassword() );
									session.setConfig("StrictHostKeyChecking", "no");
									session.connect();

									// Establish channel
									Channel channel = session.openChannel("sftp");
									channel.connect();
									sftp = (ChannelSftp) channel;

									// The first segment gets a leading slash so the walk starts at
									// the remote root: "/home/pi" splits into "", "home", "pi",
									// and the empty first part becomes "/"; a relative "data/x"
									// becomes "/data" then "x". The length check skips empty
									// segments from doubled slashes.
									boolean start = true;
									// Create directories if necessary
									for (String folder : destPath.split("/"))
									{
										if (start)
										{
											folder = "/" + folder;
											start = false;
										}
										if (0 < folder.length()) {
											try 
											{
												sftp.cd( folder );
											} 
											catch (SftpException e)
											{
												// A failed cd is taken to mean the directory is
												// missing, so it is created and entered; if mkdir
												// fails as well, the exception ends this host's
												// upload in the catch below.
												sftp.mkdir(folder);
												sftp.cd(folder);
											}
										}
									}

									// Send files
									sendFiles(sftp, relative, banana);

									// Cleanup
									sftp.exit();
									session.disconnect();

									// Print finished
									synchronized(bananas)
									{
										progress[0] = progress[0] + 1;
										
										Rcc.out.updateProgressBar(progress[0], totalProgress);
										
										Rcc.out.terminalPrintln("Upload to " + host + " finished.", 1);
										Rcc.out.bananaOutPrintln(banana, "Upload finished");
										bananas.notifyAll();
									}
								}
								catch (final Exception e)
								{
									// Cleanup
									if (sftp != null && sftp.isConnected())
										sftp.exit();
									if (session != null && session.isConnected())
										session.disconnect();

									Rcc.out.addException(e);

									// print fail
									synchronized(bananas)
									{
										progress[1] = progress[1] + 1;

										Rcc.out.terminalPrintln("Upload to " + host + " failed.", 1);
										Rcc.out.bananaOutPrintln(banana, "Upload failed");
										bananas.notifyAll();
									}
								}
								Rcc.out.setState(banana, BananaInformation.state_idle);
							}

							// Initialize banana
							private BananaInformation banana = b;
						}).start();
					}


					// Wait for threads
					int totalProgress = bananas.size();
					// The count is checked under the same lock the uploaders notify with, so no
					// notification is lost between the check and the wait.
					synchronized(bananas) 
					{
						// With an empty list the sum is already 0 and no wait happens; an
						// interrupted wait is logged and the loop waits again.
						while (progress[0] + progress[1] < totalProgress) 
						{
							try 
							{
								bananas.wait();
							} 
							catch (Exception e) 
							{
								Rcc.out.addException(e);
							}
						}
					}
					Rcc.out.statusSetText("Upload finished");
					Rcc.out.terminalPrintln("Upload finished.", 1);
					Rcc.out.unlockTerminal();
				}
			}
		}
	}

	/**
	 * Checks only that the list and the shared output and configuration exist; an empty list still
	 * passes.
	 */
	@Override
	public boolean validate()
	{
		if (this.bananas == null || 
			Rcc.out == null ||
			Rcc.configuration == null)
			return false;

		return true;
	}
	
	/*
	 * Recursively uploads a file or directory into the current remote directory
	 */
	private void sendFiles(ChannelSftp sftp, File file, BananaInformation banana ) throws SftpException 
	{
		// A directory is mirrored by creating it if absent, entering it, sending each child and
		// stepping back out; the cd to ".." keeps later siblings in the parent and leaves the
		// remote working directory where it started.
		if (file != null && file.isDirectory())
		{
			if ( !remoteDirectoryExists( sftp, file ) ) 
			{
				Rcc.out.bananaOutPrintln(banana, "Creating remote directory " + file.getName() );
				sftp.mkdir(file.getName());
			}
			sftp.cd(file.getName());
			for ( File f: file.listFiles() )
				sendFiles(sftp, f, banana);

			sftp.cd( ".." );
		} 
		else 
		{
			// Any remote entry with the same name is removed first, then the file is put under its
			// own name in the current remote directory.
			if (remoteDirectoryExists( sftp, file ) )
				sftp.rm( file.getName() );

			// copy file into folder
			Rcc.out.bananaOutPrintln(banana, "  Uploading file " + file.getName() );
			sftp.put( file.getAbsolutePath(), file.getName() );
		}
	}

	/**
	 * checks if directory on remote host exists (true) or not (false) 
	 */
	private boolean remoteDirectoryExists(ChannelSftp sftp, File file) 
	{
		try {
			// lstat resolves the name against the current remote directory and succeeds for any
			// entry with that name, whether file or directory.
			sftp.lstat( file.getName() );
		} catch ( SftpException e ) {
			// A missing entry is the expected negative; other errors are logged and are also read
			// as absent.
			if ( e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE ) return false;
			Rcc.out.addException(e);       // any other error is reported
			return false;
		}
		return true;
	}
}
