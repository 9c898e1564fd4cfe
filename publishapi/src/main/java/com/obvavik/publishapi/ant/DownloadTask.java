/*
 * Ant task that downloads either one path (`path`) or a pipe-separated list of document paths
 * (`paths`) into a destination directory; download failures are logged rather than failing the
 * build. execute checks the attributes, then calls downloadPath once per path. Each downloadPath
 * call configures a Download with the task's include/exclude patterns and nested parameters,
 * retrieves the items and writes each one under the destination. When a single folder path and an
 * output file are given, each item's URI XML is collected into a `<uris>` document, written as
 * UTF-8 once all downloads end. Errors from every step go into one list that is logged at error
 * level at the end.
 */
package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.Download;
import com.obvavik.publishapi.ExternalConfig;
import com.obvavik.publishapi.ObvavikException;
import com.obvavik.publishapi.process.config.Param;
import com.obvavik.publishapi.utils.DownloadedItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

public class DownloadTask extends ObvavikTask {

	private String path = null;
	/**
	 * Pipe-separated list of document paths, used only when `path` is not set; entries ending in
	 * "/" are skipped with a warning.
	 */
	private String paths = null;
	private String uriHost = null;
	/**
	 * Because this starts as "80", downloadPath sets port 80 on the config unless the attribute
	 * sets another value.
	 */
	private String uriPort = "80";
	private String destination = null;
	private String output = null;
	private String includes = null;
	private String excludes = null;

	public DownloadTask() {
	}

	public void setPath(String _path) {
		this.path = _path;
	}
	public void setPaths(String _paths) {
		this.paths = _paths;
	}
	public void setDestination(String dest) {
		this.destination = dest;
	}
	public void setUriHost(String h) {
		this.uriHost = h;
	}
	public void setUriPort(String p) {
		this.uriPort = p;
	}
	public void setOutput(String o) {
		this.output = o;
	}

	public void setIncludes(String inc) {
		this.includes = inc;
	}

	public void setExcludes(String exc) {
		this.excludes = exc;
	}

	@Override
	public void execute() throws BuildException {
		if (this.path == null && this.paths == null) throw new BuildException("Path to download is not specified.");
		if (this.destination == null) throw new BuildException("Please specify a destination directory.");
		if (this.output != null && (this.path == null || !this.path.endsWith("/")))
			log("Output is only relevant when downloading a folder.", Project.MSG_WARN);
		// Stays null unless an output file is set and `path` names a folder, so a `paths` list
		// never produces output. The null checks downstream then skip all XML work.
		StringBuffer outputXML = (this.output != null && this.path != null && this.path.endsWith("/")) ? new StringBuffer("<uris>") : null;
		List<String> errors = null;
		// if path is set, then use it
		if (this.path != null) {
			// When both attributes are set, `path` wins and `paths` is ignored.
			errors = this.downloadPath(this.path, outputXML);

		} else {
			errors = new ArrayList<String>();
			// split takes a regex, so the pipe is escaped: "a.xml|b.xml" gives ["a.xml", "b.xml"],
			// while an unescaped "|" would split between every character.
			String[] paths = this.paths.split("\\|");
			for (int i = 0; i < paths.length; i++) {
				if (paths[i].endsWith("/")) log("Path "+paths[i]+" is ignored as it points to a folder.", Project.MSG_WARN);
				else errors.addAll(this.downloadPath(paths[i], outputXML));
			}
		}
		if (outputXML != null) {
			outputXML.append("</uris>");
			FileOutputStream saveAs = null;
			try { // save file
				saveAs = new FileOutputStream(this.output);
				saveAs.write(outputXML.toString().getBytes("UTF-8"));
			} catch (Exception e) {
				errors.add(e.getMessage() == null? "Failed to save output " + this.output
						: e.getMessage());
			} finally {
				if (saveAs != null) {
					try {
						saveAs.close();
					} catch (IOException e) {
						errors.add("Failed to close stream when writing to output file "+output+": "+e.getMessage());
					}
				}
			}
		}
		// Errors are drained and logged only now, so a failed path never stops the later ones.
		while (!errors.isEmpty()) {
			log(errors.remove(0), Project.MSG_ERR);
		}
	}

	/**
	 * Returns the errors for one path, empty on success. A failure while configuring or retrieving
	 * adds one error and abandons the path. A failure on one item adds an error, removes that
	 * item's partial file and moves on to the next item.
	 */
	private List<String> downloadPath(String thepath, StringBuffer outputXML) {
		List<String> errors = new ArrayList<String>();
		try {
			ExternalConfig cfg = this.getExternalConfig();
			if (this.uriPort != null) cfg.setUriPort(this.uriPort);
			if (this.uriHost != null) cfg.setUriHost(this.uriHost);
			Download dl = new Download(thepath, cfg);
			dl.addExcludePatterns(this.excludes);
			dl.addIncludePatterns(this.includes);
			// add parameters
			Iterator<Param> it = this.getParameters().iterator();
			while (it.hasNext()) {
				Param param = it.next();
				dl.addParameter(param.getName(), param.getValue());
			}
			File whereTo = new File (this.destination);
			// mkdirs returns false when the directory already exists, so success is judged by
			// exists() instead.
			whereTo.mkdirs();
			if (!whereTo.exists()) {
				throw new ObvavikException("Could not create destination directory: "+whereTo.getAbsolutePath());
			}
			// download the data
			List<DownloadedItem> items = dl.retrieve();
			Iterator<DownloadedItem> iter = items.iterator();
			while (iter.hasNext()) {
				DownloadedItem item = iter.next();
				String filepath = item.getURI().getRelativepath();
				// Falls back to the decoded path when the item has no relative path.
				if (filepath == null) filepath = item.getURI().getDecodedPath();
				if (outputXML != null) {
					outputXML.append(item.getURI().toXML());
				}
				File saveAs = null;
				try {
					// For a single file given through `path`, directories are stripped, so
					// "/docs/a/b.xml" is saved as "b.xml" directly in the destination. Entries of
					// `paths` keep their full relative path because `path` is null then.
					boolean soleFile = !thepath.endsWith("/") && this.path != null;
					if (soleFile && filepath.indexOf('/') != -1) filepath = filepath.substring(filepath.lastIndexOf('/')+1);
					File target = new File (whereTo, filepath);
					// Refuses item paths such as "../x" that would resolve outside the
					// destination; saveAs is still null here, so nothing is deleted afterwards.
					if (!isInside(whereTo, target)) {
						throw new BuildException("Local path is outside the destination directory: "+filepath);
					}
					saveAs = target;
					// create subdirectories
					saveAs.getParentFile().mkdirs();
					if (item.isFolder()) {
						saveAs.mkdir();
					} else {
						// save file
						if (!saveAs.exists() && !saveAs.createNewFile()) {
							throw new BuildException("Could not create local file "+saveAs.getAbsolutePath());
						}
						// FileOutputStream truncates an existing file, so earlier downloads are
						// overwritten.
						item.writeData(new FileOutputStream(saveAs));
					}
				} catch (Exception e) {
					errors.add(e.getMessage() == null? "Unknown error when downloading " + filepath
							: e.getMessage());
					// remove failed file
					if (saveAs != null && !saveAs.delete()) {
						saveAs.deleteOnExit();
					}
				}
			}
		} catch (Exception e) {
			errors.add("Failed to download the path"+thepath+": "+e.getMessage());
		}
		return errors;
	}

	/**
	 * Compares canonical paths so that ".." and symbolic links are resolved first. The separator
	 * is appended so that base "/dest" does not match "/destination/x" but does match "/dest/x".
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
}
