/*
 * Reads template.json from the directory given by PathFinder.getRootPath() and parses it as a JSON
 * object. It returns an empty object when the file is missing, so callers can pass the result
 * straight to template filling.
 */
package cn.quadalor.pdf.config;

import cn.quadalor.pdf.utils.PathFinder;
import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class DataLoader {

    public JSONObject getDiskJSON() {
        File file = FileUtil.file(PathFinder.getRootPath() + File.separator + "template.json");
        if (!file.exists()) return new JSONObject();
        return JSONObject.parseObject(FileUtil.readUtf8String(file));
    }

}
