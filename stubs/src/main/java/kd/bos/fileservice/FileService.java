// Stand-in for the host platform: the file server, in memory (path -> bytes).
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public InputStream getInputStream(String path) {
        byte[] b = files.get(path);
        if (b == null) {
            throw new UncheckedIOException(new IOException("no file " + path));
        }
        return new ByteArrayInputStream(b);
    }

    /** Stand-in: stores the stream's bytes under the path and returns the path. */
    public String upload(String path, InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(path, out.toByteArray());
        return path;
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }
}
