package com.ralnolin.local.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonHelper {
    private static Log logger = LogFactory.getLog(JsonHelper.class);

    /**
     * Retrieves a single string representing key in a simple json object.
     */
    public static String stringFromJson(String key, String jsonString) {
        JSONObject jsonObject = JSONObject.fromObject(jsonString);
        if (jsonObject.has(key)) {
            // getString is called twice, once for the log and once for the return value.
            logger.debug("JSon key," + key + ", found: " + jsonObject.getString(key));
            return jsonObject.getString(key);
        } else {
            logger.warn("Unknown json string: " + jsonObject.toString());
            // A missing key yields null, not an exception, so callers must check the result.
            return null;
        }
    }

    /* Converts a json array into an object array; instance is not used */
    public static Object[] arrayFromJson(Class instance, String jsonString) {
        JSONArray jsonArray = JSONArray.fromObject(jsonString);
        JsonConfig jsonConfig = new JsonConfig();
        jsonConfig.setArrayMode(JsonConfig.MODE_OBJECT_ARRAY);
        // This array mode makes toJava return an Object[] rather than a List, which is what lets the
        // cast below succeed.
        return (Object[]) JSONSerializer.toJava(jsonArray, jsonConfig);
    }

    /**
     * The result type depends entirely on the supplied config; with a default config it is
     * generally a map-like structure.
     */
    public static Object objectFromJson(JsonConfig config,String jsonString) {
         JSONObject jsonObject = JSONObject.fromObject(jsonString);
         return  JSONSerializer.toJava(jsonObject, config);
    }

    public static List fromJSONList( String json, Class clazz){
        Map<String,Class> classMap = new HashMap<String, Class>();
        // Any property named "printers" inside each element is converted to clazz as well, so
        // nested printer lists come back typed rather than as raw maps.
        classMap.put("printers", clazz);
        JSONArray jsonArray = JSONArray.fromObject( json );
        return JSONArray.toList( jsonArray, clazz,classMap );
    }
    public static Object fromJSONObject(String json, Class clazz){
        JSONObject jsonObject = JSONObject.fromObject(json);
        Map<String,Class> classMap = new HashMap<String, Class>();
        classMap.put("printers", clazz);
        return JSONObject.toBean(jsonObject, clazz,classMap);

    }
}
