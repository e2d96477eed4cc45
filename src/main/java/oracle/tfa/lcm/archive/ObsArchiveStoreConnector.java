/*
 * Connects the archive store to an HTTP object store, using Basic authentication built from the
 * policy's user:password string. Each public override prefixes the remote path with "lcm" and
 * hands it to a private helper, along with the policy's archive location as the base URL. The
 * helpers build the URL as base + "/" + path and issue GET, PUT, DELETE or HEAD through
 * HttpURLConnection. For example, remote path "x/a.zip" becomes "<archiveLocation>/lcm/x/a.zip". A
 * command-line entry point calls the helpers directly, for manual testing against a bucket URL.
 */
package oracle.tfa.lcm.archive;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Holds no state of its own; every call reads the location and credentials again from the
 * inherited m_policy.
 */
public class ObsArchiveStoreConnector extends ArchiveStoreConnector {

	public ObsArchiveStoreConnector(LCMPolicy p) {
		super(p);
	}

	@Override
	public void put(Path localPath, Path remotePath, boolean deleteLocal) throws LCMException {
		// The upload finishes before the local file is deleted, so a failed upload throws and the
		// local copy stays on disk.
		put(m_policy.archiveLocation(), m_policy.obsUserAndPasswd(), localPath, Paths.get("lcm", remotePath.toString()));
		if (deleteLocal) {
			try {
				Files.deleteIfExists(localPath);
			} catch (IOException e) {
				throw new LCMException("exception while deleting " + localPath, e);
			}
		}
	}

	@Override
	public boolean get(Path remotePath, Path localPath) throws LCMException {
		return get(m_policy.archiveLocation(), m_policy.obsUserAndPasswd(), Paths.get("lcm", remotePath.toString()), localPath);
	}

	@Override
	public boolean delete(Path remotePath) throws LCMException {
		// The response body is discarded, so true only means the request completed without
		// throwing.
		delete(m_policy.archiveLocation(), m_policy.obsUserAndPasswd(), Paths.get("lcm", remotePath.toString()));
		return true;
	}

	@Override
	public long length(Path remotePath) throws LCMException {
		Map<String,List<String>> metadata = metadata(m_policy.archiveLocation(), m_policy.obsUserAndPasswd(), Paths.get("lcm", remotePath.toString()));
		// Takes the first Content-Length value from the HEAD response headers as the object size
		// in bytes.
		return Long.parseLong(metadata.get("Content-Length").get(0));
	}

	/////////////////////////////// private ////////////////////////////

