/*
 * Registers a Thymeleaf template resolver bean that finds HTML templates under
 * classpath:/templates/ by their exact file name and reads them as UTF-8.
 */
package cn.quadalor.pdf.config;

import java.nio.charset.StandardCharsets;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.thymeleaf.spring5.templateresolver.SpringResourceTemplateResolver;
import org.thymeleaf.templatemode.TemplateMode;

/**
 * <p>
 * 模板加载配置: 按 templates 文件夹中完整文件名查找模板
 * </p>
 *
 */
@Configuration
public class TemplateLoader {

    /**
     * 取代 Spring Boot 默认的模板解析器, 不追加 .html 后缀
     *
     * @return 模板解析器
     */
    @Bean
    public SpringResourceTemplateResolver defaultTemplateResolver() {
        SpringResourceTemplateResolver resolver = new SpringResourceTemplateResolver();
        resolver.setPrefix("classpath:/templates/");
        // An empty suffix makes callers pass the full file name, so "template_index.html" resolves
        // to classpath:/templates/template_index.html and not to a name with a second extension.
        resolver.setSuffix("");
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        return resolver;
    }

}
