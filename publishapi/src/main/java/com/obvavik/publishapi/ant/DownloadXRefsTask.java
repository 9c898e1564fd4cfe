/*
 * Ant task that downloads one document, named by path or by numeric URI ID, together with the
 * documents DownloadXRefs retrieves with it, into a destination directory, and writes an XML
 * listing of all retrieved items to an output file. execute checks the attributes and builds a
 * DownloadXRefs configured with depth, types, patterns, formats, reverse loading and nested
 * parameters. It then retrieves the items and saves each one under the destination according to
 * the `existing` policy. Last it writes `<uris main-uri="...">` with every item's URI XML.
 * Per-item errors are collected and logged at the end. BuildExceptions raised outside the item
 * loop fail the build, while other exceptions are only logged.
 */
package com.obvavik.publishapi.ant;

import com.obvavik.publishapi.DownloadXRefs;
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

public class DownloadXRefsTask extends ObvavikTask {

	private String path = null;
	private String uriHost = null;
	/**
	 * Because this starts as "80", execute sets port 80 on the config unless the attribute sets
	 * another value.
	 */
	private String uriPort = "80";
	private String uriID = null;
	private String destination = null;
	private String output = null;
	private String includeTypes =null;
	/**
	 * Kept as text and parsed in execute, so a non-numeric value fails only when the task runs.
	 */
	private String depth = null;
	private String includes = null;
	private String loadReverse = null;
	private String excludes = null;
	private String includeFormats = null;
	private String excludeFormats = null;
	/**
	 * Policy for local files that already exist; null behaves like "overwrite".
	 */
	private String existing = null;

