// Stand-in for the host platform: temporary files kept in memory under a download url.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Reads the stream and keeps its bytes; returns the url that getInputStream/getBytes read back. */
    public String saveAsUrl(String name, InputStream in, int timeoutMinutes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, out.toByteArray());
        return url;
    }

    /** The bytes saved under this url, or null. */
    public byte[] getBytes(String url) {
        return files.get(url);
    }

    /** Forgets the file saved under this url. */
    public void remove(String url) {
        files.remove(url);
    }

    /** The saved bytes as a stream (parameters appended to the url, such as a session, are allowed), or null. */
    public InputStream getInputStream(String url) {
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (url != null && (url.equals(e.getKey()) || url.startsWith(e.getKey() + "&"))) {
                return new java.io.ByteArrayInputStream(e.getValue());
            }
        }
        return null;
    }
}
