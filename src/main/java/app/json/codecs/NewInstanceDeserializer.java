package app.json.codecs;

import com.alibaba.fastjson.JSONException;

import parser.JSONParser;

import java.lang.reflect.Type;

/**
 * Each call creates a fresh bean through the no-arg constructor and lets the parser fill it. Any
 * exception from construction is rethrown as JSONException.
 */
public class NewInstanceDeserializer implements ObjectDeserializer {
    public final Class<JavaBean> beanClass;

    public NewInstanceDeserializer(Class<JavaBean> beanClass) {
        this.beanClass = beanClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(JSONParser parser, Type type, Object fieldName) {
        JavaBean bean;
        try {
            bean = beanClass.newInstance();
        } catch (Exception ex) {
            throw new JSONException("craete instance error");
        }
        return (T) parser.parseInto(bean, fieldName);
    }

    @Override
    public int getTokenType() {
        return 12;
    }
}
