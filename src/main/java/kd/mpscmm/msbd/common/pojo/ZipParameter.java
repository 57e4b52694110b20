package kd.mpscmm.msbd.common.pojo;

import java.io.InputStream;

/**
 * 压缩参数：压缩包内的一个文件
 */
public class ZipParameter {

    /**
     * 是否文件
     */
    public boolean isfile;

    /**
     * 压缩包内文件名称
     */
    public String name;

    /**
     * 文件内容
     */
    public InputStream stream;

    /**
     * 压缩包内目录，为空时放在根目录
     */
    public String direct;
}
