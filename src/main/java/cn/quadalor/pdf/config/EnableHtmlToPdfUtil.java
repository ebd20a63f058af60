package cn.quadalor.pdf.config;

import cn.quadalor.pdf.core.HtmlToPdfUtils;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * <p>
 * Annotation to Enable HtmlToPdf
 * </p>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({DataLoader.class, FontLoader.class, TemplateLoader.class, HtmlToPdfUtils.class})
public @interface EnableHtmlToPdfUtil {
}
