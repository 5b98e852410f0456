/*
 * Shows chat messages in a RecyclerView, using a right-hand layout for the user's own messages and
 * a left-hand one for the other side's. One extra row after the last message holds a button that
 * asks for older messages. getItemViewType marks that extra row by its position being equal to the
 * list size, and onBindViewHolder wires its button to the activity callback, which must be set
 * with setActivityCallback before the button is clicked. The count the callback returns decides
 * whether the button is hidden from then on.
 */
package fenverio.matchstars.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fenverio.matchstars.Interfaces.AdapterActivityCallback;
import fenverio.matchstars.R;
import fenverio.matchstars.Uteis.DateUtil;
import fenverio.matchstars.Uteis.SessionManager;
import fenverio.matchstars.model.sqlite.ChatMessage;

import java.util.List;

public class ChatMessageAdapter extends RecyclerView.Adapter {
    private static final int VIEW_TYPE_SELF_MESSAGE = 1;
    private static final int VIEW_TYPE_REMOTE_MESSAGE = 2;
    private static final int VIEW_TYPE_HEADER = 3;
    private static final String TAG = "fenverio.matchstars.Adapters.ChatMessageAdapter";
    private List<ChatMessage> messages;
    private Context context;
    private AdapterActivityCallback activityCallback;
    private SessionManager sessionManager;
    private boolean outOfRecords = false; // set to true once a request for more messages returns less than a full page.


    public ChatMessageAdapter(List<ChatMessage> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // The root of the single-button layout is the Button itself, which HeaderViewHolder casts.
        if (viewType == VIEW_TYPE_HEADER){
            View itemView    = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.layout_single_button, parent, false);

            viewHolder = new HeaderViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_SELF_MESSAGE) {
            View itemView    = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.layout_chat_item_right, parent, false);

            viewHolder = new MessageViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.layout_chat_item_left, parent, false);
            viewHolder = new MessageViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The row after the last message is the button row, for example position 20 in a list of
        // 20.
        if (position == messages.size())
            return VIEW_TYPE_HEADER;
        if (messages.get(position).isSelf()){
            return VIEW_TYPE_SELF_MESSAGE;
        } else {
            return VIEW_TYPE_REMOTE_MESSAGE;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MessageViewHolder) {
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            ChatMessage chatMessage = messages.get(position);
            messageViewHolder.messageText.setText(chatMessage.getMessageText());
            // Shown as the time difference from now, followed by the localized "ago" text.
            String timeStamp = DateUtil.getTimeDifference(chatMessage.getTimestamp(), context);
            messageViewHolder.timestamp.setText(timeStamp + " " + context.getString(R.string.ago));

        } else {
            // put click listener to fetch for more messages
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The listener is attached on every bind of the button row, replacing the previous
            // one.
            headerViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback returns a count; a count below PAGE_SIZE means the last request
                    // did not fill a page, so no more pages are expected.
                    int currentCount = activityCallback.onRequestMoreData();
                    if (currentCount < ChatMessage.PAGE_SIZE){
                        ChatMessageAdapter.this.outOfRecords = true;
                    }
                }
            });

            // The button is hidden once no further pages are expected, or when less than one page
            // of messages is loaded at all. Setting the flag in the click does not hide it; that
            // happens on a later bind.
            if (outOfRecords || messages.size() < ChatMessage.PAGE_SIZE){
                headerViewHolder.button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (messages != null)
            // display an additional row with a button so you can click and get more messages.
            return messages.size() + 1;
        // With no list, the adapter still reports the single button row.
        return 1;
    }

    public void setActivityCallback(AdapterActivityCallback activityCallback) {
        this.activityCallback = activityCallback;
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;
        TextView timestamp;
        public MessageViewHolder(View itemView) {
            super(itemView);
            timestamp = itemView.findViewById(R.id.chatMessageTimeStamp);
            messageText = itemView.findViewById(R.id.chatMessageText);
        }
    }

    /**
     * The item view must be the Button itself, since it is cast directly.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        Button button;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView;
        }
    }
}
