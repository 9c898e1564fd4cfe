package com.obvavik.publishapi.ant;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.util.Base64Converter;

/**
 * Ant task sending a GET, or a multipart/form-data POST built from nested parts, and saving the
 * response body to output.
 */
public class HttpTask extends Task {

	/** whether to follow redirects or not */
	private boolean followRedirects = false;

	/** the Obvavik Server URL */
	private String url;

	/** the local file to write the response into */
	private String output;

	/** for basic auth */
	private String username;

	/** for basic auth */
	private String password;

	/** HTTP method */
	private String method = "GET";

	/** the list of parts to be added to the request */
	private List<Part> parts = new ArrayList<Part>();

	/**
	 * Creates a new Part (parameter to include in the request).
	 */
	public Part createPart() {
		Part part = new Part();
		this.parts.add(part);
		return part;
	}

	public void setUrl(String u) {
		this.url = u;
	}

	public String getUrl() {
		return this.url;
	}

	public void setMethod(String m) {
		if ("GET".equals(m) || "POST".equals(m)) this.method = m;
		else throw new IllegalArgumentException("Method invalid, only POST and GET are allowed");
	}
	public void setOutput(String o) {
		this.output = o;
	}
	public void setPassword(String p) {
		this.password = p;
	}
	public void setUsername(String u) {
		this.username = u;
	}

	private Logger logger = Logger.getLogger("ObvavikAPI");
	private static int DEBUG = 0;
	private HttpURLConnection connection;
	private DataOutputStream out = null;

	private static final String boundary = "-----------7d32a512502e0";

	/** Execute the Ant task */
	@Override
	public void execute() throws BuildException {
		if (this.output == null) throw new BuildException("Please specify a file output to write the response data.");
		// prepare connection
		if (this.connection != null) throw new BuildException("Already connected!!");
		try {
			this.connect();
			Iterator<Part> iterator = this.parts.iterator();
			while (iterator.hasNext()) {
				Part part = iterator.next();
				Map<String, String> headers = Collections.singletonMap("Content-Disposition", "form-data; name=\""+part.getName()+"\"");
				if (part.getValue() != null) {
					// The last flag comes from the iterator, so only the final nested part writes
					// the closing delimiter.
					this.addPart(part.getValue(), part.getEncoding() == null ? "UTF-8" : part.getEncoding(), part.getContentType(), headers, !iterator.hasNext());
				} else if (part.getSrcFile() != null) {
					// add file content
					String disp = "form-data; name=\""+part.getName()+"\"";
					// The filename is added unless ignoreFileName is set, for example
					// ignoreFileName="yes".
					if (!part.isIgnoreFileName()) {
						disp += "; filename=\""+part.getSrcFile().getName()+"\"";
					}
					headers = Collections.singletonMap("Content-Disposition", disp);
					// File parts pass their encoding attribute, so without one their Content-Type
					// has no charset. String parts get charset "UTF-8" unless one is given.
					this.addPart(new FileInputStream(part.getSrcFile()), part.getEncoding(), part.getContentType(), headers, !iterator.hasNext());
				}
			}
			this.getResponse();
		} catch (Exception e) {
			if (HttpTask.DEBUG > 2) e.printStackTrace(System.out);
			// Every failure is rethrown as one BuildException, with the failure as its cause.
			throw new BuildException("Error executing HTTP Post: "+e.getMessage(), e);
		}
	}

