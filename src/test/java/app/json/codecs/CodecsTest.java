/*
 * Tests fastjson codecs used by the app's JSON layer. Date and Timestamp parsing runs through
 * DateCodec, registered on a private ParserConfig that each parse helper call builds fresh.
 * OptionalCodec is tested both as a serializer registered in a SerializeConfig and as a
 * deserializer called directly. NewInstanceDeserializer is tested filling PropertyProcessable
 * beans. ReferenceResolveTask is exercised through parser resolve tasks against a parsed root.
 * Expected instants are computed with fastjson's default locale and time zone, so results do not
 * depend on the JVM's zone.
 */
package app.json.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.FieldDeserializer;
import com.alibaba.fastjson.parser.deserializer.PropertyProcessable;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;

import org.junit.Test;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;

public class CodecsTest {

    /**
     * A fresh config per call, so the codecs apply only to parsers built here and leave the global
     * config alone.
     */
    private static ParserConfig dateConfig() {
        ParserConfig config = new ParserConfig();
        config.putDeserializer(java.sql.Date.class, DateCodec.INSTANCE);
        config.putDeserializer(Timestamp.class, DateCodec.TIMESTAMP_INSTANCE);
        return config;
    }

    /**
     * Uses fastjson's own default locale and zone, the ones the parser reads dates in, so expected
     * and parsed millis agree on any machine.
     */
    private static long millis(String pattern, String text) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern, JSON.defaultLocale);
        format.setTimeZone(JSON.defaultTimeZone);
        return format.parse(text).getTime();
    }

    /**
     * With a null pattern the parser's default date handling applies. The parser is closed after a
     * single parseObject.
     */
    private static <T> T parse(String json, Type type, String pattern) {
        DefaultJSONParser parser = new DefaultJSONParser(json, dateConfig());
        if (pattern != null) {
            parser.setDateFormat(pattern);
        }
        T value = parser.parseObject(type);
        parser.close();
        return value;
    }

    @Test
    public void dateCodecReadsNumberIsoAndPatternText() throws Exception {
        // A bare JSON number is read as epoch milliseconds: 1000 gives getTime() 1000.
        java.sql.Date date = parse("1000", java.sql.Date.class, null);
        assertEquals(1000L, date.getTime());
        date = parse("\"2020-01-02\"", java.sql.Date.class, null);
        assertEquals(millis("yyyy-MM-dd", "2020-01-02"), date.getTime());
        // With pattern dd/MM/yyyy, "02/01/2020" reads as 2 January 2020, the same instant as the
        // ISO text above.
        date = parse("\"02/01/2020\"", java.sql.Date.class, "dd/MM/yyyy");
        assertEquals(millis("yyyy-MM-dd", "2020-01-02"), date.getTime());
        // An empty string yields null rather than an error.
        assertNull(parse("\"\"", java.sql.Date.class, null));
    }

    @Test
    public void dateCodecReadsTimestamps() throws Exception {
        Timestamp ts = parse("1000", Timestamp.class, null);
        assertEquals(1000L, ts.getTime());
        // Default pattern and a longer text: the fraction is kept to the nanosecond.
        ts = parse("\"2020-01-02 03:04:05.123456789\"", Timestamp.class, null);
        assertEquals(Timestamp.valueOf("2020-01-02 03:04:05.123456789"), ts);
        assertEquals(123456789, ts.getNanos());
        // A "T" between date and time is accepted without any pattern and gives the same instant
        // as the space-separated form.
        ts = parse("\"2020-01-02T03:04:05\"", Timestamp.class, null);
        assertEquals(millis("yyyy-MM-dd HH:mm:ss", "2020-01-02 03:04:05"), ts.getTime());
        // A custom pattern without seconds: "02/01/2020 03:04" is 2 January 2020 at 03:04.
        ts = parse("\"02/01/2020 03:04\"", Timestamp.class, "dd/MM/yyyy HH:mm");
        assertEquals(millis("yyyy-MM-dd HH:mm", "2020-01-02 03:04"), ts.getTime());
    }

    @Test
    public void dateCodecRejectsOtherValues() {
        try {
            // A boolean token fails and the message carries the token text.
            parse("true", java.sql.Date.class, null);
            fail();
        } catch (JSONException e) {
            assertEquals("parse error : true", e.getMessage());
        }
        try {
            // An array start fails with the bare message and no token text.
            parse("[1]", Timestamp.class, null);
            fail();
        } catch (JSONException e) {
            assertEquals("parse error", e.getMessage());
        }
    }

    @Test
    public void optionalCodecWritesOptionals() {
        // The same codec instance serves all four optional types.
        SerializeConfig config = new SerializeConfig();
        for (Class<?> type : Arrays.asList(Optional.class, OptionalInt.class, OptionalLong.class,
                OptionalDouble.class)) {
            config.put(type, OptionalCodec.INSTANCE);
        }
        List<Object> values = Arrays.asList(Optional.of("a"), Optional.empty(), OptionalInt.of(3),
                OptionalInt.empty(), OptionalLong.of(4L), OptionalLong.empty(),
                OptionalDouble.of(1.5), OptionalDouble.empty());
        // A present value is written as its contents and each empty one as null, in list order.
        assertEquals("[\"a\",null,3,null,4,null,1.5,null]", JSON.toJSONString(values, config));
    }

    @Test
    public void optionalCodecRejectsOtherTypes() throws Exception {
        try {
            // A plain String is not one of the optional types, so write throws before using any of
            // the null arguments.
            OptionalCodec.INSTANCE.write(new JSONSerializer(), "x", null, null, 0);
            fail();
        } catch (JSONException e) {
            assertTrue(e.getMessage().startsWith("not support optional"));
        }
    }

    /**
     * Calls the codec directly with a default parser, so no config registration is involved.
     */
    private static <T> T readOptional(String json, Type type) {
        DefaultJSONParser parser = new DefaultJSONParser(json);
        T value = OptionalCodec.INSTANCE.deserialize(parser, type, null);
        parser.close();
        return value;
    }

    @Test
    public void optionalCodecReadsOptionals() {
        assertEquals(OptionalInt.of(5), readOptional("5", OptionalInt.class));
        assertEquals(OptionalInt.empty(), readOptional("null", OptionalInt.class));
        assertEquals(OptionalLong.of(6L), readOptional("6", OptionalLong.class));
        assertEquals(OptionalLong.empty(), readOptional("null", OptionalLong.class));
        assertEquals(OptionalDouble.of(2.5), readOptional("2.5", OptionalDouble.class));
        assertEquals(OptionalDouble.empty(), readOptional("null", OptionalDouble.class));
        // The anonymous TypeReference subclass keeps the full generic type, so the codec parses
        // the contents as List<Integer> and not as a raw value.
        Type listType = new TypeReference<Optional<List<Integer>>>() { }.getType();
        assertEquals(Optional.of(Arrays.asList(1, 2)), readOptional("[1,2]", listType));
        assertEquals(Optional.empty(), readOptional("null", listType));
    }

    /** A bean the parser fills through PropertyProcessable. */
    public static class Bean implements PropertyProcessable {
        /**
         * Collects each name and value passed to apply, in one map per bean instance.
         */
        final Map<String, Object> values = new HashMap<>();

        @Override
        public Type getType(String name) {
            return "n".equals(name) ? Long.class : null;
        }

        @Override
        public void apply(String name, Object value) {
            values.put(name, value);
        }
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void newInstanceDeserializerFillsFreshBean() {
        // The raw cast lets a bean class be passed where the constructor's generic parameter is
        // expected.
        NewInstanceDeserializer deser = new NewInstanceDeserializer((Class) Bean.class);
        // "n" comes back as 7L because getType named Long. "s" is passed on as the parser read it.
        Bean first = deser.deserialize(new DefaultJSONParser("{\"n\":7,\"s\":\"x\"}"), Bean.class, null);
        Bean second = deser.deserialize(new DefaultJSONParser("{}"), Bean.class, null);
        assertEquals(7L, first.values.get("n"));
        assertEquals("x", first.values.get("s"));
        // Each deserialize call creates its own bean, so the empty object gives a new, empty
        // instance.
        assertTrue(second != first && second.values.isEmpty());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void newInstanceDeserializerRejectsUncreatableClass() {
        // An interface cannot be instantiated, so deserialize must fail with the exact message
        // checked below.
        NewInstanceDeserializer deser = new NewInstanceDeserializer((Class) PropertyProcessable.class);
        try {
            deser.deserialize(new DefaultJSONParser("{}"), PropertyProcessable.class, null);
            fail();
        } catch (JSONException e) {
            assertEquals("craete instance error", e.getMessage());
        }
    }

    /**
     * The task starts with a null context and only a reference path. Setting fieldDeserializer
     * makes the resolve step call the given target with the value found at that path.
     */
    private static void addTask(DefaultJSONParser parser, String ref, FieldDeserializer target) {
        DefaultJSONParser.ResolveTask task = new DefaultJSONParser.ResolveTask(null, ref);
        task.fieldDeserializer = target;
        parser.addResolveTask(task);
    }

    @Test
    public void referenceResolveTaskSetsResolvedValues() {
        // The root array holds the object {"id":1} at $[0] and the string "9" at $[1].
        DefaultJSONParser parser = new DefaultJSONParser("[{\"id\":1},\"9\"]");
        Object root = parser.parse();
        // Two null slots, tied to an int[2] with component type int, so the resolved value is also
        // written there as an int.
        JSONArray list = new JSONArray(new ArrayList<>(Arrays.asList(null, null)));
        int[] related = new int[2];
        list.setRelatedArray(related);
        list.setComponentType(int.class);
        // Two slots but a related array of length one, so index 1 is past its end.
        JSONArray shortList = new JSONArray(new ArrayList<>(Arrays.asList(null, null)));
        Object[] shortArray = new Object[1];
        shortList.setRelatedArray(shortArray);
        Map<String, Object> map = new HashMap<>();
        Set<Object> set = new HashSet<>();

        // Each task is queued on the parser and run only by handleResovleTask below.
        addTask(parser, "$[1]", new ReferenceResolveTask(parser, list, 1));
        addTask(parser, "$[0]", new ReferenceResolveTask(parser, shortList, 1));
        // The map target puts the resolved value under key "ref", and the set target adds it.
        addTask(parser, "$[0]", new ReferenceResolveTask(map, "ref"));
        addTask(parser, "$[0]", new ReferenceResolveTask(set));
        parser.handleResovleTask(root);

        // The list keeps the value as found; the related array gets it cast to the component type.
        assertEquals("9", list.get(1));
        // The string "9" is cast to int for the related array, giving 9 at index 1, while index 0
        // keeps its default 0.
        assertArrayEquals(new int[] {0, 9}, related);
        // A related array too short for the index is left untouched.
        assertEquals(((JSONArray) root).get(0), shortList.get(1));
        assertNull(shortArray[0]);
        // The map holds the object found at $[0], equal to {"id":1}.
        assertEquals(new JSONObject().fluentPut("id", 1), map.get("ref"));
        assertEquals(1, set.size());
        assertTrue(set.contains(((JSONArray) root).get(0)));
    }
}
