package fenverio.matchstars.Adapters

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.pkmmte.view.CircularImageView

import fenverio.matchstars.R
import fenverio.matchstars.Uteis.DateUtil
import fenverio.matchstars.model.sqlite.ChatMessage
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.PhotosAPI

import java.util.ArrayList

class ChatListAdapter(private val clickListener: (UserMatch) -> Unit) : RecyclerView.Adapter<ChatListAdapter.Holder>() {

    var data: MutableList<UserMatch> = ArrayList()

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ChatListAdapter.Holder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_chatlist_single, viewGroup, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: ChatListAdapter.Holder, position: Int) {
        val nome = holder.nome
        val profilePicture = holder.profilePicture
        val circleUnread = holder.circleUnread

        val conversaAtual = data[position]

        val matchTimeStampBuffer = StringBuffer()

        nome.text = conversaAtual.matchedUser.name
        holder.matchTimestamp.text = matchTimeStampBuffer
                .append(holder.itemView.context.applicationContext.getString(R.string.match_in))
                .append(": ")
                .append(DateUtil.getDateAsString(conversaAtual.timestamp, holder.itemView.context.applicationContext.getString(R.string.date_format)))
                .toString()

        if (conversaAtual.unread)
            circleUnread.visibility = View.VISIBLE
        else
            circleUnread.visibility = View.GONE


        PhotosAPI.loadProfilePictureWithPicasso(
                holder.itemView.context.applicationContext,
                profilePicture,
                conversaAtual.matchedUser.userId
        )

        val ultimaMsg = ChatMessage.getLastMessageWithUser(conversaAtual.appUser, conversaAtual.matchedUser)

        if (ultimaMsg != null) {
            holder.lastMessage.text = ultimaMsg.messageText
            holder.lastMessage.visibility = View.VISIBLE
        } else {
            holder.lastMessage.visibility = View.GONE
        }

        if (conversaAtual.isSuperLike) {
            holder.buttonSuperLike.visibility = View.VISIBLE
            holder.buttonSuperLike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    AlertDialog.Builder(holder.itemView.context)
                            .setTitle("Super Like")
                            .setMessage(conversaAtual.superLikeMessage)
                            .setPositiveButton("OK", null)
                            .show()
                }
            })
        }else{
            holder.buttonSuperLike.visibility = View.GONE
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                conversaAtual.unread = false
                conversaAtual.save()

                notifyItemChanged(position)

                clickListener(conversaAtual)
            }
        })
    }

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
       val profilePicture = v.findViewById<View>(R.id.chatListUserImage) as CircularImageView
        val nome = v.findViewById<View>(R.id.contactName) as TextView
        val matchTimestamp = v.findViewById<View>(R.id.chatListMatchTimeStamp) as TextView
        val lastMessage = v.findViewById<View>(R.id.lastMessage) as TextView
        val circleUnread = v.findViewById<View>(R.id.circle_unread)
        val buttonSuperLike: ImageButton = v.findViewById(R.id.buttonSuperLike)
    }
}
