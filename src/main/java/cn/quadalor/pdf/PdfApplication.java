/*
 * Spring Boot entry point that, once the application context is up, fills template_error.html with
 * an empty JSON object and renders the resulting HTML to a PDF without a table of contents. The
 * font is looked up under the "cjk" name. The absolute path of the generated file is logged when
 * the file exists.
 */
package cn.quadalor.pdf;

import cn.quadalor.pdf.config.DataLoader;
import cn.quadalor.pdf.config.FontLoader;
import cn.quadalor.pdf.core.HtmlToPdfUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.thymeleaf.TemplateEngine;

/**
 * <p>
 * PDF service
 * </p>
 *
 */
@SpringBootApplication
@Slf4j
public class PdfApplication implements CommandLineRunner {


    public static void main(String[] args) {
        SpringApplication.run(PdfApplication.class, args);
    }

    @Autowired
    private TemplateEngine templateEngine;
    @Autowired
    HtmlToPdfUtils htmlToPdfUtils;


    @Autowired
    DataLoader dataLoader;
    @Autowired
    FontLoader fontLoader;

    /**
     * Spring Boot calls this after the context has started, so every injected bean is ready by the
     * time it runs.
     */
    @Override
    public void run(String... args) throws Exception {
        //用法1: 展示 html模板填充
        String completedHtml = htmlToPdfUtils.fillTemplate("template_error.html", new JSONObject());
        // "cjk" is registered by FontLoader as a bundled classpath font, so the default-font
        // fallback is not reached unless the name is missing from its map.
        File file = htmlToPdfUtils.htmlToPdf(completedHtml, "cjk");
        if (file.exists()) {
            log.info("PDF文件生成成功，路径：{}", file.getAbsolutePath());
        }
    }

}
