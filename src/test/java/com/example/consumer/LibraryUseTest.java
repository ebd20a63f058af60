/*
 * Boots a separate application outside the library's package that turns the utilities on with
 * @EnableHtmlToPdfUtil, and checks that the injected beans work together: the disk JSON fills the
 * error template, and the result renders with a font looked up by name.
 */
package com.example.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.quadalor.pdf.config.DataLoader;
import cn.quadalor.pdf.config.EnableHtmlToPdfUtil;
import cn.quadalor.pdf.config.FontLoader;
import cn.quadalor.pdf.core.HtmlToPdfUtils;
import cn.quadalor.pdf.core.HtmlToPdfUtilsTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class LibraryUseTest {

    @SpringBootApplication
    @EnableHtmlToPdfUtil
    static class ConsumerApplication {
    }

    @Autowired
    HtmlToPdfUtils utils;
    @Autowired
    FontLoader fontLoader;
    @Autowired
    DataLoader dataLoader;

    @Test
    void enableAnnotationGivesWorkingUtils() throws Exception {
        String html = utils.fillTemplate("template_error.html", dataLoader.getDiskJSON());
        // The expected text is the same one-page error output that the application's own start-up
        // produces.
        assertEquals(List.of("错误\nPDF 生成失败：模板数据为空。"),
                HtmlToPdfUtilsTest.pages(utils.htmlToPdf(html, "cjk", fontLoader.getFontFilePath("SourceHanSansCN-Normal"))));
    }

}
