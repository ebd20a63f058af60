/*
 * Starts the whole application once, finds the path of the PDF it reports in its console output,
 * and checks that PDF's text page by page.
 */
package cn.quadalor.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.quadalor.pdf.core.HtmlToPdfUtilsTest;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class PdfApplicationTest {

    @Test
    void startRendersErrorTemplate(CapturedOutput output) throws Exception {
        SpringApplication.run(PdfApplication.class).close();
        // The path is read from the logged success message; \S+ stops at the first whitespace, so
        // this only matches paths without spaces.
        Matcher matcher = Pattern.compile("PDF文件生成成功，路径：(\\S+\\.pdf)").matcher(output.getOut());
        assertTrue(matcher.find());
        // Expects exactly one page holding the error heading and the empty-data message; pages
        // also deletes the generated file.
        assertEquals(List.of("错误\nPDF 生成失败：模板数据为空。"), HtmlToPdfUtilsTest.pages(new File(matcher.group(1))));
    }

}
