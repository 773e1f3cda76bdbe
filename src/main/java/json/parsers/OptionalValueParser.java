/*
 * Does the same read-with-fallback for m00.Element values: the entry under the key is read with a
 * converter created on each call and the environment's logger, and a null result becomes
 * Defaults.defaultElement().
 */
package json.parsers;

import com.yandex.div.json.ParsingEnvironment;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import l8.JsonFields;

final class OptionalValueParser extends Lambda<m00.Element> implements Function3<String, JSONObject, ParsingEnvironment, m00.Element> {
    /**
     * The parser holds no state, so one shared instance serves every caller.
     */
    public static final OptionalValueParser INSTANCE = new OptionalValueParser();

    OptionalValueParser() {
        super(3);
    }

    @Override // p9.Function3
    public final m00.Element invoke(String key, JSONObject json, ParsingEnvironment env) {
        // A null argument fails in these checks before any JSON is read.
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(env, "env");
        m00.Element element = JsonFields.readOptional(json, key, m00.Element.CONVERTER.create(), env.getLogger(), env);
        return element == null ? Defaults.defaultElement() : element;
    }
}
