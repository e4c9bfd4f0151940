/*
 * Backs the detection result list with one inflated item row per DISItem. Binding a row reads the
 * item's first payoff, logs its fields, passes them as string extras to WebViewActivity and
 * finishes the host activity. The item list is a public mutable field that DetectorFragment
 * replaces whole, restoring it from and saving it to the instance-state bundle, and then calls
 * notifyDataSetChanged.
 */
package app.camera2

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import callback.ResultListener
import com.talbemex.dlsp.R
import com.talbemex.dlsp.WebViewActivity
import kotlinx.coroutines.CoroutineScope
import java.util.ArrayList
import java.util.LinkedHashMap

class ItemAdapter(
    private val scope: CoroutineScope,
    private val resultListener: ResultListener
) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {
    companion object {
        @JvmField val bitmapCache = LinkedHashMap<String, Bitmap>()
        private val bitmapOptions = BitmapFactory.Options().apply {
            outWidth = 128
            outHeight = 128
        }
    }

    /**
     * The count follows items, so replacing the list needs a notifyDataSetChanged call, which
     * DetectorFragment makes.
     */
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.apply {
            // Only payoffs[0] is read; an item with no payoffs throws IndexOutOfBoundsException at
            // bind time.
            val payoff = items[position].result.payoffs[0]
            Log.d("swh thumbnailUrl", payoff.image)
            Log.d("swh title", payoff.title)
            Log.d("swh content", payoff.content)
            Log.d("swh subTitle", payoff.subtitle)
            Log.d("swh category", payoff.type.toString())
            Log.d("swh payload", payoff.payload.toString())

            // Navigate to WebViewActivity with all data
            val intent = Intent(itemView.context, WebViewActivity::class.java)
            intent.putExtra("content", payoff.content)
            // type and payload go into the intent as their toString text.
            intent.putExtra("category", payoff.type.toString())
            intent.putExtra("subTitle", payoff.subtitle)
            intent.putExtra("thumbnailUrl", payoff.image)
            intent.putExtra("title", payoff.title)
            intent.putExtra("payload", payoff.payload.toString())
            itemView.context.startActivity(intent, null)
            (itemView.context as Activity).finish()
            Log.d("swh","content detected")

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView attaches holder views itself.
        return ItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item,
                parent,
                false
            )
        )
    }

    /**
     * Replaced as a whole by DetectorFragment on restore, and written to the bundle on save.
     */
    @JvmField var items: MutableList<DISItem> = ArrayList()

    /**
     * Looks up the title, subtitle and thumbnail views once for each inflated row.
     */
    inner class ItemViewHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.title)
        val subtitle: TextView = itemView.findViewById(R.id.subtitle)

        private val thumbnail: ImageView = itemView.findViewById(R.id.thumbnail)
    }
}
