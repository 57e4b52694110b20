// Stand-in for the host platform: a small working replacement of the AI cloud's text recognition (OCR) service:
// the image (a data URI or plain base64) is handed on to Debian's tesseract (`tesseract <file> stdout`, installed by
// .ci/run); the lines it reads come back as data.combined_result (joined with "\n"), errorCode "0". A picture that is
// no base64, or tesseract failing or missing, gives another errorCode with the reason in message.
package kd.ai.cvp.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class OcrService {

    /** appFormId and templateNumber name the caller and the recognition template; every template reads all text. */
    public String distinguishOcrImage(String appFormId, String templateNumber, String imageBase64) {
        byte[] image;
        try {
            String data = imageBase64 == null ? "" : imageBase64.substring(imageBase64.indexOf(',') + 1);
            image = Base64.getDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            return error("1", "The picture is not base64: " + e.getMessage());
        }
        File file = null;
        File err = null;
        try {
            file = File.createTempFile("standin-ocr", ".img");
            err = File.createTempFile("standin-ocr", ".err");
            Files.write(file.toPath(), image);
            ProcessBuilder builder = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(err);
            // one thread: tesseract's own threading makes a small picture take seconds instead of a fraction
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process process = builder.start();
            byte[] out = readAll(process);
            int rc = process.waitFor();
            if (rc != 0) {
                return error("2", "tesseract failed (" + rc + "): "
                        + new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim());
            }
            List<String> lines = new ArrayList<>();
            for (String line : new String(out, StandardCharsets.UTF_8).split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
            JSONObject data = new JSONObject();
            data.put("combined_result", String.join("\n", lines));
            JSONObject result = new JSONObject();
            result.put("errorCode", "0");
            result.put("data", data);
            return result.toJSONString();
        } catch (IOException e) {
            return error("3", "tesseract cannot be run: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return error("3", "interrupted");
        } finally {
            delete(file);
            delete(err);
        }
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = process.getInputStream().read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void delete(File file) {
        if (file != null) {
            file.delete();
        }
    }

    private static String error(String code, String message) {
        JSONObject result = new JSONObject();
        result.put("errorCode", code);
        result.put("message", message);
        return result.toJSONString();
    }
}
