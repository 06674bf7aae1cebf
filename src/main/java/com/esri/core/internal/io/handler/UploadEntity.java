/*
 * Builds a multipart/form-data request body. The constructor renders everything around the content
 * into two byte arrays: the head holds one text part per parameter plus the file part's header,
 * and the tail holds the closing boundary. getContent and writeTo stream the head, then the
 * content, then the tail. A file-backed body can be reopened and has a known length; a
 * stream-backed body is chunked, has no known length and can be read only once.
 */
package com.esri.core.internal.io.handler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body: one text part per parameter, then the content (a file or a stream)
 * as a file part.
 */
public class UploadEntity extends AbstractHttpEntity {

	private static final String CRLF = "\r\n";
	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();

	private final File file;
	private final InputStream stream;
	private final String boundary;
	private final byte[] head;
	private final byte[] tail;

	/**
	 * The file's content goes in part partName; its type is guessed from the file name.
	 */
	public UploadEntity(File file, String partName, String fileName, Map parameters) {
		this(file, null, guessContentType(fileName != null ? fileName : file.getName()), partName,
				fileName != null ? fileName : file.getName(), parameters);
	}

	/**
	 * The stream's content goes in part partName, with the given content type. The stream is
	 * read once, so the entity is not repeatable.
	 */
	public UploadEntity(InputStream stream, String contentType, String partName, String fileName,
			Map parameters) {
		// With no file name, the part name is used as the filename; a content type guessed from a
		// null name falls back to application/octet-stream.
		this(null, stream, contentType != null ? contentType : guessContentType(fileName),
				partName, fileName != null ? fileName : partName, parameters);
	}

	private UploadEntity(File file, InputStream stream, String contentType, String partName,
			String fileName, Map parameters) {
		this.file = file;
		this.stream = stream;
		// Each entity gets its own random boundary, so two uploads never share one.
		this.boundary = newBoundary();
		setContentType("multipart/form-data; boundary=" + boundary);
		// A stream's length is unknown up front, so its body must be sent chunked.
		setChunked(file == null);

		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				// Entries with a null key or value are dropped rather than sent as empty parts.
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				sb.append("--").append(boundary).append(CRLF);
				sb.append("Content-Disposition: form-data; name=\"")
						.append(quote(entry.getKey().toString())).append('"').append(CRLF);
				sb.append("Content-Type: text/plain; charset=UTF-8").append(CRLF).append(CRLF);
				sb.append(entry.getValue().toString()).append(CRLF);
			}
		}
		sb.append("--").append(boundary).append(CRLF);
		sb.append("Content-Disposition: form-data; name=\"").append(quote(partName))
				.append("\"; filename=\"").append(quote(fileName)).append('"').append(CRLF);
		sb.append("Content-Type: ").append(contentType).append(CRLF).append(CRLF);
		// The head and tail are encoded once here, so getContentLength only has to add the file
		// size to their byte counts.
		this.head = utf8(sb.toString());
		this.tail = utf8(CRLF + "--" + boundary + "--" + CRLF);
	}

	private static String newBoundary() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// nextInt(11) returns 0 to 10, so the boundary is 30 to 40 characters long.
		int count = 30 + random.nextInt(11);
		for (int i = 0; i < count; i++) {
			sb.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
		}
		return sb.toString();
	}

	private static String guessContentType(String fileName) {
		String type = fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;
		return type != null ? type : "application/octet-stream";
	}

	private static String quote(String s) {
		// Double quotes become %22 and CR/LF are removed, so a name cannot close the quoted value
		// or start a new header line; null becomes empty.
		return s == null ? "" : s.replace("\"", "%22").replace("\r", "").replace("\n", "");
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes(HttpServiceUtils.ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isRepeatable() {
		return file != null;
	}

	@Override
	public long getContentLength() {
		// For example, a 200-byte head, a 1000-byte file and a 46-byte tail give 1246; -1 means
		// the length is unknown.
		return file != null ? head.length + file.length() + tail.length : -1L;
	}

	/**
	 * The whole body as one stream: the parameter parts and part header, the content, the closing
	 * boundary.
	 */
	@Override
	public InputStream getContent() throws IOException {
		// A file is reopened on every call, but a stream is the same object each time, so a second
		// call continues from wherever the first stopped.
		InputStream content = file != null ? new FileInputStream(file) : stream;
		return new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(head),
				content), new ByteArrayInputStream(tail));
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		InputStream in = getContent();
		try {
			byte[] buffer = new byte[HttpServiceUtils.BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} finally {
			// The content stream is closed here, and that includes a stream the caller passed in.
			in.close();
		}
	}

	@Override
	public boolean isStreaming() {
		return file == null;
	}
}
