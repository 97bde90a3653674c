package anet.channel.antibrush;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * A check code the gateway asks for: where its image is, where to send the typed code, and the
 * parameters that go with it.
 */
public class CheckCodeDO implements Serializable {
    /**
     * Serializable so it can reach the check-code screen as an Intent extra.
     */
    private static final long serialVersionUID = 1L;

    public String imageUrl;
    public String checkPath;
    public Map<String, String> checkParams;

    /**
     * Both the image URL and the check path are required; checkParams may be null or empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(checkPath);
    }

    @Override
    public String toString() {
        return "CheckCodeDO{imageUrl=" + imageUrl + ",checkPath=" + checkPath + ",checkParams=" + checkParams + "}";
    }

    /**
     * The response headers copied into checkParams and sent back with the code.
     */
    public enum CheckCodeFieldEnum {
        SESSION_ID("sessionid"),
        IDENTITY("identity");

        private final String field;

        CheckCodeFieldEnum(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }
    }
}
