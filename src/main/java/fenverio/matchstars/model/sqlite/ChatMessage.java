/*
 * Stores chat messages between two local users in the chat_messages table through ActiveAndroid,
 * each linked to a sender and a receiver BaseUser. isSelf marks messages the session user sent. It
 * is derived from the session id when the sender is given to a constructor or to setFromUser, or
 * else passed in directly. The static queries return a conversation in either direction, newest
 * first, either in full, by page, or as its latest message. saveIfNotExist keeps repeated saves of
 * the same message from adding rows.
 */
package fenverio.matchstars.model.sqlite;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fenverio.matchstars.Uteis.SessionManager;

import java.util.Date;
import java.util.List;

@Table(name = "chat_messages", id = "id")
public class ChatMessage extends Model {
    private static final String TAG = ChatMessage.class.getName();


    /**
     * Stored in the app_user column; the conversation queries compare that column with a user's
     * getUserId.
     */
    @SerializedName("from_user")
    @Column(name = "app_user")
    private BaseUser fromUser;

    @SerializedName("to_user")
    @Column(name = "to_user")
    private BaseUser toUser;

    @SerializedName("timestamp")
    @Column(name = "timestamp")
    private Date timestamp;

    @SerializedName("text")
    @Column(name = "text")
    private String messageText;

    /**
     * Set locally rather than read from JSON, by comparing the sender with the session user or
     * through the five-argument constructor and setIsSelf.
     */
    @Expose(serialize = false, deserialize = false)
    @Column(name = "is_self")
    private boolean isSelf;


    @SerializedName("id")
    @Column(name = "id")
    private Long chatId;

    /**
     * Rows per page for the paged query: page n skips n × 25 rows, so page 0 holds the newest 25
     * and page 2 holds rows 51 to 75. The field is not final, so changing it shifts every page
     * boundary.
     */
    public static int PAGE_SIZE = 25;

    public ChatMessage() {
    }

    public ChatMessage(BaseUser fromUser, BaseUser toUser, Date timestamp, String messageText) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.timestamp = timestamp;
        this.messageText = messageText;

        SessionManager session = new SessionManager();
        // Compared as text, the sender's userId as a string against the session's "id" entry, e.g.
        // 42 becomes "42"; a sender with a null userId throws NullPointerException here.
        isSelf = fromUser.getUserId().toString().equals(session.getUserInfo("id"));
    }

    public ChatMessage(BaseUser fromUser, BaseUser toUser, Date timestamp, String messageText, boolean isSelf) {
        this.fromUser = fromUser;
        this.toUser = toUser;
        this.timestamp = timestamp;
        this.messageText = messageText;
        this.isSelf = isSelf;
    }

    public BaseUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(BaseUser fromUser) {
        this.fromUser = fromUser;
        SessionManager session = new SessionManager();
        isSelf = fromUser.getUserId().toString().equals(session.getUserInfo("id"));
    }

    public BaseUser findUser(String userId){
        return BaseUser.find(userId);
    }

    public BaseUser getToUser() {
        return toUser;
    }

    public void setToUser(BaseUser toUser) {
        this.toUser = toUser;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public void setIsSelf(boolean isSelf) {
        this.isSelf = isSelf;
    }

    public Long getChatId() {
        return chatId;
    }

    public void setChatId(Long chatId) {
        this.chatId = chatId;
    }

    /**
     * The clauses are joined without parentheses, and SQL binds AND tighter than OR, so this reads
     * as (from user1 to user2) or (from user2 to user1), giving both sides of the conversation,
     * newest first.
     */
    public static List<ChatMessage> getConversationWithUser(BaseUser user1, BaseUser user2){
        return new Select()
                .from(ChatMessage.class)
                .where("app_user = ?", user1.getUserId()).and("to_user = ?", user2.getUserId())
                .or("to_user = ?", user1.getUserId()).and("app_user = ?", user2.getUserId())
                .orderBy("timestamp desc")
                .execute();
    }

    /**
     * Same two-way filter with offset page * PAGE_SIZE and limit PAGE_SIZE; a page past the end
     * returns no messages.
     */
    public static List<ChatMessage> getConversationWithUser(BaseUser user1, BaseUser user2, int page){
        return new Select()
                .from(ChatMessage.class)
                .where("app_user = ?", user1.getUserId()).and("to_user = ?", user2.getUserId())
                .or("to_user = ?", user1.getUserId()).and("app_user = ?", user2.getUserId())
                .orderBy("timestamp desc")
                .offset(page * PAGE_SIZE)
                .limit(PAGE_SIZE)
                .execute();
    }

    /**
     * Newest message in either direction, or null when the two users have none.
     */
    public static ChatMessage getLastMessageWithUser(BaseUser user1, BaseUser user2){
        return new Select()
                .from(ChatMessage.class)
                .where("app_user = ?", user1.getUserId())
                .and("to_user = ?", user2.getUserId())
                .or("to_user = ?", user1.getUserId())
                .and("app_user = ?", user2.getUserId())
                .orderBy("timestamp desc")
                .limit(1)
                .executeSingle();
    }

    /**
     * The query does not filter on who sent the message, so it returns the same row as
     * getLastMessageWithUser: the newest message in either direction.
     */
    public static ChatMessage getLastSentMessageWithUser(BaseUser user1, BaseUser user2){
        return new Select()
                .from(ChatMessage.class)
                .where("app_user = ?", user1.getUserId())
                .and("to_user = ?", user2.getUserId())
                .or("to_user = ?", user1.getUserId())
                .and("app_user = ?", user2.getUserId())
                .orderBy("timestamp desc")
                .limit(1)
                .executeSingle();
    }

    /**
     * Skips the insert when any stored row has this chatId or exactly this timestamp, so a message
     * whose timestamp equals any stored message, from any conversation, is not saved.
     */
    public void saveIfNotExist(){
        ChatMessage dbMessage = new Select()
                .from(ChatMessage.class)
                .where("id = ? ", this.chatId)
                .or("timestamp = ? ", this.timestamp)
                .executeSingle();

        if (dbMessage == null){
            this.save();
        }
    }

    public static List<ChatMessage> getAll(){
        return new Select().from(ChatMessage.class).execute();
    }


    /**
     * Logs every row's toString at debug level under TAG.
     */
    public static void printTable(){
        for (ChatMessage message: getAll()){
            Log.d(TAG, message.toString());
        }
    }

    /**
     * Deletes every message; errors are logged and turned into false.
     */
    public static boolean cleanAll(){
        boolean success;
        try {
            new Delete().from(ChatMessage.class).execute();
            success = true;
        } catch (Exception e){
            Log.e(TAG, e.toString());
            success = false;
        }

        return success;
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "fromUser=" + fromUser +
                ", toUser=" + toUser +
                ", timestamp=" + timestamp +
                ", messageText='" + messageText + '\'' +
                ", isSelf=" + isSelf +
                '}';
    }

    /**
     * Same two-way filter as the conversation queries but on raw ids and counting rows; true when
     * at least one message links the pair in either direction.
     */
    public static boolean hasMessages(long user1, long user2){
        int count = new Select()
                .from(ChatMessage.class)
                .where("app_user = ?", user1).and("to_user = ?", user2)
                .or("to_user = ?", user1).and("app_user = ?", user2)
                .count();

        return (count > 0);
    }
}
