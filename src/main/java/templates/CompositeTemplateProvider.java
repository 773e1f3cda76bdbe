/*
 * Two-level template lookup in which an in-memory provider caches results in front of a second
 * provider, dbProvider. get checks memory first, then falls back to dbProvider and copies any hit
 * into memory, so later lookups for the same id skip the fallback. putAll and copyTo work on the
 * in-memory layer only.
 */
package templates;

import java.util.Map;

import com.yandex.div.json.JsonTemplate;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public class CompositeTemplateProvider<T extends JsonTemplate<?>> implements TemplateProvider<T> {
    private final InMemoryTemplateProvider<T> inMemoryProvider;
    private TemplateProvider<? extends T> dbProvider;

    public CompositeTemplateProvider(InMemoryTemplateProvider<T> inMemoryProvider, TemplateProvider<? extends T> dbProvider) {
        Intrinsics.checkNotNullParameter(inMemoryProvider, "inMemoryProvider");
        Intrinsics.checkNotNullParameter(dbProvider, "dbProvider");
        this.inMemoryProvider = inMemoryProvider;
        this.dbProvider = dbProvider;
    }

    @Override
    public T get(String templateId) {
        Intrinsics.checkNotNullParameter(templateId, "templateId");
        JsonTemplate it = inMemoryProvider.get(templateId);
        if (it != null) {
            return (T) it;
        }
        T it2 = dbProvider.get(templateId);
        // Misses are not cached, so every get for an unknown id queries dbProvider again.
        if (it2 == null) {
            return null;
        }
        inMemoryProvider.put(templateId, it2);
        return it2;
    }

    @Override
    public T getOrThrow(String templateId, JSONObject json) {
        // Goes through get, so a hit found in dbProvider is cached here too before it is returned.
        return (T) TemplateProviderKt.getOrThrow(this, templateId, json);
    }

    public final void putAll(Map<String, ? extends T> parsed) {
        Intrinsics.checkNotNullParameter(parsed, "parsed");
        for (Map.Entry<String, ? extends T> entry : parsed.entrySet()) {
            // Entries go into memory only; nothing is written to dbProvider.
            inMemoryProvider.put(entry.getKey(), entry.getValue());
        }
    }

    public final void copyTo(Map<String, T> target) {
        Intrinsics.checkNotNullParameter(target, "target");
        // Only in-memory templates are copied; templates never fetched from dbProvider are absent
        // from target.
        inMemoryProvider.copyTo(target);
    }
}
