/*
 * Checks the two loaders: font names resolve to built-in classpath font files, a .ttf with the
 * same name in the root folder takes the place of the built-in file, and template.json in the root
 * folder is read as JSON. The disk tests create their files in the working directory and delete
 * them in finally blocks, so other tests still see the default state.
 */
package cn.quadalor.pdf.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.quadalor.pdf.PdfApplication;
import cn.quadalor.pdf.utils.PathFinder;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = PdfApplication.class)
class LoadersTest {

    @Autowired
    FontLoader fontLoader;
    @Autowired
    DataLoader dataLoader;

    @Test
    void registersBuiltInFonts() {
        assertEquals("classpath:fonts/MiSans-Medium.ttf", fontLoader.getFontFilePath("MiSans-Medium"));
        assertEquals("classpath:fonts/SourceHanSansCN-Normal.ttf", fontLoader.getFontFilePath("SourceHanSansCN-Normal"));
        // The name cjk maps to the Alibaba PuHuiTi file, which is also the default font, while an
        // unknown name yields null.
        assertEquals("classpath:fonts/AlibabaPuHuiTi-3-55-Regular.ttf", fontLoader.getFontFilePath("cjk"));
        assertEquals("classpath:fonts/AlibabaPuHuiTi-3-55-Regular.ttf", fontLoader.getDefaultFontFilePath());
        assertNull(fontLoader.getFontFilePath("nope"));
    }

    @Test
    void rootFolderFontReplacesBuiltIn() {
        // touch creates an empty cjk.ttf; only its presence and path are checked, not its content.
        File font = FileUtil.touch(new File(PathFinder.getRootPath(), "cjk.ttf"));
        try {
            // A fresh loader is built and load() called directly so that its scan runs after the
            // file exists.
            FontLoader loader = new FontLoader();
            loader.load();
            assertEquals(font.getAbsolutePath(), loader.getFontFilePath("cjk"));
        } finally {
            FileUtil.del(font);
        }
    }

    @Test
    void diskJsonFromRootFolder() {
        File json = new File(PathFinder.getRootPath(), "template.json");
        // A missing template.json yields an empty JSONObject, not null.
        assertEquals(new JSONObject(), dataLoader.getDiskJSON());
        FileUtil.writeUtf8String("{\"name\": \"张三\"}", json);
        try {
            // The same bean sees the new file, so getDiskJSON reads the disk on each call.
            assertEquals("张三", dataLoader.getDiskJSON().getString("name"));
        } finally {
            FileUtil.del(json);
        }
    }

}
