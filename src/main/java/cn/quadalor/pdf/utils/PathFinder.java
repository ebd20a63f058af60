package cn.quadalor.pdf.utils;

import cn.hutool.core.util.IdUtil;

import java.io.File;

/**
 * <p>
 * 程序根目录与生成文件路径
 * </p>
 *
 */
public class PathFinder {

    /**
     * 程序根目录: 启动程序时所在的目录, 用户在此放置 .ttf 字体和 template.json
     *
     * @return 根目录绝对路径
     */
    public static String getRootPath() {
        return System.getProperty("user.dir");
    }

    /**
     * 在根目录下生成新的 pdf 文件路径, 每次调用都不重复
     *
     * @return pdf 文件绝对路径
     */
    public static String generateNewPdfFilePath() {
        return getRootPath() + File.separator + IdUtil.fastSimpleUUID() + ".pdf";
    }

}
