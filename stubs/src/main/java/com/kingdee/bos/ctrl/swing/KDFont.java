// Stand-in for the host platform: loads a print font by name (an AWT font of that name, style and size).
package com.kingdee.bos.ctrl.swing;

import java.awt.Font;

public class KDFont {
    public static Font loadFontFromJAR(String name, int style, int size) {
        return new Font(name, style, size);
    }
}
