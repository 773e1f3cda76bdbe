/*
 * Keeps templates in a map from TemplateMaps.create, keyed by template id. get returns null for an
 * unknown id, put stores a non-null template under its id, and copyTo adds every entry held into a
 * caller's map.
 */
package templates;

import java.util.Map;

import com.yandex.div.json.JsonTemplate;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

import util.TemplateMaps;

public final class InMemoryTemplateProvider<T extends JsonTemplate<?>> implements TemplateProvider<T> {
    private final Map<String, T> templates = TemplateMaps.create();

    @Override
    public T get(String templateId) {
        Intrinsics.checkNotNullParameter(templateId, "templateId");
        return templates.get(templateId);
    }

    @Override
    public T getOrThrow(String templateId, JSONObject json) {
        return (T) TemplateProviderKt.getOrThrow(this, templateId, json);
    }

    public final void put(String templateId, T jsonTemplate) {
        Intrinsics.checkNotNullParameter(templateId, "templateId");
        Intrinsics.checkNotNullParameter(jsonTemplate, "jsonTemplate");
        // The checks above reject a null id or template, so the map never holds either.
        templates.put(templateId, jsonTemplate);
    }

    public final void copyTo(Map<String, T> target) {
        Intrinsics.checkNotNullParameter(target, "target");
        // target keeps its own entries, except that an id also held here takes the held template.
        target.putAll(templates);
    }
}
