/*
 * Converts a MatchNotification to and from a flat JSON object holding both users' ids, an ISO
 * timestamp, a super-like flag and its message. When reading, each id is looked up with
 * BaseUser.find, and any other key is skipped.
 */
package fenverio.matchstars.Adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.model.MatchNotification;
import fenverio.matchstars.model.sqlite.BaseUser;

import java.io.IOException;

public class MatchNotificationTypeAdapter extends TypeAdapter<MatchNotification> {

    @Override
    public void write(JsonWriter out, MatchNotification value) throws IOException {
        out.beginObject();
        out.name("userOne").value(value.getUserOne().getUserId());
        out.name("userTwo").value(value.getUserTwo().getUserId().toString());
        // Written with the same ISO format that read parses, so a round trip keeps the timestamp
        // to that format's precision.
        out.name("timeStamp").value(DateUtil.getDateAsString(value.getTimeStamp(), DateUtil.ISO_FORMAT));
        out.name("is_super_like").value(value.isSuperLike());
        out.name("super_like_message").value(value.getSuperLikeMessage());
        out.endObject();
    }

    @Override
    public MatchNotification read(JsonReader in) throws IOException {
        MatchNotification matchNotification = new MatchNotification();
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "userOne":
                    // nextString also accepts a JSON number and returns its text, so an id that
                    // write emitted as a number still reads back here.
                    matchNotification.setUserOne(BaseUser.find(in.nextString()));
                    break;
                case "userTwo":
                    matchNotification.setUserTwo(BaseUser.find(in.nextString()));
                    break;
                case "timeStamp":
                    matchNotification.setTimeStamp(DateUtil.getDateFromString(in.nextString(), DateUtil.ISO_FORMAT));
                    break;
                case "is_super_like":
                    matchNotification.setSuperLike(in.nextBoolean());
                    break;
                case "super_like_message":
                    matchNotification.setSuperLikeMessage(in.nextString());
                    break;
                // Unknown keys are skipped so the loop can reach endObject. Absent keys leave
                // those fields as the no-argument constructor set them.
                default:
                    in.skipValue();
                    break;
            }
        }

        in.endObject();
        return matchNotification;
    }
}
