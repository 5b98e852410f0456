/*
 * Converts an UnmatchNotification to and from a JSON object holding only the two users' ids. When
 * reading, each id is looked up with BaseUser.find, and any other key is ignored.
 */
package fenverio.matchstars.Adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fenverio.matchstars.model.UnmatchNotification;
import fenverio.matchstars.model.sqlite.BaseUser;

import java.io.IOException;

public class UnmatchNotificationTypeAdapter extends TypeAdapter<UnmatchNotification> {

    @Override
    public void write(JsonWriter out, UnmatchNotification value) throws IOException {
        out.beginObject();
        out.name("userOne").value(value.getUserOne().getUserId());
        // userOne is passed as getUserId returns it, while userTwo is written as its string form.
        // read takes both back with nextString, which accepts either a JSON number or a string.
        out.name("userTwo").value(value.getUserTwo().getUserId().toString());
        out.endObject();
    }

    @Override
    public UnmatchNotification read(JsonReader in) throws IOException {
        UnmatchNotification unmatchNotification = new UnmatchNotification();
        in.beginObject();
        while (in.hasNext()) {
            switch (in.nextName()) {
                case "userOne":
                    unmatchNotification.setUserOne(BaseUser.find(in.nextString()));
                    break;
                case "userTwo":
                    unmatchNotification.setUserTwo(BaseUser.find(in.nextString()));
                    break;
                default:
                    // Skipping keeps the reader aligned on the next name; a missing key leaves
                    // that user unset.
                    in.skipValue();
                    break;
            }
        }

        in.endObject();
        return unmatchNotification;
    }
}
