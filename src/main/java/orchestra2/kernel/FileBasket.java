package orchestra2.kernel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class FileBasket {
	static String workingDirectory = ""; // carries the working directory; files are read from here;
													 // and all output is put here.
	
	static boolean redirect   = false;
	static String redirectFrom = "www.files.example/orchestra";
	static String redirectTo   = "../../bin/";

	static VirtualPreferences virtualPreferences;
	static boolean preferencesuptodate = false;
	static {
		// Preferences load once at class initialisation. The defaults above remain only where that
		// read fails.
		virtualPreferences = new VirtualPreferences();
		getPreferences();
	}
		
	public static void getPreferences() {
		if (preferencesuptodate) {
			return;
		}
		try {
			redirect     = virtualPreferences.getRedirect();
			redirectFrom = virtualPreferences.getRedirectFrom();
			redirectTo   = virtualPreferences.getRedirectTo();
			if (redirect)
				IO.println("Redirecting files ==" + redirect + " from: " + redirectFrom + " to: " + redirectTo);
		} catch (Exception e) {
			IO.showMessage(e);
		}
		// This is set even after an exception, so a failed read is never retried.
		preferencesuptodate = true;
	}

	public static void setWorkingDirectory(String path) {
		workingDirectory = path;
		try {
			virtualPreferences.putWorkingDirectory(workingDirectory);
			setCurrentDirectory(workingDirectory);
		} catch (Exception e) {
			IO.println("Not allowed to access user preferences");
		}
	}

	

    /**
     * Parameter directory can be an existing directory,
     * or not. If not, the directory (and missing parent paths) will be created.
     *
     * @param directory String giving the directory path
     * @return boolean indicating whether the current directory was successfully set.
     */
    public static boolean setCurrentDirectory(final String directory) {
        boolean result = false;  // Boolean indicating whether directory was set
        File    directoryFile;
        File    directoryFileA;
        
        directoryFile = new File(directory);
        
        directoryFileA = directoryFile.getAbsoluteFile();
        if (directoryFileA.exists() || directoryFileA.mkdirs()) {
        	IO.showMessage("Setting working directory " + directoryFileA.getAbsolutePath());
            // System.setProperty returns the previous value, so the result is true only when
            // user.dir already held one.
            result = (null != System.setProperty("user.dir", directoryFileA.getAbsolutePath()));
        }
        return result;
    }

	public static String getWorkingDirectory() {
		return workingDirectory;
	}

	/** Obtain the parent of the working directory; helpful for dialogues;  */
	public static String getWorkingDirectoryParent() {
		// Both separators count. A result of 0 or -1 returns the directory itself: "/data" stays
		// "/data", and "C:\w\run" gives "C:\w".
		int lastslash = Math.max(workingDirectory.lastIndexOf('/'), workingDirectory.lastIndexOf('\\'));
		if (lastslash <= 0)
			return workingDirectory;
		return workingDirectory.substring(0, lastslash);
	}
		
	/** returns full filename of a text file. If full filename is given,
		well ... fine, else with workingDirectory prepended.
	*/
	public synchronized static String getFullFileName(final String filename) {
		String fullFilename;
		// Relative names get the working directory: "a.txt" with /w becomes /w/a.txt, and
		// "sub/a.txt" /w/sub/a.txt; an absolute name is used unchanged.
		if (!new File(filename).isAbsolute()) {
			if (workingDirectory.equals(""))
				fullFilename = filename;
			else
				fullFilename = workingDirectory + File.separator + filename;
		} else {
			fullFilename = filename;
		}
		return fullFilename;
	}
    
	/** returns boolean wheter this textfile exists. */
	public synchronized static boolean fileExists(final FileBasket fb,final String filename) {
		try {
			// Existence is tested by opening the file, so a file that cannot be read also counts
			// as absent.
			new BufferedReader(new FileReader(getFullFileName(filename))).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void showRedirectDialog() {
		getPreferences();
		final JTextField tf = new JTextField(redirectFrom);
		final JCheckBox cb = new JCheckBox();
		cb.setSelected(redirect);
		final JButton b = new JButton(redirectTo);
		b.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chosen directory goes into redirectTo at once, so it stays in effect
					// even if the dialog is then cancelled.
					JFileChooser fc = getDirectoryChooser();
					fc.showSaveDialog(null);
					if (fc.getSelectedFile() == null)
						return;
					redirectTo = fc.getSelectedFile().toString();
					// The Thread here serves only as a Runnable for the event thread and is never
					// started.
					SwingUtilities.invokeLater(
						new Thread() {
							public void run() {
								b.setText(redirectTo);
							}
						}
					);
				}
			}
		);
		Object[] options = {"Redirect Files:", cb, "Redirect from: ", tf, "to:", b};
		int result = JOptionPane.showOptionDialog(null, options, "Redirect input",
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null, null, null);
		if (result == JOptionPane.OK_OPTION) {
			redirect = cb.isSelected();
			if (redirect) {
				redirectTo = b.getText();
				redirectFrom = tf.getText();
				virtualPreferences.setRedirect(true);
				virtualPreferences.putRedirectTo(redirectTo);
				virtualPreferences.putRedirectFrom(redirectFrom);
			} else {
				// Unchecking still stores redirectTo, including a directory picked with the
				// button, but keeps the old redirectFrom.
				redirect = false;
				virtualPreferences.setRedirect(false);
				virtualPreferences.putRedirectTo(redirectTo);
				virtualPreferences.putRedirectFrom(redirectFrom);
			}
		}
	}

	//+++++++++++++++++++++++++++++++++++++++++++
	//
	// FileReader and FileWriter ops
	//
	//+++++++++++++++++++++++++++++++++++++++++++

 	/** returns a Reader for a (possibly redirected) local or remote file */
	public synchronized static Reader getFileReader(final FileBasket fb,String filename) throws IOException {
		// redirectTo and redirectFrom are normalised to '/' in place, so the static fields change
		// permanently.
		filename = filename.replace('\\','/');
		redirectTo = redirectTo.replace('\\','/');
		redirectFrom = redirectFrom.replace('\\','/');
		Reader r = null;
		if (redirect) {
			getPreferences();
			String oldfilename = filename;
			filename= filename.replace(redirectFrom,redirectTo);
			if (!oldfilename.equalsIgnoreCase(filename)) IO.println("Redirecting: " + oldfilename + "  ------>  " + filename);
		}
		if (filename.startsWith("www")) {
			try {
				r = getRemoteFileReader(fb,filename);
			} catch (IOException e) {
				throw new IOException("Opening remote file  " + filename + " was not successful! " + e.getMessage());
			}
		} else {
			try {
				r = getLocalFileReader(fb,filename);
			} catch (IOException e) {
				throw new IOException("Sorry, opening file " + filename + " was not successful! " + e.getMessage());
			}
		}
		return r;
	}

	/** opens a remote file */
	public synchronized static Reader getRemoteFileReader(final FileBasket fb,String filename) throws IOException {
		String url = filename;
		try {
			url="http://"+(url.replace('\\','/'));
			URL remoteUrl = new URL(url);
			OrchestraReader in;
			try {
				IO.println("Opening remote file ... " + url);
				in = new OrchestraReader(new BufferedReader(new InputStreamReader(remoteUrl.openStream())));
				IO.println("Remote file " + url + " is open!");
			} catch (IOException e) {
				IO.showMessage("Could not open the remote file: \n" + url + "\nPossibly because the proxy (host, port) settings are not correct.\n Please correct if necessary.");
				// After a first failure the user is asked for a proxy and the open is retried
				// once. Cancelling a prompt ends the open as failed.
				String proxyHost = JOptionPane.showInputDialog(null,"ProxyHost","name");
				String proxyPort = proxyHost == null ? null : JOptionPane.showInputDialog(null,"ProxyPort","port");
				if (proxyPort == null) {
					throw new IOException("No proxy given for " + url);
				}
				System.setProperty("proxyHost",proxyHost);
				System.setProperty("proxyPort",proxyPort);
				try {
					in = new OrchestraReader(new BufferedReader(new InputStreamReader(remoteUrl.openStream())));
				} catch (IOException e2) {
					IO.showMessage("Sorry, this still does not work.");
					throw new IOException(e2.getMessage() + url);
				}
			}
			return in;
		} catch (MalformedURLException e) {
			throw new IOException(e.getMessage() + url);
		}
	}


	/** opens a local file */
	public synchronized static Reader getLocalFileReader(final FileBasket fb,String filename) throws IOException {
		// Everything arrives here as '/', so on Windows this turns '/' back into '\'.
		if (File.separatorChar == '/') {
			filename = filename.replace('\\',File.separatorChar);
		} else {
			filename = filename.replace('/',File.separatorChar);
		}
		return new BufferedReader(new FileReader(getFullFileName(filename)));
	}

	/*************************************************************
	 *                                                           *
	 * Now: operations with streams (Input and Output)           *
	 *                                                           *
	 *************************************************************/

	public synchronized static InputStream getFileInputStream(final FileBasket fb,String name) throws IOException {
		// Streams and writers skip redirection and separator conversion.
		return new BufferedInputStream(new FileInputStream(getFullFileName(name)));
	}

	/** opens a buffered Writer */
	public synchronized static Writer getFileWriter(final FileBasket fb,final String filename) throws IOException {
		return new BufferedWriter(new FileWriter(getFullFileName(filename)));
	}

	/** opens a buffered OutputStream */
	public synchronized static OutputStream getFileOutputStream(final FileBasket fb,final String filename) throws IOException {
		return new BufferedOutputStream(new FileOutputStream(getFullFileName(filename)));
	}

	/** Method returns a JFileChooser for directories, starting at the parent of the working directory. */
	public static JFileChooser getDirectoryChooser() {
		JFileChooser jfc = null;
		try {
			jfc = new JFileChooser(getWorkingDirectoryParent());
		} catch (Exception e) {
			IO.showMessage(e);
		}
		if (jfc != null) {
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
		return jfc;
	}
}