	public void connect() throws BuildException {
		if (this.connection != null) throw new IllegalStateException("Too late, already connected!");
		// Up to 3 attempts 300 ms apart, so at most two waits of 300 ms before the final error is
		// thrown.
		final int nb_of_tries = 3;
		final long delay_between_tries = 300;
		// DEBUG is 0 and never assigned in this class, so the network branch always runs. With -10
		// the body would go to a local file instead.
		if (DEBUG != -10) {
			for (int tries = 1; ; tries++) {
				try {
					URL theUrl = new URL(this.url);
					this.connection = (HttpURLConnection)theUrl.openConnection();
					// Only a POST has a body: HttpURLConnection turns a GET with a body into a POST.
					this.connection.setDoOutput("POST".equals(this.method));
					this.connection.setInstanceFollowRedirects(this.followRedirects);
					this.connection.setRequestMethod(this.method);
					if ("POST".equals(this.method)) {
						this.connection.setDoInput(true);
						this.connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
					}
					if (this.username != null && this.password != null) {
						// Credentials are sent only when both are set. getBytes() uses the
						// platform default charset.
						String encoding = new Base64Converter().encode((this.username + ":" + this.password).getBytes());
						this.connection.setRequestProperty  ("Authorization", "Basic " + encoding);
					}
					this.connection.connect();
					break;
				} catch (IOException e) {
					if (tries < nb_of_tries) {
						logger.warning("Connecting to server failed on attempt number "+tries);
						try {
							Thread.sleep(delay_between_tries);
						} catch (InterruptedException ie) {
							// no op, let it try again
						}
					} else {
						logger.severe("Error connecting to the url "+this.url+": "+e.getMessage());
						throw new BuildException("Error connecting to the url "+this.url+": "+e.getMessage(), e);
					}
				}
			}
		}
		// output data
		if (!"POST".equals(this.method)) return;
		try {
			out = new DataOutputStream(HttpTask.DEBUG == -10? new FileOutputStream("C:/temp/HttpTask.txt"): this.connection.getOutputStream());
			// opening boundary of the multipart body
			writeBytes(out, "--" + boundary + "\r\n");
		} catch (Exception e) {
			logger.severe("Error writing the data to the request: "+e.getMessage());
			throw new BuildException("Error writing the data to the request: "+e.getMessage(), e);
		}
	}

	private void writeBytes(DataOutputStream dout, String s) throws UnsupportedEncodingException, IOException {
		dout.write(s.getBytes("UTF-8"));
	}

	/** add a part read from a stream */
	private void addPart(InputStream in, String encoding, String contentType, Map<String, String> headers, boolean last) throws BuildException {
		if (!"POST".equals(this.method)) throw new BuildException("Cannot add a part if method is not POST");
		if (this.out == null) throw new BuildException("Connection to url failed or closed, cannot send data");
		try {
			// header
			if (headers != null) {
				Iterator<String> hs = headers.keySet().iterator();
				while (hs.hasNext()) {
					String hname = hs.next();
					// A Content-Type entry in the map is dropped, so only the one built from
					// contentType below is sent.
					if (hname.toLowerCase().equals("content-type")) continue;
					writeBytes(out, hname+": "+headers.get(hname)+"\r\n");
				}
			}
			String ct = "Content-Type: " + contentType;
			if (encoding != null) ct += "; charset=\""+encoding+"\"";
			// The empty line separates the part headers from its content.
			writeBytes(out, ct+"\r\n\r\n");
			// content
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			// The final part ends with "--" + boundary + "--". The others end with "--" +
			// boundary, ready for the next part's headers.
			writeBytes(out, "\r\n--" + boundary +(last?"--":"")+"\r\n");
			out.flush();
		} catch (IOException e) {
			if (HttpTask.DEBUG > 2) e.printStackTrace(System.out);
			logger.severe("Error writing a part to the request to the Obvavik server: "+e.getMessage());
			throw new BuildException("Error writing a Part", e);
		} finally {
			try {in.close();} catch (IOException ioe) {
				// ignore
			}
		}
	}

	/** add another part */
	private void addPart(byte[] content, String encoding, String contentType, Map<String, String> headers, boolean last) throws BuildException {
		this.addPart(new ByteArrayInputStream(content), encoding, contentType, headers, last);
	}

	/** add another part */
	private void addPart(String content, String encoding, String contentType, Map<String, String> headers, boolean last) throws BuildException {
		// A null value adds no part.
		if (content == null) return;
		try {
			this.addPart(content.getBytes(encoding), encoding, contentType, headers, last);
		} catch (UnsupportedEncodingException ex) {
			throw new BuildException("Unsupported encoding "+encoding, ex);
		}
	}

