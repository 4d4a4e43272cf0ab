/*
 * Converts a value already read by the fastjson parser into a java.sql.Date, or into a
 * java.sql.Timestamp for instances built with the boolean constructor. cast either hands the whole
 * call to castToTimestamp or runs its own chain. In that chain null gives null, a date is copied
 * by its milliseconds and numbers are taken as milliseconds. A string is tried as ISO 8601, then
 * with the parser's date format, then as a millisecond count. A string that fails all three ends
 * in a NumberFormatException from Long.parseLong, and any other value type in a JSONException.
 */
package app.json.codecs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONScanner;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.AbstractDateDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;

public class DateCodec extends AbstractDateDeserializer {
    /**
     * Shared instances: INSTANCE yields java.sql.Date, TIMESTAMP_INSTANCE yields Timestamp.
     */
    public static final DateCodec INSTANCE           = new DateCodec();
    public static final DateCodec TIMESTAMP_INSTANCE = new DateCodec(true);

    private boolean timestamp = false;

    public DateCodec() {

    }

    /**
     * 创建转换为Timestamp的实例，参数不影响结果
     */
    public DateCodec(boolean timestamp) {
        this.timestamp = true;
    }

    @Override
    protected <T> T cast(DefaultJSONParser parser, Type clazz, Object fieldName, Object value) {
        if (timestamp) {
            return castToTimestamp(parser, clazz, fieldName, value);
        }

        if (value == null) {
            return null;
        }

        if (value instanceof java.util.Date) {
            // Date here is java.sql.Date from the imports, so any java.util.Date, subclasses
            // included, is rebuilt from its millisecond value.
            return (T) new Date(((java.util.Date) value).getTime());
        }

        // Numbers are taken as epoch milliseconds. BigDecimal goes through
        // TypeUtils.longValue rather than longValue().
        if (value instanceof BigDecimal) {
            return (T) new Date(TypeUtils.longValue((BigDecimal) value));
        }

        if (value instanceof Number) {
            return (T) new Date(((Number) value).longValue());
        }

        if (value instanceof String) {
            String strVal = (String) value;

            // An empty string is read as no value rather than as an error.
            if (strVal.length() == 0) {
                return null;
            }

            JSONScanner dateLexer = new JSONScanner(strVal);
            try {
                if (dateLexer.scanISO8601DateIfMatch()) {
                    Calendar calendar = dateLexer.getCalendar();
                    return (T) new Date(calendar.getTimeInMillis());
                }

                // A ParseException from the parser's format is swallowed so the numeric fallback
                // below can still run.
                DateFormat dateFormat = parser.getDateFormat();
                try {
                    java.util.Date date = dateFormat.parse(strVal);
                    return (T) new Date(date.getTime());
                } catch (ParseException ex) {
                    // skip
                }

                // Example: "1000" gives a date 1000 ms after the epoch, while a string such as
                // "abc" throws NumberFormatException out of cast.
                long longVal = Long.parseLong(strVal);
                return (T) new Date(longVal);
            } finally {
                // The scanner is closed on every path, the returns and the exceptions above
                // included.
                dateLexer.close();
            }
        }

        throw new JSONException("parse error : " + value);
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LITERAL_INT;
    }

    protected <T> T castToTimestamp(DefaultJSONParser parser, Type clazz, Object fieldName, Object value) {

        if (value == null) {
            return (T) null;
        }

        if (value instanceof java.util.Date) {
            return (T) new Timestamp(((java.util.Date) value).getTime());
        }

        if (value instanceof BigDecimal) {
            return (T) new Timestamp(TypeUtils.longValue((BigDecimal) value));
        }

        if (value instanceof Number) {
            return (T) new Timestamp(((Number) value).longValue());
        }

        // After the null, date and number cases only strings are accepted; any other type throws.
        if (!(value instanceof String)) {
            throw new JSONException("parse error");
        }

        String str = (String) value;
        if (str.length() == 0) {
            return (T) null;
        }

        JSONScanner lexer = new JSONScanner(str);
        try {
            // Checks the shape of a date and time with a fraction: dashes at positions 4 and 7, a
            // space at 10, colons at 13 and 16, a dot at 19, and more than 19 characters in all.
            if (str.length() > 19
                    && str.charAt(4) == '-' //
                    && str.charAt(7) == '-' //
                    && str.charAt(10) == ' ' //
                    && str.charAt(13) == ':' //
                    && str.charAt(16) == ':' //
                    && str.charAt(19) == '.') {
                String format = parser.getDateFomartPattern();
                // Timestamp.valueOf is used only when the parser's pattern is the default constant
                // itself, compared by reference, and its length differs from the string's.
                // Otherwise the string goes on to the ISO 8601 scan.
                if (format.length() != str.length() && format == JSON.DEFFAULT_DATE_FORMAT) {
                    return (T) Timestamp.valueOf(str);
                }
            }

            if (lexer.scanISO8601DateIfMatch(false)) {
                Calendar calendar = lexer.getCalendar();
                return (T) new Timestamp(calendar.getTimeInMillis());
            }

            DateFormat dateFormat = parser.getDateFormat();
            try {
                return (T) new Timestamp(dateFormat.parse(str).getTime());
            } catch (ParseException e) {
                // skip
            }

            long longVal = Long.parseLong(str);
            return (T) new Timestamp(longVal);
        } finally {
            lexer.close();
        }
    }
}
