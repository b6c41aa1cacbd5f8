/*
 * Keeps several kinds of popup message in one Sugar ORM table, told apart by messageType. Each
 * constructor writes messageContent in its own format: special layers keep the name as plain text,
 * and tutorial messages keep the title and message as a JSON object. Each getter rebuilds its
 * model only when the stored type matches, and returns null for any other type.
 */
package pl.fenbenex.mediasync.db.models;

import android.util.Log;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

import pl.fenbenex.mediasync.models.SpecialLayer;
import pl.fenbenex.mediasync.models.TutorialMessage;

public class PopupMessageSQL extends SugarRecord<PopupMessageSQL> {
    /**
     * These values go into messageType and decide how messageContent must be read back.
     */
    public static final int SPECIAL_LAYER_MESSAGE = 0;
    public static final int NEW_VERSION_MESSAGE = 1;
    public static final int TUTORIAL_MESSAGE = 2;

    public int messageId;
    public String messageContent;
    public int messageType;

    public PopupMessageSQL() { }

    public PopupMessageSQL(SpecialLayer sl) {
        this.messageId = sl.id;
        this.messageContent = sl.name;
        this.messageType = SPECIAL_LAYER_MESSAGE;
    }

    public PopupMessageSQL(TutorialMessage tm) {
        this.messageId = tm.id;
        // If building the JSON fails, the error is logged and messageContent stays unset, while
        // messageType is still set to TUTORIAL_MESSAGE below.
        try {
            JSONObject o = new JSONObject();
            o.put("title", tm.title);
            o.put("message", tm.message);
            this.messageContent = o.toString();
        } catch (JSONException ex) {
            Log.e("PopupMessageSQL", "TutorialMessage constructor error", ex);
        }
        this.messageType = TUTORIAL_MESSAGE;
    }

    public SpecialLayer getSpecialLayer() {
        SpecialLayer ret = null;

        // A tutorial row returns null here even when both kinds share the same messageId.
        if (this.messageType == SPECIAL_LAYER_MESSAGE) {
            ret = new SpecialLayer();
            ret.id = this.messageId;
            ret.name = this.messageContent;
        }

        return ret;
    }

    public TutorialMessage getTutorialMessage() {
        TutorialMessage ret = null;

        if (this.messageType == TUTORIAL_MESSAGE) {
            ret = new TutorialMessage();
            ret.id = this.messageId;
            try {
                // On malformed content or a missing key, the catch logs the error. A
                // TutorialMessage is still returned, keeping its id, with any fields not yet read
                // left unset.
                JSONObject o = new JSONObject(this.messageContent);
                ret.title = o.getString("title");
                ret.message = o.getString("message");
            } catch (JSONException ex) {
                Log.e("PopupMessageSQL", "getTutorialMessage error", ex);
            }
        }

        return ret;
    }
}
