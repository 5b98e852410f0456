package fenverio.matchstars.Adapters

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.pkmmte.view.CircularImageView

import fenverio.matchstars.R
import fenverio.matchstars.model.sqlite.UserMatch
import fenverio.matchstars.servico.PhotosAPI

class ChatListMatchesAdapter(private val clickListener: (UserMatch) -> Unit) :
RecyclerView.Adapter<ChatListMatchesAdapter.ViewHolder>() {

    var userList: MutableList<UserMatch> = mutableListOf()

    override fun getItemCount() = userList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).
                inflate(R.layout.item_new_matches_horizontal, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = userList[position]
        val name = holder.name
        name.text = item.matchedUser.name
        holder.date.text = DateUtils.
                formatDateTime(holder.itemView.context, item.timestamp!!.getTime(),
                DateUtils.FORMAT_NO_YEAR)
        if(item.isSuperLike){
            holder.buttonSuperLike.setVisibility(View.VISIBLE);
            holder.buttonSuperLike.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    AlertDialog.Builder(holder.itemView.context)
                            .setTitle("Super Like")
                            .setMessage(item.superLikeMessage)
                            .setPositiveButton("OK", null)
                            .show()
                }
            })
        }else{
            holder.buttonSuperLike.setVisibility(View.GONE);
        }
        val img = holder.img

        PhotosAPI.loadProfilePictureWithPicasso(holder.itemView.context,
                img, item.matchedUser.userId)

        holder.itemView.setOnClickListener{clickListener(item)}
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val img: CircularImageView = itemView.findViewById(R.id.chatListUserImage)
        val name: TextView = itemView.findViewById(R.id.tv_name)
        val date: TextView = itemView.findViewById(R.id.tv_date)
        val buttonSuperLike: ImageButton = itemView.findViewById(R.id.buttonSuperLike)

    }
}
