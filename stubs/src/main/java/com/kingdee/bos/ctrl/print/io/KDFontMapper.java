// Stand-in for the host platform: maps an AWT font to a PDF font: the first TrueType font file on this machine
// that can show the font's name and CJK text, embedded; Helvetica when there is none.
package com.kingdee.bos.ctrl.print.io;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.lowagie.text.pdf.BaseFont;

public class KDFontMapper {
    private static final String[] FONT_DIRS = {"/usr/share/fonts", "/usr/local/share/fonts",
            System.getProperty("user.home") + "/.fonts", "C:/Windows/Fonts", "/Library/Fonts", "/System/Library/Fonts"};

    public BaseFont awtToPdf(java.awt.Font font) {
        String sample = font.getName() + "中文";
        try {
            for (File file : fontFiles()) {
                java.awt.Font candidate = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, file);
                if (candidate.canDisplayUpTo(sample) == -1) {
                    String path = file.getPath().toLowerCase().endsWith(".ttc") ? file.getPath() + ",0" : file.getPath();
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                }
            }
            return BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            throw new KDPException(e.getMessage());
        }
    }

    private static List<File> fontFiles() {
        List<File> files = new ArrayList<>();
        for (String dir : FONT_DIRS) {
            collect(new File(dir), files);
        }
        return files;
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName().toLowerCase();
            if (child.isDirectory()) {
                collect(child, files);
            } else if (name.endsWith(".ttf") || name.endsWith(".ttc")) {
                files.add(child);
            }
        }
    }
}