	private boolean get(String urlStr, String credentials, Path remotePath, Path localPath) throws LCMException {
		URL url = null;
		try {
			// The credentials string is expected as "user:password"; getBytes uses the platform
			// default charset.
			String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
			url =  new URL(urlStr + "/" + remotePath.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.addRequestProperty("Authorization", "Basic " + encoded);

			try (InputStream is = connection.getInputStream()) {
				Files.copy(is, localPath, StandardCopyOption.REPLACE_EXISTING);
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				throw new LCMException("Error while downloading " + url.getPath() + " to " + localPath, e);
			}
			// Not reached when copying throws, because both catch blocks leave the method first.
			connection.disconnect();
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new LCMException("url=" + urlStr + " or remotePath=" + remotePath + " is invalid", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LCMException("Error while downloading " + url.getPath() + " to " + localPath, e);
		}
	}

	private String put(String urlStr, String credentials, Path localPath, Path remotePath)
			throws LCMException {
		URL url = null;
		HttpURLConnection connection = null;
		try {
			String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
			url =  new URL(urlStr + "/" + remotePath.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			connection.addRequestProperty("Authorization", "Basic " + encoded);
			// Must be set before getOutputStream, or the connection will not accept a request
			// body.
			connection.setDoOutput(true);

			try (OutputStream os = connection.getOutputStream()) {
				Files.copy(localPath, os);
			} catch (IOException e) {
				e.printStackTrace();
				// Rethrowing here skips the outer IOException handler, so this message is used for
				// write failures.
				throw new LCMException("Error while uploading file "  + localPath + "to " + url.getPath(), e);
			}

			String response;
			// Reading the response is what completes the exchange; an HTTP error status surfaces
			// here as an IOException, which the outer handler wraps.
			try (InputStream is = connection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				byte[] buf = new byte[4096];
				int bytesRead;
				// With a non-empty buffer, read returns at least one byte or -1 at end of stream,
				// so the loop ends only at end of stream.
				while ((bytesRead = is.read(buf, 0, buf.length)) > 0) {
					baos.write(buf, 0, bytesRead);
				}
				response = baos.toString();
			}
			connection.disconnect();
			return response;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new LCMException("url=" + urlStr + " or remotePath=" + remotePath + " is invalid", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LCMException("Error while uploading file "  + localPath + "to " + url.getPath(), e);
		}
	}

	private String delete(String urlStr, String credentials, Path remotePath) throws LCMException {
		URL url = null;
		try {
			String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
			url =  new URL(urlStr + "/" + remotePath.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("DELETE");
			connection.addRequestProperty("Authorization", "Basic " + encoded);
			// Opening the input stream sends the DELETE; an error status throws IOException and is
			// wrapped below.
			try (InputStream is = connection.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// read response
				byte[] buf = new byte[4096];
				int bytesRead;
				while ((bytesRead = is.read(buf, 0, buf.length)) > 0) {
					baos.write(buf, 0, bytesRead);
				}
				String response = baos.toString();
				return response;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new LCMException("url=" + urlStr + " or remotePath=" + remotePath + " is invalid", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LCMException("Error while getting metadat of " + url.getPath(), e);
		}
	}

	private Map<String,List<String>> metadata(String urlStr, String credentials, Path remotePath) throws LCMException {
		URL url = null;
		try {
			String encoded = Base64.getEncoder().encodeToString(credentials.getBytes());
			url =  new URL(urlStr + "/" + remotePath.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			connection.addRequestProperty("Authorization", "Basic " + encoded);
			// The request is sent lazily by getHeaderFields; the map includes the status line
			// under a null key.
			return connection.getHeaderFields();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new LCMException("url=" + urlStr + " or remotePath=" + remotePath + " is invalid", e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new LCMException("Error while getting metadat of " + url.getPath(), e);
		}
	}

	public static void main(String[] args) throws Exception {
		// Arguments are, in order: operation, user:password, local path, remote path; the local
		// path is required even for length and delete.
		if (args.length != 4) {
			System.out.println("Usage: ObsArchiveStoreConnector {get|put|delete|length} username:password localPath remotePath");
			return;
		}

		String credentials = args[1];
		Path localPath = Paths.get(args[2]);
		Path remotePath = Paths.get(args[3]);

		// The policy is null because main passes the URL and credentials to the private helpers
		// itself and never touches m_policy. Those helpers do not add the "lcm" prefix, so the
		// remote path is used as given.
		ObsArchiveStoreConnector archiveConnector = new ObsArchiveStoreConnector(null);
		// The bucket URL comes from the tfa.obs.url system property, falling back to the built-in
		// default.
		String u = System.getProperty("tfa.obs.url", "https://swiftobjectstorage.us-phoenix-1.oraclecloud.com/v1/example-namespace/example-bucket");
		// An unrecognised operation name matches no branch and prints nothing.
		if (args[0].equals("get"))
			System.out.println("get returned "
					+ archiveConnector.get(u, credentials, remotePath, localPath));
		else if (args[0].equals("put"))
			System.out.println("put returned "
					+ archiveConnector.put(u, credentials, localPath, remotePath));
		else if (args[0].equals("length")) {
			Map<String,List<String>> metadata = archiveConnector.metadata(u, credentials, remotePath);
			System.out.println("metadata returned " + metadata);
			System.out.println("length " + Long.parseLong(metadata.get("Content-Length").get(0)));
		} else if (args[0].equals("delete"))
			System.out.println("delete returned "
					+ archiveConnector.delete(u, credentials, remotePath));
	}
}
