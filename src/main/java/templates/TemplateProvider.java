/*
 * Looks up parsed JSON templates by id. get returns null when an id is unknown, while getOrThrow
 * turns that miss into a parsing error tied to the JSON being parsed. The Companion2 singleton
 * offers two ready implementations, one that never finds anything and one that reads from a given
 * map, and both delegate getOrThrow to TemplateProviderKt.
 */
package templates;

import java.util.Map;

import com.yandex.div.json.JsonTemplate;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public interface TemplateProvider<T extends JsonTemplate<?>> {

    /**
     * Lets callers reach the factories as TemplateProvider.Companion without creating a holder
     * object.
     */
    Companion2 Companion = Companion2.instance;

    T get(String templateId);

    T getOrThrow(String templateId, JSONObject json);

    final class Companion2 {

        static final Companion2 instance = new Companion2();

        private Companion2() {
        }

        public final <T extends JsonTemplate<?>> TemplateProvider<T> empty() {
            return new EmptyTemplateProvider();
        }

        public final <T extends JsonTemplate<?>> TemplateProvider<T> fromMap(Map<String, ? extends T> map) {
            Intrinsics.checkNotNullParameter(map, "map");
            // The map is not copied, so later changes to it show through the returned provider.
            return new MapTemplateProvider(map);
        }

        public static final class EmptyTemplateProvider implements TemplateProvider {

            EmptyTemplateProvider() {
            }

            @Override
            public JsonTemplate get(String templateId) {
                Intrinsics.checkNotNullParameter(templateId, "templateId");
                // Always a miss, so getOrThrow on this provider throws for every id.
                return null;
            }

            @Override
            public JsonTemplate getOrThrow(String templateId, JSONObject json) {
                return TemplateProviderKt.getOrThrow(this, templateId, json);
            }
        }

        public static final class MapTemplateProvider implements TemplateProvider {
            final Map map;

            MapTemplateProvider(Map map) {
                this.map = map;
            }

            @Override
            public JsonTemplate get(String templateId) {
                Intrinsics.checkNotNullParameter(templateId, "templateId");
                // An absent id, or one mapped to null, gives null.
                return (JsonTemplate) map.get(templateId);
            }

            @Override
            public JsonTemplate getOrThrow(String templateId, JSONObject json) {
                return TemplateProviderKt.getOrThrow(this, templateId, json);
            }
        }
    }
}
