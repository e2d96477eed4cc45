package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class FileHelper {

	/** Owner name of a file, or "ERROR: reason" if it cannot be read. */
	public static String getFileOwner(Path path) {
		try {
			return Files.getOwner(path).getName();
		} catch (Exception e) {
			TFACLogger.logger.debug("Cannot get owner of " + path + " : " + e.getMessage());
			return "ERROR: " + e.getMessage();
		}
	}

	public static String getFileOwner(String path) {
		if (path == null) {
			return "ERROR: no path";
		}
		return getFileOwner(Paths.get(path));
	}

	public static void setOwner(String path, String user) {
		setOwner(path, user, null, false);
	}

	public static void setOwner(String path, String user, String group) {
		setOwner(path, user, group, true);
	}

	/** Changes owner (and group, if given) of path, and of everything below it if recursive. */
	public static void setOwner(String path, String user, String group, boolean recursive) {
		try {
			UserPrincipalLookupService lookup = Paths.get(path).getFileSystem().getUserPrincipalLookupService();
			UserPrincipal owner = lookup.lookupPrincipalByName(user);
			GroupPrincipal groupPrincipal = null;
			if (group != null && group.trim().length() > 0) {
				groupPrincipal = lookup.lookupPrincipalByGroupName(group.trim());
			}
			List<Path> paths;
			if (recursive) {
				try (Stream<Path> walk = Files.walk(Paths.get(path))) {
					paths = walk.collect(Collectors.toList());
				}
			} else {
				paths = Collections.singletonList(Paths.get(path));
			}
			for (Path p : paths) {
				Files.getFileAttributeView(p, FileOwnerAttributeView.class).setOwner(owner);
				if (groupPrincipal != null) {
					PosixFileAttributeView view = Files.getFileAttributeView(p, PosixFileAttributeView.class);
					if (view != null) {
						view.setGroup(groupPrincipal);
					}
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to set owner of " + path + " to " + user + (group == null ? "" : ":" + group) + " : " + e.getMessage());
		}
	}

	/** Sets POSIX permissions given as in "rwx------". */
	public static void setPermission(String path, String permission) {
		try {
			Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(permission));
		} catch (UnsupportedOperationException e) {
			TFACLogger.logger.debug("Permissions not supported on this file system for " + path);
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to set permission " + permission + " on " + path + " : " + e.getMessage());
		}
	}

	/** Copies a file; an overwrite flag of "1" replaces an existing destination. */
	public static void copy(String source, String destination, String overwrite) {
		try {
			if ("1".equals(overwrite)) {
				Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
			} else {
				Files.copy(Paths.get(source), Paths.get(destination));
			}
		} catch (IOException e) {
			TFACLogger.logger.error("Failed to copy " + source + " to " + destination + " : " + e.getMessage());
		}
	}

	/** Zips the content of a directory (paths relative to it) into zipFile. */
	public static void zipDirectory(String directory, String zipFile) throws IOException {
		Path base = Paths.get(directory);
		Path zipPath = Paths.get(zipFile).toAbsolutePath();
		try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath));
				Stream<Path> walk = Files.walk(base)) {
			for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
				if (p.equals(base) || p.toAbsolutePath().equals(zipPath)) {
					continue;
				}
				String name = base.relativize(p).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(p)) {
					zos.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zos.putNextEntry(new ZipEntry(name));
					Files.copy(p, zos);
				}
				zos.closeEntry();
			}
		}
	}

	/** Size in bytes of a directory (or file); 0 if it cannot be read. */
	public static long sizeOfDirectory(String directory) {
		try {
			return FileUtils.sizeOf(new File(directory));
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to get size of " + directory + " : " + e.getMessage());
			return 0;
		}
	}

	/**
	 * True if the start of the file looks like text: no NUL byte and fewer than a third
	 * odd bytes (control characters, and bytes above 127 unless the sample is valid UTF-8).
	 */
	public static boolean isAsciiText(String fileName) throws IOException {
		byte[] buf = new byte[4096];
		int len = 0;
		try (InputStream in = new FileInputStream(fileName)) {
			int n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
			}
		}
		if (len == 0) {
			return true;
		}
		boolean utf8 = isUtf8(buf, len);
		int odd = 0;
		for (int i = 0; i < len; i++) {
			int b = buf[i] & 0xFF;
			if (b == 0) {
				return false;
			}
			if (b >= 0x80) {
				if (!utf8) {
					odd++;
				}
			} else if (b < 32 && b != '\t' && b != '\n' && b != '\r' && b != '\f' && b != '\b' && b != 27) {
				odd++;
			}
		}
		return odd * 3 < len;
	}

	private static boolean isUtf8(byte[] buf, int len) {
		// a multi-byte character may be cut at the end of the sample
		int end = len;
		for (int i = len - 1; i >= 0 && i >= len - 3; i--) {
			if ((buf[i] & 0xC0) == 0xC0) {
				end = i;
				break;
			} else if ((buf[i] & 0x80) == 0) {
				break;
			}
		}
		try {
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(buf, 0, end));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** True if every byte is 7-bit ASCII. */
	public static boolean isValidASCII(byte[] content) {
		return getCurrentPosition(content) == content.length;
	}

	/** Index of the first byte that is not 7-bit ASCII, or the length if there is none. */
	public static long getCurrentPosition(byte[] content) {
		for (int i = 0; i < content.length; i++) {
			if (content[i] < 0) {
				return i;
			}
		}
		return content.length;
	}

	/**
	 * Splits the buffer at '\n' and adds the lines to the vector from the last one to the
	 * first one, so that the last element is the (maybe partial) first line of the buffer.
	 */
	public static void parseLinesFromLast(byte[] content, Vector<String> lines) {
		int end = content.length;
		for (int i = content.length - 1; i >= -1; i--) {
			if (i == -1 || content[i] == '\n') {
				int lineEnd = end;
				if (lineEnd > i + 1 && content[lineEnd - 1] == '\r') {
					lineEnd--;
				}
				lines.add(new String(content, i + 1, lineEnd - i - 1, StandardCharsets.UTF_8));
				end = i;
			}
		}
	}
}
