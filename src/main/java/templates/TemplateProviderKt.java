/*
 * Holds the shared getOrThrow logic: it asks the provider for the id and, on a null result, throws
 * the error that ParsingErrors.templateNotFound builds from the JSON and the id.
 */
package templates;

import com.yandex.div.json.JsonTemplate;
import json.ParsingErrors;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class TemplateProviderKt<T extends JsonTemplate<?>> {
    public static JsonTemplate getOrThrow(TemplateProvider provider, String templateId, JSONObject json) {
        Intrinsics.checkNotNullParameter(templateId, "templateId");
        Intrinsics.checkNotNullParameter(json, "json");
        JsonTemplate template = provider.get(templateId);
        if (template == null) {
            throw ParsingErrors.templateNotFound(json, templateId);
        }
        return template;
    }
}
