/*
 * Reads an ObjectEntity stored under a given key of a JSON object through JsonFields.readOptional,
 * and returns a default entity whenever that read yields null, so callers get a non-null result.
 */
package json.parsers;

import com.yandex.div.json.ParsingEnvironment;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import l8.JsonFields;

final class OptionalObjectParser extends Lambda<ObjectEntity> implements Function3<String, JSONObject, ParsingEnvironment, ObjectEntity> {
    public static final OptionalObjectParser INSTANCE = new OptionalObjectParser();

    OptionalObjectParser() {
        // The arity of 3 matches the three Function3 arguments: key, json and env.
        super(3);
    }

    @Override // p9.Function3
    public final ObjectEntity invoke(String key, JSONObject json, ParsingEnvironment env) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(json, "json");
        Intrinsics.checkNotNullParameter(env, "env");
        ObjectEntity objectEntity = JsonFields.readOptional(json, key, ObjectEntity.CONVERTER.create(), env.getLogger(), env);
        // A null read is swapped for Defaults.defaultObjectEntity() instead of being passed on.
        return objectEntity == null ? Defaults.defaultObjectEntity() : objectEntity;
    }
}
