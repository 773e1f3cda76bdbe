/*
 * Each wrapper creates one Gson and returns that same instance on every call.
 */
package json;

import com.google.gson.Gson;

/** Hands out the Gson that FavoritePoint uses for its JSON form. */
public class GsonWrapper {
    private final Gson gson = new Gson();

    public Gson getGson() {
        return gson;
    }
}
