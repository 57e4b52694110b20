// Stand-in for the host platform: text helpers (the kd.bos.util flavour, the same helpers as kd.bos.dataentity.utils).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
