/*
 * Converts ChatMessage to and from a JSON object with Gson's streaming API. write emits the sender
 * id, recipient id, timestamp and text, but no id. read accepts those four keys plus "id",
 * resolving each user id string to a user through the message's findUser.
 */
package fenverio.matchstars.Adapters;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.model.sqlite.ChatMessage;

import java.io.IOException;

public class ChatMessageTypeAdapter extends TypeAdapter<ChatMessage> {
    @Override
    public void write(JsonWriter out, ChatMessage value) throws IOException {
        out.beginObject();
        out.name("from_user").value(value.getFromUser().getUserId());
        out.name("to_user").value(value.getToUser().getUserId().toString());
        // Dates use DateUtil.ISO_FORMAT in both directions, so a written timestamp parses back
        // with the same pattern.
        out.name("timestamp").value(DateUtil.getDateAsString(value.getTimestamp(), DateUtil.ISO_FORMAT));
        out.name("text").value(value.getMessageText());
        out.endObject();
    }

    @Override
    public ChatMessage read(JsonReader in) throws IOException {
        ChatMessage chatMessage = new ChatMessage();
        in.beginObject();
        while (in.hasNext()) {
            // Keys may come in any order; each case consumes exactly its own value.
            switch (in.nextName()) {
                case "from_user":
                    chatMessage.setFromUser(chatMessage.findUser(in.nextString()));
                    break;
                case "to_user":
                    chatMessage.setToUser(chatMessage.findUser(in.nextString()));
                    break;
                case "timestamp":
                    chatMessage.setTimestamp(DateUtil.getDateFromString(in.nextString(), DateUtil.ISO_FORMAT));
                    break;
                case "text":
                    chatMessage.setMessageText(in.nextString());
                    break;
                case "id":
                    chatMessage.setChatId(in.nextLong());
                    break;
            }
        }
        in.endObject();

        return chatMessage;
    }
}