	public void getResponse() throws BuildException {
		try {
			// The request body is closed, completing the upload, before the response is read.
			if (this.out != null) this.out.close();
		} catch (IOException e) {
			logger.severe("Error disconnecting from the url: "+e.getMessage());
			throw new BuildException("Error disconnecting from the url", e);
		}
		this.out = null;
		int status = 0;
		String message = null;
		if (DEBUG != -10) {
			try {
				status = this.connection.getResponseCode();
				message = this.connection.getResponseMessage();
			} catch (IOException e) {
				logger.severe("Error reading the response from the url: "+e.getMessage());
				this.connection.disconnect();
				throw new BuildException("Error reading response from the url", e);
			}
		}
		// write the response data into the output file
		FileOutputStream fos = null;
		if (DEBUG != -10) {
			try {
				fos = new FileOutputStream (this.output);
				InputStream responseStream = this.connection.getInputStream();
				byte[] buff = new byte[1024];
				int read;
				while ((read = responseStream.read(buff)) != -1) {
					fos.write (buff, 0, read);
				}
			} catch (IOException e) {
				if (HttpTask.DEBUG > 2) e.printStackTrace(System.out);
				// For error statuses, reading the body usually fails. That failure is ignored here
				// so the status check below reports the status and message instead.
				if (status == HttpURLConnection.HTTP_OK) { // reading failed even though the status was successful
					logger.severe("Error reading response: "+e.getMessage());
					this.connection.disconnect();
					throw new BuildException("Error reading response", e);
				}
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ioe) {
						// ignore
					}
				}
			}
		}
		// check status
		if (status != HttpURLConnection.HTTP_OK && DEBUG != -10) {
			// Only exactly 200 counts as success. Other 2xx codes fail the task, after the body
			// has been saved.
			this.connection.disconnect();
			throw new BuildException("Invalid HTTP Status: "+status+(message!=null?", error message is "+message:""));
		}
		if (this.connection != null) this.connection.disconnect();
	}

	/** A Part of a multipart request  */
	public class Part {
		String name;
		String value;
		String encoding = null;
		File srcFile;
		String contentType = "text/xml";
		boolean ignoreFileName = false;
		/**
		 * @param n the name to set
		 */
		public void setName(String n) {
			this.name = n;
		}
		/**
		 * @param v the value to set
		 */
		public void setValue(String v) {
			this.value = v;
		}
		/**
		 * @param srcfile the srcfile to set
		 */
		public void setSrcFile(String srcfile) {
			this.srcFile = new File (srcfile);
			// The file is checked when the attribute is set, so a missing file fails before any
			// connection is made.
			if (!this.srcFile.exists()) {
				throw new BuildException("File "+this.srcFile.getAbsolutePath()+" is not valid.");
			}
		}
		/**
		 * @param ct the contentType to set
		 */
		public void setContentType(String ct) {
			this.contentType = ct;
		}
		/**
		 * @param encod the encoding to set
		 */
		public void setEncoding(String encod) {
			this.encoding = encod;
		}
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
		/**
		 * @return the srcFile
		 */
		public File getSrcFile() {
			return srcFile;
		}
		/**
		 * @return the contentType
		 */
		public String getContentType() {
			return contentType;
		}
		/**
		 * @return the encoding
		 */
		public String getEncoding() {
			return encoding;
		}
		/** Sets the attribute ignoreFileName */
		public void setIgnoreFileName(String ignore) {
			// Only "true" or "yes" set the flag; any other value clears it.
			this.ignoreFileName = "true".equals(ignore) || "yes".equals(ignore);
		}
		/** Whether the name of the file is left out of the Content-Disposition header */
		public boolean isIgnoreFileName() {
			return this.ignoreFileName;
		}
	}

}
