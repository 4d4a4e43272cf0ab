/*
 * Deserializes a JSON object by creating a fresh instance of the configured PropertyProcessable
 * class on each call and letting the parser fill it; any failure to instantiate becomes a
 * JSONException without the original cause.
 */
package app.json.codecs;

import com.alibaba.fastjson.JSONException;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.PropertyProcessable;

import java.lang.reflect.Type;

public class NewInstanceDeserializer implements ObjectDeserializer {
    public final Class<PropertyProcessable> beanClass;

    public NewInstanceDeserializer(Class<PropertyProcessable> beanClass) {
        this.beanClass = beanClass;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(DefaultJSONParser parser, Type type, Object fieldName) {
        PropertyProcessable bean;
        try {
            bean = beanClass.newInstance();
        } catch (Exception ex) {
            throw new JSONException("craete instance error");
        }
        return (T) parser.parse(bean, fieldName);
    }

    @Override
    public int getTokenType() {
        // LBRACE: the expected input is a JSON object.
        return JSONToken.LBRACE;
    }
}