	public void setPath(String _path) {
		this.path = _path;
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
	public void setUriID(String uriid) {
		this.uriID = uriid;
	}
	public void setOutput(String o) {
		this.output = o;
	}

	public void setLoadReverse(String _loadReverse) {
		this.loadReverse = _loadReverse;
	}

	public void setExisting(String _existing) {
		// Checked when the attribute is set, so a bad value fails before execute; null is
		// accepted.
		if (_existing != null && !_existing.equals("fail") && !_existing.equals("overwrite") && !_existing.equals("ignore"))
			throw new IllegalArgumentException("Invalid value for attribute existing: only 'fail', 'overwite' and 'ignore' are supported");
		this.existing = _existing;
	}

	public void setIncludeTypes(String inc) {
		this.includeTypes = inc;
	}

	public void setDepth(String d) {
		this.depth = d;
	}

	public void setIncludes(String inc) {
		this.includes = inc;
	}

	public void setExcludes(String exc) {
		this.excludes = exc;
	}

	public void setIncludeFormats(String inc) {
		this.includeFormats = inc;
	}

	public void setExcludeFormats(String exc) {
		this.excludeFormats = exc;
	}

	@Override
	public void execute() throws BuildException {
		if (this.path == null && this.uriID == null) throw new BuildException("Please specify a path or a URI ID to download.");
		// The path must name a document; folders are refused outright.
		if (this.path != null && this.path.endsWith("/")) throw new BuildException("The path to download cannot point to a folder.");
		if (this.destination == null) throw new BuildException("Please specify a destination directory.");
		if (this.output == null) throw new BuildException("Please specify an output file.");
		try {
			ExternalConfig cfg = this.getExternalConfig();
			if (this.uriPort != null) cfg.setUriPort(this.uriPort);
			if (this.uriHost != null) cfg.setUriHost(this.uriHost);
			Long id = null;
			if (this.uriID != null) {
				try {
					// "123" gives 123L; "abc" fails the build. When both `path` and `uriID` are
					// set, the ID is what gets downloaded.
					id = Long.parseLong(this.uriID);
				} catch (NumberFormatException nfe) {
					throw new BuildException("Invalid URI ID: "+uriID);
				}
			}
			DownloadXRefs dlx = id == null? new DownloadXRefs(this.path, cfg):new DownloadXRefs(id, cfg);
			if (this.depth != null) {
				try {
					dlx.setDepth(Integer.parseInt(this.depth));
				} catch (NumberFormatException nfe) {
					throw new BuildException("Invalid depth: "+depth);
				}
			}
			if (this.includeTypes != null) dlx.setIncludeTypes(includeTypes);
			dlx.addExcludePatterns(this.excludes);
			dlx.addIncludePatterns(this.includes);
			dlx.addExcludeFormats(this.excludeFormats);
			dlx.addIncludeFormats(this.includeFormats);
			// Only the exact string "true" enables reverse loading; "TRUE" or "yes" disable it.
			dlx.setLoadReverse("true".equals(this.loadReverse));

			// add parameters
			Iterator<Param> it = this.getParameters().iterator();
			while (it.hasNext()) {
				Param param = it.next();
				dlx.addParameter(param.getName(), param.getValue());
			}
			File whereTo = new File (this.destination);
			whereTo.mkdirs();
			if (!whereTo.exists()) {
				throw new ObvavikException("Could not create destination directory: "+whereTo.getAbsolutePath());
			}
			// download the data
			List<DownloadedItem> items = dlx.retrieve();
			// Built after retrieve, so the main URI reported by the download is available.
			StringBuilder outputXML = new StringBuilder("<uris main-uri=\"").append(dlx.getMainUri()).append("\">");
			List<String> errors = new ArrayList<String>();
			Iterator<DownloadedItem> iter = items.iterator();
			while (iter.hasNext()) {
				DownloadedItem item = iter.next();
				// The XML is appended before saving, so every retrieved item is listed, including
				// items that are skipped or fail to save.
				if (outputXML != null) {
					outputXML.append(item.getURI().toXML());
				}
				File saveAs = null;
				try {
					// Always uses the decoded path with its directories, unlike DownloadTask,
					// which also tries the relative path first and flattens a single file.
					String filepath = item.getURI().getDecodedPath();
					File target = new File (whereTo, filepath);
					// Refuses item paths that would resolve outside the destination; the catch
					// then deletes nothing because saveAs is still null.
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
						if (saveAs.exists()) {
							// With "fail" the error is recorded, the local file is kept (the
							// catch removes only a failed download) and the loop moves on. With
							// "ignore" the local file is left as is. With no value, or
							// "overwrite", it is overwritten.
							if ("fail".equals(this.existing)) {
								saveAs = null;
								throw new BuildException("Existing local file "+target.getAbsolutePath());
							} else if ("ignore".equals(this.existing)) continue;
						} else {
							if (!saveAs.createNewFile()) {
								throw new BuildException("Could not create local file "+saveAs.getAbsolutePath());
							}
						}
						// FileOutputStream truncates an existing file, which is how "overwrite"
						// takes effect.
						item.writeData(new FileOutputStream(saveAs));
					}
				} catch (Exception e) {
					// The stack trace is printed as well as the message being logged at the end.
					e.printStackTrace();
					errors.add(e.getMessage() == null? "Unknown error when downloading " + item.getItempath()
							: e.getMessage());
					// remove failed file
					if (saveAs != null && !saveAs.delete()) {
						saveAs.deleteOnExit();
					}
				}
			}
			// The listing is written even when some items failed; failing to write it is recorded
			// as one more error.
			FileOutputStream saveAs = null;
			try { // save file
				saveAs = new FileOutputStream(this.output);
				saveAs.write(outputXML.append("</uris>").toString().getBytes("UTF-8"));
			} catch (Exception e) {
				errors.add(e.getMessage() == null? "Failed to save output " + this.output
						: e.getMessage());
			} finally {
				if (saveAs != null) saveAs.close();
			}
			while (!errors.isEmpty()) {
				log(errors.remove(0), Project.MSG_ERR);
			}

		} catch (BuildException e) {
			// An invalid URI ID or depth fails the build
			throw e;
		} catch (Exception e) {
			// The message names the path when one is set, even if the URI ID was what got
			// downloaded.
			if (this.path != null)
				log("Failed to download the path "+path+": "+e.getMessage(), Project.MSG_ERR);
			else
				log("Failed to download the uri "+uriID+": "+e.getMessage(), Project.MSG_ERR);
			e.printStackTrace();
		}
	}

	/**
	 * Same canonical-path check as DownloadTask: appending the separator stops base "/dest" from
	 * matching "/destination/x".
	 */
	private static boolean isInside(File base, File f) throws IOException {
		String b = base.getCanonicalPath();
		String p = f.getCanonicalPath();
		return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
	}
}
