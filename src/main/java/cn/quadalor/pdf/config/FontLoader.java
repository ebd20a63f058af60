/*
 * Keeps a name-to-path table of fonts for PDF rendering. It is filled once after injection with
 * bundled classpath fonts, then with any .ttf files found in the root directory. Lookups return
 * null on unknown names, and HtmlToPdfUtils falls back to DEFAULT_FONT in that case.
 */
package cn.quadalor.pdf.config;

import cn.quadalor.pdf.utils.PathFinder;
import cn.hutool.core.io.FileUtil;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class FontLoader {

    public static final String INDEX_FONT = "MiSans-Medium";
    public static final String DEFAULT_FONT = "AlibabaPuHuiTi-3-55-Regular";

    public static final String WINDOWS_DEFAULT_FILE_PATH = "C:\\Windows\\Fonts\\Deng.ttf";
    public static final String MAC_DEFAULT_FILE_PATH = "/System/Library/Fonts/STHeiti Medium.ttc";

    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Insertion order is kept, and a later put with the same key replaces the earlier path, so a
     * root-directory font can override a bundled one.
     */
    public LinkedHashMap<String, String> fontFamily2fontPath = new LinkedHashMap<>();

    @PostConstruct
    protected void load() {
        // Guards against filling the table twice if load is called again after it has been
        // populated.
        if (fontFamily2fontPath.size() > 0) return;
        //先初始化内置字体, 再加载根目录下的 .ttf 字体
        fontFamily2fontPath.put("MiSans-Medium", "classpath:fonts/MiSans-Medium.ttf");
        fontFamily2fontPath.put("SourceHanSansCN-Normal", "classpath:fonts/SourceHanSansCN-Normal.ttf");
        fontFamily2fontPath.put("AlibabaPuHuiTi-3-55-Regular", "classpath:fonts/AlibabaPuHuiTi-3-55-Regular.ttf");
        // Alias that points at the same file as DEFAULT_FONT.
        fontFamily2fontPath.put("cjk", "classpath:fonts/AlibabaPuHuiTi-3-55-Regular.ttf");

        // maxDepth 1 limits the scan to files directly in the root directory, and the filter keeps
        // only names ending in ".ttf".
        FileUtil.loopFiles(Path.of(PathFinder.getRootPath()), 1, (file) -> {
            return file.getName().endsWith(".ttf");
        }).stream().forEach(x -> {
            // The key is the file name without ".ttf". For example, a root file MiSans-Medium.ttf
            // replaces the bundled entry with its absolute path.
            fontFamily2fontPath.put(x.getName().replace(".ttf", ""), x.getAbsolutePath());
        });
    }


    /**
     * return the fontfile path by fontFamily
     *
     * @param fontFamily 字体名字(不需要加后缀)
     * @return 字体文件路径, 不存在时返回 null
     */
    public String getFontFilePath(String fontFamily) {
        String filePath = fontFamily2fontPath.get(fontFamily);
        // Callers must handle the null that is returned for names not present in the table.
        if (filePath == null) {
            log.error("pdf生成字体文件 {} 不存在", fontFamily);
            return null;
        }
        return filePath;
    }

    /**
     * 获取默认字体文件路径
     */
    public String getDefaultFontFilePath() {
        return getFontFilePath(DEFAULT_FONT);
    }

}
