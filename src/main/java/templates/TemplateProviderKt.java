package templates;

import json.JsonTemplate;
import json.ParsingErrors;

import org.json.JSONObject;

import q9.Intrinsics;

public final class TemplateProviderKt<T extends JsonTemplate<?>> {
    /**
     * Shared by every provider: returns the template, or throws the error built from json and
     * templateId when get yields null.
     */
    public static JsonTemplate getOrThrow(TemplateProvider provider, String templateId, JSONObject json) {
        Intrinsics.f(templateId, "templateId");
        Intrinsics.f(json, "json");
        JsonTemplate template = provider.get(templateId);
        if (template == null) {
            throw ParsingErrors.templateNotFound(json, templateId);
        }
        return template;
    }
}
