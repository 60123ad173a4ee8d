// Stand-in for the SDK engine's JSON helper, over Gson.
package cube.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static JSONObject toJSONObject(Object bean) throws JSONException {
        return new JSONObject(gson.toJson(bean));
    }

    public static <T> T toBean(JSONObject json, Class<T> type) {
        return gson.fromJson(json.toString(), type);
    }

    public static String toJson(Object bean) {
        return gson.toJson(bean);
    }

    /** The list a JSON array holds, or null for no text. */
    public static <T> List<T> toList(String json, Class<T> type) {
        if (null == json || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
